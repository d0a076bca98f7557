package com.meltatra.portalserver.gateway.econnection;

import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.params.RC5Parameters;

/**
 * RC5-32/12 (64-bit blocks, 12 rounds) over a SessionKey, in CBC mode.
 * Every call to encrypt stands alone: it takes a fresh random IV, which
 * goes in front of the cipher text, and pads the data to whole blocks
 * (PKCS#5: 1 to 8 bytes, each holding the pad length). Both ends use one
 * RC5Cipher for both directions at once, so nothing chains from one call
 * to the next.
 */
public class RC5Cipher {
    /** the block size in bytes */
    public static final int BLOCK_SIZE = 8;
    /** the most that encrypt adds to the data: the IV and one block of padding */
    public static final int OVERHEAD = 2 * BLOCK_SIZE;

    private static final int ROUNDS = 12;
    private static SecureRandom random = new SecureRandom();

    // one engine per direction; null when the key is unusable or after cleanup
    private RC532Engine encEngine;
    private RC532Engine decEngine;

    /**
     * @param algorithm only "RC5" is known; any other name gives a cipher
     *        whose calls fail
     * @param key the key; an empty one gives a cipher whose calls fail
     */
    public RC5Cipher(String algorithm, SessionKey key) {
        byte[] k = key.getBytes();
        if ("RC5".equalsIgnoreCase(algorithm) && k != null && k.length > 0) {
            encEngine = new RC532Engine();
            encEngine.init(true, new RC5Parameters(k, ROUNDS));
            decEngine = new RC532Engine();
            decEngine.init(false, new RC5Parameters(k, ROUNDS));
        }
    }

    /**
     * Encrypts data[0..size) in place: afterwards the array holds the IV
     * and the cipher text.
     * @return the new length (a multiple of 8, at most size + OVERHEAD), or -1
     *         if the array has no room for it or the cipher is not usable
     */
    public int encrypt(byte[] data, int size) {
        RC532Engine engine = encEngine;
        int pad = BLOCK_SIZE - (size % BLOCK_SIZE);
        int total = BLOCK_SIZE + size + pad;
        if (engine == null || size < 0 || data.length < total) {
            return -1;
        }
        System.arraycopy(data, 0, data, BLOCK_SIZE, size);
        for (int i = BLOCK_SIZE + size; i < total; i++) {
            data[i] = (byte) pad;
        }
        byte[] iv = new byte[BLOCK_SIZE];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, data, 0, BLOCK_SIZE);
        synchronized (engine) {
            for (int off = BLOCK_SIZE; off < total; off += BLOCK_SIZE) {
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    data[off + i] ^= data[off - BLOCK_SIZE + i];
                }
                engine.processBlock(data, off, data, off);
            }
        }
        return total;
    }

    /**
     * Decrypts in place what encrypt made: afterwards data[0..n) holds the
     * plain text.
     * @return n, or -1 if the length or the padding is wrong or the cipher is
     *         not usable
     */
    public int decrypt(byte[] data, int size) {
        RC532Engine engine = decEngine;
        if (engine == null || size < OVERHEAD || size % BLOCK_SIZE != 0
                || data.length < size) {
            return -1;
        }
        byte[] block = new byte[BLOCK_SIZE];
        synchronized (engine) {
            // last block first, so that the block before each one is still cipher text
            for (int off = size - BLOCK_SIZE; off >= BLOCK_SIZE; off -= BLOCK_SIZE) {
                engine.processBlock(data, off, block, 0);
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    data[off + i] = (byte) (block[i] ^ data[off - BLOCK_SIZE + i]);
                }
            }
        }
        int pad = data[size - 1] & 0xff;
        if (pad < 1 || pad > BLOCK_SIZE) {
            return -1;
        }
        for (int i = size - pad; i < size; i++) {
            if ((data[i] & 0xff) != pad) {
                return -1;
            }
        }
        int n = size - BLOCK_SIZE - pad;
        System.arraycopy(data, BLOCK_SIZE, data, 0, n);
        return n;
    }

    /**
     * Drops the key schedule; later calls fail.
     */
    public void cleanup() {
        encEngine = null;
        decEngine = null;
    }
}
