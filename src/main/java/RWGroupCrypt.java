/*
 * Relays one local client socket to the gateway. The constructor connects directly or through the
 * browser's proxy (with ProxySConn), then sends, in order, the protocol version, the session ID
 * encrypted under a fixed key, and the request encrypted with the session key. It then starts one
 * decrypting and one encrypting reader/writer, each on its own daemon thread. When either one
 * reports through notifyFinished, the other is stopped and cleanup closes both sockets. Every
 * failure path and cleanup end in notifyparent, which sets done; stopAll and cleanup are
 * synchronized on this object.
 */
import com.meltatra.portalserver.gateway.econnection.ESessionMsg;
import com.meltatra.portalserver.gateway.econnection.KeyConstants;
import com.meltatra.portalserver.gateway.econnection.ProxyCipherMsg;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterDecrypt;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterEncrypt;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gateway.econnection.SessionCipherMsg;
import com.meltatra.portalserver.gateway.econnection.SessionKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

class RWGroupCrypt extends ReaderWriterLock implements KeyConstants {
    /**
     * Set only by notifyparent; stopAll does nothing once it is true.
     */
    volatile boolean done = false;	// overall status of connections (both)

    // the following are initialized when we're created
    private int srcPort;
    private int destPort;
    private String destHost;
    private int proxyPort;
    private int serverPort;
    private String serverHost;
    private Socket in_s;
    private Socket out_s;
    private String proxyHost;
    private boolean proxyMode;

    // these are initialized during construction
    private ReaderWriterDecrypt src_to_dst;
    private ReaderWriterEncrypt dst_to_src;
    private RC5Cipher rc5c;
    private ProxySConn sconn;

    // internal data
    private Thread s2dThread;
    private Thread d2sThread;
    private SClient sc;
	public String newFtpAddrPort;

    // Constructor

