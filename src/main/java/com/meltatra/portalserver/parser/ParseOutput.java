package com.meltatra.portalserver.parser;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A class that WebtopParser builds for a registered element. The parser makes it with the no-arg
 * constructor when the element ends and calls process once: tag is the element name as written
 * (with any prefix, such as "iwt:Att"), children the objects built for the child elements in
 * document order, attrs the element's attributes (name to value) and pcdata the element's own
 * text, or null when it has none.
 */
public interface ParseOutput {

    public void process(String tag, Vector children, Hashtable attrs, String pcdata);
}
