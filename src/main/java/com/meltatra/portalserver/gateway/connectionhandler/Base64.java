package com.meltatra.portalserver.gateway.connectionhandler;

/*******************************************************************************
 * Converts a byte[] into the Base64 alphabet and a Base64 byte[] back
 * into a byte[].
 **/


public class Base64 {

	private static byte theMap[] = {
		(byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',
		(byte)'G',(byte)'H',(byte)'I',(byte)'J',(byte)'K',(byte)'L',
		(byte)'M',(byte)'N',(byte)'O',(byte)'P',(byte)'Q',(byte)'R',
		(byte)'S',(byte)'T',(byte)'U',(byte)'V',(byte)'W',(byte)'X',
		(byte)'Y',(byte)'Z',
		(byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',
		(byte)'g',(byte)'h',(byte)'i',(byte)'j',(byte)'k',(byte)'l',
		(byte)'m',(byte)'n',(byte)'o',(byte)'p',(byte)'q',(byte)'r',
		(byte)'s',(byte)'t',(byte)'u',(byte)'v',(byte)'w',(byte)'x',
		(byte)'y',(byte)'z',
		(byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',(byte)'5',
		(byte)'6',(byte)'7',(byte)'8',(byte)'9',
		(byte)'+',(byte)'/'};
	/**
	 * Indexed by ASCII code. Characters outside the alphabet, including '=', decode to 0, the same
	 * as 'A'.
	 */
	private static byte DecodeMap[] = new byte[128];
	static {
		for (int i=0; i<theMap.length; i++) DecodeMap[theMap[i]] = (byte)i;
	}

/**
 * Decodes a byte[] containing characters in the Base64 alphabet.
 * The input array is overwritten with the decoded 6-bit values.
 */

	public static byte[] decode(byte sArr[]) {
		if (sArr==null) return (null);

		// Output size: input length without padding, minus one per four input characters
		int a=sArr.length;
		while (a>0 && sArr[a-1]=='=') a--;
		// Gives the number of output bytes: "TWE=" gives 3 - 1 = 2 and "TWFu" gives 4 - 1 = 3.
		byte temp[] = new byte[Math.max(0, a - sArr.length/4)];

		// First we translate all chars into bit patterns ...
		for (int i=0; i<sArr.length; i++)
			sArr[i] = (sArr[i] >= 0) ? (byte)DecodeMap[sArr[i]] : 0;

		// Now we cycle through each block of 4 characters and build 3 bytes ...
		int j=0,i=0;
		// Full 3-byte groups are built while at least three output bytes remain. One or two
		// trailing bytes are filled below.
		for (; j<temp.length-2; j+=3, i+=4) {
			temp[j]   = (byte)((bitsAt(sArr,i)<<2 &0xff) | bitsAt(sArr,i+1)>>>4 &0x3);
			temp[j+1] = (byte)((bitsAt(sArr,i+1)<<4&0xff) | bitsAt(sArr,i+2)>>>2 &0xf);
			temp[j+2] = (byte)((bitsAt(sArr,i+2)<<6&0xff) | bitsAt(sArr,i+3) &0x3f);
		} // for j
	
		if (j<temp.length) temp[j] = (byte)((bitsAt(sArr,i)<<2 &0xff) | bitsAt(sArr,i+1)>>>4 &0x3);
		j++;
		if (j<temp.length) temp[j] = (byte)((bitsAt(sArr,i+1)<<4&0xff) | bitsAt(sArr,i+2)>>>2 &0xf);
		
		return temp;
	}

	private static int bitsAt(byte sArr[], int i) {
		// Positions past the end read as zero bits.
		return (i < sArr.length) ? sArr[i] : 0;
	}

/**
 * Translates a string into the base 64 alphabet.
 */
	
	public static String encode(String psString) {
		if (psString==null) return (null);
	
		byte[] sArr = new byte[psString.length()];
		// Uses the platform default charset, and the array allocated above is replaced.
		sArr = psString.getBytes();
		return (new String(encode(sArr)));
	}

/**
 * Translates a byte array into the base 64 alphabet.
 */

	public static byte[] encode(byte sArr[]) {
		int j =  -1;	
		// Rounds up to whole 4-character groups: 5 input bytes give 7/3*4 = 8 characters.
		byte temp[] = new byte[(sArr.length+2)/3*4];
		
		// Now we cycle through each block of 3 bytes and build 4 characters ...
		int i = 0;
		// i advances three times per pass, twice inside the body.
		for (; i+2<sArr.length; i++) {
			temp[++j] = theMap[(int)(0x3f&(sArr[i]>>>2))];
			temp[++j] = theMap[(int)(0x30&(sArr[i]<<4))+(int)(0xf&(sArr[++i]>>>4))];
			temp[++j] = theMap[(int)(0x3c&(sArr[i]<<2))+(int)(0x3&(sArr[++i]>>>6))];
			temp[++j] = theMap[(int)(0x3f&(sArr[i]))];
		}

		// one or two bytes left over: pad with '='
		if (sArr.length-1-i==0) {			
			byte b = sArr[i];
			int temp2 = 0, temp3 = 0;
			temp[++j] = theMap[(int)(0x3f&(b>>>2))];
			temp[++j] = theMap[(int)(0x30&(b<<4))+(int)(0xf&(temp2>>>4))];
			temp[++j] = '=';
			temp[++j] = '=';
		} else if (sArr.length-1-i==1) {
			byte b = sArr[i];
			int temp2 = sArr[i+1], temp3 = 0;
			temp[++j] = theMap[(int)(0x3f&(b>>>2))];
			temp[++j] = theMap[(int)(0x30&(b<<4))+(int)(0xf&(temp2>>>4))];
			temp[++j] = theMap[(int)(0x3c&(temp2<<2))+(int)(0x3&(temp3>>>6))];
			temp[++j] = '=';
		}
		while (++j<temp.length) temp[j] = '=';
		
		return temp;
	}

}
