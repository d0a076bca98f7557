package com.meltatra.portalserver.netfile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import stubs.sun.net.TelnetInputStream;
import stubs.sun.net.TelnetOutputStream;
import stubs.sun.net.ftp.FtpClient;

/**
 * An FTP client that sends commands in a chosen character set and opens active-mode data
 * connections from a chosen local interface. The interface that worked is cached per host in
 * NetFileServlet.
 */
public class FullFtpClient extends FtpClient {

    private final static String sccsID = 
        "@(#)FullFtpClient.java	1.4 01/07/30 Sun Microsystems, Inc.";

    private String machineName = null;
    private final static String HOST_NOT_FOUND = 
    	"Server Address could not be resolved";
    private final static String HOST_NO_MATCH = 
    	"Server IP Address does not match an network address of iPS";

    private String machineEncoding = null;
    private BufferedReader ipsServerInput = null;

    public FullFtpClient() {
	super();
    }

    public FullFtpClient(String server) throws IOException { 
	super(server);
        setMachineToAccess(server);
    }

    public FullFtpClient(String server, String hostEncoding) 
	throws IOException { 
	super(server);
        setMachineToAccess(server);
        machineEncoding = hostEncoding;

        // When this reader is set, it decodes replies in the host encoding and readServerResponse
        // uses it. Constructors without an encoding leave it null, so the superclass reads
        // replies.
        ipsServerInput = new BufferedReader(
	               new InputStreamReader(serverSocket.getInputStream(),
				hostEncoding));
    }

    public FullFtpClient(String server, int port, String hostEncoding) 
	throws IOException { 
	super(server, port);
        setMachineToAccess(server);
        machineEncoding = hostEncoding;

        ipsServerInput = new BufferedReader(
	               new InputStreamReader(serverSocket.getInputStream(),
				hostEncoding));
    }

    /**
     * Changes the directory on the current connection.
     * @param remoteDirectory The directory on the connection.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void cd(String remoteDirectory) throws IOException {
	// The encoding given at construction applies to every command sent without an explicit one.
	if (machineEncoding != null)
            issueCommandCheck ("CWD " + remoteDirectory, machineEncoding);
	else
            issueCommandCheck ("CWD " + remoteDirectory, null);
    }

    /**
     * Changes the directory on the current connection.
     * @param remoteDirectory The directory on the connection.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void cd(String remoteDirectory, String hostEncoding) 
	throws IOException {
        issueCommandCheck ("CWD " + remoteDirectory, hostEncoding);
    }

    /**
     * Changes to the parent directory on the current connection.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void cdup() throws IOException {
        issueCommandCheck ("CDUP");
    }

    /**
     * Deletes the file indicated.
     * @param remoteFile The path+name of the file to delete.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void delete(String remoteFile) throws IOException {
	if (machineEncoding != null)
            issueCommandCheck ("DELE " + remoteFile, machineEncoding);
	else
            issueCommandCheck ("DELE " + remoteFile);
    }

    /**
     * Deletes the file indicated.
     * @param remoteFile The path+name of the file to delete.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void delete(String remoteFile, String hostEncoding) 
	throws IOException {
        issueCommandCheck ("DELE " + remoteFile, hostEncoding);
    }

    /**
     * Returns the entry of interfaceIPs on the same network as hostname, or HOST_NOT_FOUND or
     * HOST_NO_MATCH. Callers tell these cases apart by comparing with those constants.
     */
    protected String findInterface(String hostname, Vector interfaceIPs) {

	InetAddress[] allHostAddresses = null;
	try {
	    allHostAddresses = InetAddress.getAllByName(hostname);
	} catch (UnknownHostException ue) {
	    ue.printStackTrace();
	    return (HOST_NOT_FOUND);
	}

	if (allHostAddresses == null) {
	    return (HOST_NOT_FOUND);
	}

	for (int j=0; j<(interfaceIPs.size()); j++) {
	    // For each interface, the host addresses are tried from the last to the first.
	    for (int i=allHostAddresses.length; i>0; i--) {
		String hostAddress =
		    allHostAddresses[i-1].getHostAddress();

		String interfacei = (String) interfaceIPs.get(j);

		if (hostAddress.lastIndexOf(".") < 0)
		    continue;

		if ((hostAddress.substring(0,hostAddress.lastIndexOf(".")))
		    .equalsIgnoreCase(
			interfacei.substring(0,interfacei.lastIndexOf(".")))) {
		    return (interfacei);
		}
	    }
	}

	return (HOST_NO_MATCH);
    }

