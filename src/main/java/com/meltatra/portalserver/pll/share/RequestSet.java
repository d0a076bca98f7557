package com.meltatra.portalserver.pll.share;

import java.io.IOException;
import java.util.Vector;
import org.w3c.dom.Element;

/**
 * The requests one client sends to one service in one HTTP POST. On the wire:
 * <pre>
 * &lt;RequestSet vers="1.0" svcid="profile" reqid="1"&gt;
 * &lt;Request sid="..."&gt;&lt;![CDATA[content]]&gt;&lt;/Request&gt;...&lt;/RequestSet&gt;
 * </pre>
 * The sid attribute is left out for a request without a session ID. reqid numbers the sets this
 * JVM builds; the ResponseSet repeats it.
 */
public class RequestSet
{
    private static int lastRequestID = 0;

    private String serviceID;
    private String requestID;
    private Vector requests = new Vector();

    public RequestSet(String service)
    {
        this(service, nextRequestID());
    }

    private RequestSet(String service, String requestID)
    {
        this.serviceID = service;
        this.requestID = requestID;
    }

    private static synchronized String nextRequestID()
    {
        return Integer.toString(++lastRequestID);
    }

    public void addRequest(Request request)
    {
        requests.addElement(request);
    }

    public String getServiceID()
    {
        return serviceID;
    }

    public String getRequestID()
    {
        return requestID;
    }

    /** The Requests in the order they were added. */
    public Vector getRequests()
    {
        return requests;
    }

    public String toXMLString()
    {
        StringBuffer buf = new StringBuffer(PLLXML.HEADER);
        buf.append("<RequestSet");
        PLLXML.attr(buf, "vers", PLLXML.VERSION);
        PLLXML.attr(buf, "svcid", serviceID);
        PLLXML.attr(buf, "reqid", requestID).append('>');
        for (int i = 0; i < requests.size(); i++) {
            Request r = (Request) requests.elementAt(i);
            buf.append("<Request");
            if (r.getSessionID() != null)
                PLLXML.attr(buf, "sid", r.getSessionID());
            buf.append('>');
            PLLXML.cdata(buf, r.getContent()).append("</Request>");
        }
        return buf.append("</RequestSet>").toString();
    }

    public static RequestSet parse(String xml) throws IOException
    {
        Element root = PLLXML.parse(xml, "RequestSet");
        RequestSet set = new RequestSet(root.getAttribute("svcid"),
                                        root.getAttribute("reqid"));
        Vector v = PLLXML.children(root, "Request");
        for (int i = 0; i < v.size(); i++) {
            Element e = (Element) v.elementAt(i);
            Request r = new Request(e.getTextContent());
            r.setSessionID(PLLXML.attribute(e, "sid"));
            set.addRequest(r);
        }
        return set;
    }
}
