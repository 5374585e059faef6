/*
 * Drives SecureStoreCredentialManager and SecureStoreKeyManager, built by a Guice injector,
 * against an in-process SecretStoreStub. All tests share one server and one pair of managers,
 * created once in startStore. The bearer token lives in the file named by S3_SAT_PATH, which
 * writeToken rewrites. Each key test uses its own keystore name, so the tests do not see each
 * other's entries whatever order they run in.
 */
package oracle.retail.xstore.securestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import oracle.retail.xstore.cred.opss.ICredentialManager;
import oracle.retail.xstore.cred.opss.IKeyStoreManager;
import oracle.retail.xstore.cred.opss.wrapper.IPasswordTypeCredential;
import oracle.retail.xstore.securestore.util.SecretMap;
import stubs.SecretStoreStub;

/**
 * Each job through the managers as the host wires them, against the stub store over plain HTTP.
 */
public class SecureStoreTest
{
    private static final String TOKEN = "test-token";
    private static final String STRIPE = "stripe1";
    private static final char[] STORE_PASSWORD = "store-password".toCharArray();
    private static final char[] KEY_PASSWORD = "key-password".toCharArray();

    private static HttpServer _server;
    private static ICredentialManager _credentials;
    private static IKeyStoreManager _keys;

    @BeforeClass
    public static void startStore() throws Exception
    {
        // The token file must match the stub's token before any manager call, since the stub
        // answers 401 to any request without the matching Bearer header.
        writeToken(TOKEN);
        // Integer.getInteger returns null when the stub.port system property is unset, and
        // unboxing it into start's int parameter then throws NullPointerException. The null
        // keystore arguments make the stub serve plain HTTP.
        _server = SecretStoreStub.start(Integer.getInteger("stub.port"), TOKEN, null, null);
        Injector injector = Guice.createInjector();
        _credentials = injector.getInstance(SecureStoreCredentialManager.class);
        _keys = injector.getInstance(SecureStoreKeyManager.class);
    }

    @AfterClass
    public static void stopStore()
    {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        _server.stop(0);
    }

    @Test
    public void passwordCredentialIsSavedReadAndDeleted() throws Exception
    {
        _credentials.savePasswordCredential("pos", "database", "alice", "s3cret".toCharArray());
        assertTrue(_credentials.containsPasswordCredential("pos", "database"));

        IPasswordTypeCredential credential = _credentials.retrievePasswordCredential("pos", "database");
        assertEquals("alice", credential.getUsername());
        assertArrayEquals("s3cret".toCharArray(), credential.getPassword());

        _credentials.deletePasswordCredential("pos", "database");
        assertFalse(_credentials.containsPasswordCredential("pos", "database"));
        // OpenClientCounter counts Jersey clients between init and close. Because the count is
        // static for the whole JVM, a client left open by an earlier test also fails this
        // assertion.
        assertEquals("clients left open", 0, OpenClientCounter.OPEN.get());
    }

    @Test
    public void genericCredentialIsReadBackAsSaved() throws Exception
    {
        _credentials.saveGenericCredential("pos", "apikey", "k-123-abc".toCharArray());
        // The cast relies on the value coming back as the char[] that was saved; assertArrayEquals
        // compares contents, not identity.
        assertArrayEquals("k-123-abc".toCharArray(),
            (char[]) _credentials.retrieveGenericCredential("pos", "apikey").getCredential());

        _credentials.deleteGenericCredential("pos", "apikey");
        assertFalse(_credentials.containsGenericCredential("pos", "apikey"));
    }

    @Test
    public void addedKeyPairReadsBackAndIsListed() throws Exception
    {
        PublicKey publicKey = addKeyPair("add", "register1");

        assertEquals(publicKey, _keys.retrieveCertificate(STRIPE, "add", STORE_PASSWORD, "register1").getPublicKey());
        RSAPrivateKey privateKey = (RSAPrivateKey) _keys.retrieveKey(STRIPE, "add", STORE_PASSWORD, KEY_PASSWORD, "register1");
        // A matching RSA modulus shows that the private key and the returned public key belong to
        // one pair.
        assertEquals(((RSAPublicKey) publicKey).getModulus(), privateKey.getModulus());

        Map<String, Date> aliases = _keys.retrieveKeyAliasesInKeyStore(STRIPE, "add", STORE_PASSWORD);
        // Exactly one alias is expected because no other test uses the "add" keystore.
        assertEquals(1, aliases.size());
        assertNotNull(aliases.get("register1"));
    }

    @Test
    public void movedKeyPairIsOnlyUnderTheNewAlias() throws Exception
    {
        PublicKey publicKey = addKeyPair("move", "old");

        _keys.moveKeyPairToNewAlias(STRIPE, "move", STORE_PASSWORD, KEY_PASSWORD, "old", "new");

        assertEquals(Set.of("new"), _keys.retrieveKeyAliasesInKeyStore(STRIPE, "move", STORE_PASSWORD).keySet());
        // Reading the old alias gives null rather than throwing.
        assertNull(_keys.retrieveCertificate(STRIPE, "move", STORE_PASSWORD, "old"));
        // The public key is unchanged, so the pair was moved rather than regenerated.
        assertEquals(publicKey, _keys.retrieveCertificate(STRIPE, "move", STORE_PASSWORD, "new").getPublicKey());
    }

