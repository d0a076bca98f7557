package com.meltatra.portalserver.parser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element kept as it is: its name, the objects built for its children, its attributes and
 * its own text (null when it has none).
 */
public class GenericNode implements ParseOutput {

    public String _name;

    public Vector _elems;

    public Hashtable _atts;

    public String _pcdata;

    public void process(String tag, Vector children, Hashtable attrs, String pcdata) {
        _name = tag;
        _elems = children;
        _atts = attrs;
        _pcdata = pcdata;
    }
}
