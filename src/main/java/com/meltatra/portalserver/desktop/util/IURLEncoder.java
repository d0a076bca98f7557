package com.meltatra.portalserver.desktop.util;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

public class IURLEncoder {
    
    private final static String sccsID = 
    "@(#)IURLEncoder.java	1.1 01/10/11 Example Vendor";
    static BitSet dontNeedEncoding;
    final static int caseDiff = ('a' - 'A');
    
    
    static {
        /* The list of characters that are not encoded.
         */
        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); /* encoding a space to a + is done
                                    * in the encode() method */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }
    
    /**
     * s must not be null. Spaces become '+' and the characters set above pass through. Every other
     * character becomes %XX of its low byte only, so 0xE9 gives "%E9" and 0x20E9 also gives "%E9".
     */
    public static String encode(String s) {
        StringBuffer out = new StringBuffer(s.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
        
        for (int i = 0; i < s.length(); i++) {
            // For a value past 255 the BitSet reads false, so such characters always go to the
            // encoding branch.
            int c = (int) s.charAt(i);
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                }
                out.append((char) c);
            } else {
                // only the low byte of the character is encoded
                int protoChar = c & 0xff;
                out.append('%');
                // forDigit returns lowercase letters. Subtracting caseDiff turns 0xA's 'a' into
                // 'A', so '/' encodes as "%2F".
                char ch = Character.forDigit((protoChar >> 4) & 0xF, 16);
                // converting to use uppercase letter as part of
                // the hex value if ch is a letter.
                if (Character.isLetter(ch)) {
                    ch -= caseDiff;
                }
                out.append(ch);
                ch = Character.forDigit(protoChar & 0xF, 16);
                if (Character.isLetter(ch)) {
                    ch -= caseDiff;
                }
                out.append(ch);
            }
        }
        
        return out.toString();
    }
    
    
    
}
