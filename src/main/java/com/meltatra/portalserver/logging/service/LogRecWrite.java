/*
 * Writes records to a named log: process collects the log name and the LogRecord elements, and
 * execute writes them one by one through logRecWrite. Each write first checks the log status and
 * the logWrite privilege, then hands the record to the log's registered handler.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.logging.ConnectionException;
import com.meltatra.portalserver.logging.DriverLoadException;
import com.meltatra.portalserver.logging.LogException;
import com.meltatra.portalserver.logging.LogHandlerException;
import com.meltatra.portalserver.logging.NullLocationException;
import com.meltatra.portalserver.parser.ParseOutput;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.util.Debug;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class LogRecWrite implements LogOperation, ParseOutput {

    String _logname;
    /**
     * Records accumulate across process calls on the same instance, and execute writes them in the
     * order they were added.
     */
    Vector _records = new Vector();

    private static Debug debug = Debug.getInstance("iwtLogging");

    static {
        debug.setDebug();
    }

   
    public Response execute() {

	Response res = new Response("OK");	


	try {
	    // The first failing record stops the loop; records already written stay written, and the
	    // response carries only that failure's code.
	    for(int i = 0 ; i < _records.size() ; i++) {
		LogRecord lr = (LogRecord)_records.elementAt(i);
		logRecWrite(lr.type, lr.msg,_logname);
            }
        }
        catch (LogException e) {
	   debug.error("LogRecWrite::", e);
	   res = new Response(e.getMessage());
        }
	return res;
    }


    public void process(String tag,Vector parseoutput,Hashtable attr,String content) {

	Log log = (Log)parseoutput.elementAt(0);
	_logname= log._logname;
	// Every element after the Log, from index 1 on, must be a LogRecord.
	for(int i=1;i<parseoutput.size(); i++) {
	        LogRecord lr = (LogRecord)parseoutput.elementAt(i);
		_records.addElement(lr);
	}

        for(int i = 0 ; i < _records.size() ; i++) {
            LogRecord lr = (LogRecord)_records.elementAt(i);
        }

    }

    public void logRecWrite(String record_type, String record_data, String logname) throws LogException {

	// Status is checked before privilege, so an inactive log reports LOG_INACTIVE even to a caller
	// without write rights.
	if( ( LogService.getAttr("iwtLogging-LogStatus") ).equals("INACTIVE") )
        {
		if (debug.warningEnabled()) {
			debug.warning("LogRecWrite:: INACTIVE");
		}
                throw new LogException("LOG_INACTIVE");
        }
        // Comparing from the literal side treats a null attribute value as denied instead of
        // raising NullPointerException.
        if( !"ALLOWED".equals(LogService.getAttr("iwtLogging-logWrite")))
                throw new LogException("PRIV_DENIED");

	LogService.getAttr( "iwtLogging-Location");
	try {
	    LogHandler lh = null;
	    lh = LogHandler.getHandler(logname);
	    // Unlike a read, a log with no registered handler is reported as LOG_HANDLER_ERROR, not
	    // LOG_NOT_FOUND.
	    if(lh != null)
		lh.logRecWrite(LogService.logattrs, logname, record_type, record_data);
	    else
		throw new LogHandlerException("LOG_HANDLER_ERROR");
	}
	catch (LogHandlerException lhe) {
		debug.error("LogRecWrite::", lhe);
		throw new LogException("LOG_HANDLER_ERROR");
	}
	catch (NullLocationException nle) {
		debug.error("LogRecWrite::", nle);
		throw new LogException("NULL_LOCATION");
	}
	catch (DriverLoadException dle) {
		debug.error("LogRecWrite::", dle);
		throw new LogException("DRIVER_LOAD_FAILED");
	}
	catch (ConnectionException ce) {
		debug.error("LogRecWrite::", ce);
		throw new LogException("CONNECTION_FALIED");
	}
	catch (SQLException e) {
		debug.error("LogRecWrite::", e);
		throw new LogException("SQL_ERROR");
	}
	catch (Exception e) {
	debug.error("LogRecWrite:", e);
		throw new LogException("WRITE_FAILED");
	}


    }

}
