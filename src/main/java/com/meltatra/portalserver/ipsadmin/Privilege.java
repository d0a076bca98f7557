/*
 * Node built by the parser for an iwt:Priv element. process sorts the child List nodes by type
 * code into value, allow, deny, read and write lists, then turns the element's attribute table
 * into _atts: val becomes acval, name moves to the name field, and each list is stored as an
 * Enumeration. toXML writes the privilege back out as iwt:Priv XML from name, type, desc, idx,
 * booleanval and the four lists.
 */
package com.meltatra.portalserver.ipsadmin;

import com.meltatra.portalserver.parser.CreateXmlTree;
import com.meltatra.portalserver.parser.ParseOutput;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Privilege extends Element implements ParseOutput {

    /**
     * Each list stays null until a child of its kind or a setter fills it.
     */
    public Vector vallist;
    public Vector denylist;
    public Vector allowlist;
    public Vector rpermlist;
    public Vector wpermlist;
    public Hashtable _atts;
    public String name;
    /**
     * Holds the val attribute, or else the first Val child; toXML writes it as val.
     */
    public String booleanval;

    public Privilege() {
        super();
    }

    /**
     * Creates _atts on first use; process replaces the whole table later.
     */
    public void addAttribute(String name, Object value) {
        if (_atts == null)
            _atts = new Hashtable();
        _atts.put(name, value);
    }

    public void process(String elementName, Vector vec,
            Hashtable att, String pcdata) {

        int length;
        Element e;

        this.type = 2;

        length = vec.size();
        for (int i=0; i<length; i++) {
            e = (Element) vec.elementAt(i);
            // Children of type 3, 4, 5, 7 and 8 are collected; CVal (6) and any other code are
            // ignored.
            switch (e.type) {
            case 3 :
                if (vallist == null) {
                    vallist = new Vector();
                }
                vallist.addElement(e.pcdata);
                break;
            case 7 :
                if (allowlist == null) {
                    allowlist = new Vector();
                }
                allowlist.addElement(e.pcdata);
                break;

            case 8 :
                if (denylist == null) {
                    denylist = new Vector();
                }
                denylist.addElement(e.pcdata);
                break;

            case 4 :
                if (rpermlist == null) {
                    rpermlist = new Vector();
                }
                rpermlist.addElement(e.pcdata);
                break;

            case 5 :
                if (wpermlist == null) {
                    wpermlist = new Vector();
                }
                wpermlist.addElement(e.pcdata);
                break;
            }
        }

 	// _atts is the parser's own table, so the removals below also change the table the caller
 	// passed in.
 	_atts = att;
 	name = (String)_atts.get("name");
	// A privilege without a name prints "invxml" with the element name and exits the JVM.
	if (name == null) {
	    System.out.println(bundle.getString("invxml")+elementName);
	    System.exit(1);
        }

 	// An explicit val wins over Val children: val="false" with <Val>true</Val> stores acval
 	// "false".
 	String tmp = (String)_atts.remove("val");
	if (tmp != null) {
	    _atts.put("acval", tmp);
            booleanval = tmp;
        } else if (vallist != null) {
	    _atts.put("acval", vallist.elementAt(0));
            booleanval = (String)vallist.elementAt(0);
        }

        _atts.remove("name");

        // Enumerations are single-pass, so whichever reader first walks one of these consumes it.
        if (denylist != null) {
            _atts.put("Dlst", denylist.elements());
        }

        if (allowlist != null) {
            _atts.put("Alst", allowlist.elements());
        }

        if (wpermlist != null) {
            _atts.put("Wperm", wpermlist.elements());
        }
        if (rpermlist != null) {
            _atts.put("Rperm", rpermlist.elements());
        }
    }

    /**
     * These setters replace a list with a new Vector filled from x, but they do not update _atts.
     */
    public void setAllowListAttribute(Enumeration x) {
        allowlist = new Vector();
        populate_vector(x, allowlist);
    }
    
    public void setDenyListAttribute(Enumeration x) {
        denylist = new Vector();
        populate_vector(x, denylist);
    }

    public void setRPermListAttribute(Enumeration x) {
        rpermlist = new Vector();
        populate_vector(x, rpermlist);
    }

    public void setWPermListAttribute(Enumeration x) {
        wpermlist = new Vector();
        populate_vector(x, wpermlist);
    }

    public String toString() {
	return ("Privilege : name=" + name + " Att=" + _atts );
    }

    /**
     * Attributes are written only when present and escaped through parseAttValue. Lists follow in
     * the order Wperm, Rperm, Alst, Dlst.
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer(200);
	sb.append('<').append("iwt:Priv")
	    .append(" name=\"").append(CreateXmlTree.parseAttValue(name)).append("\"\n");
        String s;
        if ((_atts != null) && ((s = (String)_atts.get("type")) != null)) {
	        sb.append("    ").append("type").append("=\"")
			.append(CreateXmlTree.parseAttValue(s)).append("\"\n");
        }
        if ((_atts != null) && ((s = (String)_atts.get("desc")) != null)) {
	        sb.append("    ").append("desc").append("=\"")
			.append(CreateXmlTree.parseAttValue(s)).append("\"\n");
        }
        if ((_atts != null) && ((s = (String)_atts.get("idx")) != null)) {
	 	sb.append("    ").append("idx").append("=\"")
			.append(CreateXmlTree.parseAttValue(s)).append("\"\n");
        }
        if (booleanval != null)
	        sb.append("    ").append("val").append("=\"")
			.append(CreateXmlTree.parseAttValue(booleanval)).append("\"\n");
        sb.append("    ").append(">\n");

        sb.append(constructXMLElement("Wperm", wpermlist));
        sb.append(constructXMLElement("Rperm", rpermlist));
        sb.append(constructXMLElement("Alst", allowlist));
        sb.append(constructXMLElement("Dlst", denylist));


	sb.append("</").append("iwt:Priv")
	    .append('>').append("\n");
        return sb.toString();
    }
}
