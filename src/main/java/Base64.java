public class Base64 {
    /**
     * Standard Base64 alphabet; an index 0..63 gives its character.
     */
    private static final byte[] theMap  = {
        (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',(byte)'H',
        (byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',(byte)'O',(byte)'P',
        (byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',(byte)'V',(byte)'W',(byte)'X',
        (byte)'Y',(byte)'Z',(byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',
        (byte)'g',(byte)'h',(byte)'i',(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',
        (byte)'o',(byte)'p',(byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',
        (byte)'w',(byte)'x',(byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',
        (byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',(byte)'+',(byte)'/'
    };

    /**
     * Indexed by the ASCII code of an encoded character; codes not in theMap decode as 0.
     */
    private static byte[] DecodeMap;

    static {
        DecodeMap = new byte[128];
        for (byte i=0; i < theMap.length; i++) {
            DecodeMap[theMap[i]] = i;
        }
    }

    // Decodes a base64 encoded string into the original string.
    //
    // In:  a base 64 encoded string
    // Out: a string decoded from base 64
    //
    public static String decode(String input) {
        if (input == null) {
            return null;
        } else {
            // The decoded bytes become a String through the platform default charset.
            byte[] n = new byte[input.length()];
            byte[] retval = decode(input.getBytes());
            String ret = new String(retval);
            return ret;
        }
    }


    // Decodes a byte array of base64 encoded data into the original
    //
    // In:  an Base64 encoded byte array.
    // Out: the decoded Base64 info as bytes.
    //
    public static byte[] decode(byte[] input) {
        if (input == null) { 
            return null; 
        }
        int n = input.length;
        // strip off the base64 padding
        while (n > 0 && input[n-1] == '=') { n--; }
        // Output size is the unpadded length minus one per 4-char group. "QUJD" gives 4 - 1 = 3,
        // "QUI=" gives 3 - 1 = 2 and "QQ==" gives 2 - 1 = 1.
        int n1 = n - input.length / 4;
        byte[] output = new byte[n1];

        // decode ascii to 6bit data words
        for (int i=0; i < input.length; i++) {
            input[i] = DecodeMap[input[i]];
        }

        int i=0, j=0;
        // Only full 3-byte groups are handled here; the one or two bytes left by padding are
        // written below.
        for (; j < output.length - 2; i += 4, j += 3) {
            output[j]   = (byte)(((input[i] << 2) & 0xffff) | 
                                 ((input[i+1] >>> 4) & 0x03));
            output[j+1] = (byte)(((input[i+1] << 4) & 0xffff) | 
                                 ((input[i+2] >>> 2) & 0x0f));
            output[j+2] = (byte)(((input[i+2] << 6) & 0xffff) |
                                 ((input[i+3])      & 0x3f));
        }

        // Decode the last 1 or two bytes
        if (j < output.length) {
            output[j] = (byte)(((input[i  ] << 2) & 0xffff) | 
                               ((input[i+1] >>> 4) & 0x03));
        }

        j++;
        if (j < output.length) {
            output[j] = (byte)(((input[i+1] << 4) & 0xffff) | 
                               ((input[i+2] >>> 2) & 0x0f));
        }

        return output;
    }

    // Encodes a String of characters into Base64 
    //
    // In:  A String to be encoded in Base64
    // Out: A String encoded into Base64
    //
    public static String encode(String in) {
        if (in == null) {
            return null;
        } else {
            byte[] input = new byte[in.length()];
            byte[] retval = encode(in.getBytes());
            String ret = new String(retval);
            return ret;
        }
    }


    // Encodes a byte array into a base64 encoded bytes.
    //
    // In:  bytes
    // Out: bytes encoded into base64
    //
    public static byte[] encode(byte[] input) {
        // p is pre-incremented before each write, so it starts one before the first slot.
        int p=-1;
        // Every 3 input bytes, or part of them, take 4 output chars. For 4 bytes that is
        // 4*((4+2)/3) = 8.
        byte[] output = new byte[4*((input.length + 2)/3)];
        int i=0;

        // encode all complete groups of 3 bytes
        while (i + 2 < input.length) {
            // get the next 3 bytes from input into b1, b2, b3;
            byte b1 = input[i++];
            byte b2 = input[i++];
            byte b3 = input[i++];

            // Bytes are sign-extended when shifted, so each index is masked back into 0..63.
            output[++p] = theMap[(b1 >>> 2) & 0x3f];
            output[++p] = theMap[((b1 << 4) & 0x30) + ((b2 >>> 4) & 0x0f)];
            output[++p] = theMap[((b2 << 2) & 0x3c) + ((b3 >>> 6) & 0x03)];
            output[++p] = theMap[b3 & 0x3f];
        }

        // Exactly one byte is left, giving two chars and "==". Exactly two bytes are left, giving
        // three chars and "=". Empty input matches neither branch.
        if (input.length-1 - i == 0) {
            byte b1 = input[i++];
            byte b2 = 0;
            output[++p] = theMap[(b1 >>> 2) & 0x3f];
            output[++p] = theMap[((b1 << 4) & 0x30) + ((b2 >>> 4) & 0x0f)];
            output[++p] = (byte)'=';
            output[++p] = (byte)'=';
        } else if (input.length-1 - i == 1) {
            byte b1 = input[i++];
            byte b2 = input[i];
            byte b3 = 0;
            output[++p] = theMap[(b1 >>> 2) & 0x3f];
            output[++p] = theMap[((b1 << 4) & 0x30) + ((b2 >>> 4) & 0x0f)];
            output[++p] = theMap[((b2 << 2) & 0x3c) + ((b3 >>> 6) & 0x03)];
            output[++p] = (byte)'=';
        }

        // fill the rest
        while (++p < output.length) output[p] = (byte)'=';

        return output;
    }
}
