/*
 * Sets up a relayed FTP data channel for an encrypted client connection. It listens on a free
 * local port and sends the client the configured external gateway address and that port as six
 * ints. It then accepts one connection and starts two pool tasks that copy bytes between the
 * client and that connection, one decrypting and one encrypting. Any failure during setup logs an
 * error and calls cleanup, which closes both sockets and the cipher and marks the group done. Each
 * task calls notifyFinished when it ends, which stops the other direction and cleans up; stopAll
 * does the same from outside unless the group is already done.
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterDecrypt;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterEncrypt;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.StringTokenizer;

/**
 * The RWGroupFtp class opens an ftp data socket, decrypts what it reads
 * from the client and writes it to the data connection, and encrypts
 * what comes back before writing it to the client.
 */

public class RWGroupFtp extends ReaderWriterLock {

    /**
     * Set to true by cleanup; isDone reports it, and stopAll does nothing once it is true.
     */
    public  boolean done = false;

    // both fromClient and toServer must be set to null when being cleaned up
    private Socket fromClient;
    private Socket toServer;

    private ReaderWriterDecrypt src_to_dst;
    private ReaderWriterEncrypt dst_to_src;
    private RC5Cipher rc5c;
    private SessionAuthenticator sessionAuth;
    private SessionRequest sessionReq;
    private KeepAlive kp;

    /**
     * Read once, when the class loads, with a default of 0; it becomes the client socket's read
     * timeout in milliseconds, and 0 means reads wait without limit.
     */
    private static int netletKeepAliveInterval = 0;
    static {
        netletKeepAliveInterval = PropertiesProfile.getPFInt(
            "netletKeepAliveInterval", 0);
    }

    private static String ip = SystemProperties.get(
	"ips.gateway.external.ip");
    private static int ip_part1;
    private static int ip_part2;
    private static int ip_part3;
    private static int ip_part4;

    static {
	// Splits the configured external address on dots and takes four tokens; these four numbers are
	// the data address the client is sent.
	StringTokenizer ipToken = new StringTokenizer(ip,".");
	String ip_part1_s = ipToken.nextToken();
	String ip_part2_s = ipToken.nextToken();
	String ip_part3_s = ipToken.nextToken();
	String ip_part4_s = ipToken.nextToken();
	try
	{
	    ip_part1 = Integer.parseInt(ip_part1_s);
	    ip_part2 = Integer.parseInt(ip_part2_s);
	    ip_part3 = Integer.parseInt(ip_part3_s);
	    ip_part4 = Integer.parseInt(ip_part4_s);
	}
	catch (NumberFormatException nfe)
	{
	    // Parts parsed before the bad one keep their values and the later parts stay 0, so the
	    // client receives a partly zero address.
	    GWDebug.debug.error(
	    "RWGroupFtp: invalid ip in platform.conf"); 
	}
    }

