/*
 * Computes MD5 digests incrementally: bytes fed through engineUpdate collect in a 64-byte buffer,
 * each full 512-bit block is mixed into four state words by transform, and finish pads the
 * message, appends its bit length and writes the state out as 16 bytes. The engineDigest methods
 * call finish, copy the result out and then call init, so after a digest the object starts over on
 * a fresh message. Clone and the private copy constructor duplicate every array, so a partly fed
 * digest can be forked.
 */
package com.meltatra.portalserver.gateway.crypt.md5;

public class MD5 implements Cloneable {

    /* State of the MD5 object. */
    private int state[];

    /* The transformation buffer. */
    private int transformBuffer[];

    /* Message being processed. */
    private byte buffer[];

    /* Number of bits processed so far. */
    private long count;

    /* The message digest. */
    private byte digestBits[];

    private String algorithm;

    public MD5() {
        init();
    }

    /**
     * Runs init first, then replaces each array with a clone of the source's so the two objects
     * never share buffers; any Throwable is passed on unchanged through rethrow.
     */
    private MD5(MD5 md5) {
        this();
        try {
            state = md5.state.clone();
            transformBuffer = md5.transformBuffer.clone();
            buffer = md5.buffer.clone();
            digestBits = md5.digestBits.clone();
            count = md5.count;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /*
     * Four basic MD5 transformations
     */
    private int stepF(int a, int b, int c, int d, int x,
                      int s, int t) {
        // Takes bits of c where b is 1 and bits of d where b is 0; the sum is rotated left by s
        // and added to b, e.g. sum 0x80000001 with s 4 rotates to 0x00000018.
        int f = b & c | ~b & d;
        int sum = a + (f + x + t);
        return ((sum << s | sum >>> 32 - s) + b);
    }

    private int stepG(int a, int b, int c, int d, int x,
                      int s, int t) {
        // Like stepF, but d chooses between b and c.
        int f = b & d | c & ~d;
        int sum = a + (f + x + t);
        return ((sum << s | sum >>> 32 - s) + b);
    }

    private int stepH(int a, int b, int c, int d, int x,
                      int s, int t) {
        // Bitwise parity of the three words.
        int f = (b ^ c) ^ d;
        int sum = a + (f + x + t);
        return ((sum << s | sum >>> 32 - s) + b);
    }

    private int stepI(int a, int b, int c, int d, int x,
                      int s, int t) {
        int f = c ^ (b | ~d);
        int sum = a + (f + x + t);
        return ((sum << s | sum >>> 32 - s) + b);
    }

    /**
     * Copies every array so the clone and this object advance independently; if super.clone fails,
     * md5 is still null and null is returned.
     */
    protected Object clone() {
        MD5 md5 = null;
        try {
            try {
                md5 = (MD5) super.clone();
                md5.state = state.clone();
                md5.transformBuffer = transformBuffer.clone();
                md5.buffer = buffer.clone();
                md5.digestBits = digestBits.clone();
                md5.count = count;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return md5;
            }
        } catch (Throwable throwable) {
            return md5;
        }
        return md5;
    }

    /**
     * Completes the digest, returns a copy of it and resets the state.
     */
    public final byte[] engineDigest() {
        // finish fills digestBits, and the copy must be taken before init replaces that array.
        finish();
        byte digest[] = new byte[MD5_LENGTH];
        System.arraycopy(digestBits, 0, digest, 0, MD5_LENGTH);
        init();
        return digest;
    }

    /**
     * Completes the digest, copies it into the given buffer at the given
     * offset and resets the state.
     */
    public final int engineDigest(byte output[], int offset, int length)
            throws DigestException {
        // finish runs before the size checks, so when an exception is thrown the object is already
        // padded but not reset and needs engineReset before reuse.
        finish();
        if (length < MD5_LENGTH)
            throw new DigestException("partial digests not returned");
        if (output.length - offset < MD5_LENGTH)
            throw new DigestException(
                    "insufficient space in the output buffer to store the digest");
        System
                .arraycopy(digestBits, 0, output, offset, MD5_LENGTH);
        init();
        return MD5_LENGTH;
    }

    /**
     * Returns the length of the MD5 digest in bytes.
     */
    public final int engineGetDigestLength() {
        return MD5_LENGTH;
    }

    /**
     * Resets the digest to its initial state.
     */
    public final void engineReset() {
        init();
    }

    /**
     * Adds a single byte to the digest.
     */
    public final synchronized void engineUpdate(byte input) {
        // count is in bits, so shifting out three bits and keeping six gives the byte slot in the
        // current block; after 80 bits the slot is 10.
        int index = (int) (count >>> 3 & 63L);
        count += 8L;
        buffer[index] = input;
        // Slot 63 is the last byte of a block, so the full buffer is hashed and later bytes refill
        // it from slot 0.
        if (index >= 63)
            transform(buffer, 0);
    }

    /**
     * Adds a range of bytes to the digest.
     */
    public final synchronized void engineUpdate(byte input[], int offset, int length) {
        for (int pos = offset; length > 0;)
            if (((int) (count >>> 3 & 63L)) == 0 && length > 64) {
                count += 512L;
                transform(input, pos);
                length -= 64;
                pos += 64;
            } else {
                int index = (int) (count >>> 3 & 63L);
                count += 8L;
                buffer[index] = input[pos];
                if (index >= 63)
                    transform(buffer, 0);
                pos++;
                length--;
            }

    }

    /**
     * Pads the message to 448 bits modulo 512, appends the message length in
     * bits and stores the resulting digest.
     */
    private final void finish() {
        // The length is read before padding because the engineUpdate calls below raise count; it
        // is stored low byte first.
        int lengthSize = 8;
        byte bitLength[] = new byte[lengthSize];
        for (int i = 0; i < 8; i++)
            bitLength[i] = (byte) (int) (count >>> i * 8 & 255L);

        int index = (int) (count >> 3) & 63;
        // Pads until the byte count is 56 mod 64, leaving room for the 8 length bytes: index 10
        // gives 46 bytes, index 60 gives 60 and spills into the next block, index 56 gives a whole
        // block of 64.
        int padLength = index >= 56 ? 120 - index : 56 - index;
        byte padding[] = new byte[padLength];
        // The first padding byte is 0x80, a single 1 bit; the rest stay zero.
        padding[0] = -128;
        engineUpdate(padding, 0, padding.length);
        // These 8 bytes complete the final block, whose transform sets the final state.
        engineUpdate(bitLength, 0, bitLength.length);
        int words = 4;
        int bytesPerWord = 4;
        // Each state word is written low byte first, state[0] giving bytes 0 to 3.
        for (int word = 0; word < words; word++)
            for (int b = 0; b < bytesPerWord; b++)
                digestBits[word * 4 + b] = (byte) (state[word] >>> b * 8 & 255);

    }

    /**
     * Resets the buffers and loads the standard MD5 initial state values.
     */
    public final void init() {
        // Fresh arrays are allocated on each reset, and the four words below are the standard MD5
        // starting values.
        state = new int[4];
        transformBuffer = new int[16];
        buffer = new byte[64];
        digestBits = new byte[MD5_LENGTH];
        count = 0L;
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        for (int i = 0; i < digestBits.length; i++)
            digestBits[i] = 0;

    }

    /**
     * Processes one 64-byte (512-bit) block starting at the given offset.
     */
    private final void transform(byte input[], int offset) {
        // Reads input from offset to offset+63, so the caller must supply a full 64 bytes there.
        int x[] = transformBuffer;
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        // Assembles 16 words low byte first, so bytes 01 02 03 04 become 0x04030201.
        for (int word = 0; word < 16; word++) {
            x[word] = input[word * 4 + offset] & 0xff;
            for (int shift = 1; shift < 4; shift++)
                x[word] += (input[word * 4 + shift + offset] & 0xff) << shift * 8;

        }
        // Round one applies stepF to words 0 to 15 in order; each step rotates which of a, b, c, d
        // is updated and uses the standard MD5 per-step constant.
        a = stepF(a, b, c, d, x[0], S11, 0xd76aa478);
        d = stepF(d, a, b, c, x[1], S12, 0xe8c7b756);
        c = stepF(c, d, a, b, x[2], S13, 0x242070db);
        b = stepF(b, c, d, a, x[3], S14, 0xc1bdceee);
        a = stepF(a, b, c, d, x[4], S11, 0xf57c0faf);
        d = stepF(d, a, b, c, x[5], S12, 0x4787c62a);
        c = stepF(c, d, a, b, x[6], S13, 0xa8304613);
        b = stepF(b, c, d, a, x[7], S14, 0xfd469501);
        a = stepF(a, b, c, d, x[8], S11, 0x698098d8);
        d = stepF(d, a, b, c, x[9], S12, 0x8b44f7af);
        c = stepF(c, d, a, b, x[10], S13, 0xffff5bb1);
        b = stepF(b, c, d, a, x[11], S14, 0x895cd7be);
        a = stepF(a, b, c, d, x[12], S11, 0x6b901122);
        d = stepF(d, a, b, c, x[13], S12, 0xfd987193);
        c = stepF(c, d, a, b, x[14], S13, 0xa679438e);
        b = stepF(b, c, d, a, x[15], S14, 0x49b40821);
        // Round two uses stepG and visits words from 1 in steps of 5 mod 16.
        a = stepG(a, b, c, d, x[1], S21, 0xf61e2562);
        d = stepG(d, a, b, c, x[6], S22, 0xc040b340);
        c = stepG(c, d, a, b, x[11], S23, 0x265e5a51);
        b = stepG(b, c, d, a, x[0], S24, 0xe9b6c7aa);
        a = stepG(a, b, c, d, x[5], S21, 0xd62f105d);
        d = stepG(d, a, b, c, x[10], S22, 0x2441453);
        c = stepG(c, d, a, b, x[15], S23, 0xd8a1e681);
        b = stepG(b, c, d, a, x[4], S24, 0xe7d3fbc8);
        a = stepG(a, b, c, d, x[9], S21, 0x21e1cde6);
        d = stepG(d, a, b, c, x[14], S22, 0xc33707d6);
        c = stepG(c, d, a, b, x[3], S23, 0xf4d50d87);
        b = stepG(b, c, d, a, x[8], S24, 0x455a14ed);
        a = stepG(a, b, c, d, x[13], S21, 0xa9e3e905);
        d = stepG(d, a, b, c, x[2], S22, 0xfcefa3f8);
        c = stepG(c, d, a, b, x[7], S23, 0x676f02d9);
        b = stepG(b, c, d, a, x[12], S24, 0x8d2a4c8a);
        // Round three uses stepH, words from 5 in steps of 3.
        a = stepH(a, b, c, d, x[5], S31, 0xfffa3942);
        d = stepH(d, a, b, c, x[8], S32, 0x8771f681);
        c = stepH(c, d, a, b, x[11], S33, 0x6d9d6122);
        b = stepH(b, c, d, a, x[14], S34, 0xfde5380c);
        a = stepH(a, b, c, d, x[1], S31, 0xa4beea44);
        d = stepH(d, a, b, c, x[4], S32, 0x4bdecfa9);
        c = stepH(c, d, a, b, x[7], S33, 0xf6bb4b60);
        b = stepH(b, c, d, a, x[10], S34, 0xbebfbc70);
        a = stepH(a, b, c, d, x[13], S31, 0x289b7ec6);
        d = stepH(d, a, b, c, x[0], S32, 0xeaa127fa);
        c = stepH(c, d, a, b, x[3], S33, 0xd4ef3085);
        b = stepH(b, c, d, a, x[6], S34, 0x4881d05);
        a = stepH(a, b, c, d, x[9], S31, 0xd9d4d039);
        d = stepH(d, a, b, c, x[12], S32, 0xe6db99e5);
        c = stepH(c, d, a, b, x[15], S33, 0x1fa27cf8);
        b = stepH(b, c, d, a, x[2], S34, 0xc4ac5665);
        // Round four uses stepI, words from 0 in steps of 7.
        a = stepI(a, b, c, d, x[0], S41, 0xf4292244);
        d = stepI(d, a, b, c, x[7], S42, 0x432aff97);
        c = stepI(c, d, a, b, x[14], S43, 0xab9423a7);
        b = stepI(b, c, d, a, x[5], S44, 0xfc93a039);
        a = stepI(a, b, c, d, x[12], S41, 0x655b59c3);
        d = stepI(d, a, b, c, x[3], S42, 0x8f0ccc92);
        c = stepI(c, d, a, b, x[10], S43, 0xffeff47d);
        b = stepI(b, c, d, a, x[1], S44, 0x85845dd1);
        a = stepI(a, b, c, d, x[8], S41, 0x6fa87e4f);
        d = stepI(d, a, b, c, x[15], S42, 0xfe2ce6e0);
        c = stepI(c, d, a, b, x[6], S43, 0xa3014314);
        b = stepI(b, c, d, a, x[13], S44, 0x4e0811a1);
        a = stepI(a, b, c, d, x[4], S41, 0xf7537e82);
        d = stepI(d, a, b, c, x[11], S42, 0xbd3af235);
        c = stepI(c, d, a, b, x[2], S43, 0x2ad7d2bb);
        b = stepI(b, c, d, a, x[9], S44, 0xeb86d391);
        // Adding the block's result to the previous state chains the blocks; int overflow wraps
        // mod 2^32 as MD5 requires.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /* Rotation amounts for each round. */
    private static final int S11 = 7;

    private static final int S12 = 12;

    private static final int S13 = 17;

    private static final int S14 = 22;

    private static final int S21 = 5;

    private static final int S22 = 9;

    private static final int S23 = 14;

    private static final int S24 = 20;

    private static final int S31 = 4;

    private static final int S32 = 11;

    private static final int S33 = 16;

    private static final int S34 = 23;

    private static final int S41 = 6;

    private static final int S42 = 10;

    private static final int S43 = 15;

    private static final int S44 = 21;

    /* Number of bytes in an MD5 message digest. */
    private static final int MD5_LENGTH = 16;

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause, and the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable throwable) throws T {
        throw (T) throwable;
    }
}
