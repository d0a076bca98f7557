package com.meltatra.portalserver.parser;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns an XML document into objects, bottom-up. Each element name can be registered with the
 * name of a ParseOutput class; when the element ends, that class is made and given the element's
 * name, the objects of its children, its attributes and its text. Element names are taken as
 * written: the parser is not namespace-aware, so "iwt:Att" is a name of its own.
 *
 * An unregistered element becomes a GenericNode when the parser was made with true; otherwise it
 * makes no object and the objects of its children go to its parent. parse returns the object of
 * the root element (or the first top-level object).
 */
public class WebtopParser {

    private Hashtable registry = new Hashtable();

    private boolean useGenericNode;

    public WebtopParser() {
        this(false);
    }

    public WebtopParser(boolean useGenericNode) {
        this.useGenericNode = useGenericNode;
    }

    public void register(String tag, String className) {
        registry.put(tag, className);
    }

    public Object parse(InputStream in) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        // never fetch a DTD or an external entity named by the document
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        Builder builder = new Builder();
        parser.parse(in, builder);
        Vector top = builder.top;
        return top.isEmpty() ? null : top.elementAt(0);
    }

    /** One open element. */
    private static class Frame {
        String tag;
        Hashtable attrs = new Hashtable();
        Vector children = new Vector();
        StringBuffer text;
    }

    private class Builder extends DefaultHandler {

        Vector top = new Vector();

        private Stack open = new Stack();

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            Frame f = new Frame();
            f.tag = qName;
            for (int i = 0; i < atts.getLength(); i++) {
                f.attrs.put(atts.getQName(i), atts.getValue(i));
            }
            open.push(f);
        }

        public void characters(char[] ch, int start, int length) {
            Frame f = (Frame) open.peek();
            if (f.text == null) {
                f.text = new StringBuffer();
            }
            f.text.append(ch, start, length);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            Frame f = (Frame) open.pop();
            Vector parent = open.isEmpty() ? top : ((Frame) open.peek()).children;
            String className = (String) registry.get(f.tag);
            ParseOutput obj;
            try {
                if (className != null) {
                    obj = (ParseOutput) Class.forName(className).getDeclaredConstructor().newInstance();
                } else if (useGenericNode) {
                    obj = new GenericNode();
                } else {
                    parent.addAll(f.children);
                    return;
                }
            } catch (Exception e) {
                throw new SAXException("cannot make " + className + " for <" + f.tag + ">", e);
            }
            obj.process(f.tag, f.children, f.attrs,
                (f.text == null) ? null : f.text.toString());
            parent.addElement(obj);
        }
    }
}
