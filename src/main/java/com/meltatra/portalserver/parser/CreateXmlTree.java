package com.meltatra.portalserver.parser;

import java.util.Enumeration;

/**
 * Helpers that write values into XML text: escaping, and elements that hold one value each.
 */
public class CreateXmlTree {

    /**
     * Escapes a value for element text or a quoted attribute value. Null stays null.
     */
    public static String parseAttValue(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns &lt;tag&gt;value&lt;/tag&gt; with the value escaped; a null value gives an empty
     * element.
     */
    public static String createSingleNode(String tag, String value) {
        StringBuffer sb = new StringBuffer();
        createSingleNode(tag, value, sb);
        return sb.toString();
    }

    public static void createSingleNode(String tag, String value, StringBuffer sb) {
        sb.append('<').append(tag).append('>');
        if (value != null) {
            sb.append(parseAttValue(value));
        }
        sb.append("</").append(tag).append('>');
    }

    /**
     * Writes one element per value that is left in the enumeration, and uses it up.
     */
    public static void createMultiNodes(String tag, Enumeration values, StringBuffer sb) {
        while (values.hasMoreElements()) {
            createSingleNode(tag, (String) values.nextElement(), sb);
        }
    }
}
