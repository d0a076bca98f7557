import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterDecrypt;

import java.net.Socket;

public class ReaderWriterDecryptExchange extends ReaderWriterDecrypt {
    private RWGroupCrypt rwc;
    private int dport;
    private String dhost;
    private int pport;
    private String phost;
    private boolean pmode;
    private String srvhost;
    private SClientMgr scm;
    private final int length_byte_pos = 8;
    private final int port_bytes_pos = 136;
    private byte port_first_byte;
    private int num_bytes_read = 0;
    private int current_packet_size = 0;

    public ReaderWriterDecryptExchange(RWGroupCrypt parentgroup,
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

	System.out.println("Netlet Exchange");
    }

    public int FindDynamicPort(byte[] msg_buf, int size){
	int temp;
	int packet_size;
	
	if (size <= 0)
		return 0;

	// If we are at the start of a packet, we need to figure out how
	// big it is, and notebook this somewhere.  This is so we can
	// process our cur [all?] req's across all packets.
	if (current_packet_size == 0) {
		temp = length_byte_pos - num_bytes_read;
		// If a packet spans more than 1 msg from sever logic breaks!
		// Also if we don't find the length byte within this packet 
		// we toss it.
		if (temp < size && temp >= 0) {
		        packet_size = byte_to_int(msg_buf[temp]);
			System.out.println("rpc packet size is " + packet_size);
			current_packet_size = packet_size;
		} else {
			num_bytes_read += size;
			return 0;
		}
	}

	// Detect if we may have a dynamic port.
	temp = port_bytes_pos - num_bytes_read;
	// This may or may not be a port. We'll still fwd this data whcs
	// the other ppl doing it expect some dynamic port data to arrive at
	// their clients!!!
	if (temp >= 0 && temp < size ){
		// A potential we can get 1 byte from one packet 1st and one
		// from the next.
		if (temp == (size - 1)) {
			port_first_byte = msg_buf[temp];
		} else {
			int portval = (byte_to_int(msg_buf[temp]) *256)+byte_to_int(msg_buf[temp+1]);
			String comment = "atprox_" + portval + "_" + dport + "_"  + dhost;
	
			System.out.println("Netlet Exchange Dynamic Port: "+portval);
	    		scm.addproxy(portval, dport, dhost, pport, phost, pmode, portval, srvhost, comment, false);
		}
	} else if (temp == -1) {
		int portval = (byte_to_int(port_first_byte) *256)+byte_to_int(msg_buf[0]);
			String comment = "atprox_" + portval + "_" + dport + "_"  + dhost;

			scm.addproxy(portval, dport, dhost, pport, phost, pmode, portval, srvhost, comment, false);
	}
	num_bytes_read += size;
	
	// Packet has ended -- do some mgmt.
	if (num_bytes_read >= current_packet_size) { 
		int xcess_bytes = num_bytes_read - current_packet_size;
		num_bytes_read = 0;
		current_packet_size = 0;
				
		// There may be 2 packets in this message.
		if (xcess_bytes > 0 && xcess_bytes < size) {
			// Copy out last bytes to send next time.
			byte[] excess_msg_buf = new byte[xcess_bytes];
			System.arraycopy(msg_buf, (size - xcess_bytes), 
						excess_msg_buf, 0, xcess_bytes); 
			FindDynamicPort(excess_msg_buf, xcess_bytes);
		}
	}
         
	return 0;
    }

    public int byte_to_int(byte arg){
	int temp;
	if (arg >= 0)
		temp = arg;
	else
		temp = arg + 256;

	return temp;
    }

}
