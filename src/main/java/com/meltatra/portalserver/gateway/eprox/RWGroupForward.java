package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ESessionMsg;
import com.meltatra.portalserver.gateway.econnection.KeyConstants;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterClear;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gateway.econnection.SessionCipherMsg;
import com.meltatra.portalserver.gateway.econnection.SessionKey;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The class forwards a client connection to the
 * network perimeter: it first sends the encrypted
 * session id and then relays data in the clear
 * in both directions.
 *
 */

public class RWGroupForward
extends ReaderWriterLock
implements KeyConstants {
    public boolean done = false;
    
    private int npPort;
    private Socket fromClient;
    private Socket toNP;
    private ReaderWriterClear src_to_dst;
    private ReaderWriterClear dst_to_src;
    
    private String npHost;
    
    private boolean src_to_dst_clean = false;
    private boolean dst_to_src_clean = false;
    
    
    // Constructor
    
    /**
     * This is the constructor for the class.
     * @param socket This is the socket connected to the client.
     * @param rc5c This cipher is not used.
     * @param NPHost this the network perimeter hostname
     * @param NPPort this the network perimeters port
     * @param session this is the session assocated with this connection
     */
    
    public RWGroupForward(
            Socket socket,
            RC5Cipher rc5c,
            String NPHost,
            int NPPort,
            String session) {
        
        Object tempObj = null;
        
        fromClient = socket;
        npPort = NPPort;
        npHost = NPHost;
        
        toNP = SConn.connect(npPort, npHost);
        if (toNP == null) {
            GWDebug.debug.message(
                    "RWGroupForward: unable to make server connection!");
            cleanup();
            return;
        } //end of if
        else {
            GWDebug.debug.message(
                    "RWGroupForward: made the connection request!");
        } //end of else
        
        
        try {
            DataOutputStream to;
            to = new DataOutputStream(toNP.getOutputStream());
            tempObj = new ESessionMsg(NETLET_VERSION.getBytes());
            if (((ESessionMsg) tempObj).writeMsg(to) != 0) {
                cleanup();
                return;
            } //
            
            // encrypt the session
            if (encryptSessionId(session.getBytes(), session.getBytes().length, to) != 0) {
                cleanup();
                return;
            }
            
            to.flush();
            tempObj = null;
        } catch (IOException e) {
            GWDebug.debug.message(
                    "RWGroupForward: unable to send session handshake", e);
            cleanup();
            return;
        }
        
        
        // Now do the communication in the clear
        src_to_dst = new ReaderWriterClear(this,
                fromClient,
                toNP);
        dst_to_src = new ReaderWriterClear(this,
                toNP,
                fromClient);
        try {
            GWThreadPool.run(src_to_dst);
            GWThreadPool.run(dst_to_src);
        } catch (InterruptedException e) {
            GWDebug.debug.message(
                    "Could not start ReaderWriterClear tasks", e);
        }
    } // end of RWGroupForward
    
    /* method to clean up */
    
    public void cleanup() {
        try {
            if (fromClient != null) {
                try {
                    fromClient.close();
                } catch (Exception e) {
                } finally {
                    fromClient = null;
                }
            }
            if (toNP != null) {
                try {
                    toNP.close();
                } catch (Exception e) {
                } finally {
                    toNP = null;
                }
            }
        } finally {
            npHost = null;
            done = true;
        }
        
    } // end of cleanup
    
    /* encrypt and write out the sessionid */
    
    private int encryptSessionId(
            byte[] sessionId,
            int length,
            DataOutputStream to) {
        SessionCipherMsg tempObj = null;
        int retVal = 0;
        RC5Cipher rc5c = null;
        
        SessionKey testKey = new SessionKey(SESSION_ID_KEY.getBytes());
        rc5c = new RC5Cipher("RC5", testKey);
        tempObj = new SessionCipherMsg(sessionId,
                length,
                rc5c);
        if (tempObj.writeMsg(to) != 0) {
            GWDebug.debug.message("RWGroupForward: unable to process " +
                    "session id");
            retVal = -1;
        }
        rc5c.cleanup();
        return (retVal);
    } // end of encryptSessionId
    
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
        if (dst_to_src_clean &&
                src_to_dst_clean) {
            dst_to_src = null;
            src_to_dst = null;
        } //finish of if
        
        return (dst_to_src_clean &&
                src_to_dst_clean);
    }
    
    
    /* callback when either of the reads failed */
    
    public synchronized void notifyFinished(ReaderWriter rw) {
        
        if (rw == src_to_dst) {
            if (dst_to_src.isAlive()) {
                dst_to_src.stop();
            }
        } else if (rw == dst_to_src) {
            if (src_to_dst.isAlive()) {
                src_to_dst.stop();
            }
        }
        cleanup();
        
        if (rw == src_to_dst) {
            src_to_dst_clean = true;
        } //end of if
        else if (rw == dst_to_src) {
            dst_to_src_clean = true;
        } //end of else
        
    } // end of notifyFinished()
    
    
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
    }
    
    
} // end of RWGroupForward
