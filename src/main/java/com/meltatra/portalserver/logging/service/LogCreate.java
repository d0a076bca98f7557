/*
 * Creates a named log on request: process takes the log name from the first parsed element, and
 * execute runs logCreate and returns "OK" or the LogException message code. Creation checks the
 * logCreate privilege, then builds and registers a handler through LogHandler and records the name
 * in the LogService list.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.logging.ConnectionException;
import com.meltatra.portalserver.logging.DriverLoadException;
import com.meltatra.portalserver.logging.LogCreateException;
import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.logging.NullLocationException;
import com.meltatra.portalserver.parser.ParseOutput;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.util.Debug;

import java.util.Hashtable;
import java.util.Vector;

public class LogCreate implements LogOperation, ParseOutput {

    private static Debug debug = Debug.getInstance("iwtLogging");

    static {
        debug.setDebug();
    }


    String _logname;

    /**
     * Also returns "OK" when a handler for the name already exists, because logCreate then does
     * nothing.
     */
    public Response execute() {
	Response res = new Response("OK");
	try {
	    logCreate(_logname);
	} catch (LogException e) {
            res = new Response(e.getMessage());
        }
	return res;
    }

    public void process(String tag,Vector parseoutput,Hashtable attr,String content) {

	Log log = (Log)parseoutput.elementAt(0);
	_logname= log._logname;

    }

    public void logCreate(String logname) throws LogException {
	Hashtable logattrs = LogService.logattrs;
        String privilege = LogService.getAttr("iwtLogging-logCreate");
        if (!privilege.equals("ALLOWED")) {
                if (debug.warningEnabled()) {
                        debug.warning("Unauthorized attempt to create logs. "+
                                "Attempted privilege is: "+privilege);
                }
                throw new LogException("PRIV_DENIED");
        }


	LogService.getAttr( "iwtLogging-Location");
	try {
	    LogHandler lh = null;
	    // Only an unregistered name is created, so a second create of the same name leaves the
	    // existing handler untouched.
	    if ((lh = LogHandler.getHandler(logname)) == null) {
	    	lh = LogHandler.createHandler(logattrs, logname);
	    	try {
	    	    lh.logCreate(logattrs, logname);
	    	} catch (Exception e) {
	    	    LogHandler.removeHandler(logname);
	    	    throw e;
	    	}
	    	// The contains check keeps duplicate names out of the service list.
	    	if (!(LogService.getLogList()).contains(logname)) {
		    LogService.addNewLog(logname);
		}
	    }
	}
	catch (DriverLoadException dle) {
		throw new LogException("DRIVER_LOAD_FAILED");
	}
	catch (NullLocationException nle) {
		throw new LogException("NULL_LOCATION");
	}
	catch (ConnectionException ce) {
		throw new LogException("CONNECTION_FALIED");
	}
	catch (LogCreateException lce) {
		throw new LogException("CREATE_FAILED");
	}
	catch (Exception e) {
		throw new LogException("FATAL_ERROR");
	}


    }

}
