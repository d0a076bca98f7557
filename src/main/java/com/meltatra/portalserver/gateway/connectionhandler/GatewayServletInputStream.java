package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * The body of a browser's request (what follows its header on the
 * connection), as a servlet input stream.
 */
public class GatewayServletInputStream extends ServletInputStream {

    private BufferedInputStream in;

    public GatewayServletInputStream(BufferedInputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }
}
