/*
 * Starts the proxy service. Static initialization reads the server host, port, protocol and a
 * stored password, initializes the native security layer, logs in, and uses the resulting session
 * ID to set up the default profile and log manager before the worker thread pool is initialized.
 * main then starts a GC thread, calls the native user switch, and runs an HTTPS connection
 * manager's listen loop on its own thread.
 */
package com.meltatra.portalserver.httpproxy;

import com.meltatra.portalserver.gateway.server.ConnectionManager;
import com.meltatra.portalserver.gateway.server.HTTPSConnectionManager;
import com.meltatra.portalserver.gwutils.GCThread;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWNSSInit;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.Login2;
import com.meltatra.portalserver.gwutils.PropertiesFile;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.ResourceBundle;

public class HTTPProxy {
    public static ResourceBundle _resources;

    private static String _server_host;

    private static String _server_port;

    private static String _server_protocol;

    private static String _server_password;

    static {
        GWDebug.createDefault("iwtHTTPProxy");

        _server_host = SystemProperties.get("ips.profile.host");
        _server_port = SystemProperties.get("ips.server.port");
        _server_protocol = SystemProperties.get("ips.server.protocol");
        _server_password = new PropertiesFile(
                    "file:/etc/opt/SUNWips/.application").getString("name","");

        
        // A false result ends the JVM with status 1, so no login, profile or pool setup takes
        // place.
        if (!GWNSSInit.initialize()) 
            System.exit(1);
            
        // The session ID returned here is passed to both default factories below, so login has to
        // finish before them.
        SessionID id = Login2.login(null,
            _server_host,
            _server_port,
            _server_protocol,
            _server_password);
            
        PropertiesProfile.createDefault("iwtHTTPProxy",id);
        GWLogManager.createDefault(id,"iwtHTTPProxy");
        GWThreadPool.init();
    }
    
    public static void exit (int exit_code) {         

       System.exit(exit_code);
    }
    
      
    public static void main (String args[]) 
    {        
        new GCThread().start();
        
        String class_name   = "com.meltatra.portalserver.gateway.server.HTTPSConnectionManager";
        String service_name = "HTTPSService";
             
        com.meltatra.portalserver.httpproxy.HTTPProxyUID obj = new com.meltatra.portalserver.httpproxy.HTTPProxyUID();
        
     
        //Invoke native method
        obj.SwitchToUser();
        
        try {        
            final ConnectionManager cm = new com.meltatra.portalserver.gateway.server.HTTPSConnectionManager();
            cm.setName(service_name); 
                     
             (new Thread(new Runnable() {
              public void run() {
                     
                     cm.listen();

                 }
             })).start();                       
        } 
        catch(Exception e) { 
            // Failures are only passed to the debug message call; main does not exit here.
            GWDebug.debug.message("HTTPProxy: exception " + e);
        } catch (Error err ) {
            GWDebug.debug.message("HTTPProxy: error " + err);
        }
    }       
}