    public RWGroupFtp (Socket cli, RC5Cipher rai, SessionAuthenticator sa, 
	SessionRequest sreq) {

	fromClient = cli;
	rc5c = rai;
	sessionAuth = sa;
	sessionReq = sreq;

	Socket fromServer = null;
	ServerSocket ss = null;
	try {
	    // Port 0 lets the system pick a free port, which is read back with getLocalPort.
	    ss=new ServerSocket(0);
	} catch (IOException ioe) {
	    GWDebug.debug.error(
	    "RWGroupFtp: unable to create server socket for ftp." + ioe);
	    cleanup();
	    return;
	}

	//Send client a reply.
	String reply;
	try {
	    String IP = InetAddress.getLocalHost().getHostAddress();
	    IP = IP.replace('.', ',');

	    int port = ss.getLocalPort();
	    // Uses the FTP form of host and port, splitting the port into a high and a low byte: port
	    // 50000 gives 195 and 80, since 195*256+80 = 50000.
	    reply = IP + "," + port / 256 + "," + port % 256;
	    System.out.println("Reply " + reply);
	} catch (Exception e) {
	    GWDebug.debug.error("RWGroupFtp: Unable to get IP address");
	    try {
		ss.close();
	    } catch (IOException ioe) {
		// ignored while cleaning up
	    }
	    cleanup();
	    return;
	}

	DataOutputStream out_dos = null; 
	try {
	    out_dos = new DataOutputStream(fromClient.getOutputStream());

	    // external gateway address and data port, one int per part
	    out_dos.writeInt(ip_part1);
	    out_dos.writeInt(ip_part2);
	    out_dos.writeInt(ip_part3);
	    out_dos.writeInt(ip_part4);
	    out_dos.writeInt(ss.getLocalPort() / 256);
	    out_dos.writeInt(ss.getLocalPort() % 256);
	} catch (Exception e) {
	    GWDebug.debug.error("RWGroupFtp: Unable to send data address to client. " + e);
	    try {
		ss.close();
	    } catch (IOException ioe) {
		// ignored while cleaning up
	    }
	    cleanup();
	    return;
	}

	try {
	    // Blocks until the client opens the data connection; the finally closes the listener
	    // either way, so each instance accepts only one data connection.
	    fromServer = ss.accept();
	} catch (Exception e) {
	    GWDebug.debug.error(
		"RWGroupCrypt: ftp data server socket can't accept. " + e);
	    cleanup();
	    return;
	} finally {
	    try {
		ss.close();
	    } catch (IOException ioe) {
		// ignored while cleaning up
	    }
	}

	try {
	    fromClient.setSoTimeout(netletKeepAliveInterval);
	} catch (SocketException se) {
	    GWDebug.debug.error("RWGroupFTP: Unable to set netlet keep alive interval", se);
	}

	toServer = fromServer;

        // The decrypting task carries client bytes to the data connection and the encrypting task
        // carries them back; both share rc5c and report to notifyFinished on this object.
        src_to_dst =new ReaderWriterDecrypt (this, rc5c, fromClient, toServer);
	dst_to_src =new ReaderWriterEncrypt (this, rc5c, toServer, fromClient);

        kp = null;
	try {
            GWThreadPool.run(src_to_dst);
	    GWThreadPool.run(dst_to_src);
	} catch (InterruptedException e) {
	    GWDebug.debug.error(
		"Could not start ReaderWriterClear tasks", e);
	}

    }
 
    /**
     * Releases each resource in its own try, so a failure closing one does not stop the others
     * from closing; each field is nulled afterwards, so a repeated call closes nothing again.
     */
    public void cleanup() {
	try {
            if (kp != null) {
                try {
                    kp.stop();
                    kp.sendRequest();
                } catch (Exception ex) {
                    // ignored while cleaning up
                } finally {
                    kp = null;
                }
            }

            if (fromClient != null) {
                try {
                    fromClient.close();
                } catch (Exception e) {
                    // ignored while cleaning up
                } finally {
                    fromClient = null;
                }
            }

            if (toServer != null) {
                try {
                    toServer.close();
                } catch (Exception e) {
                    // ignored while cleaning up
                } finally {
                    toServer = null;
                }
            }

            if (rc5c != null) {
                try {
                    rc5c.cleanup();
                } catch (Exception e) {
                    // ignored while cleaning up
                } finally {
                    rc5c = null;
                }
            }
        } finally {
            // Because this runs in the finally, done becomes true even if one of the steps above
            // throws an unchecked exception.
            src_to_dst = null;
            dst_to_src = null;
            done = true;
        }
    }
 
    /**
     * With the setting on, the later of the two timestamps wins: 1000 from the client side and
     * 1500 from the server side give 1500, while with the setting off the result is 1000.
     */
    public long getLastActivityTime() {

        // ThirdPrtySessExt = true counts activity in either direction, not only from the client.
        if (!PropertiesProfile.getAppBoolean("ThirdPrtySessExt", true)) {
            return src_to_dst.getLastActivityTime();
        } else {
            if (src_to_dst.getLastActivityTime() > dst_to_src.getLastActivityTime()) {
                return src_to_dst.getLastActivityTime();
            } else {
                return dst_to_src.getLastActivityTime();
            }
        }
    }

    public boolean isDone() {
	return done;
    }

    /**
     * Called by a task when it ends; stopping the opposite task keeps one direction from running
     * on alone, and being synchronized with stopAll keeps the two teardowns from interleaving.
     */
    public synchronized void notifyFinished (ReaderWriter rw) {
        if (rw == src_to_dst) {
            if (dst_to_src != null)
                dst_to_src.stop();
        } else if (rw == dst_to_src) {
            if (src_to_dst != null)
                src_to_dst.stop();
        }
	cleanup();
    }

    public synchronized void stopAll() {
	// The done check makes this a no-op once cleanup has run, including after notifyFinished.
	if (!done) {
	    if (dst_to_src != null)
		dst_to_src.stop();
	    if (src_to_dst != null)
		src_to_dst.stop();
	    cleanup();
	}
    }

}
