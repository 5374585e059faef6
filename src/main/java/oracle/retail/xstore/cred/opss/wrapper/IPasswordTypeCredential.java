package oracle.retail.xstore.cred.opss.wrapper;

/**
 * A credential made of a username and a password.
 */
public interface IPasswordTypeCredential
{
    String getUsername();

    /**
     * PasswordCredentialImpl hands out its own array, so blanking the result blanks the
     * credential.
     */
    char[] getPassword();
}