    RWGroupCrypt(Socket in_s, int s, int d, String dest_host,
	    int proxy_port, String proxy_host, boolean pmode, int serverPort, String serverHost, SClientMgr scm, SClient sc) {
	this.in_s = in_s;
	srcPort = s;
	destPort = d;
	destHost = dest_host;
	proxyPort = proxy_port;
	proxyHost = proxy_host;
	proxyMode = pmode;
    this.serverPort = serverPort;
    this.serverHost = serverHost;

	this.sc = sc;

	// create RC5 encryption/decryption cipher engine
	SessionKey skey = new SessionKey(SServer.getEncodedKey());
	rc5c = new RC5Cipher("RC5", skey);

	// create connection to server, either directly or via the proxy
	boolean viaProxy = false;

	// figure out which browser is making the request
	if (proxyMode) {
		// Whether to tunnel depends on the browser: with JVM version 2 or an Apple browser, the
		// proxy mode its info reports decides; with Netscape or any other browser, the proxy is
		// used unless destHost is on that browser's no-proxy list.
		if (SServer.browser.getJvmVersion() == 2) {
			if (SServer.pInfo.getProxyMode())
				viaProxy = true;
		}
		else if (SServer.browser.getNetscapeBrowser()) {
			if (!SServer.bInfo.inLocalhostNoProxy(destHost))
				viaProxy = true;
		}
		else if (SServer.browser.getAppleBrowser()) {
			if (SServer.aInfo.getProxyMode())
				viaProxy = true;
		}
		else {
			if (!SServer.regApp.inLocalhostNoProxy(destHost))
				viaProxy = true;
		}
	}

	if (viaProxy) {
	    String authError = null;
	    try {
		// The first attempt sends whatever proxy credentials scm already holds; only a 407 answer
		// leads to the second attempt, which asks the user for a name and password first.
		sconn = new ProxySConn(proxyPort, proxyHost,
			destPort, destHost, scm);
	    } catch (ProxyAuthNeededException e1) {
		try {
		    sconn = new ProxySConn(proxyPort, proxyHost,
			    destPort, destHost, scm, true);
		} catch (ProxyAuthNeededException e2) {
		    authError = e2.getMessage();
		} catch (ProxyAuthFailedException e3) {
		    authError = e3.getMessage();
		}
	    } catch (ProxyAuthFailedException e4) {
		authError = e4.getMessage();
	    }
	    // On an authentication failure the local socket is closed and the object is marked done
	    // without a gateway socket or threads.
	    if (authError != null) {
		System.out.println("Netlet unable to authenticate to proxy server: " + authError);
		SServer.ned.setErrorMessage(NetletUtil.getString("rwgroup.1") +
			" " + proxyHost + ":" + proxyPort);
		SServer.ned.setVisible(true);
		try { in_s.close(); } catch (IOException e) { }
		notifyparent();
		return;
	    }
	}
	else {
	    // direct connection
	    sconn = new ProxySConn(destPort, destHost);
	}

	// Null here means the TCP connect or the CONNECT request failed, or the proxy answered with a
	// status other than 200 or 407.
	out_s = sconn.getconn();
	if (out_s == null) {
	    if (viaProxy) {
		System.out.println("Netlet (RWGC-a) unable to make connection to proxy: " +
			proxyHost);
		SServer.ned.setErrorMessage(NetletUtil.getString("rwgroup.1") +
			" " + proxyHost + ":" + proxyPort);
	    }
	    else {
		System.out.println("Netlet (RWGC-a) unable to make connection to gateway: " +
			destHost);
		SServer.ned.setErrorMessage(NetletUtil.getString("rwgroup.2") +
			" " + destHost + ":" + destPort);
	    }
	    SServer.ned.setVisible(true);
	    try { in_s.close(); } catch (IOException e) { }
	    notifyparent();
	    return;
	}

	try {
	    // Turning off send coalescing makes the small protocol messages go out at once; a failure
	    // here is only logged and the session goes on.
	    out_s.setTcpNoDelay(true);
	} catch (SocketException e) {
	    System.out.println("Cannot set tcpNoDelay on "+out_s);
	    e.printStackTrace();
	}

	// send current protocol version to server
	ESessionMsg esmsg = new ESessionMsg(NETLET_VERSION.getBytes());
	try {
	    // Each send step treats a nonzero writeMsg result or an IOException the same way: both
	    // sockets are closed and done is set.
	    if (esmsg.writeMsg(new DataOutputStream(out_s.getOutputStream())) != 0) {
		earlyExit();
		return;
	    }
	} catch (IOException e) {
	    earlyExit();
	    return;
	}

	// send session ID for proxy to identify client
	try {
	    // The session ID gets its own cipher keyed by SESSION_ID_KEY, not rc5c, which uses the key
	    // from SServer.getEncodedKey.
	    if (encryptSessionId(SServer.sessionId.getBytes(),
		    SServer.sessionId.getBytes().length,
		    new DataOutputStream(out_s.getOutputStream())) != 0) {
		earlyExit();
		return;
	    }
	} catch (IOException e) {
	    earlyExit();
	    return;
	}

	// send request info to server so that it can create a channel
	// to the appropriate destination
	ProxyCipherMsg pmsg = new ProxyCipherMsg(srcPort, serverPort,
		serverHost.getBytes(),
		serverHost.getBytes().length, rc5c);
	try {
	    if (pmsg.writeMsg(new DataOutputStream(out_s.getOutputStream())) != 0) {
		    earlyExit();
		    return;
	    }
	} catch (IOException e) {
	    earlyExit();
	    return;
	}
	
	
    // A serverPort of -1 makes the gateway answer with six ints, which are joined with commas;
    // 1,2,3,4,5,6 read in gives "1,2,3,4,5,6". Any exception, including the stream ending early,
    // ends the session.
    if(serverPort == -1) {
		System.out.println("FTP RWGroupCrypt");
		 DataInputStream responseStream;
		try {
			responseStream = new DataInputStream(out_s.getInputStream());
			newFtpAddrPort = responseStream.readInt()  +","+ responseStream.readInt() +","+ responseStream.readInt() +","+
							 responseStream.readInt()+","+ responseStream.readInt() +","+ responseStream.readInt(); 
			System.out.println("newFtpAddrPort " + newFtpAddrPort);
		} catch (Exception e1) {
            earlyExit();
            return;
        }
	}
	
	
	// Source port 135 selects the Exchange decrypting variant and 30021 the FTP pair; these
	// variants also receive the destination, proxy and server settings and scm, while every other
	// port gets the plain pair.
	if (srcPort == 135)
	    src_to_dst = new ReaderWriterDecryptExchange(this, rc5c, out_s, in_s, destPort, destHost, proxyPort, proxyHost, proxyMode, serverPort, serverHost, scm);
	else if(srcPort == 30021)
		src_to_dst = new ReaderWriterDecryptFtp(this, rc5c, out_s, in_s, destPort, destHost, proxyPort, proxyHost, proxyMode, serverPort, serverHost, scm);
	else
		src_to_dst = new ReaderWriterDecrypt(this, rc5c, out_s, in_s);
	if(srcPort == 30021)
		dst_to_src = new ReaderWriterEncryptFtp(this, rc5c, in_s, out_s, destPort, destHost, proxyPort, proxyHost, proxyMode, scm);
	else
		dst_to_src = new ReaderWriterEncrypt(this, rc5c, in_s, out_s);

	// Daemon threads do not keep the JVM running after the other threads end.
	s2dThread = new Thread(src_to_dst);
	s2dThread.setDaemon(true);
	s2dThread.start();
	d2sThread = new Thread(dst_to_src);
	d2sThread.setDaemon(true);
	d2sThread.start();
    }

