// Stand-in for com.sun.xml.tree.XmlDocument (the old Project X XML parser),
// over the JDK's DOM: the members that the project calls.
package com.sun.xml.tree;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XmlDocument {

    private Document doc;

    public XmlDocument(Document doc) {
        this.doc = doc;
    }

    /** Parses an XML string; null when it isn't well-formed. */
    public static XmlDocument createXmlDocument(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setValidating(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return new XmlDocument(f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
        } catch (Exception e) {
            return null;
        }
    }

    public Element getDocumentElement() {
        return doc.getDocumentElement();
    }
}
