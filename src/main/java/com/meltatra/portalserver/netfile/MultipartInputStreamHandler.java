package com.meltatra.portalserver.netfile;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Reads lines of a multipart request body and stops once totalExpected bytes have been read.
 */
class MultipartInputStreamHandler {
 
  ServletInputStream in;
  String boundary;
  int totalExpected; 
  int totalRead = 0;
  byte[] buf = new byte[8*1024];
 
  public MultipartInputStreamHandler(ServletInputStream in,
                                   String boundary,
                                   int totalExpected) {

    this.in = in;
    this.boundary = boundary;
    this.totalExpected = totalExpected; 
  }
 
  // Reads one line, filling the buffer as many times as needed, and
  // returns it without its two terminating characters, or null when
  // nothing is left to read.
  public String readLine() throws IOException {
    StringBuffer sbuf = new StringBuffer();
    int result;
    
    do {
       result = readLine(buf, 0, buf.length);
       if (result != -1) {
          // ISO-8859-1 maps each byte to one char, so file bytes pass through unchanged.
          sbuf.append(new String(buf, 0, result, "ISO-8859-1"));
       }
    } while (result == buf.length && buf[buf.length - 1] != '\n');  // loop only if the buffer was filled mid-line
 
    // if nothing has been read, return null 
    if (sbuf.length() == 0) {
      return null;
    }
 
    // chop off return-newline 
    sbuf.setLength(Math.max(0, sbuf.length() - 2));

    return sbuf.toString(); 
  }
 
  public int readLine(byte b[], int off, int len)  throws IOException { 
    // do not read past the end of the slice
    if (totalRead >= totalExpected) {
      return -1;
    }
    int result = in.readLine(b, off, len);
    if (result > 0) {
      totalRead = totalRead + result;
    }
    return result;
  }
 
}
