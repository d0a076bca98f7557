import java.net.Socket;

class 	Connection {
	protected 	Socket	conn;
	private DoConn  conn_obj;
	private Thread conn_thread;

	/**
	 * Tries up to 10 times, waiting at most 5 s each, so it can block for about 50 s. A null or
	 * empty host returns at once with conn null.
	 */
	public Connection(
		int 	port,
		String 	host)
	{
		int connectTry = 0;
		conn_obj = null;
		conn_thread = null;

		if (host == null || host.equals("")) {
			return;
		}
		for (conn = null; conn == null && connectTry < 10; connectTry++) {
			conn_obj = new DoConn(port, host);
			conn_thread = new Thread(conn_obj);
			conn_thread.start();
			// Use join with a long so we'll wait maximum of 5 seconds
			try {
				conn_thread.join(5000);
			} catch(InterruptedException ie) {
				System.out.println("SConn thread interrupted");
				ie.printStackTrace();
			}
			conn = conn_obj.getconn();

			// Give up on a connect attempt that did not finish in time
			if (conn == null) {
				if (conn_thread.isAlive()) {
   					conn_thread.stop();
				}
				conn_obj = null;
			}

			conn_thread.stop();
			conn_thread = null;
		}
	}

	/**
	 * Only drops references; the socket itself is not closed here.
	 */
	public void clean()
	{
		conn = null;
		if (conn_obj != null) {
			conn_obj.clean();
			conn_obj = null;
		}

	}

    
	public Socket getconn()
	{
		return conn;
	}

} // Connection