    /**
     * Gets a file and puts it in an input stream.
     * @param remoteFile The path+name of the remote file to get.
     * @return The input stream to read the file from.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public TelnetInputStream get(String remoteFile) throws IOException {
		
	Socket s = null;
	try {
	    s = openDataConnection("RETR " + remoteFile);
	} catch (FileNotFoundException fe) {
	    // If RETR of the full path fails, the path is walked instead: a/b/f.txt sends CWD a, CWD
	    // b, then RETR f.txt, and the working directory stays changed. A failed cd, or a path with
	    // no name in it, rethrows the first exception.
	    StringTokenizer st = new StringTokenizer(remoteFile, "/");
	    String dname = null;
	    while(st.hasMoreElements()) {
		dname = st.nextToken();
		if (st.hasMoreElements()) {
	            try {
	               cd(dname);
	            } catch (IOException cd_e) {
			throw fe;
		    }
		} else {
		    break;
		}
	    }
	    if (dname == null) 
		throw fe;
	    s = openDataConnection("RETR " + dname);
	}
	return new TelnetInputStream(s.getInputStream(),true);
    }

    /**
     * Gets the machine that is currently being accessed.
     * @return The machine that is currently being accessed.
     */
    public Object getMachineToAccess() {
        return (machineName);
    }

    /**
     * Issues a command and waits for the reply.
     * @param cmd The command plus args.
     * @return The reply to the command.
     */
    protected int issueCommand(String cmd) throws IOException {
        return(issueCommand(cmd, null));
    }

    /**
     * Issues a command and waits for the reply.
     * @param cmd The command plus args.
     * @return The reply to the command.
     */
    protected int issueCommand(String cmd, String hostEncoding) 
	throws IOException {

	// A CR or LF would end the command early and send the rest as a separate command, so both are
	// refused before anything is written.
	if (cmd.indexOf('\r') >= 0 || cmd.indexOf('\n') >= 0) {
	    throw new IOException("Illegal line break in FTP command");
	}

	byte[] buffer = null;
        // Without an encoding, the platform default charset is used.
        if (hostEncoding != null)
	    buffer = cmd.getBytes(hostEncoding);
	else
	    buffer = cmd.getBytes();

	int reply;
        // A reply of 2 resends the same command; any other reply ends the loop. Only 1 counts as
        // accepted in issueCommandCheck, and only 3 counts as failure when opening data
        // connections.
        do {
            serverOutput.write(buffer, 0, buffer.length);
            serverOutput.print("\r\n");
            reply = readReply();
        } while (reply == 2);

        return reply;
    }

    /**
     * Issues a command, waits for the reply and evaluates it.
     * @param cmd The command plus args.
     * @see issueCommand 
     * @exception IOException If the command does not get accepted by the server.
     */
    protected void issueCommandCheck(String cmd) throws IOException {
        // Any reply other than 1 throws, with the command text as the message.
        if (issueCommand(cmd, null) != 1) {
            throw new IOException(cmd);
        } 
        return;
    }

    /**
     * Issues a command, waits for the reply and evaluates it.
     * @param cmd The command plus args.
     * @see issueCommand 
     * @exception IOException If the command does not get accepted by the server.
     */
    protected void issueCommandCheck(String cmd, String hostEncoding) 
	throws IOException {
        if (issueCommand(cmd, hostEncoding) != 1) {
            throw new IOException(cmd);
        }
        return;
    }

