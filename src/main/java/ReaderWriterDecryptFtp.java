/*
 * Watches server-to-client FTP control data for a passive-mode "227" reply, rewrites the address
 * inside it to the loopback address while keeping the port, and registers a proxy for that data
 * port through scm. The constructor only stores the destination and proxy settings that
 * FindDynamicPort later passes to addproxy. FindDynamicPort returns the rewritten reply's length
 * when it changed the buffer, and 0 otherwise.
 */
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterDecrypt;

import java.net.Socket;
import java.util.StringTokenizer;

public class ReaderWriterDecryptFtp extends ReaderWriterDecrypt {
    private RWGroupCrypt rwc;
    private int dport;
    private String dhost;
    private int pport;
    private String phost;
    private boolean pmode;
    private String srvhost;
    private SClientMgr scm;
    private final int length_byte_pos = 54;
    private final int port_bytes_pos = 136;
    private byte port_first_byte;
    private int num_bytes_read = 0;
    private int current_packet_size = 0;
    
    public ReaderWriterDecryptFtp(RWGroupCrypt parentgroup,
								RC5Cipher rc5c,
								Socket outs,
								Socket ins,
								int dport,
								String dhost,
								int pport,
								String phost,
								boolean pmode,
								int serverPort,
								String serverHost,
								SClientMgr scm){
	
    	super(parentgroup, rc5c, outs, ins);
    	this.rwc = parentgroup;
    	this.dport = dport;
    	this.dhost = dhost;
    	this.pport = pport;
    	this.phost = phost;
    	this.pmode = pmode;
    	this.srvhost = serverHost;
    	this.scm = scm;
    	System.out.println("Netlet Ftp");
    }

    public int FindDynamicPort(byte[] msg_buf, int size){
	if (size <= 0)
		return 0;

	// if it is a "227" passive mode reply
	if (msg_buf[0] == 50 && msg_buf[1] == 50 && msg_buf[2] == 55) {
		String s = new String(msg_buf);
		// The whole array is converted, not just size bytes, and the text between the first '('
		// and ')' is kept, e.g. "10,0,0,5,19,137".
		s = s.substring(s.indexOf('(') + 1, s.indexOf(')')); 
		StringTokenizer st1 = new StringTokenizer(s, ",");
		String t = st1.nextToken() + "." + st1.nextToken() + "." +	st1.nextToken() + "." + st1.nextToken();
		// This local srvhost shadows the field and is the host passed to addproxy below.
		String srvhost = t;
		int port1 = 0;
		int port2 = 0;
		try {
			String portString1 = st1.nextToken();
			String portString2 = st1.nextToken();
			port1 = Integer.parseInt(portString1);
			port2 = Integer.parseInt(portString2);
		} catch (NumberFormatException e){
			System.out.println("Unable to get FTP data port. " + e);
		}
		// The port is high byte times 256 plus low byte, e.g. 19*256+137 = 5001; if parsing failed
		// both parts stay 0.
		int portval = port1 * 256 + port2;
		
		s = "227 Entering Passive Mode (" + "127,0,0,1" + "," + port1 + "," + port2 + ")" + "\r\n";
		System.out.println("Returning ftp command: " + s);
		// The start of msg_buf is overwritten in place and bytes past s.length() keep their old
		// values, so only the returned length is meaningful.
		System.arraycopy((new String(s)).getBytes(), 0, msg_buf, 0, s.length());

		String comment = "atprox_" + portval + "_" + dport + "_" + dhost;
		scm.addproxy(portval, dport, dhost, pport, phost, pmode, portval, srvhost, comment, true);
			
	    return s.length();
	    		    
	}


	return 0;
    }

}
