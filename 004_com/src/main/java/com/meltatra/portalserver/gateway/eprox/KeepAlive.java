package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.ReaderWriter;
import com.meltatra.portalserver.gwutils.GWDebug;

public class KeepAlive implements Runnable {
    
    public final int TIMEOUT = 30000;
    
    private SessionAuthenticator sa;
    private SessionRequest req;
    private RWGroupCrypt rwg;
    private ReaderWriter src_to_dst;
    private ReaderWriter dst_to_src;
    
    private boolean go = true;
    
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
                go = false;
                break;
            }
            
            if (src_to_dst != null) {
                dataSent = src_to_dst.sentDataFlag();
                src_to_dst.clearDataFlag(); // reset
            }
            if (dst_to_src != null) {
                dataSent = dataSent || dst_to_src.sentDataFlag();
                dst_to_src.clearDataFlag(); // reset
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
    
    public int sendRequest() {
        return sa.authenticate(req);
    }
    
    public void stop() {
        go = false;
        src_to_dst.stop();
        src_to_dst = null;
        dst_to_src.stop();
        dst_to_src = null;
    }
}
