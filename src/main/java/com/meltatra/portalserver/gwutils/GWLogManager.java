/*
 * Writes gateway events to a named log through a shared LogManager, which createDefault builds for
 * an admin session and uses to create the log. Until createDefault runs, write drops every
 * message. The static flags loggingEnabled and hostLookup are read once at class load and checked
 * by callers such as HTTPConnectionManager before they write. When a write fails with an
 * invalid-session error while the default log name is in use, write stops the gateway, launches
 * the start command and exits the process.
 */
package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.gateway.eprox.EProxy;
import com.meltatra.portalserver.gateway.eprox.GW;
import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.logging.LogManager;
import com.meltatra.portalserver.logging.LogRecord;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Locale;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.HashMap;

/**
 * Manages the gateway log: creates it and writes log records to it.
 */

public class GWLogManager
{    
    /**
     * Defaults to the gateway log name; the second createDefault can replace it, and write also
     * checks it to decide whether to restart.
     */
    private static String logName = "iwtGateway";

    /**
     * Shared log manager used for all gateway log writes.
     */
    public static LogManager lm = null;

    /**
     * Whether gateway events are logged.
     */
	public static boolean loggingEnabled = false;

	public static boolean hostLookup = true;
    
    static {
	loggingEnabled = PropertiesProfile.getAppBoolean("LoggingEnabled", false);
	String hostLookupProp =
	    SystemProperties.get("ips.gateway.logging.hostlookup", "true");
	// Boolean parses case-insensitively, so only "true" in any case turns host lookup on; any
	// other value turns it off.
	hostLookup = (new Boolean(hostLookupProp)).booleanValue();
    }

    /**
     * Creates the log manager for the given session and creates the log.
     */
    public static void createDefault(SessionID admin) {
        
        lm = new LogManager(admin);
        
        try {
            lm.create(logName);
        } catch (LogException e){
            GWDebug.debug.message("GWLogManager: Unable to create log");
            GWDebug.debug.message("GWLogManager: " + e.toString());
        }
    }
    
    public static void createDefault(SessionID admin, String logname) {
        
        lm = new LogManager(admin);
        
		// A null or empty name keeps the current log name.
		if ((logname != null) && (logname.length() > 0)) {
			logName = logname;
		}

        try {
            lm.create(logName);
        } catch (LogException e){
            GWDebug.debug.message("GWLogManager: Unable to create log");
            GWDebug.debug.message("GWLogManager: " + e.toString());
        }
    }


    private static int logId = 0;

	public static HashMap logIdMap = new HashMap();

    /**
     * The synchronized pre-increment gives each caller a distinct ID, starting at 1.
     */
    public static synchronized int getLogId() {
	return(++logId);
    }

    public static void write(String type, String msg) {
        
        // Logging has not been initialized
        if ( lm == null) {
            // Returns without error when createDefault has not run.
            return;
        }
        
        try {
            
            LogRecord lr = new LogRecord (type, msg);
            lm.write(lr, logName);
            
        } catch (Exception e) {
            
            GWDebug.debug.message("GWLogManager: Unable to create log record");
            String excStr = e.toString();
            // The exception text is matched against both the literal key and the logging service's
            // localized message, so either form of an invalid-session error triggers the restart
            // path.
            GWDebug.debug.message("GWLogManager: " + excStr);
            
            // the logging service's message for it is the iwtLogging text of "invalidSession"
            if((excStr.indexOf("invalidSession") != -1 || excStr.indexOf(Locale.getInstallResourceBundle("iwtLogging").getString("invalidSession")) != -1) && logName.equals("iwtGateway")) {
                // The session is no longer valid: restart the gateway
                String cmdStr = EProxy.GWStartCMD;
                
                try {
                    GWDebug.debug.message("GWLogManager: Restarting gateway!");
                    // The running gateway is stopped before the start command is executed; the JVM
                    // then exits.
                    GW gw = new GW();
                    gw.unrun_GW();
                    Runtime.getRuntime().exec(cmdStr);
                } catch (Exception e2){
                    GWDebug.debug.message("GWLogManager: Unable to restart gateway!" + e2);
                    GWDebug.debug.message("GWLogManager: Exiting.");
                }
                // Exits with status 1 whether or not the restart command launched.
                System.exit(1);
            }
        }
    }
}
