/*
 * Holds two independent pairs. encode/decode wrap UTF-8 text in unpadded URL-safe Base64, while
 * encrypt/decrypt run AES-GCM with a key that cipher builds from the platform setting. Every
 * public method catches all exceptions and returns null, so callers get null for bad input, an
 * unset key or a failed tag check.
 */
package com.meltatra.portalserver.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * encode/decode: a reversible, cookie-safe form of a string (URL-safe Base64).
 * encrypt/decrypt: protected profile values, AES-GCM under the key from the
 * platform setting "ips.encryption.key", each value with its own random IV
 * in front.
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
            // The 12-byte random IV goes in front of the ciphertext and tag, and decrypt splits
            // the first 12 bytes back off.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] text = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(s.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + text.length).put(iv).put(text).array());
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String s) {
        try {
            byte[] in = Base64.getDecoder().decode(s);
            // Input shorter than 12 bytes, or altered data, makes doFinal throw, and the catch
            // turns that into null.
            return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        String keySetting = SystemProperties.get("ips.encryption.key", "");
        if (keySetting.isEmpty()) {
            throw new IllegalStateException("ips.encryption.key is not set");
        }
        // Only the first 16 of the 32 SHA-256 bytes are used, so the key is AES-128, and the same
        // setting always gives the same key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keySetting.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
