/**
 * Checked exception with a message; when it is caught, ProxySConn construction is retried with an
 * extra true argument.
 */
public class ProxyAuthNeededException extends Exception {
    public ProxyAuthNeededException(String message) {
	super(message);
    }
}
