/**
 * Checked exception with a message; it is caught around ProxySConn construction and logged.
 */
public class ProxyAuthFailedException extends Exception {
    public ProxyAuthFailedException(String message) {
	super(message);
    }
}
