package com.meltatra.portalserver.netfile;

import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * Writes the start of a NetFile page, up to the body tag its callers write.
 */
public class NetFileLiteUIHeader {

    public void doHeader(Hashtable resb, PrintWriter out) {
        out.print("<HTML><HEAD><TITLE>");
        out.print((String) resb.get("title"));
        out.println("</TITLE></HEAD>");
    }
}
