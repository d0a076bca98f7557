import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * A Connection to the gateway, either direct or through the browser's HTTP
 * proxy by CONNECT. Through the proxy, the SClientMgr's user name and
 * password go along as Basic authentication once it has them; a proxy that
 * still answers 407 throws ProxyAuthNeededException, or, when the user was
 * just asked for them with ProxyAuthDialog, ProxyAuthFailedException.
 * Any other failure leaves getconn() null.
 */
class ProxySConn extends Connection implements ActionListener {
    private ProxyAuthDialog pad;
    private volatile boolean cancelled = false;

    /**
     * A direct connection.
     */
    public ProxySConn(int port, String host) {
	super(port, host);
    }

    public ProxySConn(int proxyPort, String proxyHost, int destPort,
	    String destHost, SClientMgr mgr)
	    throws ProxyAuthNeededException, ProxyAuthFailedException {
	this(proxyPort, proxyHost, destPort, destHost, mgr, false);
    }

    /**
     * @param askAuth ask the user for the proxy's user name and password
     *        before connecting, and keep them in mgr
     */
    public ProxySConn(int proxyPort, String proxyHost, int destPort,
	    String destHost, SClientMgr mgr, boolean askAuth)
	    throws ProxyAuthNeededException, ProxyAuthFailedException {
	super(proxyPort, proxyHost);
	if (conn == null) {
	    return;
	}
	if (askAuth) {
	    askAuthInfo(mgr);
	    // the proxy may have closed the connection while the user typed
	    close();
	    Connection c = new Connection(proxyPort, proxyHost);
	    conn = c.getconn();
	    if (conn == null) {
		return;
	    }
	}
	String status;
	try {
	    status = connect(destPort, destHost, mgr);
	} catch (IOException e) {
	    System.out.println("Netlet proxy connection failed: " + e);
	    close();
	    return;
	}
	StringTokenizer st = new StringTokenizer(status);
	String code = st.hasMoreTokens() ? st.nextToken() : "";
	code = st.hasMoreTokens() ? st.nextToken() : "";
	if (code.equals("200")) {
	    return;
	}
	close();
	if (code.equals("407")) {
	    if (askAuth) {
		throw new ProxyAuthFailedException(status);
	    }
	    throw new ProxyAuthNeededException(status);
	}
	System.out.println("Netlet proxy refused the connection: " + status);
    }

    /** OK or Cancel (command "cancel") from ProxyAuthDialog */
    public void actionPerformed(ActionEvent e) {
	cancelled = "cancel".equals(e.getActionCommand());
	pad.setVisible(false);
	pad.notifyAction();
    }

    private void askAuthInfo(SClientMgr mgr) throws ProxyAuthFailedException {
	Frame owner = new Frame();
	pad = new ProxyAuthDialog(owner, this);
	pad.showWarning();
	pad.waitForAction();
	pad.dispose();
	owner.dispose();
	if (cancelled) {
	    close();
	    throw new ProxyAuthFailedException("cancelled by the user");
	}
	mgr.setProxyAuthUsername(pad.getUsername());
	mgr.setProxyAuthPassword(pad.getPassword());
    }

    private void close() {
	try {
	    conn.close();
	} catch (IOException e) {
	}
	conn = null;
    }

    /**
     * Sends the CONNECT request and reads the answer's header.
     * @return the answer's status line
     */
    private String connect(int destPort, String destHost, SClientMgr mgr)
	    throws IOException {
	String req = "CONNECT " + destHost + ":" + destPort + " HTTP/1.0\r\n"
		+ "Host: " + destHost + ":" + destPort + "\r\n";
	if (mgr != null && mgr.getProxyAuth()) {
	    req += "Proxy-Authorization: Basic "
		    + Base64.encode(mgr.getProxyAuthUsername() + ":"
		    + mgr.getProxyAuthPassword()) + "\r\n";
	}
	req += "\r\n";
	OutputStream out = conn.getOutputStream();
	out.write(req.getBytes("ISO-8859-1"));
	out.flush();

	// byte by byte, so nothing past the header is taken from the tunnel
	InputStream in = conn.getInputStream();
	String status = readLine(in);
	while (readLine(in).length() > 0) {
	}
	return status;
    }

    private static String readLine(InputStream in) throws IOException {
	StringBuffer sb = new StringBuffer();
	int c;
	while ((c = in.read()) != '\n') {
	    if (c < 0) {
		throw new IOException("proxy closed the connection");
	    }
	    if (c != '\r') {
		sb.append((char) c);
	    }
	}
	return sb.toString();
    }
}
