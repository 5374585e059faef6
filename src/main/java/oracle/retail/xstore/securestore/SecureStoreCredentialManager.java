/*
 * Stores, reads and deletes named credentials through an injected S3ServiceAccessor, addressing
 * each secret by the map name and key name joined with a slash. Password credentials are saved as
 * a map with "username" and "password" entries, and generic ones as a single entry named after the
 * key. Reads copy values out of the fetched map before the try block closes it. IOExceptions from
 * the accessor are wrapped in PrivilegedActionException, except in the existence checks, which
 * report false instead.
 */
package oracle.retail.xstore.securestore;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;

import oracle.retail.xstore.cred.opss.ICredentialManager;
import oracle.retail.xstore.cred.opss.wrapper.GenericCredentialImpl;
import oracle.retail.xstore.cred.opss.wrapper.IGenericTypeCredential;
import oracle.retail.xstore.cred.opss.wrapper.IPasswordTypeCredential;
import oracle.retail.xstore.cred.opss.wrapper.PasswordCredentialImpl;
import oracle.retail.xstore.securestore.cfs.S3ServiceAccessor;
import oracle.retail.xstore.securestore.util.CloseableMap;
import oracle.retail.xstore.securestore.util.SecretMap;

/**
 * Implementation of <tt>ICredentialManager</tt> for Secure Store. Credentials are read and written through an
 * injected <tt>S3ServiceAccessor</tt>.
 */

public class SecureStoreCredentialManager implements ICredentialManager
{
    /**
     * Injected, so every method needs injection to have run before it is called.
     */
    @Inject
    private S3ServiceAccessor _secureStore;

    /** {@inheritDoc} */
    @Override
    public Boolean containsGenericCredential(String argMapName,
                                             String argKeyName)
        throws PrivilegedActionException
    {
        // Generic and password lookups build the same path, so both answer true for a secret saved
        // by either kind of save.
        return containsCredentials(argMapName, argKeyName);
    }

    /** {@inheritDoc} */
    @Override
    public Boolean containsPasswordCredential(String argMapName,
                                              String argKeyName)
        throws PrivilegedActionException
    {
        return containsCredentials(argMapName, argKeyName);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteGenericCredential(String argMapName,
                                        String argKeyName)
        throws PrivilegedActionException
    {
        try
        {
            // Deletes are not type-specific: map "pos" and key "db" always remove the secret at
            // "pos/db".
            _secureStore.deleteSecret(argMapName + "/" + argKeyName);
        }
        catch (IOException ex)
        {
            throw new PrivilegedActionException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deletePasswordCredential(String argMapName,
                                         String argKeyName)
        throws PrivilegedActionException
    {
        try
        {
            _secureStore.deleteSecret(argMapName + "/" + argKeyName);
        }
        catch (IOException ex)
        {
            throw new PrivilegedActionException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public IGenericTypeCredential retrieveGenericCredential(String argMapName,
                                                            String argKeyName)
        throws PrivilegedActionException
    {
        GenericCredentialImpl creds = new GenericCredentialImpl();
        // The fetched map is closed when the try block exits, including the return path.
        try (CloseableMap<String, char[]> credentials = _secureStore.getSecret(argMapName + "/" + argKeyName))
        {
            for (Map.Entry<String, char[]> entry : credentials.entrySet())
            {
                // Each entry overwrites the credential, so the last entry iterated is kept. A map
                // written by saveGenericCredential has one entry, so that value is the one
                // returned.
                creds.setCredential(entry.getValue().clone());
            }
            // With an empty map, the credential is returned with nothing set, not null.
            return creds;
        }
        catch (IOException ex)
        {
            throw new PrivilegedActionException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public IPasswordTypeCredential retrievePasswordCredential(String argMapName,
                                                              String argKeyName)
        throws PrivilegedActionException
    {
        PasswordCredentialImpl creds = new PasswordCredentialImpl();
        try (CloseableMap<String, char[]> credentials = _secureStore.getSecret(argMapName + "/" + argKeyName))
        {
            // Keys other than "username" and "password" are ignored; a missing key leaves that
            // field unset.
            for (Map.Entry<String, char[]> entry : credentials.entrySet())
            {
                if (entry.getKey().equals("username"))
                {
                    creds.setUsername(new String(entry.getValue()));
                }
                else if (entry.getKey().equals("password"))
                {
                    // Cloned so the returned password is a separate array from the one held by the
                    // map being closed.
                    creds.setPassword(entry.getValue().clone());
                }
            }
            return creds;
        }
        catch (IOException ex)
        {
            throw new PrivilegedActionException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void saveGenericCredential(String argMapName,
                                      String argKeyName,
                                      Object argCredential)
        throws PrivilegedActionException
    {
        try (CloseableMap<String, char[]> credentials = new SecretMap())
        {
            // The Object argument must be a char[]; any other type throws ClassCastException,
            // which is not caught here.
            credentials.put(argKeyName, (char[]) argCredential);
            // Stored at "map/key", matching the path used by retrieveGenericCredential.
            _secureStore.setSecret(argMapName + "/" + argKeyName, credentials);
        }
        catch (IOException ex)
        {
            throw new PrivilegedActionException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void savePasswordCredential(String argMapName,
                                       String argKeyName,
                                       String argUsername,
                                       char[] argPassword)
        throws PrivilegedActionException
    {
        try (CloseableMap<String, char[]> credentials = new SecretMap())
        {
            // These entry names must match the keys retrievePasswordCredential looks for.
            credentials.put("username", argUsername.toCharArray());
            credentials.put("password", argPassword);
            _secureStore.setSecret(argMapName + "/" + argKeyName, credentials);
        }
        catch (IOException ex)
        {
            throw new PrivilegedActionException(ex);
        }
    }
    
    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    @Override
    public void shutdown()
    {
    }

    private boolean containsCredentials(String argMapName,
                                        String argKeyName)
    {
        // WebApplicationException is caught as well, so a failed lookup, such as a missing secret,
        // reads as absent rather than throwing.
        try (CloseableMap<String, char[]> credentials = _secureStore.getSecret(argMapName + "/" + argKeyName))
        {
            // An empty secret counts as absent, the same as a null map.
            if (credentials == null || credentials.isEmpty())
            {
                return false;
            }

            return true;
        }
        catch (IOException | WebApplicationException ex)
        {
            return false;
        }
    }
}
