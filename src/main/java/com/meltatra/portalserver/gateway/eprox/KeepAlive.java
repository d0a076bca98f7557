/*
 * Runs a periodic session check for one connection. Every 30 seconds it reads and clears the
 * sent-data flags of both ReaderWriter directions, then has the SessionAuthenticator authenticate
 * the stored request. A nonzero result stops the whole RWGroupCrypt group and ends the loop.
 * stop() clears the go flag and stops and detaches both ReaderWriters. The loop tests the flag
 * only at its top, so one more cycle can finish after stop().
 */
package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gwutils.GWDebug;

public class KeepAlive implements Runnable {
    
    /**
     * Sleep between checks, in milliseconds: 30000 ms is 30 seconds.
     */
    public final int TIMEOUT = 30000;
    
    private SessionAuthenticator sa;
    private SessionRequest req;
    private RWGroupCrypt rwg;
    private ReaderWriter src_to_dst;
    private ReaderWriter dst_to_src;
    
    /**
     * Volatile so that a stop() from another thread is seen by the run loop.
     */
    private volatile boolean go = true;
    
    private String tname;
    
    // Constructor
    
    public KeepAlive(
            SessionAuthenticator sa,
            SessionRequest req,
            RWGroupCrypt rwg,
            ReaderWriter src_to_dst,
            ReaderWriter dst_to_src) {
        this.sa = sa;
        this.req = req;
        this.rwg = rwg;
        this.src_to_dst = src_to_dst;
        this.dst_to_src = dst_to_src;
    }
    
    public int checkRequest() {
        return sa.authenticate(req);
    }
    
    public void exit() {
        GWDebug.debug.message("KeepAlive: exiting KeepAlive timer");
    }
    
    public void run() {
        
        tname = Thread.currentThread().getName();
        boolean dataSent = false;
        
        // loop while we are still alive
        while (go) {
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException e) {
                GWDebug.debug.message("KeepAlive: interrupted sleep");
                // An interrupt ends the loop without stopping the group, unlike a failed
                // authentication.
                go = false;
                break;
            }
            
            // Copied to a local because stop() may null the field between the null test and the
            // calls.
            ReaderWriter s2d = src_to_dst;
            if (s2d != null) {
                dataSent = s2d.sentDataFlag();
                s2d.clearDataFlag(); // reset
            }
            ReaderWriter d2s = dst_to_src;
            if (d2s != null) {
                // Data in either direction counts. Both flags are cleared so the next cycle
                // measures only the next 30 seconds.
                dataSent = dataSent || d2s.sentDataFlag();
                d2s.clearDataFlag(); // reset
            }
            
            // send the keep alive request if we have sent data
            if (dataSent) {
                if (sendRequest() != 0) {
                    rwg.stopAll();
                    go = false;
                    break;
                } else {
                    dataSent = false;
                }
            }
            
            // otherwise, try to authenticate the session
            else {
                if (checkRequest() != 0) {
                    GWDebug.debug.message("KeepAlive: request expired!");
                    rwg.stopAll();
                    go = false;
                    break;
                }
            }
        }
    }
    
    /**
     * Makes the same authenticate call as checkRequest. Both branches of run treat 0 as success.
     */
    public int sendRequest() {
        return sa.authenticate(req);
    }
    
    public void stop() {
        go = false;
        ReaderWriter s2d = src_to_dst;
        if (s2d != null) {
            s2d.stop();
        }
        src_to_dst = null;
        ReaderWriter d2s = dst_to_src;
        if (d2s != null) {
            d2s.stop();
        }
        dst_to_src = null;
    }
}
