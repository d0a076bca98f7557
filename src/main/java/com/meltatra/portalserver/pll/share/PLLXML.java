package com.meltatra.portalserver.pll.share;

import com.meltatra.portalserver.parser.CreateXmlTree;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Writing and reading of the PLL sets. Every set is one element with the attributes vers and
 * svcid, holding one child element per message; a message's content is carried in CDATA.
 */
class PLLXML
{
    static final String VERSION = "1.0";
    static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";

    /** Appends a value for an attribute in double quotes. */
    static StringBuffer attr(StringBuffer buf, String name, String value)
    {
        buf.append(' ').append(name).append("=\"");
        return buf.append(CreateXmlTree.parseAttValue(value)).append('"');
    }

    /** Appends content as CDATA; a "]]>" inside is split over two sections. Null writes nothing. */
    static StringBuffer cdata(StringBuffer buf, String content)
    {
        if (content == null)
            return buf;
        int from = 0;
        int at;
        buf.append("<![CDATA[");
        while ((at = content.indexOf("]]>", from)) >= 0) {
            buf.append(content, from, at + 2).append("]]><![CDATA[");
            from = at + 2;
        }
        return buf.append(content.substring(from)).append("]]>");
    }

    /** Parses a set and checks that its root element has the given name. */
    static Element parse(String xml, String root) throws IOException
    {
        Element e;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            e = b.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception ex) {
            throw new IOException("Bad PLL message: " + ex.getMessage(), ex);
        }
        if (!e.getTagName().equals(root))
            throw new IOException("Bad PLL message: " + e.getTagName() + " where "
                                  + root + " was expected");
        return e;
    }

    /** The child elements of a set with the given name, in order. */
    static Vector children(Element set, String name)
    {
        Vector v = new Vector();
        NodeList nodes = set.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
                v.addElement(n);
        }
        return v;
    }

    /** An attribute's value, or null where the attribute is absent. */
    static String attribute(Element e, String name)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
