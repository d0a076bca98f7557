/*
 * Runs a background thread that checks the connector's shared pool, probing one pooled context per
 * period by looking up the application root. It takes contexts in turn through the shared
 * currentDSCon counter. When a probe fails with a CommunicationException, it closes and clears
 * every pooled context and resets the counter, so the connector's next request rebuilds the pool.
 * The period comes from directory.monitor.sleeptime, 30000 ms by default, and a value of "0" makes
 * run return at once.
 */
package com.meltatra.portalserver.profile.impl;

import com.meltatra.portalserver.util.Debug;

import java.util.Date;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;

public class LDAPMonitor extends Thread {
    private static final String sccsID = "@(#)LDAPMonitor.java\t1.5  00/04/06 04/06/00  Example Vendor";

    final static long delay = 0;
    static Debug monDebug = null;
    static  Properties _props = DefaultPrimaryDSConnector._props;
    private static String periodStr = null;
    private static long period = 0;
    /**
     * The constructor sets this flag and the shown code never resets it, so the connector, which
     * tests it before creating a monitor, starts only one.
     */
    protected static boolean monitorStarted= false;
    int numconn = 0;

    static {
        monDebug = new Debug("iwtProfile");
        monDebug.setDebug();
    }

    public LDAPMonitor (int numconn) {
        monitorStarted= true;
        this.numconn = numconn;
    }

    public void run()  {

        DefaultPrimaryDSConnector ds = null;
        DirContext dircon;
        Context context_nest;

        String appRootDn = "cn"+"="+ProfileServiceManager.APPLICATION_ROOT_PID;

        ds = new DefaultPrimaryDSConnector();
        periodStr = _props.getProperty("directory.monitor.sleeptime", "30000");
        monDebug.message("periodStr:" + periodStr);
        if (!(periodStr.equals("0"))) {
            // A non-numeric sleep time throws NumberFormatException here, which ends the thread.
            period = Long.parseLong(periodStr);
            long now;
            long startTime;
            while (true) {
                startTime = new Date().getTime();
                // now first holds this period's deadline and later the time left. For example, a
                // 30000 ms period whose probe takes 200 ms sleeps the remaining 29800 ms.
                now = startTime + period;
                try {
                    // no connections in the pool: just wait for the next period

                    if (ds.dsConnections.isEmpty()) {
                        try {
                            now = now - (new Date().getTime());
                            if (now > 0)
                                Thread.sleep(now);
                            Thread.sleep(delay);
                        } catch ( Exception excep) {
                        }
                        continue;
                    }
                    // The shared counter is incremented without wrapping and reduced modulo
                    // numconn, the pool size passed in when the monitor was created.
                    dircon = (DirContext)ds.dsConnections.get(ds.currentDSCon++ % numconn);
                    // probe the connection with a lookup of the application root
                    synchronized (dircon) {
                        context_nest = (DirContext)dircon.lookup(appRootDn);
                        context_nest.close();
                    }

                } catch (Exception e) {
                    // Only communication failures reset the pool; other exceptions from the probe
                    // are ignored until the next period.
                    if (e instanceof javax.naming.CommunicationException) {
                        monDebug.message("lookup for dirctx failed : " + e.getMessage());
                        try {
                            for (int x=0; x<ds.dsConnections.size(); x++) {
                                try {
                                    ((DirContext)ds.dsConnections.get(x)).close();
                                } catch (Exception e3) {
                                    monDebug.message("cannot close directory context:" + e3.getMessage());
                                }
                            }
                            // Clearing under the dsConnections lock keeps the connector from
                            // handing out a context while the list is emptied; its next call finds
                            // the list empty and refills it.
                            synchronized (ds.dsConnections) {
                                ds.dsConnections.clear();
                            }
                            monDebug.message("cleared array of directory contexts");
                            ds.currentDSCon = 0;
                        } catch (Exception e2) {
                            monDebug.message("cannot establish connection:" + e2.getMessage());
                        }
                    }
                }

                try {
                    now = now - (new Date().getTime());
                    if (now > 0)
                        Thread.sleep(now);
                    Thread.sleep(delay);
                } catch ( Exception excep) {}
            }
        }
    }
}