    /**
     * Lists all files in the current directory and returns an input stream to read them.
     * @param full Ignored; a full listing is always requested.
     * @return An input stream to read the list of files from.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public TelnetInputStream list(boolean full) throws IOException {
	Socket s = openDataConnection("LIST -al");
	return new TelnetInputStream(s.getInputStream(),false);
    }

    /**
     * Makes a directory on the current connection.
     * @param remoteDirectory The directory to make.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void mkdir (String remoteDirectory) throws IOException {
	if (machineEncoding != null)
        issueCommandCheck ("MKD " + remoteDirectory, machineEncoding);
	else
        issueCommandCheck ("MKD " + remoteDirectory);
    }

    /**
     * Makes a directory on the current connection.
     * @param remoteDirectory The directory to make.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void mkdir (String remoteDirectory, String hostEncoding) 
	throws IOException {
        issueCommandCheck ("MKD " + remoteDirectory, hostEncoding);
    }

    /**
     * Lists all the files and returns a input stream to read them.
     * @return An input stream to read all the filenames from.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public TelnetInputStream nlist() throws IOException {
	Socket s = openDataConnection("NLST -a");	
        return new TelnetInputStream(s.getInputStream(), false);
    }

    /**
     * Opens a data connection on the port, issues the command and returns a socket to read the data.
     * @param cmd The command + args.  
     */
    protected Socket openCachedDataConnection(String cmd, 
						String hostaddress) 
	throws IOException {
        if (machineEncoding != null)
            return (openCachedDataConnection(cmd, hostaddress, machineEncoding));
        else
            return (openCachedDataConnection(cmd, hostaddress, null));
    }
    
    /**
     * Opens a data connection on the port, issues the command and returns a socket to read the data.
     * @param cmd The command + args.  
     */
    protected Socket openCachedDataConnection(String cmd, 
						String hostaddress,
						String hostEncoding) 
	throws IOException {
        Socket clientSocket = null;
	int success = 0;
        ServerSocket port = null;

	// Only this reply counts as failure here; any other reply goes on to accept.
	int POSINTER = 3;

	// Listens on the given local address with an ephemeral port and a backlog of one. It tells the
	// server that address with PORT, sends cmd, then waits for the server to connect back.
	InetAddress currentHost = InetAddress.getByName(hostaddress);
        byte[] addressBytes = currentHost.getAddress();
 
	// A BindException is reported and propagates, as does any other exception.
	while(success == 0) {
	    try {
	       port = new ServerSocket(0, 1, currentHost);
	       success = 1;
	    } catch (java.net.BindException be) {
	       System.out.println("Could not bind on HostAddress "
		+ currentHost.getHostAddress() + ". Address is " 
		+ currentHost.getAddress());
	       throw be;
            }
	}

        String portCmd = "PORT ";
        for (int i = 0; i < addressBytes.length; i++) {
            portCmd += ((int)addressBytes[i] & 0xFF) + ",";
        }
            
        portCmd += ((port.getLocalPort() >>> 8) & 0xFF) + "," +	
            (port.getLocalPort() & 0xFF);

        if (issueCommand(portCmd, null) == POSINTER) {
	    System.out.println("Port Command Failed");
            IOException if_e = new IOException("PORT");
            if (port != null) {
	    	port.close();
	    }
	    throw if_e;
        }

        if (issueCommand(cmd, hostEncoding) == POSINTER) {
	    System.out.println("Data Command sent. Output data from FTP Server not received.");
	    IOException if_e = new IOException("HOST");
	    if (port != null) {
		port.close();
	    }
	    throw if_e;
        }

        // Blocks until the server connects. The listening socket serves only this one connection
        // and is closed after it.
        clientSocket = port.accept();
	port.close();
        return clientSocket;
    }

    /**
     * Opens a data connection on the port, issues the command and returns a socket to read the data.
     * @param cmd The command + args.  
     */
    protected Socket openDataConnection(String cmd) throws IOException {
        if (machineEncoding != null)
            return (openDataConnection(cmd, machineEncoding));
        else
            return (openDataConnection(cmd, null));
    }

