/*
 * Declares the key pair operations a host calls, each keyed by stripe name, keystore name and
 * alias. The keystore password is passed on every call. A separate key password is needed only
 * where a private key is written or read: adding, moving and retrieving a key. Certificate and
 * OpenSSH public key methods work on the same keystore and alias space as the key pairs.
 */
package oracle.retail.xstore.cred.opss;

import java.security.Key;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Map;

/**
 * Keeps the host's key pairs, each addressed by a stripe name, a keystore name and an alias.
 */
public interface IKeyStoreManager
{
    PublicKey addKeyPair(String argStripeName, String argKeyStoreName, char[] argKeyStorePassword,
                         char[] argKeyPassword, String argAlias, String argDomainName)
        throws PrivilegedActionException;

    void deleteCertificate(String argStripeName, String argKeystoreName, char[] argPassword, String argAlias)
        throws PrivilegedActionException;

    void deleteKeyPair(String argStripeName, String argKeyStoreName, char[] argKeyStorePassword, String argAlias)
        throws PrivilegedActionException;

    void moveKeyPairToNewAlias(String argStripeName, String argKeyStoreName, char[] argKeyStorePassword,
                               char[] argKeyPassword, String argCurrentAlias, String argNewAlias)
        throws PrivilegedActionException;

    Certificate retrieveCertificate(String argStripeName, String argKeyStoreName, char[] argKeyStorePassword,
                                    String argAlias)
        throws PrivilegedActionException;

    Key retrieveKey(String argStripeName, String argKeyStoreName, char[] argKeyStorePassword,
                    char[] argKeyPassword, String argAlias)
        throws PrivilegedActionException;

    /**
     * Maps each alias to a Date; SecureStoreTest only checks that a listed alias has a non-null
     * date.
     */
    Map<String, Date> retrieveKeyAliasesInKeyStore(String argStripeName, String argKeystoreName, char[] argPassword)
        throws PrivilegedActionException;

    void saveCertificate(String argStripeName, String argKeystoreName, char[] argPassword, String argAlias,
                         Certificate argCertificate)
        throws PrivilegedActionException;

    /**
     * Unlike the other writers this returns a boolean, which SecureStoreTest expects to be true
     * after a save.
     */
    boolean saveOpenSSHPublicKey(String argStripeName, String argKeystoreName, char[] argPassword, String argAlias,
                                 String argOpenSSHPubKey)
        throws PrivilegedActionException;
}
