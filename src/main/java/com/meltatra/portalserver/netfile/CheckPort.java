/*
 * Probes whether a TCP connection to hostname and port can be opened, closing it at once and
 * returning 1 on success or -1 on failure, with the failure logged.
 */
package com.meltatra.portalserver.netfile;

import com.meltatra.portalserver.util.Debug;

import java.net.Socket;

class CheckPort
{

    private static Debug debug = null;
    private final static String sccsID = 
        "@(#)CheckPort.java	1.7 00/04/06 Sun Microsystems, Inc.";

    /**
     * The Debug instance is static, so only the first constructor call creates it.
     */
    CheckPort () 
    {
	if (debug == null) {
	    debug = new Debug("iwtNetFile");
	    debug.setDebug();
	}
    } 

    int checkTcpPort(String hostname, int port) 
    {
	Socket s = null;
	try {
	    s = new Socket(hostname, port);

	    s.close();
	    s = null;

	    return(1);
	} catch (Exception e) {
	    debug.error("NetFile Socket open exception : ", e);
	    try {
		if (s != null) s.close();
		s = null;
	    } catch (Exception e2) {
		debug.error("NetFile Socket close exception : ", e2);
	    }
	}

	return(-1);
    }
}