    /**
     * Opens a data connection on the port, issues the command and returns a socket to read the data.
     * @param cmd The command + args.  
     */
    protected Socket openDataConnection(String cmd, String hostEncoding) 
	throws IOException {
        Socket clientSocket = null;
	int POSINTER = 3;
        int tmpcnt = 0;
	int quitCount = 0;
	int success = 0;
        InetAddress currentHost = null;
        ServerSocket port = null;
        String hostaddress = null;
        byte[] addressBytes = null; 

	// The local interface is chosen in this order: first the one cached for the host; else the one
	// findInterface matches, which is cached once it works; else every interface in turn. The name
	// is null when no server was given at construction, and the cache is then skipped.
	String hostname = (String) getMachineToAccess();

	if (hostname != null) {
	    try {
	        hostaddress =
		    (String) NetFileServlet.getInterface(hostname);
	    } catch (NullPointerException npe) {
	        System.out.println("Interface to use for " + hostname +
				" not cached. Interface determination started.");
	    }

	    if (hostaddress != null) {
	        // A cached interface is used as it is; if it fails, the exception propagates and no
	        // other interface is tried.
	        return openCachedDataConnection(cmd, hostaddress, hostEncoding);
	    }
	}

	// IF NO OR INVALID INTERFACE CACHED, DETERMINE INTERFACE
	Vector interfaceIPs = NetFileServlet.getInterfaceIPs();
	if (interfaceIPs == null) 
	    throw (new IOException("NO INTERFACES"));
	hostaddress = findInterface(hostname, interfaceIPs);
	if (hostaddress.equalsIgnoreCase(HOST_NO_MATCH)) {
	    // DID'NT MATCH ANY SUBNETWORK, SO GO THRU ALL ONE BY ONE
	    System.out.println(hostname +
			" does not match any subnetwork of iPS. Going ahead and trying on all interfaces");
	    quitCount = interfaceIPs.size();
 	} else if (hostaddress.equalsIgnoreCase(HOST_NOT_FOUND)) {
	    // DID'NT RESOLVE, SO GO THRU ALL ONE BY ONE
	    System.out.println(hostname +
		" could not be resolved/found. Going ahead and trying on all interfaces");
	    quitCount = interfaceIPs.size();
        } else {
	    // GOT IT, STORE IT FOR NEXT USE
	    clientSocket =
		openCachedDataConnection(cmd, hostaddress);
            // The interface is cached only after the connection opened, since
            // openCachedDataConnection throws otherwise.
            NetFileServlet.setInterface(hostname, hostaddress);
	    return clientSocket;
	}

	// GO THRU ALL INTERFACES
	do {

	    // quitCount counts down, so interfaces are tried from the last entry to the first.
	    currentHost = InetAddress.getByName((String)
		interfaceIPs.get(quitCount-1));
            addressBytes = currentHost.getAddress();
 
	    success = 0;
	    while(success == 0) {
	       try {
	          port = new ServerSocket(0, 1, currentHost);
	          success = 1;
	       } catch (java.net.BindException be) {
	          System.out.println("Could not bind on HostAddress "
		   + currentHost.getHostAddress() + ". Address is " 
		   + currentHost.getAddress());
	          throw be;
               }
	    }

            String portCmd = "PORT ";
            for (int i = 0; i < addressBytes.length; i++) {
               portCmd += ((int)addressBytes[i] & 0xFF) + ",";
            }
            
            portCmd += ((port.getLocalPort() >>> 8) & 0xFF) + "," +	
                (port.getLocalPort() & 0xFF);

            // A failed PORT ends the whole scan with an exception instead of moving to the next
            // interface.
            if (issueCommand(portCmd, null) == POSINTER) {
	        System.out.println("Port Command Failed");
                IOException if_e = new IOException("PORT");
                if (port != null) {
	    	    port.close();
	        }
	        throw if_e;
            }

            // A failed data command moves on to the next interface. After the last one fails, the
            // exception is printed and thrown.
            if (issueCommand(cmd, hostEncoding) == POSINTER) {
	    	System.out.println("Data Command sent. Output data from FTP Server not received.");
	    	quitCount--;
		tmpcnt = 0;
		port.close();
	        if (quitCount == 0 && tmpcnt != 1) {
	    	    IOException if_e = new IOException("HOST");
		    System.out.println(if_e.getMessage());
	    	    if (port != null) {
		        port.close();
	    	    }
		    throw if_e;
	        }
            } else {
	        clientSocket = port.accept();
 	   	port.close();
		tmpcnt = 1;
	        // The interface that worked is cached for this host, so the next connection skips the
	        // scan.
	        NetFileServlet.setInterface
			((String) getMachineToAccess(), (String) interfaceIPs.get(quitCount-1));
            }
	} while (tmpcnt == 0 && quitCount != 0);

        return clientSocket;
    }

