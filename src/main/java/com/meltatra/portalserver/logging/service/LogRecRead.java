/*
 * Reads records from a named log: process takes the log name and an optional query from the parsed
 * elements, and execute returns the records joined as rec elements or the LogException message
 * code. logRecRead checks the logRead privilege and passes the query to the log's registered
 * handler, mapping each failure type to its own message code.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.logging.ConnectionException;
import com.meltatra.portalserver.logging.DriverLoadException;
import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.logging.LogNotFoundException;
import com.meltatra.portalserver.logging.LogReadExceedsMaxException;
import com.meltatra.portalserver.logging.NullLocationException;
import com.meltatra.portalserver.parser.ParseOutput;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.util.Debug;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class LogRecRead implements LogOperation, ParseOutput {

    private String xml;

    //information from parser.

    String _logname;
    /**
     * This is null when the request had no query element, and it is passed to the handler as is.
     */
    String _query;

    private static Debug debug = Debug.getInstance("iwtLogging");

    static {
        debug.setDebug();
    }

    public Response execute() {

	Response res = new Response("OK");

	try {
	 Vector temp = logRecRead(_logname, _query);

         String buffer = "";
	 // Each record string goes between <rec> and </rec> as is, so an empty result gives an empty
	 // response text rather than "OK".
	 for(int i=0;i<temp.size();i++) {
	    buffer = buffer + "<rec>";
	    String lname = (String)temp.elementAt(i);
	    buffer = buffer + lname;
	    buffer = buffer + "</rec>";
	 }
	 res = new Response(buffer);
	} catch (LogException e) {
         res = new Response(e.getMessage());
        }

	return res;
    }

    public void process(String tag,Vector parseoutput,Hashtable attr,String content) {

        Log log = (Log)parseoutput.elementAt(0);
        _logname= log._logname;
        // Element 0 is always cast to Log; element 1, when present, is taken as the Query.
        if(parseoutput.size() > 1) {
                Query query = (Query)parseoutput.elementAt(1);
              _query = query.str;
        }
        else
                _query= null;

    }


    public Vector logRecRead(String logName, String query) throws LogException {

        String privilege = LogService.getAttr("iwtLogging-logRead");
        if (!privilege.equals("ALLOWED")) {
                if (debug.warningEnabled()) {
                        debug.warning("Unauthorized attempt to read logs. "+
                                "Attempted privilege is: "+privilege);
                }
                throw new LogException("PRIV_DENIED");
        }


	LogService.getAttr( "iwtLogging-Location");
	try {
	    LogHandler lh = null;
	    lh = LogHandler.getHandler(logName);
	    // The handler's Vector is returned unchanged, and execute casts every element to String.
	    if(lh != null)
		return lh.logRecRead(LogService.logattrs, logName, query);
	    else
		throw new LogException("LOG_NOT_FOUND");
	}
	catch (NullPointerException npe) {
		debug.error("NullPointerException::", npe);
		throw new LogException("NULL_POINTER");
	}
	catch (DriverLoadException dle) {
		debug.error("DriverLoadException", dle);
		throw new LogException("DRIVER_LOAD_FAILED");
	}
	catch (NullLocationException nle) {
		debug.error("NullLocationException", nle);
		throw new LogException("NULL_LOCATION");
	}
	catch (ConnectionException ce) {
		debug.error("ConnectionException", ce);
		throw new LogException("CONNECTION_FALIED");
	}
	catch (SQLException se) {
		debug.error("SQLException",se );
		throw new LogException("SQL_ERROR");
	}
	catch (LogNotFoundException e) {
		debug.error("LogNotFoundException", e);
		throw new LogException("LOG_NOT_FOUND");
	}
	catch (LogReadExceedsMaxException e) {
                // Exceeding the read limit is logged only as a warning, and only when warnings are
                // enabled.
                if (debug.warningEnabled()) {
                        debug.warning("LogReadExceedsMaxException",e);
                }
		throw new LogException("READ_EXCEED_MAX");
	        
	}
	catch (LogException le) {
		throw le;
	}
	catch (Exception e) {
	debug.error("LogrecRead::execute():",e);
		throw new LogException("ERROR");
	}

    }

}
