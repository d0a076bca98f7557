/*
 * Stand-in for the old JDK's sun.net.TelnetInputStream (JDK 17 can't hold that name): the input
 * of an FTP data connection; outside binary mode CR LF reads as LF and CR NUL as CR.
 */
package stubs.sun.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class TelnetInputStream extends FilterInputStream {

    private final boolean binary;

    public TelnetInputStream(InputStream fd, boolean binary) {
        super(binary ? fd : new PushbackInputStream(fd));
        this.binary = binary;
    }

    public int read() throws IOException {
        int c = in.read();
        if (!binary && c == '\r') {
            int next = in.read();
            if (next == '\n') {
                c = '\n';
            } else if (next != 0 && next != -1) {
                ((PushbackInputStream) in).unread(next);
            }
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (binary) {
            return in.read(b, off, len);
        }
        int n = 0;
        while (n < len) {
            int c = read();
            if (c == -1) {
                return n == 0 ? -1 : n;
            }
            b[off + n++] = (byte) c;
            if (in.available() == 0) {
                break;
            }
        }
        return n;
    }
}
