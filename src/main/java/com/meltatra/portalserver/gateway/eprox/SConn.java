package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gwutils.GWDebug;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The SConn class opens a connection to the given destination host
 * and port, with Nagle's algorithm turned off.
 * Returns null on failure, otherwise the connected socket.
 */
class SConn {
    /**
     * Takes the port first, then the host. Returns null on any failure, so callers must check.
     */
    public static Socket connect(int lport, String ldestHost) {
        Socket use = null;
        try {
                    /* Create the socket and MAKE sure that Nagle's
                     * algorithm is turned off
                    */
                    use = new Socket(ldestHost, lport);
                    use.setTcpNoDelay(true);
                } catch (UnknownHostException e) {
                    use = null;
                    GWDebug.debug.message ("Cannot open connection to " +
                                           ldestHost + ":" + lport, e);
                } catch (SocketException e) {
                    if (use != null) {
                        try {
                            use.close();
                        } catch (IOException ce) {
                        }
                    }
                    use = null;
                    GWDebug.debug.message ("Cannot set tcpNoDelay on connection to " +
                                           ldestHost + ":" + lport, e);
                } catch (IOException e) {
                    use = null;
                    GWDebug.debug.message ("Cannot open connection to " +
                                           ldestHost + ":" + lport, e);
                }
            return use;
    }

}
