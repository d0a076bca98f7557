package com.meltatra.portalserver.util;

import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * encode/decode: a reversible, cookie-safe form of a string (URL-safe Base64).
 * encrypt/decrypt: protected profile values, AES under the key from the
 * platform setting "ips.encryption.key".
 */
public class Password {

    public static String encode(String s) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decode(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String encrypt(String s) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String s) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        String keySetting = SystemProperties.get("ips.encryption.key", "");
        if (keySetting.isEmpty()) {
            throw new IllegalStateException("ips.encryption.key is not set");
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keySetting.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return c;
    }
}