    /**
     * Puts file to ipserver and returns an output stream to write the file.
     * @param remoteFile The path+name of the remote file to put.
     * @return The output stream to write the file.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public TelnetOutputStream put(String remoteFile) throws IOException {
        Socket s = openDataConnection("STOR " + remoteFile);
        return new TelnetOutputStream(s.getOutputStream(), true);
    }

    /**
     * Puts file to ipserver and returns an output stream to write the file.
     * @param remoteFile The path+name of the remote file to put.
     * @return The output stream to write the file.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public TelnetOutputStream put(String remoteFile, String hostEncoding) 
	throws IOException {
        Socket s = openDataConnection("STOR " + remoteFile, hostEncoding);
        return new TelnetOutputStream(s.getOutputStream(), true);
    }

    /**
     * Gets the current working directory of the current connection.
     * @return The current working directory.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public String pwd() throws IOException {
        issueCommandCheck ("PWD");

        // Returns the raw text of the PWD reply: every stored line joined without separators,
        // status code included.
        final StringBuffer resp = new StringBuffer();
        for (Enumeration e = serverResponse.elements();
		 e.hasMoreElements(); ) {
	    resp.append((String)e.nextElement());
	}
        return resp.toString() ;
    }
	
    /**
     * Reads the server reply.
     * @return The reply code.
     * @exception IOException If reading from the server fails.
     */
    public int readServerResponse() throws IOException
    {
	if (ipsServerInput == null)
	    return(super.readServerResponse());

        StringBuffer replyBuf = new StringBuffer (32);
        int c;
        int continuingCode = -1;
        int code;

	// Cleared so it holds only the lines of this reply.
	if (serverResponse == null) {
	    serverResponse = new Vector(10);
	} else {
	    serverResponse.setSize(0);
	}

	while (true) {
	    while ( (c = ipsServerInput.read()) != -1) {

	        // CR LF becomes LF; a CR followed by anything else is kept together with that
	        // character.
	        if (c == '\r') {
                    if ( (c = ipsServerInput.read()) != '\n')
                        replyBuf.append ('\r');
                }

	        replyBuf.append ((char)c);
	        // A line ends at LF or at the end of the stream, and it keeps its LF.
	        if (c == '\n') 
		    break;
	    }

            String line = replyBuf.toString();
	    replyBuf.setLength(0);

	    if (c == -1 && line.length() == 0)
		throw new IOException("Connection closed by server");

            try {
                // The first three characters are the reply code. A line shorter than three
                // characters is skipped and not stored; a non-numeric code becomes -1.
                code = Integer.parseInt (line.substring (0, 3));
            } catch (NumberFormatException e) {
		// unparseable reply code; use fake code...
		code = -1;
            } catch (StringIndexOutOfBoundsException e) {
                // Some replies have no xyz prefix; skip them
		continue;
	    }

	    serverResponse.addElement(line);

	    // Inside a multi-line reply, lines are stored but skipped until one has the opening code
	    // with no '-' after it. For example, 220-Welcome ... 220 Ready returns 220.
	    if (continuingCode != -1) {
	        // we've seen/are looking for an end marker
	        if (code != continuingCode ||
		    (line.length() >= 4 && line.charAt(3) == '-'))
		    continue;
		return(code);
	    }
	    if (line.length() >= 4 && line.charAt(3) == '-') {
	        // start of a multi-line reply; we're looking for 
		// the end signal.
	        continuingCode = code;
	        continue;
	    }
	    return(code);
	}
    }

    /**
     * Removes the directory. Directory must be empty.
     * @param remoteDirectory The directory remove.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void rmdir (String remoteDirectory) throws IOException {
	if (machineEncoding != null)
        issueCommandCheck ("RMD " + remoteDirectory, machineEncoding);
	else 
        issueCommandCheck ("RMD " + remoteDirectory);
    }

    /**
     * Removes the directory. Directory must be empty.
     * @param remoteDirectory The directory remove.
     * @exception IOException If it timeouts or if it has not a valid connection.
     */
    public void rmdir (String remoteDirectory, String hostEncoding) 
	throws IOException {
        issueCommandCheck ("RMD " + remoteDirectory, hostEncoding);
    }

    /**
     * Sets machine that is currently being accessed.
     * @param name The machine to be accessed. 
     */
    public void setMachineToAccess(String name) {
        machineName = name;
    }
}
