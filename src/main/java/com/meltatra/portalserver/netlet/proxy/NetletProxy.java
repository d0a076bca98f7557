/*
 * Sets up the Netlet proxy process and then listens for connections. The static block runs once
 * when the class loads, before main. It creates the debug channel, reads the profile server host,
 * port and protocol from system properties, logs in, and registers the resulting session with the
 * profile and log managers. main then switches the process user through the native call and opens
 * an EProxyConnection on the configured port.
 */
package com.meltatra.portalserver.netlet.proxy;

import com.meltatra.portalserver.gateway.eprox.EProxyConnection;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.Login;
import com.meltatra.portalserver.gwutils.PropertiesFile;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.ResourceBundle;

/**
 * Java front end to the Netlet proxy server. It logs in to the profile
 * server and then accepts connections through EProxy.
  */

public class NetletProxy {
    public static ResourceBundle eResources;
    private static String _server_host;
    private static String _server_port;
    private static String _server_protocol;
    private static String _server_password;

    public static final int DEFAULT_PORT = 10555;
    public static final int DEFAULT_MAXECONN = 1000;

    static {
        GWDebug.createDefault("iwtNetletProxy");
        _server_host = SystemProperties.get("ips.profile.host");
        _server_port = SystemProperties.get("ips.server.port");
        _server_protocol = SystemProperties.get("ips.server.protocol");
        _server_password = new PropertiesFile("file:/etc/opt/SUNWips/.application").getString("name","");
        // Login has to come before the two createDefault calls below, because both take the
        // session it returns.
        SessionID sid = Login.login(null,_server_host,_server_port, _server_protocol, _server_password);
        PropertiesProfile.createDefault("iwtNetletProxy", sid);
        GWLogManager.createDefault(sid, "iwtNetletProxy");
        GWThreadPool.init();
    }

    public static void exit(int code) {
        System.exit( code );
    }

    public static void main(String[] args) {

        // The user switch happens before the listening connection is created.
        NetletProxyUID nt= new NetletProxyUID();
        nt.SwitchToUser();
        // The port is looked up in the profile under netletproxy-port, with DEFAULT_PORT (10555)
        // passed as the default, so the profile must already be set up by the static block.
        EProxyConnection connection = new EProxyConnection(
                                      PropertiesProfile.getAppInt("netletproxy-port",DEFAULT_PORT), null );
    }

}
