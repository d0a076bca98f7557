/*
 * Parser output for recType elements; process keeps only the element's text in str and ignores the
 * other arguments.
 */
package com.meltatra.portalserver.logging.service;

import com.meltatra.portalserver.parser.ParseOutput;

import java.util.Hashtable;
import java.util.Vector;

public class RecType implements ParseOutput  {

	public String str;

	public void process(String t, Vector v, Hashtable h, String data) {
		str = data;
	}
}
