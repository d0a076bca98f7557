/*
 * Carries a client's view of a session, with public fields that are written as a Session XML
 * element and read back from one. InternalSession fills an instance, and toXMLString() sends it
 * inside responses and notifications. parse(), parseAll() and parseXML() rebuild instances on the
 * receiving side. escape() is also used by SessionRequestHandler for its exception text.
 */
package com.meltatra.portalserver.session.share;

import com.meltatra.portalserver.parser.CreateXmlTree;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * What a client knows of a session, as the session service sends it:
 * <Session sid="" stype="" cid="" cdomain="" maxtime="" maxidle="" maxcaching=""
 * timeidle="" timeleft="" state=""><Property name="" value=""/></Session>.
 * Times are in minutes, timeidle and timeleft in seconds.
 */
public class SessionInfo {

    public String sid;
    public int stype;
    public String cid;
    public String cdomain;
    public int maxtime;
    public int maxidle;
    public int maxcaching;
    public long timeidle;
    public long timeleft;
    public int state;
    /**
     * A name maps to a value. Hashtable allows no null names or values.
     */
    public Hashtable properties = new Hashtable();

    /**
     * The string attributes are escaped, and a null one is written as "". After a round trip
     * through parse(), a null therefore comes back as "".
     */
    public String toXMLString() {
        StringBuffer buf = new StringBuffer("<Session sid=\"").append(escape(sid))
            .append("\" stype=\"").append(stype)
            .append("\" cid=\"").append(escape(cid))
            .append("\" cdomain=\"").append(escape(cdomain))
            .append("\" maxtime=\"").append(maxtime)
            .append("\" maxidle=\"").append(maxidle)
            .append("\" maxcaching=\"").append(maxcaching)
            .append("\" timeidle=\"").append(timeidle)
            .append("\" timeleft=\"").append(timeleft)
            .append("\" state=\"").append(state).append("\">");
        // Property elements follow Hashtable enumeration order, not insertion order.
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            buf.append("<Property name=\"").append(escape(name)).append("\" value=\"")
                .append(escape((String) properties.get(name))).append("\"/>");
        }
        return buf.append("</Session>").toString();
    }

    /**
     * Each numeric attribute goes through parseInt or parseLong. A missing or non-numeric one
     * throws NumberFormatException, and no partial result is returned.
     */
    public static SessionInfo parse(Element e) {
        SessionInfo info = new SessionInfo();
        info.sid = e.getAttribute("sid");
        info.stype = Integer.parseInt(e.getAttribute("stype"));
        info.cid = e.getAttribute("cid");
        info.cdomain = e.getAttribute("cdomain");
        info.maxtime = Integer.parseInt(e.getAttribute("maxtime"));
        info.maxidle = Integer.parseInt(e.getAttribute("maxidle"));
        info.maxcaching = Integer.parseInt(e.getAttribute("maxcaching"));
        info.timeidle = Long.parseLong(e.getAttribute("timeidle"));
        info.timeleft = Long.parseLong(e.getAttribute("timeleft"));
        info.state = Integer.parseInt(e.getAttribute("state"));
        // getElementsByTagName searches all descendants, so Property elements nested deeper are
        // read too.
        NodeList props = e.getElementsByTagName("Property");
        for (int i = 0; i < props.getLength(); i++) {
            Element p = (Element) props.item(i);
            info.properties.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        return info;
    }

    /** The Session elements of an XML text, in order. */
    public static Vector parseAll(String xml) throws Exception {
        Element root = parseXML(xml);
        Vector v = new Vector();
        // Only descendants of the root are searched. A text whose root is itself a Session gives
        // an empty Vector, so the Sessions must be wrapped, as in SessionResponse.
        NodeList list = root.getElementsByTagName("Session");
        for (int i = 0; i < list.getLength(); i++) {
            v.addElement(parse((Element) list.item(i)));
        }
        return v;
    }

    public static Element parseXML(String xml) throws Exception {
        // A new factory and builder are made on every call. Malformed XML throws from parse().
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** A value for an XML attribute; null gives "". */
    public static String escape(String s) {
        // A null value becomes "". Other values go through CreateXmlTree.parseAttValue.
        return (s == null) ? "" : CreateXmlTree.parseAttValue(s);
    }
}
