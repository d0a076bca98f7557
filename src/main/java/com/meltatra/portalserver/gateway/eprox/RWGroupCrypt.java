package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterDecrypt;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterEncrypt;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.net.Socket;
import java.net.SocketException;

/**
 * The class acts both as the data structure
 * that maps a local proxy port to an
 * encrypted connection to the server,
 * and the reading of encrypted and
 * decrypting of data from server to client.
 *
 */

public class RWGroupCrypt extends ReaderWriterLock {
    public boolean done = false;
    
    private int srcPort;
    private int destPort;
    private Socket fromClient;
    private Socket toServer;
    private ReaderWriterDecrypt src_to_dst;
    private ReaderWriterEncrypt dst_to_src;
    private RC5Cipher rc5c = null;
    private String destHost;
    
    private SessionAuthenticator sessionAuth;
    private SessionRequest sessionReq;
    
    private KeepAlive kp;
    
    // Defaults to 0 or no keep alive
    private static int netletKeepAliveInterval =
            PropertiesProfile.getPFInt("netletKeepAliveInterval", 0);
    
    // Constructor
    
    /**
     * This is the constructor for the class.
     * @param socket This is the socket connected to the client.
     * @param rc5 This is the encryption client to use for symmetric encryption.
     */
    
    public RWGroupCrypt(
            Socket socket,
            RC5Cipher rc5,
            int fromPort,
            int toPort,
            String toHost,
            SessionAuthenticator sessAuth,
            SessionRequest sessReq) {
        
        fromClient = socket;
        rc5c = rc5;
        srcPort = fromPort;
        destPort = toPort;
        destHost = new String(toHost);
        sessionAuth = sessAuth;
        sessionReq = sessReq;
        
        toServer = SConn.connect(destPort, destHost);
        if (toServer == null) {
            GWDebug.debug.warning(
                    "RWGroupCrypt: unable to make server connection!");
            cleanup();
            return;
        }
        
        try {
            fromClient.setSoTimeout(netletKeepAliveInterval);
        } catch (SocketException se) {
            GWDebug.debug.error(
                    "RWGroupCrypt: Unable to set netlet " +
                    "keep alive interval", se);
        }
        
        src_to_dst = new ReaderWriterDecrypt(this,
                rc5c,
                fromClient,
                toServer);
        dst_to_src = new ReaderWriterEncrypt(this,
                rc5c,
                toServer,
                fromClient);
        
        
        if (PropertiesProfile.isGateway()) {
            // Start keep alive timer
            kp = new KeepAlive(
                    sessionAuth,
                    sessionReq,
                    this,
                    src_to_dst,
                    dst_to_src);
            
            try {
                GWThreadPool.run(kp);
            } catch (InterruptedException e) {
                GWDebug.debug.error(
                        "Could not start KeepAlive", e);
            }
        }
        
        // not running as gateway, don't start keep alive
        else {
            kp = null;
        }
        
        try {
            GWThreadPool.run(src_to_dst);
            GWThreadPool.run(dst_to_src);
        } catch (InterruptedException e) {
            GWDebug.debug.error(
                    "Could not start ReaderWriterClear tasks", e);
        }
        
    }
    
    /* method to clean up */
    
    public void cleanup() {
        try {
            if (kp != null) {
                try {
                    kp.stop();
                    kp.sendRequest();
                } catch (Exception e) {
                } finally {
                    kp = null;
                }
            }
            
            if (fromClient != null) {
                try {
                    fromClient.close();
                } catch (Exception e) {
                } finally {
                    fromClient = null;
                }
            }
            if (toServer != null) {
                try {
                    toServer.close();
                } catch (Exception e) {
                } finally {
                    toServer = null;
                }
            }
            
            if (rc5c != null) {
                try {
                    rc5c.cleanup();
                } catch (Exception e) {
                } finally {
                    rc5c = null;
                }
            }
        } finally {
            src_to_dst = null;
            dst_to_src = null;
            done = true;
        }
    }
    
    /**
     * Used by NetletGroup class to get last time the session was determined
     * to be used by client
     */
    public long getLastActivityTime() {
        if (! PropertiesProfile.getAppBoolean("ThirdPrtySessExt", true)) {
            // Use log time of client side only
            return src_to_dst.getLastActivityTime();
        }
        
        // Use most recent log time from client and server side
        if (src_to_dst.getLastActivityTime() >
        dst_to_src.getLastActivityTime()) {
            return src_to_dst.getLastActivityTime();
        } else {
            return dst_to_src.getLastActivityTime();
        }
    }
    
    /**
     * This method allows for testing when the connection has
     * completed.
     */
    
    public boolean isDone() {
        return done;
    } // end of isDone()
    
    
    /* callback when either of the reads failed */
    
    public synchronized void notifyFinished(ReaderWriter rw) {
        if (rw == src_to_dst) {
            if (dst_to_src != null) {
                dst_to_src.stop();
            }
        } else if (rw == dst_to_src) {
            if (src_to_dst != null) {
                src_to_dst.stop();
            }
        }
        cleanup();
    }
    
    
    /* stop all sources and destinations */
    
    public synchronized void stopAll() {
        if (!done) {
            if (dst_to_src != null) {
                dst_to_src.stop();
            }
            if (src_to_dst != null) {
                src_to_dst.stop();
            }
            cleanup();
        }
    } // end of stopAll()
    
} // end of RWGroupCrypt
