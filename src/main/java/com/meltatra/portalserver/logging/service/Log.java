/*
 * Holds one parsed log element: process keeps the logName attribute and the whole attribute table
 * in public fields for the caller to read afterwards.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.parser.ParseOutput;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This is the ParseOutput implementation of the parser.
 */
public class Log implements ParseOutput {

    public String _logname;

    public Hashtable _atts;

    public void process(String name, Vector params, Hashtable attributes,
            String taggedData) {
        _logname = (String) attributes.get("logName");
        _atts = attributes;
    }
}
