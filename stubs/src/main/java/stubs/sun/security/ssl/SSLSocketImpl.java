/*
 * Stand-in for the old JSSE's sun.security.ssl.SSLSocketImpl (JDK 17 can't hold that name): a
 * client TLS socket layered over a connected socket (a proxy tunnel), with the AuthContext's
 * trust. As the old one, it is a Socket whose first write, even of zero bytes, does the handshake.
 */
package stubs.sun.security.ssl;

import java.io.IOException;
import java.net.Socket;

import stubs.sun.security.AuthContext;

public class SSLSocketImpl extends com.netscape.jss.ssl.SSLSocket {

    public SSLSocketImpl(Socket socket, AuthContext context, String host, int port)
            throws IOException {
        super((javax.net.ssl.SSLSocket)
                context.getSocketFactory().createSocket(socket, host, port, true));
    }
}
