/*
 * Holds one attribute definition built from a parsed XML element and writes it back out as XML.
 * process fills the four value lists from child elements by their type code, takes over the
 * parser's attribute table, pulls the required name out of it and stores enumerations of the lists
 * back under their keys. The setter methods rebuild a list from an enumeration, and toXML joins
 * the name, four optional table entries and the lists into one iwt:Att element. toXML reads _atts
 * without a null check, so process or addAttribute must run before it.
 */
package com.meltatra.portalserver.ipsadmin;

import com.meltatra.portalserver.parser.CreateXmlTree;
import com.meltatra.portalserver.parser.ParseOutput;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Attribute extends Element implements ParseOutput {
    public String name = null;
    /**
     * Keyed by the string constants of Element; after process it is the very table the caller
     * passed in, so changes made here are seen by the caller.
     */
    public Hashtable _atts = null;
    public Vector vallist = null;
    public Vector wpermlist = null;
    public Vector rpermlist = null;
    public Vector choicelist = null;

    /**
     * Creates the table on first use; a repeated key replaces its earlier value.
     */
    public void addAttribute(String att, Object attval) {
        if (_atts == null)
            _atts = new Hashtable();
        _atts.put(att, attval);
    }

    /**
     * Each setter starts a fresh list and drops earlier entries, whereas process appends to any
     * list already present.
     */
    public void setValues(Enumeration values) {
        vallist = new Vector();
        populate_vector(values, vallist);
    }

    public void setRPermListAttribute(Enumeration values) {
        rpermlist = new Vector();
        populate_vector(values, rpermlist);
    }

    public void setWPermListAttribute(Enumeration values) {
        wpermlist = new Vector();
        populate_vector(values, wpermlist);
    }

    public void setChoiceListAttribute(Enumeration values) {
        choicelist = new Vector();
        populate_vector(values, choicelist);
    }

    /**
     * Example: name "x", a type entry "string" and one value "v" give <iwt:Att name="x", then
     * type="string" and a closing > on their own lines, then <Val>v</Val> and </iwt:Att>. Table
     * entries other than the four checked below are not written, and each one checked is cast to
     * String, so a non-string value there throws ClassCastException.
     */
    public String toXML() {
        StringBuffer att = new StringBuffer(200);
        StringBuffer atvalue = null;
        String temp = null;

        atvalue = att.append("<").append(ATT_E).append(" name=\"")
                .append(CreateXmlTree.parseAttValue(name)).append("\"\n");

        if ((temp = (String) _atts.get(TYPE)) != null)
            atvalue.append("    ").append(TYPE).append("=\"").append(CreateXmlTree.parseAttValue(temp))
                    .append("\"\n");

        if ((temp = (String) _atts.get(DESC)) != null)
            atvalue.append("    ").append(DESC).append("=\"").append(CreateXmlTree.parseAttValue(temp))
                    .append("\"\n");

        if ((temp = (String) _atts.get(INDEX)) != null)
            atvalue.append("    ").append(INDEX).append("=\"").append(CreateXmlTree.parseAttValue(temp))
                    .append("\"\n");

        if ((temp = (String) _atts.get(USERCONFIGURABLE)) != null)
            atvalue.append("    ").append(USERCONFIGURABLE).append("=\"").append(
                    CreateXmlTree.parseAttValue(temp)).append("\"\n");

        atvalue.append("    >\n");
        // Lists are written in the fixed order Val, Wperm, Rperm, CVal; a null list adds nothing.
        atvalue.append(constructXMLElement(VALUELIST, vallist));
        atvalue.append(constructXMLElement(WRITEPERM, wpermlist));
        atvalue.append(constructXMLElement(READPERM, rpermlist));
        atvalue.append(constructXMLElement(CHOICEVALUE, choicelist));
        atvalue.append("</").append(ATT_E).append(">\n");
        return atvalue.toString();
    }

    public String toString() {
        return "TODO";
    }

    /**
     * Lists are created lazily, so a list stays null when no child has its type; children with any
     * other code are dropped.
     */
    public void process(String routine, Vector vobjs, Hashtable attrs, String id) {
        type = ATTRIBUTE_I;

        int num_elements = vobjs.size();
        for (int i = 0; i < num_elements; i++) {
            Element obj = (Element) vobjs.elementAt(i);

            switch (obj.type) {
            case VALUE_I:
                if (vallist == null)
                    vallist = new Vector();
                vallist.addElement(obj.pcdata);
                break;

            case READPERM_I:
                if (rpermlist == null)
                    rpermlist = new Vector();
                rpermlist.addElement(obj.pcdata);
                break;

            case WRITEPERM_I:
                if (wpermlist == null)
                    wpermlist = new Vector();
                wpermlist.addElement(obj.pcdata);
                break;

            case CHOICELST_I:
                if (choicelist == null)
                    choicelist = new Vector();
                choicelist.addElement(obj.pcdata);
                break;
            default:
                break;
            }
        }

        _atts = attrs;

        // A missing name counts as invalid input: a localized message followed by the routine name
        // is printed and the whole JVM exits with status 1.
        if ((name = (String) _atts.get(NAME)) == null) {
            System.out.println(bundle.getString("invxml") + routine);
            System.exit(1);
        }
        // The name is removed so the table keeps only the remaining attributes; it lives on in the
        // name field.
        _atts.remove(NAME);

        // Each list goes in as an Enumeration, which can be walked only once; values are stored
        // under ATTVALUE rather than VALUELIST.
        if (wpermlist != null)
            _atts.put(WRITEPERM, wpermlist.elements());

        if (rpermlist != null)
            _atts.put(READPERM, rpermlist.elements());

        if (vallist != null)
            _atts.put(ATTVALUE, vallist.elements());

        if (choicelist != null)
            _atts.put(CHOICEVALUE, choicelist.elements());
    }

}
