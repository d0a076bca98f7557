package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.server.ReverseProxy;
import com.meltatra.portalserver.gwutils.GWDebug;
import com.meltatra.portalserver.gwutils.GWLocale;
import com.meltatra.portalserver.gwutils.GWLogManager;
import com.meltatra.portalserver.gwutils.GWNSSInit;
import com.meltatra.portalserver.gwutils.GWThreadPool;
import com.meltatra.portalserver.gwutils.Login;
import com.meltatra.portalserver.gwutils.PropertiesFile;
import com.meltatra.portalserver.gwutils.PropertiesProfile;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.SystemProperties;

import java.io.IOException;

/**
 * The gateway: logs in to the portal server as the application, reads its
 * profile (iwtGateway), then takes browsers and netlet on its public port
 * (EProxy, iwtGateway-EProxyPort) and serves the browsers' requests through
 * the reverse proxy (ReverseProxy).
 */
public class GW {

    private static EProxy eproxy = null;

    public static void main(String[] args) {
        GWDebug.createDefault("iwtGateway");
        if (!GWNSSInit.initialize()) {
            System.exit(1);
        }
        SessionID sid = Login.login(null,
                SystemProperties.get("ips.profile.host"),
                SystemProperties.get("ips.server.port"),
                SystemProperties.get("ips.server.protocol"),
                new PropertiesFile("file:/etc/opt/SUNWips/.application").getString("name", ""));
        PropertiesProfile.createDefault("iwtGateway", sid);
        GWLogManager.createDefault(sid);
        GWLocale.createDefault();
        GWThreadPool.init();
        int port = PropertiesProfile.getAppInt("EProxyPort", 443);
        try {
            eproxy = new EProxy(port);
        } catch (IOException e) {
            GWDebug.debug.error("GW: cannot listen on port " + port, e);
            System.exit(1);
        }
        new ReverseProxy();
    }

    /**
     * Stops taking connections on the public port (the reverse proxy's port
     * goes with the process).
     */
    public void unrun_GW() {
        if (eproxy != null) {
            eproxy.stop();
            eproxy = null;
        }
    }
}
