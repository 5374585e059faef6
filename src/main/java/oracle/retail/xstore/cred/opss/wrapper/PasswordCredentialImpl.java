/*
 * Mutable holder behind IPasswordTypeCredential: the setters store values with no checks, and the
 * getters return them as stored, the same array for the password and null until set.
 */
package oracle.retail.xstore.cred.opss.wrapper;

/**
 * Holds a username and password read back from the store.
 */
public class PasswordCredentialImpl implements IPasswordTypeCredential
{
    private String _username;
    private char[] _password;

    @Override
    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String argUsername)
    {
        _username = argUsername;
    }

    @Override
    public char[] getPassword()
    {
        return _password;
    }

    public void setPassword(char[] argPassword)
    {
        _password = argPassword;
    }
}
