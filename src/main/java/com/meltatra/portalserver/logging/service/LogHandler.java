/*
 * Base for log storage back ends, plus a static registry of their instances keyed by log name that
 * every log operation shares. createHandler chooses the subclass from the log attributes,
 * initialises it and registers it; getHandler looks it up and removeHandler drops it.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.util.Debug;

import java.util.Hashtable;
import java.util.Vector;

public abstract class LogHandler {

    protected static Debug debug = new Debug("iwtLogging");

    static {
	debug.setDebug();
    }

    /**
     * Maps each log name to its LogHandler, and a later put for the same name replaces the earlier
     * handler.
     */
    public static Hashtable allhandlers;

    static {
        allhandlers = new Hashtable();
    }

    public abstract void logCreate(Hashtable logAttrs, String logName) throws Exception;
    public abstract void logDelete(Hashtable logAttrs, String logName) throws Exception;
    public abstract void logRecWrite(Hashtable logAttrs, String logName, String type, String recordData) throws Exception;
    public abstract Vector logRecRead(Hashtable logattrs, String logName, String query) throws Exception ;

    /**
     * createHandler calls this before registering, so an exception here leaves nothing in the
     * registry.
     */
    public void logInit(Hashtable logAttrs) throws Exception {
    }

    public static void removeHandler(String logName) {
        allhandlers.remove(logName);
    }

    public static void addHandler(LogHandler lh, String logname) {
	debug.message("@@@@ LogHandler::addHandler(): lh = " + lh);
        debug.message("@@@@ LogHandler::addHandler(): logname= " + logname);
	allhandlers.put(logname,lh);
        debug.message("@@@@ LogHandler::addHandler(): after allhandler.put(logname. lh)");
    }

    public static LogHandler createHandler(Hashtable logAttrs, String logName) throws Exception {
	String logHandlerClass = (String)logAttrs.get("iwtLogging-Type");
	// Example: an iwtLogging-Type of "File" loads
	// com.meltatra.portalserver.logging.service.FileLogHandler, which newInstance needs to have a
	// public no-argument constructor.
	String lh = "com.meltatra.portalserver.logging.service." + logHandlerClass + "LogHandler";
	Class logHandlerClassType = Class.forName(lh);
	LogHandler logHandler = (LogHandler)logHandlerClassType.newInstance();
	logHandler.logInit(logAttrs);
	addHandler(logHandler, logName);

	return logHandler;
    }

    public static LogHandler getHandler(String logName) {
      debug.message("@@@@ IN Loghangler : getHandler :" + logName +" Hash="+ allhandlers); 
      return (LogHandler)allhandlers.get(logName);
    }
    public static Hashtable getHandlerList() { 
      debug.message("@@@@ IN Loghangler : getHandlerList : Hash="+ allhandlers);
      // This returns the live registry itself, so a caller's changes affect every operation.
      return allhandlers;
    }
}
