/*
 * Reverses PenCode's output: it finds the first letter of a command-line string, skips the run of
 * padding letters PenCode put after it, and undoes the 13-place letter swap before printing. All
 * work runs in the constructor, which shares the loop index i and the value v with rot13 through
 * instance fields.
 */
package com.meltatra.portalserver.netfile;

/**
   A pde decoding class.
 */

public class PdeCode {
    private static final String sccsID="@(#)PdeCode.java	1.3 00/02/02 Example Vendor";

    char[] sbuf = new char[1024];
    char[] vbuf;
    char[] nbuf;
    char[] prefix = new char[1024];
    char[] temp = new char[1024];
    char[] temp2 = new char[1024];

    Boolean found = new Boolean(true);
    int i, j, k, v, count;

     public PdeCode(String inBuf) {
        int inLen = inBuf.length();
        sbuf = inBuf.toCharArray();

        for(i=0; i< inLen; i++) {
            v = (int) Character.getNumericValue(sbuf[i]);
            if (v >= 10 && v <= 35) {
                found = new Boolean(false);
                break;
            }
        }
        // With no letter at all, i equals the input length and the program prints a line and
        // exits.
        if (found.equals(Boolean.TRUE)) {
            System.out.println("SBUF : " + sbuf);
            System.exit(0);
        }
        // The padding length is recomputed the same way PenCode.calcNum does it; e.g. 'n' (110)
        // gives 110 % 20 = 10, plus 7 = 17.
        count = (int) sbuf[i] % (int) 20;
        if (count == 0) 
            count = 1;
        count += 7;

        prefix = inBuf.toCharArray();
        for (k=i; k<inLen; k++)
            prefix[k] = (char) 0;

        if (prefix[0] == (char) 0){
            temp[0] = sbuf[i];
            for (k=1; k<1024; k++) 
                temp[k] = (char) 0;
        }else {
            temp[0] = prefix[0];
            temp[1] = sbuf[i];
            for (k=2; k<1024; k++) 
                temp[k] = (char) 0;
        }

        rot13(temp,temp2);
        
        if (prefix[0] == (char) 0){
            // prefix[i] was zeroed above, so j is the index just past the padding; the remaining
            // characters keep their original positions in temp.
            j = (int) prefix[i] + count + 1;
        } else { 
            j = (int) prefix[i] + count + 1 + 1;
        }

        for ( k = j; k < inLen; k++)  
            temp[k] = sbuf[k];
        
        rot13(temp,temp2);
        System.out.println(temp2);
       
    }
    
    public static void main(String [] args) {
        new PdeCode(args[0]);
    }
    
  
    public void rot13(char[] buf1,char[] buf2) {
        for (int i=0; i<buf1.length; i++) {
            v = (int) Character.getNumericValue(buf1[i]);
            if (v >= 10 && v <= 22) {
                buf2[i] = (char) ((int) buf1[i] + 13);
            } else if (v >= 23 && v <= 35) {
                buf2[i] = (char) ((int) buf1[i] - 13);
            } else {
                buf2[i] = buf1[i];
            }
        }
    }

}
