/*
 * Drives the netlet wire end to end over loopback sockets. The client side writes the version, the
 * session id and a proxy request, then relays an application socket through encrypting and
 * decrypting readers-writers. The server side reads the same three messages back and relays to a
 * destination socket. Two tap threads copy every byte between the tunnel's halves into a shared
 * buffer, so the test can check which plain texts never cross the wire. Two smaller tests check
 * that a request under one key fails to read under another key, and that the cipher decrypts a
 * known block.
 */
package com.meltatra.portalserver.gateway.econnection;

import static org.junit.Assert.*;

import com.meltatra.portalserver.gateway.eprox.SessionRequest;
import java.io.*;
import java.net.*;
import org.junit.Test;

/**
 * The netlet wire as the applet (003 RWGroupCrypt) writes it and the gateway
 * side (eprox) reads it, over loopback sockets with a tap in the middle.
 */
public class NetletWireTest {
    /** closes its side's two sockets when one direction ends, as the RWGroups do */
    static class Group extends ReaderWriterLock {
        /**
         * The tunnel socket and the local socket of one side; stopAll closes both.
         */
        Socket a, b;
        Group(Socket a, Socket b) { this.a = a; this.b = b; }
        /**
         * When either direction finishes, the whole side stops, so a close at one end travels on
         * through the tunnel.
         */
        public void notifyFinished(ReaderWriter rw) { stopAll(); }
        public void stopAll() { close(a); close(b); }
        /**
         * Idle time plays no part in these tests, so a constant zero is enough.
         */
        public long getLastActivityTime() { return 0; }
    }

    /**
     * Close errors are ignored, so teardown inside the relay and tap threads never throws.
     */
    static void close(Socket s) { try { s.close(); } catch (IOException e) { } }

    /**
     * Connects to the listening socket and accepts on the same thread, which works because the
     * connect finishes against the listen backlog first; the result is {client end, accepted end}.
     */
    static Socket[] pair(ServerSocket ss) throws IOException {
        Socket c = new Socket(ss.getInetAddress(), ss.getLocalPort());
        return new Socket[] { c, ss.accept() };
    }

    /**
     * Daemon threads, so relays left blocked never keep the JVM alive after a test.
     */
    static void start(ReaderWriter rw) { Thread t = new Thread(rw); t.setDaemon(true); t.start(); }

