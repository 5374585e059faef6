/*
 * Works on a KeyStore the caller has already loaded; none of the methods loads or stores it, so
 * persisting changes is left to the caller. KeyStore calls on an uninitialized store throw
 * KeyStoreException. addKeyPair generates a pair and writes it as a key entry,
 * getKeyPairCreatedDate reads an entry's date, and renameKeyAlias copies an entry before dropping
 * the old one.
 */
package oracle.retail.xstore.util;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates, dates and renames the key pair entries of a <tt>KeyStore</tt>.
 */
public class KeyStoreUtility
{
    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Converted to milliseconds for the end date: 365 days × 86,400,000 ms = 31,536,000,000 ms
     * after notBefore.
     */
    private static final long CERTIFICATE_VALIDITY_DAYS = 365;

    /**
     * Makes an RSA key pair with a self-signed certificate for <tt>CN=argDomainName</tt> and stores it
     * in the keystore under the alias, protected by the key password.
     * @return the public key of the new pair
     */
    public PublicKey addKeyPair(KeyStore argKeyStore,
                                char[] argKeyPassword,
                                String argAlias,
                                String argDomainName)
        throws GeneralSecurityException, OperatorCreationException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();

        X500Name name = new X500Name("CN=" + argDomainName);
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(CERTIFICATE_VALIDITY_DAYS));
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                new BigInteger(64, new SecureRandom()), notBefore, notAfter, name, keyPair.getPublic());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));

        // setKeyEntry overwrites any entry already under this alias. The chain holds only the
        // self-signed certificate.
        argKeyStore.setKeyEntry(argAlias, keyPair.getPrivate(), argKeyPassword, new Certificate[] {certificate});
        return keyPair.getPublic();
    }

    public Date getKeyPairCreatedDate(KeyStore argKeyStore, String argAlias)
        throws GeneralSecurityException
    {
        // KeyStore returns null here when the alias does not exist.
        return argKeyStore.getCreationDate(argAlias);
    }

    /**
     * Puts the key and certificate chain under the new alias and removes the current one.
     */
    public void renameKeyAlias(KeyStore argKeyStore,
                               char[] argKeyPassword,
                               String argCurrentAlias,
                               String argNewAlias)
        throws GeneralSecurityException
    {
        Key key = argKeyStore.getKey(argCurrentAlias, argKeyPassword);
        Certificate[] chain = argKeyStore.getCertificateChain(argCurrentAlias);
        // The new entry is written before the old one is deleted, so if setKeyEntry throws, the
        // current alias is left in place. The key keeps the same password under its new alias.
        argKeyStore.setKeyEntry(argNewAlias, key, argKeyPassword, chain);
        argKeyStore.deleteEntry(argCurrentAlias);
    }
}
