package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * Every output method calls resp.emitHeaders() before writing, so headers always precede the body.
 * Nested calls from println mean emitHeaders runs several times per response.
 */
public class GatewayServletOutputStream
    extends ServletOutputStream {

    private DataOutputStream out = null;
    private GatewayServletResponse resp = null;

    /** Creates a Gateway servlet output stream */
    GatewayServletOutputStream(DataOutputStream out,
                               GatewayServletResponse resp) {
        this.out = out;
        this.resp = resp;
    }

    /**
     * Closes the output stream.
     * This stream cannot be reused after this is closed
     *
     * @exception java.io.IOException if an IO error occurs
     */
    public void close() throws IOException {
        // close() does not emit headers; closing before any write or flush sends none.
        out.close();
    }

    /**
     * Flush this output stream, forcing any buffered output bytes to be
     * written out
     *
     * @exception java.io.IOException if an IO error occurs
     */
    public void flush() throws IOException {
        // Headers go out first, so flushing with no body still sends them.
        resp.emitHeaders();
        out.flush();
    }

    /**
     * Prints an int to this output stream. The value is converted to
     * characters according to the rules of java.lang.String#valueOf(int),
     * then written out as in java.io.OutputStream#write
     *
     * @param i - The int to be written
     * @exception java.io.IOException if an IO error occurs
     */
    public void print(int i) throws IOException {
        resp.emitHeaders();
        // writeBytes keeps only the low byte of each char, which is exact here because digits are
        // ASCII.
        out.writeBytes(Integer.toString(i));
    }

    /**
     * Prints a long to this output stream. The value is converted to
     * characters according to the rules of java.lang.String#valueOf(long),
     * then written out as in java.io.OutputStream#write
     *
     * @param l - The long to be writen
     * @exception java.io.IOException if an IO error occurs
     */
    public void print(long l) throws IOException {
        resp.emitHeaders();
        out.writeBytes(Long.toString(l));
    }

    /**
     * Prints a String to this output stream.
     *
     * @param s - The String to be written
     * @exception java.io.IOException if an IO error occurs
     */
    public void print(String s) throws IOException {
        resp.emitHeaders();
        // writeBytes drops the high byte of each char, so non-Latin-1 text is altered.
        out.writeBytes(s);
    }

    /**
     * Prints a newline to this output stream.
     *
     * @exception java.io.IOException if an IO error occurs
     */
    public void println() throws IOException {
        resp.emitHeaders();
        // Always CRLF, independent of the platform line separator.
        out.writeBytes("\r\n");
    }

    /**
     * Prints an int to this output stream followed by a newline
     *
     * @param i - The int to be written
     * @exception java.io.IOException if an IO error occurs
     */
    public void println(int i) throws IOException {
        resp.emitHeaders();
        print(i);
        println();
    }

    /**
     * Prints a long to this output stream followed by a newline
     *
     * @param l - The long to be written
     * @exception java.io.IOException if an IO error occurs
     */
    public void println(long l) throws IOException {
        resp.emitHeaders();
        print(l);
        println();
    }

    /**
     * Prints a String to this output stream followed by a newline.
     *
     * @param s - The String to be written
     * @exception java.io.IOException if an IO error occurs
     */
    public void println(String s) throws IOException {
        resp.emitHeaders();
        print(s);
        println();
    }

    /**
     * Writes the specified byte to this output stream.
     *
     * @param b - The byte to be written
     */
    public void write(int b) throws IOException {
        resp.emitHeaders();
        // Only the low 8 bits of b are written.
        out.write(b);
    }

    /**
     * Writes b.length bytes from the specified byte array to this output stream.
     *
     * @param b - The byte array from which to write
     * @exception java.io.IOException if an IO error occurs
     */
    public void write(byte[] b) throws IOException {
        resp.emitHeaders();
        out.write(b);
    }

    /**
     * Writes len bytes from the specified byte array starting at
     * offset off to this output stream.
     *
     * @param b - The byte array from which to write
     * @param off - The start offset
     * @param len - The number of bytes to write
     * @exception java.io.IOException if an IO error occurs
     */
    public void write(byte[] b, int off, int len) throws IOException {
        resp.emitHeaders();
        out.write(b, off, len);
    }

}
