/*
 * Turns '+' into a space and each '%' with two hex digits into one byte, collects every byte, then
 * reads them in the given charset, or the platform default if the charset is unknown.
 */
package com.meltatra.portalserver.util;

import java.io.ByteArrayOutputStream;

/**
 * Decodes what IPSURLEncoder encodes with '%', in a given character set.
 */
public class IPSURLDecoder {

    public static String decode(String s, String charset) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                try {
                    out.write(String.valueOf(c).getBytes(charset));
                } catch (java.io.IOException e) {
                    out.write(c);
                }
            }
        }
        try {
            return out.toString(charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return out.toString();
        }
    }
}
