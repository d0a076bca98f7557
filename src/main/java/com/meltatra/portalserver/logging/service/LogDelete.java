/*
 * Deletes a named log: process takes the name from the first parsed element, and execute returns
 * "OK" or the LogException message code. After the logDelete privilege check, the registered
 * handler deletes the log, and the name is then dropped from both the handler registry and the
 * LogService list.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.logging.ConnectionException;
import com.meltatra.portalserver.logging.DriverLoadException;
import com.meltatra.portalserver.logging.LogDeleteException;
import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.logging.NullLocationException;
import com.meltatra.portalserver.parser.ParseOutput;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.util.Debug;

import java.util.Hashtable;
import java.util.Vector;

public class LogDelete implements LogOperation, ParseOutput {

    private static Debug debug = Debug.getInstance("iwtLogging");

    static {
        debug.setDebug();
    }
   
    String _logname;

    public Response execute() {

	Response res = new Response("OK");	
	try {
	 logDelete(_logname);
	} catch (LogException e) {
	    res = new Response(e.getMessage());
	}
	return res;
    }

    public void process(String tag,Vector parseoutput,Hashtable attr,String content) {

	Log log = (Log)parseoutput.elementAt(0);
	_logname= log._logname;
    }


    public void logDelete(String logname) throws LogException {

        String privilege = LogService.getAttr("iwtLogging-logDelete");
        if (!privilege.equals("ALLOWED")) {
                if (debug.warningEnabled()) {
                        debug.warning("Unauthorized attempt to delete logs. "+
                                "Attempted privilege is: "+privilege);
                }
                throw new LogException("PRIV_DENIED");
        }

	LogService.getAttr( "iwtLogging-Location");
	try {
	    LogHandler lh = null;
	    lh = LogHandler.getHandler(logname);
	    // This is thrown inside the try, so the LogException catch below handles it.
	    if(lh == null) 
		throw new LogException("LOG_NOT_FOUND");
	    // Registry and list entries are removed only after the handler's delete returns, so the
	    // specific failures caught below leave both in place.
	    lh.logDelete(LogService.logattrs, logname);
            LogHandler.removeHandler(logname);
            LogService.removeLog(logname);
	}
	catch (DriverLoadException dle) {
		debug.message("LogDelete:: ", dle);	
		throw new LogException("DRIVER_LOAD_FAILED");
	}
	catch (NullLocationException nle) {
		debug.message("LogDelete:: ", nle);	
		throw new LogException("NULL_LOCATION");
	}
	catch (ConnectionException ce) {
		debug.message("LogDelete:: ", ce);	
		throw new LogException("CONNECTION_FALIED");
	}
	catch (LogDeleteException lde) {
		debug.message("LogDelete:: ", lde);	
		throw new LogException("DELETE_FAILED");
	} 
	catch (LogException  le) {
		LogService.removeLog(logname);
	   	debug.message("LogDelete::", le);
		throw new LogException(le.getMessage());
	}
        catch (Exception  e) {
		debug.message("LogDelete:", e);
		LogService.removeLog(logname); 
		throw new LogException("FAILED");
	}


    }

}
