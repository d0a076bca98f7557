/*
 * Stand-in for the old JDK's sun.net.TelnetOutputStream (JDK 17 can't hold that name): the output
 * of an FTP data connection; outside binary mode LF is written as CR LF and a lone CR as CR NUL.
 */
package stubs.sun.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TelnetOutputStream extends BufferedOutputStream {

    private final boolean binary;

    public TelnetOutputStream(OutputStream fd, boolean binary) {
        super(fd);
        this.binary = binary;
    }

    public synchronized void write(int c) throws IOException {
        if (!binary && c == '\n') {
            super.write('\r');
        }
        super.write(c);
        if (!binary && c == '\r') {
            super.write(0);
        }
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException {
        if (binary) {
            super.write(b, off, len);
            return;
        }
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }
}