    @Test
    public void deletingTheLastKeyPairEmptiesTheKeyStore() throws Exception
    {
        addKeyPair("delete", "register1");

        _keys.deleteKeyPair(STRIPE, "delete", STORE_PASSWORD, "register1");

        assertNull(_keys.retrieveCertificate(STRIPE, "delete", STORE_PASSWORD, "register1"));
        // Removing the only pair leaves an empty alias map, the same result a keystore that was
        // never written gives.
        assertTrue(_keys.retrieveKeyAliasesInKeyStore(STRIPE, "delete", STORE_PASSWORD).isEmpty());
    }

    @Test
    public void openSSHPublicKeyIsSavedBesideTheKeyPair() throws Exception
    {
        PublicKey publicKey = addKeyPair("ssh", "register1");

        assertTrue(_keys.saveOpenSSHPublicKey(STRIPE, "ssh", STORE_PASSWORD, "register1", "ssh-rsa AAAAB3Nza register1"));
        // Saving the OpenSSH key leaves the certificate under the same alias unchanged.
        assertEquals(publicKey, _keys.retrieveCertificate(STRIPE, "ssh", STORE_PASSWORD, "register1").getPublicKey());
    }

    @Test
    public void certificateOnlyOperationsAreRefused() throws Exception
    {
        // The test checks only the exception type; a null certificate is enough to reach it.
        assertThrows(PrivilegedActionException.class,
            () -> _keys.saveCertificate(STRIPE, "certs", STORE_PASSWORD, "ca", null));
        assertThrows(PrivilegedActionException.class,
            () -> _keys.deleteCertificate(STRIPE, "certs", STORE_PASSWORD, "ca"));
    }

    @Test
    public void missingSecretsReadAsAbsent() throws Exception
    {
        // Absent names read as false, null or an empty map rather than throwing.
        assertFalse(_credentials.containsPasswordCredential("pos", "missing"));
        assertNull(_keys.retrieveKey(STRIPE, "missing", STORE_PASSWORD, KEY_PASSWORD, "register1"));
        assertNull(_keys.retrieveCertificate(STRIPE, "missing", STORE_PASSWORD, "register1"));
        assertTrue(_keys.retrieveKeyAliasesInKeyStore(STRIPE, "missing", STORE_PASSWORD).isEmpty());

        addKeyPair("partial", "register1");
        // Deleting an alias that is not there raises nothing and leaves the other alias listed.
        _keys.deleteKeyPair(STRIPE, "partial", STORE_PASSWORD, "register2");
        assertEquals(Set.of("register1"), _keys.retrieveKeyAliasesInKeyStore(STRIPE, "partial", STORE_PASSWORD).keySet());
    }

    @Test
    public void tokenIsReadFromItsFileOnEveryCall() throws Exception
    {
        _credentials.savePasswordCredential("pos", "token", "bob", "pw".toCharArray());
        try
        {
            writeToken("wrong-token");
            // The credential manager lets the 401 WebApplicationException out as it is.
            WebApplicationException refused = assertThrows(WebApplicationException.class,
                () -> _credentials.retrievePasswordCredential("pos", "token"));
            assertEquals(401, refused.getResponse().getStatus());
            PrivilegedActionException wrapped = assertThrows(PrivilegedActionException.class,
                () -> _keys.retrieveKeyAliasesInKeyStore(STRIPE, "token", STORE_PASSWORD));
            // The key manager wraps the same failure in PrivilegedActionException, so the status
            // is read from its cause.
            assertEquals(401, ((WebApplicationException) wrapped.getCause()).getResponse().getStatus());
        }
        finally
        {
            // Restoring the token in finally keeps later tests from being refused if an assertion
            // above fails.
            writeToken(TOKEN);
        }
        // This read succeeds only if the restored token is read from the file again rather than
        // cached from an earlier call.
        assertEquals("bob", _credentials.retrievePasswordCredential("pos", "token").getUsername());
    }

    @Test
    public void closingSecretMapBlanksEveryValue() throws Exception
    {
        char[] password = "s3cret".toCharArray();
        char[] username = "alice".toCharArray();
        SecretMap secrets = new SecretMap();
        secrets.put("password", password);
        secrets.put("username", username);

        // close is expected to blank each char[] in place, keeping its length.
        secrets.close();

        // Six spaces for "s3cret" and five for "alice". The test keeps its own references, so it
        // sees the change only if SecretMap holds these same arrays.
        assertArrayEquals("      ".toCharArray(), password);
        assertArrayEquals("     ".toCharArray(), username);
    }

    private static PublicKey addKeyPair(String argKeyStoreName, String argAlias) throws Exception
    {
        // The domain name is derived from the alias; for example, alias register1 gives
        // register1.example.
        return _keys.addKeyPair(STRIPE, argKeyStoreName, STORE_PASSWORD, KEY_PASSWORD, argAlias, argAlias + ".example");
    }

    private static void writeToken(String argToken) throws Exception
    {
        // System.getenv returns null when S3_SAT_PATH is unset, and Paths.get then throws
        // NullPointerException.
        Path satPath = Paths.get(System.getenv("S3_SAT_PATH"));
        // This does nothing when the directory already exists.
        Files.createDirectories(satPath.getParent());
        // Files.write truncates and replaces the file, and the trailing newline becomes part of
        // its content.
        Files.write(satPath, (argToken + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
