package oracle.retail.xstore.securestore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import oracle.retail.xstore.cred.opss.IKeyStoreManager;
import oracle.retail.xstore.securestore.cfs.S3ServiceAccessor;
import oracle.retail.xstore.securestore.util.CloseableMap;
import oracle.retail.xstore.securestore.util.SecretMap;
import oracle.retail.xstore.util.KeyStoreUtility;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of <tt>IKeyStoreManager</tt> for Secure Store. Key pairs are read and written through an
 * injected <tt>S3ServiceAccessor</tt>.
 */

public class SecureStoreKeyManager implements IKeyStoreManager
{
    private static final Logger LOG = LogManager.getLogger(SecureStoreKeyManager.class);
    // S3 key to the list of aliases
    private static final String S3_KEY_ALIASES = "aliases";
    /**
     * Alias creation dates are stored as text in this format, for example 2024-01-31T09:05:07.123,
     * with no zone offset. Writing and parsing must keep the same pattern.
     */
    private static final FastDateFormat KEY_ALIAS_DATETIME_FORMAT =
            FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Entry names inside each per-alias secret; reads and writes must use the same names.
     */
    private static final String MAP_KEY_P12_KEYSTORE = "p12KeyStore";
    private static final String MAP_KEY_OPENSSH_PUBLIC_KEY = "openSSHPublicKey";
    
    @Inject
    private S3ServiceAccessor _s3Accessor;
    private final KeyStoreUtility _ksu = new KeyStoreUtility();

    @Override
    public PublicKey addKeyPair(String argStripeName,
                                String argKeyStoreName,
                                char[] argKeyStorePassword,
                                char[] argKeyPassword,
                                String argAlias,
                                String argDomainName) throws PrivilegedActionException
    {
        try
        {
            // Each alias gets its own single-entry PKCS12 keystore, stored at
            // keys/<stripe>/<keystore>/<alias>.
            KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(null, null);
            PublicKey publicKey = _ksu.addKeyPair(keystore, argKeyPassword, argAlias, argDomainName);
            
            // The key pair is saved before the alias list is updated. If the list update fails,
            // the key pair still exists but is not listed.
            saveKeyPairEntry(argStripeName, argKeyStoreName, argAlias, new KeyPairEntry(keystore), argKeyStorePassword);
            // The creation date comes from the new keystore entry, so the alias list records the
            // key's own timestamp rather than the save time.
            updateKeyAliases(argStripeName, argKeyStoreName, argAlias, argAlias, _ksu.getKeyPairCreatedDate(keystore, argAlias));
            return publicKey;
        }
        catch (Exception ex)
        {
            LOG.error("Failed to add key pair to s3 with unexpected exception ", ex);
            throw new PrivilegedActionException(ex);
        }
    }

    @Override
    public void deleteCertificate(String argStripeName,
                                  String argKeystoreName,
                                  char[] argPassword,
                                  String argAlias) throws PrivilegedActionException
    {
        // This store keeps only key pairs, so certificate-only operations are rejected.
        throw new PrivilegedActionException(new IllegalStateException(
                "deleteCertificate is not expected to be called in CFS environment."));
    }

    @Override
    public void deleteKeyPair(String argStripeName,
                              String argKeyStoreName,
                              char[] argKeyStorePassword,
                              String argAlias)
            throws PrivilegedActionException
    {
        try
        {
            deleteKeyPairEntry(argStripeName, argKeyStoreName, argAlias);
            // Passing the same alias to both sides with a null date removes it from the list and
            // adds nothing back.
            updateKeyAliases(argStripeName, argKeyStoreName, argAlias, argAlias, null /*null to remove aliases*/);
        }
        catch (Exception ex)
        {
            LOG.error("Failed to delete key pair from s3 with unexpected exception", ex);
            throw new PrivilegedActionException(ex);
        }
    }

