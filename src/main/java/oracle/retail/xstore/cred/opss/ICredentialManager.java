/*
 * Declares the credential operations a host calls: contains, delete, retrieve and save for two
 * kinds of credential, generic values and username/password pairs, plus shutdown. Every method
 * except shutdown takes the same map name and key name, so a credential is read, tested and
 * deleted through the pair it was saved under.
 */
package oracle.retail.xstore.cred.opss;

import java.security.PrivilegedActionException;

import oracle.retail.xstore.cred.opss.wrapper.IGenericTypeCredential;
import oracle.retail.xstore.cred.opss.wrapper.IPasswordTypeCredential;

/**
 * Stores, reads and deletes the host's credentials, each addressed by a map name and a key name.
 */
public interface ICredentialManager
{
    Boolean containsGenericCredential(String argMapName, String argKeyName)
        throws PrivilegedActionException;

    Boolean containsPasswordCredential(String argMapName, String argKeyName)
        throws PrivilegedActionException;

    void deleteGenericCredential(String argMapName, String argKeyName)
        throws PrivilegedActionException;

    void deletePasswordCredential(String argMapName, String argKeyName)
        throws PrivilegedActionException;

    IGenericTypeCredential retrieveGenericCredential(String argMapName, String argKeyName)
        throws PrivilegedActionException;

    IPasswordTypeCredential retrievePasswordCredential(String argMapName, String argKeyName)
        throws PrivilegedActionException;

    void saveGenericCredential(String argMapName, String argKeyName, Object argCredential)
        throws PrivilegedActionException;

    /**
     * The password comes as a char[] rather than a String, so the caller can blank the array after
     * the call.
     */
    void savePasswordCredential(String argMapName, String argKeyName, String argUsername, char[] argPassword)
        throws PrivilegedActionException;

    void shutdown();
}
