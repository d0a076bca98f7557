/*
 * Turns a leaf element (Val, CVal, Rperm, Wperm, Dlst or Alst, with or without iwt:) into an
 * Element whose pcdata and type code Privilege sorts on.
 */
package com.meltatra.portalserver.ipsadmin;

import com.meltatra.portalserver.parser.ParseOutput;

import java.util.Hashtable;
import java.util.Vector;

public class List extends Element implements ParseOutput {

    public void process(String name, Vector vec,
		Hashtable att, String pcdata) {
        // Null text becomes "" so readers never see null; an unlisted name leaves type unchanged.
        if (pcdata == null)
            this.pcdata = "";
        else
            this.pcdata = pcdata;
	if (name.equals("Val") || name.equals("iwt:Val"))
	    this.type = 3;
	else  if (name.equals("CVal") || name.equals("iwt:CVal"))
	    this.type = 6;
	else if (name.equals("Rperm") || name.equals("iwt:Rperm"))
	    this.type = 4;
	else if (name.equals("Wperm") || name.equals("iwt:Wperm"))
	    this.type = 5;
	else if (name.equals("Dlst") || name.equals("iwt:Dlst"))
	    this.type = 8;
	else if (name.equals("Alst") || name.equals("iwt:Alst"))
	    this.type = 7;
    }
}
