/*
 * Holds the two strings of a parsed login barcode, set once in the constructor and read-only
 * afterwards.
 */
package app.scanner;

/**
 * The parts of a scanned login barcode, see {@link ScannerManager#parseLoginBarcode(String)}.
 * Both are non-null, "" when absent.
 */
public final class LoginBarcode {
    
    /** The login: a user name, or the e-mail address of an OpenID login. */
    public final String login;
    
    /** The password. */
    public final String password;
    
    /**
     * Stores both strings as given, without checks.
     */
    public LoginBarcode(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
