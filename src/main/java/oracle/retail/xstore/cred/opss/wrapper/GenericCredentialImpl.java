package oracle.retail.xstore.cred.opss.wrapper;

/**
 * Holds a generic credential read back from the store.
 */
public class GenericCredentialImpl implements IGenericTypeCredential
{
    private Object _credential;

    @Override
    public Object getCredential()
    {
        return _credential;
    }

    /**
     * Keeps the reference as given, so a later change to that array shows here.
     */
    public void setCredential(Object argCredential)
    {
        _credential = argCredential;
    }
}
