package oracle.retail.xstore.cred.opss.wrapper;

/**
 * A credential holding one value, the <tt>char[]</tt> that was saved.
 */
public interface IGenericTypeCredential
{
    /**
     * Typed Object, so callers must cast; SecureStoreTest casts to char[].
     */
    Object getCredential();
}
