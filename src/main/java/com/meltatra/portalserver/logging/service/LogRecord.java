/*
 * Holds one parsed log record: process copies the type from element 0 and the message from element
 * 1, and LogRecWrite.execute then passes them to logRecWrite.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.parser.ParseOutput;
import com.meltatra.portalserver.util.Debug;

import java.util.Hashtable;
import java.util.Vector;

public class LogRecord implements ParseOutput{

    public String type;
    public String msg;
    
    private static Debug debug = new Debug("iwtLogging");

    static {
    	debug.setDebug();
    }
    
    public void process(String target,Vector parseoutput,Hashtable h,String content_xml) {
	type = ((RecType)parseoutput.elementAt(0)).str;
	msg = ((RecMsg)parseoutput.elementAt(1)).str;
    }


}
