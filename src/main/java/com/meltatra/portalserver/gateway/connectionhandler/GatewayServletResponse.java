package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * A response the gateway writes itself onto the browser's connection: the
 * status and headers go out once, before the first byte of the body
 * (GatewayServletOutputStream calls emitHeaders before each write).
 */
public class GatewayServletResponse {

    private DataOutputStream out;
    private int status = 200;
    private String statusText = "OK";
    private Vector headers = new Vector();
    private boolean emitted = false;
    private GatewayServletOutputStream stream = null;

    public GatewayServletResponse(DataOutputStream out) {
        this.out = out;
    }

    public void setStatus(int status, String statusText) {
        this.status = status;
        this.statusText = statusText;
    }

    public void setHeader(String name, String value) {
        headers.addElement(name + ": " + value);
    }

    public ServletOutputStream getOutputStream() {
        if (stream == null) {
            stream = new GatewayServletOutputStream(out, this);
        }
        return stream;
    }

    /**
     * Writes the status line and the headers, the first time only.
     */
    public synchronized void emitHeaders() throws IOException {
        if (emitted) {
            return;
        }
        emitted = true;
        StringBuffer sb = new StringBuffer("HTTP/1.0 ").append(status).append(' ')
                .append(statusText).append("\r\n");
        for (int i = 0; i < headers.size(); i++) {
            sb.append(headers.elementAt(i)).append("\r\n");
        }
        sb.append("\r\n");
        out.writeBytes(sb.toString());
    }
}
