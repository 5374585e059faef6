package oracle.retail.xstore.securestore;

import java.security.PublicKey;

import com.google.inject.Guice;
import com.google.inject.Injector;

import oracle.retail.xstore.cred.opss.ICredentialManager;
import oracle.retail.xstore.cred.opss.IKeyStoreManager;

/**
 * Does the host's part: the container builds both managers and injects their S3ServiceAccessor,
 * then a credential and a key pair go through the secret store named by the S3_* environment.
 */
public class SecureStoreExample
{
    public static void main(String[] argArgs) throws Exception
    {
        // With no modules, Guice builds both managers through just-in-time bindings, so they must
        // be constructible that way.
        Injector injector = Guice.createInjector();
        ICredentialManager credentialManager = injector.getInstance(SecureStoreCredentialManager.class);
        IKeyStoreManager keyStoreManager = injector.getInstance(SecureStoreKeyManager.class);

        // This needs a reachable store and a token file as named by the S3_* environment;
        // otherwise the first call fails.
        credentialManager.savePasswordCredential("pos", "database", "alice", "s3cret".toCharArray());
        System.out.println("Username read back: "
            + credentialManager.retrievePasswordCredential("pos", "database").getUsername());

        // The same keystore password has to be given again to list the aliases of the keystore
        // that was just written.
        char[] keyStorePassword = "keystore-password".toCharArray();
        PublicKey publicKey = keyStoreManager.addKeyPair("stripe1", "register", keyStorePassword,
            "key-password".toCharArray(), "register1", "register1.example");
        System.out.println("Public key: " + publicKey);
        System.out.println("Aliases: "
            + keyStoreManager.retrieveKeyAliasesInKeyStore("stripe1", "register", keyStorePassword));
    }
}
