/*
 * Serves as the base of the parsed admin elements, holding a numeric type code and the element's
 * text content, and supplies the names and helpers its subclasses share. Static initializers load
 * the iwtAdminCLI resource bundle for the default locale, fill mapper with short flag strings for
 * attribute keys and revmapper with the reverse, and store a two-entry owner list.
 * constructXMLElement and hashToXML turn a list or a table into XML text with escaped values, and
 * Attribute builds its output from them.
 */
package com.meltatra.portalserver.ipsadmin;

import com.meltatra.portalserver.parser.CreateXmlTree;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class Element {

    /**
     * One of the *_I codes below; Attribute.process sets ATTRIBUTE_I on itself and sorts its
     * children by this value.
     */
    public int type;

    /**
     * Text content of the element; Attribute.process copies it from each child into the matching
     * list.
     */
    public String pcdata;

    protected static ResourceBundle bundle = null;

    static {
        // Runs once at class loading; if the bundle cannot be found, getBundle throws and the
        // class fails to initialize, so no subclass can be used either.
        bundle = ResourceBundle.getBundle("iwtAdminCLI", Locale.getDefault());
    }

    /**
     * Codes 1 to 8 are the values of type; Attribute.process acts on VALUE_I, READPERM_I,
     * WRITEPERM_I and CHOICELST_I and skips the rest.
     */
    public static final int ATTRIBUTE_I = 1;

    public static final int PRIVILEGE_I = 2;

    public static final int VALUE_I = 3;

    public static final int READPERM_I = 4;

    public static final int WRITEPERM_I = 5;

    public static final int CHOICELST_I = 6;

    public static final int ALLOWLST_I = 7;

    public static final int DENYLST_I = 8;

    public static final String NAME = "name";

    public static final String COMPONENT_E = "iwt:Component";

    public static final String ATT_E = "iwt:Att";

    public static final String PRIV_E = "iwt:Priv";

    /**
     * Each list name comes in a plain form and an iwt:-prefixed form; Attribute writes child tags
     * with the plain form, such as <Wperm>.
     */
    public static final String WRITEPERM = "Wperm";

    public static final String WRITEPERMN = "iwt:Wperm";

    public static final String READPERM = "Rperm";

    public static final String READPERMN = "iwt:Rperm";

    public static final String DESC = "desc";

    public static final String TYPE = "type";

    public static final String USERCONFIGURABLE = "userConfigurable";

    public static final String REMOTEFLAG = "remFlg";

    public static final String INDEX = "idx";

    public static final String VERSION = "ver";

    public static final String RESOURCEBUNDLE = "resB";

    public static final String VALUE = "val";

    public static final String ATTVALUE = "attval";

    public static final String VALUELIST = "Val";

    public static final String VALUELISTN = "iwt:Val";

    public static final String CHOICEVALUE = "CVal";

    public static final String CHOICEVALUEN = "iwt:CVal";

    public static final String DENYLIST = "Dlst";

    public static final String DENYLISTN = "iwt:Dlst";

    public static final String ALLOWLIST = "Alst";

    public static final String ALLOWLISTN = "iwt:Alst";

    public static final String ACVALUE = "acval";

    /**
     * Maps an attribute key to its flag string. NAME and ATTVALUE map to the empty string and have
     * no reverse entry, while each of the other twelve flags is listed in both tables, so a new
     * key needs an entry in each.
     */
    public static Hashtable mapper = new Hashtable();

    public static Hashtable revmapper = new Hashtable();

    static {
        if (mapper == null) {
            mapper = new Hashtable();
        }

        mapper.put(NAME, "");
        mapper.put(WRITEPERM, "-wp-");
        mapper.put(READPERM, "-rp-");
        mapper.put(DESC, "-dsc-");
        mapper.put(TYPE, "-tp-");

        mapper.put(USERCONFIGURABLE, "-of-");
        mapper.put(INDEX, "-cat-");
        mapper.put(RESOURCEBUNDLE, "-rb-");
        mapper.put(ATTVALUE, "");
        mapper.put(CHOICEVALUE, "-cv-");
        mapper.put(DENYLIST, "-de-");
        mapper.put(ALLOWLIST, "-al-");
        mapper.put(ACVALUE, "-ac-");
        mapper.put(REMOTEFLAG, "-rf-");

        revmapper.put("-wp-", WRITEPERM);
        revmapper.put("-rp-", READPERM);
        revmapper.put("-dsc-", DESC);
        revmapper.put("-tp-", TYPE);

        revmapper.put("-of-", USERCONFIGURABLE);
        revmapper.put("-rf-", REMOTEFLAG);
        revmapper.put("-cat-", INDEX);
        revmapper.put("-rb-", RESOURCEBUNDLE);
        revmapper.put("-cv-", CHOICEVALUE);
        revmapper.put("-de-", DENYLIST);
        revmapper.put("-al-", ALLOWLIST);
        revmapper.put("-ac-", ACVALUE);

    }

    public static final String ATTPREFIX = "-at";

    public static final String PRIVPREFIX = "-pv";

    /**
     * Filled once at class loading with ADMIN and OWNER, in that order.
     */
    static final Vector admin_owner = new Vector();

    static {
        admin_owner.addElement("ADMIN");
        admin_owner.addElement("OWNER");
    }

    /**
     * Writes one indented <element>value</element> line per entry and returns an empty string for
     * a null list. Entries go through String.valueOf, so a null entry prints as "null"; only '&'
     * and '<' are escaped.
     */
    String constructXMLElement(String element, Vector value) {
        StringBuffer xmlvalue = new StringBuffer(200);
        xmlvalue.append("");

        if (value == null) {
            return xmlvalue.toString();
        }

        int size = value.size();
        for (int x = 0; x < size; x++) {
            xmlvalue.append("      ").append("<").append(element).append(">");
            String newvalue = String.valueOf(value.elementAt(x));
            // '&' must be escaped before '<', because the other order would re-escape the '&' of
            // "&#60;". Example: "a<b&c" becomes "a&#60;b&#38;c".
            if (newvalue.indexOf('&') != -1) {
                newvalue = replaceEntity(newvalue, '&', "&#38;");
            }

            if (newvalue.indexOf('<') != -1) {
                newvalue = replaceEntity(newvalue, '<', "&#60;");
            }

            xmlvalue.append(newvalue).append("</").append(element).append(
                    ">\n");
        }
        return xmlvalue.toString();
    }

    /**
     * Writes key="value" lines in the table's own iteration order, which is unspecified. Values
     * are escaped for XML.
     */
    String hashToXML(Hashtable object) {
        StringBuffer xmlvalue = new StringBuffer(200);
        xmlvalue.append("");

        if (object == null) {
            return xmlvalue.toString();
        }

        // Keys are written as they are, without escaping, and String.valueOf lets non-string
        // values appear as their toString text.
        Enumeration enum1 = object.keys();
        while (enum1.hasMoreElements()) {
            String key = (String) enum1.nextElement();
            xmlvalue.append("    ").append(key).append("=\"");
            xmlvalue.append(CreateXmlTree.parseAttValue(String.valueOf(object.get(key)))).append("\"\n");
        }
        return xmlvalue.toString();
    }

    /**
     * Appends to the given list without clearing it, and leaves the enumeration used up.
     */
    void populate_vector(Enumeration values, Vector vallist) {
        while (values.hasMoreElements())
            vallist.addElement(values.nextElement());
    }

    /**
     * Replaces every occurrence of ch with entity and returns the new string; with no occurrence
     * the input comes back unchanged.
     */
    private String replaceEntity(String value, char ch, String entity) {
        int num_parsed = 0;
        int indx = 0;

        while (indx != -1) {
            indx = value.indexOf(ch, num_parsed);

            if (indx != -1) {
                // The two halves leave out the character at indx, whose place the entity takes.
                String fold1[] = { value.substring(0, indx),
                        value.substring(indx + 1) };
                value = fold1[0] + entity + fold1[1];
                // Searching resumes after the inserted entity, so its own characters are never
                // rescanned. Otherwise "&#38;", which contains '&', would be replaced forever.
                // Example: "a&b" becomes "a&#38;b", and the next search starts at index 6.
                num_parsed = indx + entity.length();
            }
        }
        return value;
    }

    /**
     * Base-class output is this fixed word; Attribute overrides it to build the full iwt:Att
     * element.
     */
    public String toXML() {
        return "Element";
    }
}