    // Closes both sockets, drops the reader/writers and notifies the parent
    synchronized void cleanup() {
	// close sockets
	if (in_s != null) {
    	   // A socket field is set to null only when close succeeds, so a later call tries again
    	   // on a socket whose close threw.
    	   try {
	       in_s.close();	// will close associated streams
	       in_s = null;
	   } catch (IOException e) { }
	}
	if (out_s != null) {
    	   try {
	       out_s.close();
	       out_s = null;
	   } catch (IOException e) { }
    	}
	// clear out now-dead network objects
	src_to_dst = null;
	dst_to_src = null;

	sconn = null;

	// A client for which isTrans is true is also marked stopped.
	if (sc != null) {
	   if (sc.isTrans()) {
		sc.stopped = true;
	   }
    	}

	notifyparent();	// notify everyone SServer that we're done
    }

	// 1 or more network streams couldn't be gotten
	void earlyExit() {
		// Callers reach this only after out_s has been checked non-null; unlike cleanup, it leaves
		// the fields and threads as they are.
		try {
			out_s.close();
		}
		catch (IOException ioe) {}
		try {
			in_s.close();
		}
		catch (IOException ioe) {}
		notifyparent();
	}

    private int encryptProxyMsg(RC5Cipher rc5c, byte[] msg, int msgSize) {

	int n = rc5c.encrypt(msg, msgSize);

	// Zero or a negative count is logged, and the count is returned either way.
	if (n <= 0) {
	    System.out.println("Netlet (RWGC-a) unable to encrypt proxy msg: " + n);
	}
	return n;
    }

    private int encryptSessionId(byte[] sessId, int sessSize, DataOutputStream dos) {
    	RC5Cipher sess_rc5c;

    	int retval = 0;

	    // Create encryptor engine with sessid-fixed session key
    	sess_rc5c = new RC5Cipher("RC5", new SessionKey(SESSION_ID_KEY.getBytes()));

    	SessionCipherMsg ssmsg = new SessionCipherMsg(sessId, sessSize, sess_rc5c);

    	if (ssmsg.writeMsg(dos) != 0) {
    	    System.out.println("Netlet (RWGC-a) unable to process session id");
    	    retval = -1;
    	}
    	// The per-call cipher is released whether or not the write succeeded; the result is 0 on
    	// success and -1 otherwise.
    	sess_rc5c.cleanup();
    	return retval;
    }

    //Implementation of ReaderWriterLock - getLastActivityTime
    //Do nothing as RWGroup does not need the last activity time

    public long getLastActivityTime() {
	// Always 0, as there is no activity to report.
	return 0L;	
    }

    // Implementation of Lock
    public void notifyFinished(ReaderWriter r) {
	// Whichever side finished, the other side's reader/writer is stopped, then its thread is
	// stopped and joined, so cleanup runs only after both directions have ended; an interrupt
	// during the join skips the rest of the wait.
	if (r == src_to_dst) {
	    s2dThread = null;
	    Thread t = d2sThread;
	    ReaderWriterEncrypt w = dst_to_src;
	    if (t != null) {
		try {
		    if (w != null) w.stop();

		    t.stop();
		    t.join();
		} catch (InterruptedException e) {
		}
	    }
	    d2sThread = null;
	} else if (r == dst_to_src) {
	    d2sThread = null;
	    Thread t = s2dThread;
	    ReaderWriterDecrypt w = src_to_dst;
	    if (t != null) {
		try {
		    if (w != null) w.stop();

		    t.stop();
		    t.join();
		} catch (InterruptedException e) {
		}
	    }
	    s2dThread = null;
	}

	cleanup();	// closes streams and notifies parent we're finished
    }

    void notifyparent() {
	done = true;
    }

    public synchronized void stopAll() {
	// A session already done is left alone; otherwise both reader/writers get netletstop before
	// the sockets are closed.
	if (! done) {
	    if (dst_to_src != null) {
		dst_to_src.netletstop();
	    }
	    if (src_to_dst != null) {
		src_to_dst.netletstop();
	    }
	    
	    cleanup();
	}
    }
}
