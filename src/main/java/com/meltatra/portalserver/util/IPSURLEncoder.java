/*
 * Converts the string to bytes in charset, or the platform default if the charset is unknown.
 * Letters, digits and . - _ * pass as they are, a space becomes '+', and every other byte becomes
 * esc plus two uppercase hex digits; for example '&' with esc '%' gives %26.
 */
package com.meltatra.portalserver.util;

/**
 * URL-encodes a string in a given character set, with a given escape character.
 */
public class IPSURLEncoder {

    public static String encode(String s, String charset, char esc) {
        if (s == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = s.getBytes(charset);
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes bytes above 127 positive, so 0xE9 becomes esc E9 rather than a
            // negative number.
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '.' || b == '-' || b == '_' || b == '*') {
                buf.append((char) b);
            } else if (b == ' ') {
                buf.append('+');
            } else {
                buf.append(esc).append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return buf.toString();
    }
}
