package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.connectionhandler.AccessLog;
import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterClear;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterLock;
import com.meltatra.portalserver.gateway.server.HTTPSConnectionManager;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.net.Socket;

/**
 *  The class acts both as the data structure
 *  that maps a local proxy port to a
 *  client, and the writing of data from a
 *  client to the server.</BR>
 *
 */

public class RWGroupClear extends ReaderWriterLock {
    private Socket fromClient;
    private Socket toServer;
    private ReaderWriterClear src_to_dst;
    private ReaderWriterClear dst_to_src;
    private boolean src_to_dst_clean = false;
    private boolean dst_to_src_clean = false;
    private static int SO_TIMEOUT_MSEC = 120000;
    static {
        try {
            SO_TIMEOUT_MSEC = PropertiesProfile.getAppInt("RProxyPortTimeout", 120000);
        } catch (Exception ex) {
            // OK
        }
    }
    
    /**
     * This is the constructor for the class.
     *
     * @param socket This is the socket connected to the client.
     */
    
    public RWGroupClear(Socket socket, Integer logId) {
        this.fromClient = socket;
        
        // Connect to the Reverse Proxy
        toServer = SConn.connect(HTTPSConnectionManager.rProxyPort, "localhost");
        if (toServer == null) {
            GWDebug.debug.warning(
                    "RWGroupClear cannot open connection to localhost:" +
            HTTPSConnectionManager.rProxyPort);
            cleanup();
            src_to_dst_clean = true;
            dst_to_src_clean = true;
            return;
        }
        
        if (GWDebug.debug.debugEnabled()) {
            GWDebug.debug.message(
                    "RWGroupClear opened " + toServer);
        }
        
        // Add a mapping of the local port to the logId for the client
        if (GWLogManager.loggingEnabled) {
            GWLogManager.logIdMap.put(
                    new Integer(toServer.getLocalPort()), logId);
        }
        
        // Add the client address to be used in log entries
        AccessLog.addClientAddress(toServer, fromClient);
        
        src_to_dst = new ReaderWriterClear(this, fromClient, toServer);
        dst_to_src = new ReaderWriterClear(this, toServer, fromClient);
        
        try {
            GWThreadPool.run(src_to_dst);
            GWThreadPool.run(dst_to_src);
        } catch (InterruptedException e) {
            GWDebug.debug.message(
                    "Could not start ReaderWriterClear tasks", e);
        }
    }
    
    /* method to clean up */
    
    public void cleanup() {
        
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
                AccessLog.removeClientAddress(toServer);
                toServer.close();
            } catch (Exception e) {
            } finally {
                toServer = null;
            }
        }
    }
    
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
        
    } //end of notifyFinished function
    
    
    /* stop all sources and destinations */
    
    public synchronized void stopAll() {
        
        if (dst_to_src != null) {
            dst_to_src.stop();
        }
        if (src_to_dst != null) {
            src_to_dst.stop();
        }
        cleanup();
    }
    
}
