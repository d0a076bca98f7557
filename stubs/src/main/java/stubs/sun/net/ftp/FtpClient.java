/*
 * Stand-in for the old JDK's sun.net.ftp.FtpClient (JDK 17 can't hold that name): an FTP client
 * over sockets with active-mode (PORT) data connections, as the old class behaved. Replies
 * 1xx-3xx count as success (1); 530 before login throws FtpLoginException, 550 throws
 * FileNotFoundException; any other reply is an error (3).
 */
package stubs.sun.net.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import stubs.sun.net.TelnetInputStream;
import stubs.sun.net.TelnetOutputStream;

public class FtpClient {

    public static final int FTP_PORT = 21;

    static final int FTP_SUCCESS = 1;
    static final int FTP_TRY_AGAIN = 2;
    static final int FTP_ERROR = 3;

    /** The control connection. */
    protected Socket serverSocket = null;
    public PrintStream serverOutput = null;
    public InputStream serverInput = null;
    /** The lines of the last reply. */
    protected Vector serverResponse = new Vector(1);
    protected int lastReplyCode;

    private boolean replyPending = false;
    private boolean binaryMode = false;
    private boolean loggedIn = false;
    private String command = null;

    public FtpClient() {
    }

    public FtpClient(String host) throws IOException {
        this(host, FTP_PORT);
    }

    public FtpClient(String host, int port) throws IOException {
        serverSocket = new Socket(host, port);
        serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()),
                true);
        serverInput = new BufferedInputStream(serverSocket.getInputStream());
        if (readReply() == FTP_ERROR) {
            throw new IOException("Welcome message: " + getResponseString());
        }
    }

    public void login(String user, String password) throws IOException {
        if (serverSocket == null) {
            throw new FtpLoginException("not connected to host");
        }
        if (issueCommand("USER " + user) == FTP_ERROR) {
            throw new FtpLoginException("user " + user + ": " + getResponseString());
        }
        if (password != null && issueCommand("PASS " + password) == FTP_ERROR) {
            throw new FtpLoginException("password: " + getResponseString());
        }
        loggedIn = true;
    }

    public void binary() throws IOException {
        issueCommand("TYPE I");
        binaryMode = true;
    }

    public void cd(String remoteDirectory) throws IOException {
        issueCommandCheck("CWD " + remoteDirectory);
    }

    public TelnetInputStream list() throws IOException {
        Socket s = openDataConnection("LIST");
        return new TelnetInputStream(s.getInputStream(), binaryMode);
    }

    public TelnetInputStream get(String filename) throws IOException {
        Socket s = openDataConnection("RETR " + filename);
        return new TelnetInputStream(s.getInputStream(), binaryMode);
    }

    public TelnetOutputStream put(String filename) throws IOException {
        Socket s = openDataConnection("STOR " + filename);
        return new TelnetOutputStream(s.getOutputStream(), binaryMode);
    }

    /** Sends QUIT and closes the control connection. */
    public void closeServer() throws IOException {
        if (serverSocket != null) {
            try {
                issueCommand("QUIT");
            } finally {
                serverSocket.close();
                serverSocket = null;
                serverInput = null;
                serverOutput = null;
            }
        }
    }

    /** The first line of the last reply. */
    public String getResponseString() {
        return serverResponse.isEmpty() ? null : (String) serverResponse.elementAt(0);
    }

    /** Sends a command (after reading a reply still pending) and reads its reply. */
    protected int issueCommand(String cmd) throws IOException {
        command = cmd;
        while (replyPending) {
            replyPending = false;
            readReply();
        }
        int reply;
        do {
            serverOutput.print(cmd + "\r\n");
            reply = readReply();
        } while (reply == FTP_TRY_AGAIN);
        return reply;
    }

    protected void issueCommandCheck(String cmd) throws IOException {
        if (issueCommand(cmd) != FTP_SUCCESS) {
            throw new IOException(cmd + ": " + getResponseString());
        }
    }

    /** Reads a reply and sorts its code. */
    protected int readReply() throws IOException {
        lastReplyCode = readServerResponse();
        switch (lastReplyCode / 100) {
        case 1:
            replyPending = true;
            // a preliminary reply is a success too
        case 2:
        case 3:
            return FTP_SUCCESS;
        case 5:
            if (lastReplyCode == 530 && !loggedIn) {
                throw new FtpLoginException("Not logged in: " + getResponseString());
            }
            if (lastReplyCode == 550) {
                throw new FileNotFoundException((command == null ? "" : command + ": ")
                        + getResponseString());
            }
        }
        return FTP_ERROR;
    }

    /**
     * Listens on the address of the control connection, sends PORT and the command, and returns
     * the data connection the server opens.
     */
    protected Socket openDataConnection(String cmd) throws IOException {
        InetAddress local = serverSocket.getLocalAddress();
        ServerSocket portSocket = new ServerSocket(0, 1, local);
        try {
            byte[] addr = local.getAddress();
            String portCmd = "PORT ";
            for (int i = 0; i < addr.length; i++) {
                portCmd += (addr[i] & 0xFF) + ",";
            }
            portCmd += ((portSocket.getLocalPort() >>> 8) & 0xFF) + ","
                    + (portSocket.getLocalPort() & 0xFF);
            if (issueCommand(portCmd) == FTP_ERROR) {
                throw new IOException("PORT: " + getResponseString());
            }
            if (issueCommand(cmd) == FTP_ERROR) {
                throw new IOException(cmd + ": " + getResponseString());
            }
            return portSocket.accept();
        } finally {
            portSocket.close();
        }
    }

    /**
     * Reads one reply, all its lines into serverResponse, and returns its code (-1 when the code
     * is not a number).
     */
    public int readServerResponse() throws IOException {
        StringBuffer replyBuf = new StringBuffer(32);
        int continuingCode = -1;
        serverResponse.setSize(0);
        while (true) {
            int c;
            while ((c = serverInput.read()) != -1) {
                if (c == '\r') {
                    if ((c = serverInput.read()) != '\n') {
                        replyBuf.append('\r');
                    }
                }
                replyBuf.append((char) c);
                if (c == '\n') {
                    break;
                }
            }
            String line = replyBuf.toString();
            replyBuf.setLength(0);
            if (c == -1 && line.length() == 0) {
                throw new EOFException("FTP connection closed");
            }
            int code;
            try {
                code = Integer.parseInt(line.substring(0, 3));
            } catch (NumberFormatException e) {
                code = -1;
            } catch (StringIndexOutOfBoundsException e) {
                continue; // a line without a code
            }
            serverResponse.addElement(line);
            if (continuingCode != -1) {
                if (code != continuingCode || (line.length() >= 4 && line.charAt(3) == '-')) {
                    continue;
                }
            } else if (line.length() >= 4 && line.charAt(3) == '-') {
                continuingCode = code;
                continue;
            }
            return lastReplyCode = code;
        }
    }
}
