package com.meltatra.portalserver.gateway.econnection;

import java.security.SecureRandom;

/**
 * The key of an RC5Cipher. A session's key is handed to the applet in
 * its encoded form (lower case hex, see getEncoded), which the
 * String constructor reads back.
 */
public class SessionKey {
    /** length in bytes of a key made by the no-arg constructor */
    public static final int KEY_LENGTH = 16;

    private static SecureRandom random = new SecureRandom();

    private byte[] key;

    /**
     * Makes a new random key.
     */
    public SessionKey() {
        key = new byte[KEY_LENGTH];
        random.nextBytes(key);
    }

    public SessionKey(byte[] key) {
        this.key = key.clone();
    }

    /**
     * Reads a key in the form getEncoded writes. A null or malformed
     * string gives an empty key, which RC5Cipher refuses to work with.
     */
    public SessionKey(String encoded) {
        key = new byte[0];
        if (encoded == null) {
            return;
        }
        encoded = encoded.trim();
        if (encoded.length() % 2 != 0) {
            return;
        }
        byte[] k = new byte[encoded.length() / 2];
        for (int i = 0; i < k.length; i++) {
            int hi = Character.digit(encoded.charAt(2 * i), 16);
            int lo = Character.digit(encoded.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return;
            }
            k[i] = (byte) (hi * 16 + lo);
        }
        key = k;
    }

    public byte[] getBytes() {
        return key;
    }

    /**
     * The key as lower case hex, as the applet gets it.
     */
    public String getEncoded() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < key.length; i++) {
            sb.append(Character.forDigit((key[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(key[i] & 0xf, 16));
        }
        return sb.toString();
    }
}
