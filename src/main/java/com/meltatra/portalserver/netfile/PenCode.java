/*
 * Encodes a command-line string: each letter is moved 13 places in the alphabet, a run of random
 * lowercase letters is inserted right after the first letter of that result, and the outcome is
 * printed. The run length depends only on that letter, which lets PdeCode find and skip it.
 */
package com.meltatra.portalserver.netfile;

/**
   A pde encoding class.
 */

public class PenCode {
    private static final String sccsID="@(#)PenCode.java	1.3 00/02/02 Example Vendor";

    char[] sbuf = new char[1000];
    char[] nbuf = new char[1000];
    char[] vbuf = new char[1000];
    Boolean firstFound = new Boolean(false);
    int i, k, v, vj, ranCount, ranInt;
    String inter;
      
    public PenCode(String inBuf) {
        int inLen = inBuf.length();
        sbuf = inBuf.toCharArray();
       
        for(i=0; i<inLen; i++) {
            v = (int) Character.getNumericValue(sbuf[i]);
            if (v >= 10 && v <= 22) {
                nbuf[i] = (char) ((int) sbuf[i] + 13);
            } else if (v >= 23 && v <= 35) {
                nbuf[i] = (char) ((int) sbuf[i] - 13);
            } else {
                nbuf[i] = sbuf[i];
            }
        }
        
        nbuf[inLen] = (char) 0;
        vj = 0;
        
        for(i=0; i< inLen; i++) {
            if(firstFound.equals(Boolean.FALSE)) {
                v = (int) Character.getNumericValue(nbuf[i]);
        
                if (v >= 10 && v <= 35) {
                    vbuf[vj] = nbuf[i];
                    vj++;

                    // For input "ab" the swap gives "no", and 'n' adds 17 random letters after
                    // itself.
                    ranCount = calcNum(nbuf[i]);
                    
                    for(k=1; k<= ranCount;k++){
                        do { 
                            // floor(random * 25 + 97) lies in 97 to 121, so each inserted
                            // character is a lowercase letter from a to y.
                            ranInt = (int) Math.floor(Math.random()*(25) + 97) % 123;
                        } while (ranInt < 65 || ranInt >= 91 && ranInt <=96); 
                        vbuf[vj] = (char) ranInt;
                        vj++;
                    }
                    firstFound = new Boolean(true);
                } else {
                    vbuf[vj] = nbuf[i];
                    vj++;
                }
            } else {
                vbuf[vj] = nbuf[i];
                vj++;
            }
        }

        vbuf[vj] = (char) 0;
        System.out.println(vbuf);
        
    }
  
    /**
     * Returns code % 20 plus 7, with a remainder of 0 counted as 1, so the result is 8 to 26.
     */
    public int calcNum(char ch) {
        int value = (int) ch % 20;
        if (value == 0)
            value++;
        return (value+7);
    }
    public static void main(String [] args) {
        new PenCode(args[0]);
    }

}