    @Override
    public void moveKeyPairToNewAlias(String argStripeName,
                                      String argKeyStoreName,
                                      char[] argKeyStorePassword,
                                      char[] argKeyPassword,
                                      String argCurrentAlias,
                                      String argNewAlias) throws PrivilegedActionException
    {
        try
        {
            KeyPairEntry keyPairEntry = getKeyPairEntry(argStripeName, argKeyStoreName, argCurrentAlias, argKeyStorePassword);
            // The alias inside the keystore is renamed as well, because lookups use the alias both
            // for the path and for the keystore entry.
            _ksu.renameKeyAlias(keyPairEntry.getKeyStore(), argKeyPassword, argCurrentAlias, argNewAlias);
            
            // Save under the new alias before deleting the old one, so a failure part way leaves a
            // copy rather than losing the key. A delete of an old entry that is already gone is
            // ignored.
            saveKeyPairEntry(argStripeName, argKeyStoreName, argNewAlias, keyPairEntry, argKeyStorePassword);
            deleteKeyPairEntry(argStripeName, argKeyStoreName, argCurrentAlias); 
            updateKeyAliases(argStripeName, argKeyStoreName, argCurrentAlias, argNewAlias, _ksu.getKeyPairCreatedDate(keyPairEntry.getKeyStore(), argNewAlias));
        }
        catch (Exception ex)
        {
            LOG.error("Failed to move key pair in s3 from " + argCurrentAlias + " to " + argNewAlias + " with unexpected exception", ex);
            throw new PrivilegedActionException(ex);
        }
    }

    @Override
    public Certificate retrieveCertificate(String argStripeName,
                                           String argKeyStoreName,
                                           char[] argKeyStorePassword,
                                           String argAlias) throws PrivilegedActionException
    {
        try
        {
            // A missing alias path surfaces as a WebApplicationException with 404 and yields null
            // rather than an error.
            KeyStore keyStore = getKeyPairEntry(argStripeName, argKeyStoreName, argAlias, argKeyStorePassword).getKeyStore();
            return keyStore.getCertificate(argAlias);
        }
        catch (WebApplicationException wae)
        {
            if (wae.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode())
            {
                LOG.error("Certificate not found for alias {}, returning null", argAlias);
                return null;
            }
            LOG.error("Failed to retrieve certificate from s3 with unexpected exception", wae);
            throw new PrivilegedActionException(wae);
        }
        catch (Exception ex)
        {
            LOG.error("Failed to retrieve certificate from s3 with unexpected exception", ex);
            throw new PrivilegedActionException(ex);
        }
    }

    @Override
    public Key retrieveKey(String argStripeName,
                           String argKeyStoreName,
                           char[] argKeyStorePassword,
                           char[] argKeyPassword,
                           String argAlias)
            throws PrivilegedActionException
    {
        try
        {
            KeyStore keyStore = getKeyPairEntry(argStripeName, argKeyStoreName, argAlias, argKeyStorePassword).getKeyStore();
            
            LOG.debug("checking if alias {} is for privatekey ",argAlias);
            // An alias whose entry is not a private key entry, such as a certificate-only one,
            // returns null instead of throwing.
            if (keyStore.entryInstanceOf(argAlias, KeyStore.PrivateKeyEntry.class))
            {                
              LOG.debug(" Returning the privatekey for {}",argAlias);
              return keyStore.getKey(argAlias, argKeyPassword);
            }
            else
            {
                LOG.error("Private key not found for alias {}, returning null", argAlias);
                return null;
            }
        }
        catch (WebApplicationException wae)
        {
            if (wae.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode())
            {
                LOG.error("Private key not found for alias {}, returning null", argAlias);
                return null;
            }
            LOG.error("Failed to retrieve private key from s3 with unexpected exception", wae);
            throw new PrivilegedActionException(wae);
        }
        catch (Exception ex)
        {
            LOG.error("Failed to retrieve private key from s3 with unexpected exception", ex);
            throw new PrivilegedActionException(ex);
        }
    }