    /** copies from one socket to the other, keeping what went by */
    static void tap(Socket from, Socket to, ByteArrayOutputStream seen) {
        // One direction of the tap: what is read is recorded, then forwarded. End of stream or an
        // error closes both sockets, which carries a close across the tap.
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                int n;
                while ((n = from.getInputStream().read(b)) > 0) {
                    // Locked because both tap threads and the test thread use the same buffer.
                    synchronized (seen) { seen.write(b, 0, n); }
                    to.getOutputStream().write(b, 0, n);
                }
            } catch (IOException e) {
            } finally { close(from); close(to); }
        });
        t.setDaemon(true);
        t.start();
    }

    static String readSome(Socket s, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully blocks until exactly n bytes arrive, so n must equal the expected message
        // length; the five-second socket timeout bounds the wait.
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b, "UTF-8");
    }

    static boolean contains(byte[] hay, String needle) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so cipher text becomes a searchable
        // string without decoding errors.
        return new String(hay, "ISO-8859-1").contains(needle);
    }

    @Test public void tunnelCarriesBothWaysEncrypted() throws Exception {
        // Port 0 picks a free port; the accept timeout makes a missing connection fail the test
        // instead of hanging it.
        ServerSocket ss = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        ss.setSoTimeout(5000);
        // app is the application and the client relay's local side; tunC and tunS are the tunnel's
        // halves, with the tap between tunC[1] and tunS[0]; dest is the server relay's local side
        // and the destination.
        Socket[] app = pair(ss), tunC = pair(ss), tunS = pair(ss), dest = pair(ss);
        app[0].setSoTimeout(5000);
        dest[1].setSoTimeout(5000);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        tap(tunC[1], tunS[0], wire);
        tap(tunS[0], tunC[1], wire);

        // One fresh session key: the client rebuilds a copy from its encoded bytes, and the server
        // uses the object itself.
        SessionKey key = new SessionKey();
        String sid = "s3cr3t-session-id";

        // the applet's end: version, session id under the fixed key, request, then the pair
        RC5Cipher rc5c = new RC5Cipher("RC5", new SessionKey(key.getEncoded()));
        DataOutputStream out = new DataOutputStream(tunC[0].getOutputStream());
        // Each writeMsg returns 0 on success; the order version, session id, request must match
        // the order of the reads on the gateway side.
        assertEquals(0, new ESessionMsg("RP1.0".getBytes()).writeMsg(out));
        // The session id is not sent under the session key but under a key built from a fixed
        // string, which the gateway side rebuilds from KeyConstants.SESSION_ID_KEY.
        RC5Cipher sidc = new RC5Cipher("RC5", new SessionKey("SN1.0SN1.0SN1.0S".getBytes()));
        assertEquals(0, new SessionCipherMsg(sid.getBytes(), sid.length(), sidc).writeMsg(out));
        // Source port, server port, host bytes and host length, all encrypted under the session
        // key.
        assertEquals(0, new ProxyCipherMsg(30021, 21, "ftp.example".getBytes(), 11, rc5c).writeMsg(out));
        Group client = new Group(tunC[0], app[1]);
        // Decrypt carries the tunnel to the application and Encrypt the application to the tunnel;
        // both share one cipher and one group.
        start(new ReaderWriterDecrypt(client, rc5c, tunC[0], app[1]));
        start(new ReaderWriterEncrypt(client, rc5c, app[1], tunC[0]));

        // the gateway's end reads the same things back
        RC5Cipher rc5s = new RC5Cipher("RC5", key);
        DataInputStream in = new DataInputStream(tunS[1].getInputStream());
        ESessionMsg version = new ESessionMsg();
        assertEquals(0, version.readMsg(in));
        // The version goes in clear, which is why the wire check below expects to find it.
        assertEquals(KeyConstants.NETLET_VERSION, new String(version.getData()));
        SessionRequest sreq = new SessionRequest(
                new RC5Cipher("RC5", new SessionKey(KeyConstants.SESSION_ID_KEY.getBytes())));
        assertEquals(0, sreq.readMsg(in));
        assertEquals(sid, sreq.getSessionID());
        // Read with the server's own cipher; the fields come back as written only when both keys
        // match.
        ProxyCipherMsg req = new ProxyCipherMsg(rc5s);
        assertEquals(0, req.readMsg(in));
        assertEquals(30021, req.getSrcPort());
        assertEquals(21, req.getServerPort());
        assertEquals("ftp.example", req.getServerHost());
        Group server = new Group(tunS[1], dest[0]);
        start(new ReaderWriterDecrypt(server, rc5s, tunS[1], dest[0]));
        start(new ReaderWriterEncrypt(server, rc5s, dest[0], tunS[1]));

        // Each message is exactly as long as the readSome count: 16 bytes out, 20 bytes back.
        app[0].getOutputStream().write("USER anonymous\r\n".getBytes("UTF-8"));
        assertEquals("USER anonymous\r\n", readSome(dest[1], 16));
        dest[1].getOutputStream().write("331 Guest login ok\r\n".getBytes("UTF-8"));
        assertEquals("331 Guest login ok\r\n", readSome(app[0], 20));

        byte[] seen;
        // Snapshot taken under the lock; both payloads have already been read at their far ends,
        // so they have passed the taps.
        synchronized (wire) { seen = wire.toByteArray(); }
        assertTrue(contains(seen, "RP1.0"));
        // Only the version may show in clear; the session id, the host and both payloads must
        // appear nowhere in the captured bytes.
        assertFalse(contains(seen, sid));
        assertFalse(contains(seen, "ftp.example"));
        assertFalse(contains(seen, "anonymous"));
        assertFalse(contains(seen, "Guest"));

        // the application closing ends both sides, down to the server's connection
        app[0].close();
        // The close chain: app[1] reads end of stream, the client group closes tunC[0], the tap
        // closes tunC[1] and tunS[0], the server decrypt side sees the end, and its group closes
        // dest[0], so dest[1] reads -1.
        assertEquals(-1, dest[1].getInputStream().read());
        ss.close();
    }

    @Test public void requestUnderAnotherKeyIsRefused() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        RC5Cipher mine = new RC5Cipher("RC5", new SessionKey());
        // Writes to memory rather than a socket, since only the result of the read matters.
        assertEquals(0, new ProxyCipherMsg(1, 2, "h".getBytes(), 1, mine).writeMsg(new DataOutputStream(bos)));
        RC5Cipher other = new RC5Cipher("RC5", new SessionKey());
        ProxyCipherMsg read = new ProxyCipherMsg(other);
        // -1 is readMsg's failure result when the message does not decrypt under the reader's key.
        assertEquals(-1, read.readMsg(new DataInputStream(new ByteArrayInputStream(bos.toByteArray()))));
    }

    @Test public void rc5MatchesPublishedVector() {
        // RC5-32/12/16, key of zeros: E(0) = 21A5DBEE154B8F6D; so that block after
        // an IV of 'x' and seven 7s decrypts to "x" and a valid pad
        byte[] frame = { 'x', 7, 7, 7, 7, 7, 7, 7,
                0x21, (byte) 0xA5, (byte) 0xDB, (byte) 0xEE, 0x15, 0x4B, (byte) 0x8F, 0x6D };
        // Expecting 1 checks that the seven pad bytes are recognised and removed; the plain text
        // lands at the start of the buffer, as the next assertion checks.
        assertEquals(1, new RC5Cipher("RC5", new SessionKey(new byte[16])).decrypt(frame, 16));
        assertEquals('x', frame[0]);
    }
}
