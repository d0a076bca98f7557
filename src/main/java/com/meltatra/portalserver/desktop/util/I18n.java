package com.meltatra.portalserver.desktop.util;

import java.io.UnsupportedEncodingException;

/**
 * Character set helpers of the desktop.
 */
public class I18n {

    /**
     * A parameter value as the servlet decoded it (each byte one char) read again in the
     * character set the page was sent in. Without a known charset the value stays as it is.
     */
    public static String decodeCharset(String s, String charset) {
        if (s == null || charset == null) {
            return s;
        }
        try {
            return new String(s.getBytes("ISO-8859-1"), charset);
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * The string with every character outside printable ASCII as \\uXXXX, for logs.
     */
    public static String print(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                buf.append(c);
            } else {
                String hex = Integer.toHexString(c);
                buf.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    buf.append('0');
                }
                buf.append(hex);
            }
        }
        return buf.toString();
    }

    /**
     * URL-encodes the UTF-8 bytes of the string.
     */
    public static String IURLEncode(String s) {
        try {
            return IURLEncoder.encode(new String(s.getBytes("UTF-8"), "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            return IURLEncoder.encode(s);
        }
    }
}