    @Override
    public Map<String, Date> retrieveKeyAliasesInKeyStore(String argStripeName,
                                                          String argKeystoreName,
                                                          char[] argPassword) throws PrivilegedActionException
    {
        String s3AliasPath = getSecureStorePath(argStripeName, argKeystoreName, S3_KEY_ALIASES);
        try (CloseableMap<String,char[]> secret = _s3Accessor.getSecret(s3AliasPath))
        {
            // A date that cannot be parsed is replaced by the current time rather than failing the
            // whole listing. Collectors.toMap would throw on a null value, but the parser either
            // returns a date or falls back.
            Map<String,Date> keyAliases = secret.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                    e ->
                    {
                        try
                        {
                            return KEY_ALIAS_DATETIME_FORMAT.parse(getString(e.getValue()));
                        }
                        catch (ParseException ex1)
                        {
                            LOG.error("Failed to parse alias {} creation date {}. Default to current date.",
                                    e.getKey(), e.getValue());
                            return new Date();
                        }
                    }));
            return keyAliases;
        }
        catch (WebApplicationException wae)
        {
            if (wae.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode())
            {
                LOG.debug("No key alias exists in S3. Return an empty alias map.");
                // A missing alias list means the keystore has no keys yet, so an empty map is
                // returned.
                return new HashMap<>();
            }
            LOG.error("Failed to retrieve key aliases with unexpected exception ", wae);
            throw new PrivilegedActionException(wae);
        }
        catch (Exception ex)
        {
            LOG.error("Failed to retrieve key aliases with unexpected exception", ex);
            throw new PrivilegedActionException(ex);
        }
    }

    @Override
    public void saveCertificate(String argStripeName,
                                String argKeystoreName,
                                char[] argPassword,
                                String argAlias,
                                Certificate argCertificate)
                                        throws PrivilegedActionException
    {
        throw new PrivilegedActionException(
                new IllegalStateException("saveCertificate is not expected to be called in CFS environment."));
    }

    @Override
    public boolean saveOpenSSHPublicKey(String argStripeName,
                                        String argKeystoreName,
                                        char[] argPassword,
                                        String argAlias,
                                        String argOpenSSHPubKey)
            throws PrivilegedActionException
    {
        try
        {
            KeyPairEntry keyPairEntry = getKeyPairEntry(argStripeName, argKeystoreName, argAlias, argPassword);
            // This reads and rewrites the whole entry under the same keystore password; the
            // keystore itself is unchanged.
            saveKeyPairEntry(argStripeName, argKeystoreName, argAlias, keyPairEntry.setOpenSSHPubKey(argOpenSSHPubKey), argPassword);
            return true;
        }
        catch (Exception ex)
        {
            LOG.error("Failed to save openssh public key with unexpected exception", ex);
            throw new PrivilegedActionException(ex);
        }
    }

    /**
     * Delete a key pair from a stripe and keystore name at the provided alias in S3.
     * The input arguments are used to build the S3 key path to the key pair.
     * A key pair that does not exist is ignored.
     * 
     * @param argStripeName Stripe name
     * @param argKeyStoreName Keystore name
     * @param argAlias Key alias
     * @return S3 key path of the deleted key pair
     */
    private String deleteKeyPairEntry(String argStripeName,
                                      String argKeyStoreName,
                                      String argAlias) throws IOException
    {
        String s3KeyPath = getSecureStorePath(argStripeName, argKeyStoreName, argAlias);
        try
        {
            _s3Accessor.deleteSecret(s3KeyPath);
            LOG.debug("Successfully deleted key pair at S3 key path {}", s3KeyPath);
        }
        catch (WebApplicationException wae)
        {
            // Only 404 is swallowed, which makes the delete idempotent; other HTTP errors
            // propagate.
            if (wae.getResponse().getStatus() != Response.Status.NOT_FOUND.getStatusCode())
            {
                throw wae;
            }
            LOG.debug("key pair at S3 key path {} does not exist", s3KeyPath);
        }
        
        return s3KeyPath;
    }

    /**
     * Decode the argument Base64 <tt>String</tt> to recover the <tt>KeyStore</tt> object.
     * @param argSerializedKeystore Base64 string of key stores.
     * @param argKeyStorePassword Password for stripe-keystore used to secure all certificates and public keys in the keystore.
     * @return <tt>KeyStore</tt> object deserialized from the Base64 string.
     */
    private KeyStore deserializeKeyStore(String argSerializedKeystore,
                                         char[] argKeyStorePassword)
            throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException
    {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(argSerializedKeystore));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A null keystore password is not valid. However, an empty is valid.
        char[] keystorePwd = argKeyStorePassword == null ? "".toCharArray() : argKeyStorePassword;
        keyStore.load(byteStream, keystorePwd);
        return keyStore;
    }

    /**
     * Retrieve S3 secret at the S3 key path built from the provided arguments.
     * The raw secrets are merged and returned as a wrapper <tt>KeyPairEntry</tt> object.
     * @param argStripeName Stripe name
     * @param argKeyStoreName Keystore name
     * @param argAlias Key alias
     * @param argKeyStorePassword keystore password
     * @return <tt>KeyPairEntry</tt> merged from the raw secrets
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private KeyPairEntry getKeyPairEntry(String argStripeName,
                                         String argKeyStoreName,
                                         String argAlias,
                                         char[] argKeyStorePassword) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException
    {
        // function returns the whole keystore stored for the alias
        // function does not retrieve a single certificate for the alias as a stand alone file
        String s3KeyPath = getSecureStorePath(argStripeName, argKeyStoreName, argAlias);
        try(CloseableMap<String,char[]> secretMap = _s3Accessor.getSecret(s3KeyPath))
        {
          // A missing p12KeyStore entry gives null here, and decoding it then fails.
          String serializedKeystore = getString(secretMap.get(MAP_KEY_P12_KEYSTORE));
          String openSSHPubKey = getString(secretMap.get(MAP_KEY_OPENSSH_PUBLIC_KEY));
          KeyStore keystore = deserializeKeyStore(serializedKeystore, argKeyStorePassword);
          KeyPairEntry keyPairEntry = new KeyPairEntry(keystore).setOpenSSHPubKey(openSSHPubKey);
          LOG.debug("Successfully retrieved the key pair from S3 key path {}", s3KeyPath);
          return keyPairEntry;
        }
    }

    /**
     * Joined string path to the Secure store from the given stripe name, keystore name and key name.
     * @param argStripeName Stripe name
     * @param argKeyStoreName Keystore name
     * @param argKeyName Key name
     * @return key path
     */
    private String getSecureStorePath(String argStripeName,
                                      String argKeyStoreName,
                                      String argKeyName)
    {
        // For example, stripe "s1", keystore "ks" and alias "a1" give "keys/s1/ks/a1". The alias
        // list lives at "keys/s1/ks/aliases", so a key alias named "aliases" would overwrite the
        // list.
        String secureStorePath = "keys/" +
                argStripeName + "/" +
                argKeyStoreName + "/" +
                argKeyName;
        return secureStorePath;
    }

    /**
     * Get string from a character array.
     * @param argChars Input character array
     * @return String representation of the character array. A null input gives a null output.
     */
    private String getString(char[] argChars)
    {
        return argChars == null ? null : new String(argChars);
    }

    /**
     * Save a argument <tt>KeyPairEntry</tt> as a raw secret map as follows:
     * {
     *   "p12KeyStore" -&gt; base64 string of keystore,
     *   "openSSHPublicKey" -&gt; public key string
     * }
     * 
     * The function builds the S3 key name from <tt>getSecureStorePath(String, String, String)</tt> with the alias as key name.
     * 
     * @param argStripeName Stripe name
     * @param argKeyStoreName Keystore name
     * @param argAlias Key alias 
     * @param argKeyPairEntry Wrapper object consisting of a <tt>KeyStore</tt>
     * and an optional <tt>openSSHPubKey</tt>
     * @param argKeyStorePassword Password used to secure all certificates and public keys in the keystore.
     * @return Full path of the saved S3 key   
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    private String saveKeyPairEntry(String argStripeName,
                                    String argKeyStoreName,
                                    String argAlias,
                                    KeyPairEntry argKeyPairEntry,
                                    char[] argKeyStorePassword) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        try (SecretMap secretMap = new SecretMap())
        {
            String s3KeyPath = getSecureStorePath(argStripeName, argKeyStoreName, argAlias);
            String serializedKeyStore = serializeKeyStore(argKeyPairEntry.getKeyStore(), argKeyStorePassword);
            secretMap.put(MAP_KEY_P12_KEYSTORE, serializedKeyStore.toCharArray());
            // The map is new, so this always computes. A null public key makes computeIfAbsent
            // store no entry at all, rather than a null value.
            secretMap.computeIfAbsent(MAP_KEY_OPENSSH_PUBLIC_KEY,
                    k -> argKeyPairEntry.getOpenSSHPubKey() == null ?
                            null :
                            argKeyPairEntry.getOpenSSHPubKey().toCharArray());
            _s3Accessor.setSecret(s3KeyPath, secretMap);
            LOG.debug("Successfully saved the key pair into S3 with key path {}", s3KeyPath);
            return s3KeyPath;
        }
    }

    /**
     * Serialize the argument <tt>KeyStore</tt> into a Base64 <tt>String</tt>
     * @param argKeyStore <tt>KeyStore</tt> to be serialized
     * @param argKeyStorePassword Password for stripe-keystore used to secure all certificates and public keys in the keystore.
     * @return Base64 string representing serialized <tt>argKeyStore</tt>.
     */
    private String serializeKeyStore(KeyStore argKeyStore, char[] argKeyStorePassword)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // A null keystore password is not valid. However, an empty is valid.
        char[] keystorePwd = argKeyStorePassword == null ? "".toCharArray() : argKeyStorePassword;
        argKeyStore.store(byteStream, keystorePwd);
        String serializedKeystore = Base64.getEncoder().encodeToString(byteStream.toByteArray());
        return serializedKeystore;
    }

    /**
     * Remove a key alias and add another in the alias list of the stripe-keystore.
     * @param argStripeName Stripe name
     * @param argKeyStoreName Keystore name
     * @param argAliasToDelete Key alias to be removed.
     * @param argAliasToAdd Key alias to be added.
     * @param argAliasCreatedDate creation date time of the argAliasToAdd. A null creation date implies
     * that argAliasToAdd key pair will not be added and must have been removed by <tt>argAliasToDelete</tt>.
     */
    private void updateKeyAliases(String argStripeName,
                                    String argKeyStoreName,
                                    String argAliasToDelete,
                                    String argAliasToAdd,
                                    Date argAliasCreatedDate) throws IOException
    {
        try(CloseableMap<String, char[]> newAliases = new SecretMap())
        {
            String s3AliasPath = getSecureStorePath(argStripeName, argKeyStoreName, S3_KEY_ALIASES);
            // The list is rebuilt from scratch: every existing alias except the one being deleted
            // and the one being added is copied in.
            try(CloseableMap<String,char[]> aliases = _s3Accessor.getSecret(s3AliasPath))
            {
                // only exclude argAliasToDelete / argAliasToAdd given their existence
                aliases.entrySet().stream().filter(e -> !e.getKey().equals(argAliasToDelete) &&
                                                        !e.getKey().equals(argAliasToAdd)).forEach(e ->
                                                                 newAliases.put(e.getKey(),
                                                                 getString(e.getValue()).toCharArray()));
            }
            catch (WebApplicationException wae)
            {
                // A 404 means no list exists yet, and the method continues with an empty list.
                if (wae.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode())
                {
                    LOG.debug("create an empty key alias map for stripe {} and keystore name {}", argStripeName, argKeyStoreName );
                }
                else
                {
                    // unexpected exception
                    throw wae;
                }
            }          
            // will add to the map only if argAliasCreatedDate is not null
            newAliases.computeIfAbsent(argAliasToAdd, a ->
                                       argAliasCreatedDate == null ?
                                       null :
                                       KEY_ALIAS_DATETIME_FORMAT.format(argAliasCreatedDate).toCharArray());
            
            // When the last alias is removed, the list secret is deleted rather than saved empty,
            // so a later read sees 404 and returns an empty map.
            if (newAliases.isEmpty())
            {
               _s3Accessor.deleteSecret(s3AliasPath);
            }
            else
            {
               _s3Accessor.setSecret(s3AliasPath, newAliases);
            }
            LOG.debug("Successfully updated key aliases to the latest {}", newAliases.keySet().toString());
        }
        
    }

    /**
     * Class to wrap a key pair entry in S3
     */
    private static class KeyPairEntry
    {
        private KeyStore _keystore;
        // public key in openssh format. This value can be null.
        private String _openSSHPubKey;

        private KeyPairEntry(KeyStore argKeyStore)
        {
            _keystore = argKeyStore;
        }
        private KeyStore getKeyStore()
        {
            return _keystore;
        }
        private String getOpenSSHPubKey()
        {
            return _openSSHPubKey;
        }
        private KeyPairEntry setOpenSSHPubKey(String argOpenSSHPubKey)
        {
            _openSSHPubKey = argOpenSSHPubKey;
            return this;
        }
    }
}
