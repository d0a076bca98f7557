package com.meltatra.portalserver.util;

import com.sun.xml.tree.XmlDocument;
import org.w3c.dom.Node;

/**
 * Base of the XML parsers: holds the root element of a parsed document for
 * the subclasses to walk. The second argument names a DTD, which is not read.
 */
public class XMLParser {

    protected Node root;

    public XMLParser(String xml, String dtd) {
        this(XmlDocument.createXmlDocument(xml), dtd);
    }

    public XMLParser(XmlDocument doc, String dtd) {
        root = (doc != null) ? doc.getDocumentElement() : null;
    }
}
