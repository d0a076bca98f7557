package com.meltatra.portalserver.pll.share;

import java.io.IOException;
import java.util.Vector;
import org.w3c.dom.Element;

/**
 * A service's answers to one RequestSet, one Response per Request in the same order. On the wire:
 * <pre>
 * &lt;ResponseSet vers="1.0" svcid="profile" reqid="1"&gt;
 * &lt;Response&gt;&lt;![CDATA[content]]&gt;&lt;/Response&gt;...&lt;/ResponseSet&gt;
 * </pre>
 * reqid repeats the RequestSet's; the PLL servlet sets it.
 */
public class ResponseSet
{
    private String serviceID;
    private String requestID = "";
    private Vector responses = new Vector();

    public ResponseSet(String service)
    {
        this.serviceID = service;
    }

    public void addResponse(Response response)
    {
        responses.addElement(response);
    }

    public String getServiceID()
    {
        return serviceID;
    }

    public void setRequestID(String requestID)
    {
        this.requestID = requestID;
    }

    public String getRequestID()
    {
        return requestID;
    }

    /** The Responses in the order they were added. */
    public Vector getResponses()
    {
        return responses;
    }

    public String toXMLString()
    {
        StringBuffer buf = new StringBuffer(PLLXML.HEADER);
        buf.append("<ResponseSet");
        PLLXML.attr(buf, "vers", PLLXML.VERSION);
        PLLXML.attr(buf, "svcid", serviceID);
        PLLXML.attr(buf, "reqid", requestID).append('>');
        for (int i = 0; i < responses.size(); i++) {
            buf.append("<Response>");
            PLLXML.cdata(buf, ((Response) responses.elementAt(i)).getContent());
            buf.append("</Response>");
        }
        return buf.append("</ResponseSet>").toString();
    }

    public static ResponseSet parse(String xml) throws IOException
    {
        Element root = PLLXML.parse(xml, "ResponseSet");
        ResponseSet set = new ResponseSet(root.getAttribute("svcid"));
        set.setRequestID(root.getAttribute("reqid"));
        Vector v = PLLXML.children(root, "Response");
        for (int i = 0; i < v.size(); i++)
            set.addResponse(new Response(((Element) v.elementAt(i)).getTextContent()));
        return set;
    }
}
