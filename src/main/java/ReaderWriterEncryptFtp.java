/*
 * Reads plain FTP control traffic from the local client, splits it into CRLF-terminated commands,
 * rewrites PORT commands so the data connection goes through a new RWGroupCrypt forwarding group,
 * and sends each command encrypted through DataCipherMsg to out. Partial lines build up in cmdbuf
 * across reads, and checkCommand runs once per complete line. A read timeout sends a dummy
 * keep-alive message. End of stream, a failed keep-alive or any other exception ends the loop, and
 * the finally block then stops the thread and notifies rwLock.
 */
import com.meltatra.portalserver.gateway.econnection.DataCipherMsg;
import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.ReaderWriterEncrypt;

import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.StringTokenizer;

//
// This is the "client" client:  (the one who opened a netlet
// and is now writing to the server [plain text] and reading
// from the server [encrypted]).
//
public class ReaderWriterEncryptFtp extends ReaderWriterEncrypt {
    private RWGroupCrypt rwc;
    private int dport;
    private String dhost;
    private int pport;
    private String phost;
    private boolean pmode;
    private SClientMgr scm;
	private final byte byteCR = 13;
	private final byte byteLF = 10;
 
    public ReaderWriterEncryptFtp(RWGroupCrypt parentgroup,
					RC5Cipher rc5c,
					Socket ins,
					Socket outs,
					int dport,
					String dhost,
					int pport,
					String phost,
					boolean pmode,
					SClientMgr scm){
		super(parentgroup, rc5c, ins, outs);
		this.rwc = parentgroup;
		this.dport = dport;
		this.dhost = dhost;
		this.pport = pport;
		this.phost = phost;
		this.pmode = pmode;
		this.scm = scm;
		System.out.println("Netlet Ftp");
    }
    
    /**
     * Accepts only "PORT h1,h2,h3,h4,p1,p2", with exactly two whitespace tokens and six comma
     * tokens; any other input returns size unchanged. The trailing CRLF counts as whitespace, so
     * it does not add a token.
     */
    private int checkCommand(byte buf[], int size) {        
            String msg = new String(buf, 0, size);
            
            
            StringTokenizer tok = new StringTokenizer(msg);
            
            if (tok.countTokens() != 2){
            	return size;
            }

            
            String cmd = tok.nextToken();
            
            if (!cmd.equalsIgnoreCase("PORT")){
            	return size;
            }
            
            String ipport = tok.nextToken();
            
            tok = new StringTokenizer(ipport, ",");
            
            if (tok.countTokens() != 6){
            	return size;
            }
            
            String ip = tok.nextToken() + "." + tok.nextToken() + "." + tok.nextToken()+ "." + tok.nextToken();
            
            int port;
            
            try {
            	// For example, "4,1" gives 4*256+1 = 1025.
            	port = Integer.parseInt(tok.nextToken()) * 256 + Integer.parseInt(tok.nextToken());
            } catch (Exception e){
            	System.out.println("Unable to get FTP data port. " + e);
            	return size;
            }
            
            int group = -1;
            
            ProxySConn conn = new ProxySConn(port, ip);
            
            Socket port_s = conn.getconn();
            
            // If the client's data address cannot be reached, the original command is sent
            // unchanged.
            if (port_s == null){
            	return size;
            }
            
            RWGroupCrypt fwport = new RWGroupCrypt(port_s, group, dport, dhost, pport, phost, pmode, -1, "dummy", scm, null);
            String newportcmd = "PORT " + fwport.newFtpAddrPort;
            
            int newportcount = newportcmd.length();
            
            // The new PORT command and a CRLF overwrite the start of buf, and the returned length
            // replaces the old one.
            System.arraycopy((new String(newportcmd)).getBytes(), 0, buf, 0, newportcount);
            
            buf[newportcount] = byteCR;
            buf[newportcount + 1] = byteLF;
            
            newportcount += 2;
            
            
            return newportcount;

        } 

    public void run(){
    	

	byte[] buf = new byte[8192];
	byte[] cmdbuf = new byte[8192];
	int cmdbuf_size = 0;
	int cmdbuf_pos = 0;
	int size;
	int cmd_size = 0;
	boolean found_crlf = false;
	// A CR as the last byte of one read sets pending_lf, so an LF at the start of the next read
	// completes the line.
	boolean pending_lf = false;
	DataCipherMsg temp;
	try{

	    temp = new DataCipherMsg(rc5c);

	    while (go){

				try{
				size = in.read(buf, 0, 8192);

				if (size > 0) {
				// Each pass takes either one command up to and including its CRLF, or all
				// remaining bytes, and i advances by that amount.
				for(int i = 0; i < size; i+=cmd_size){
					found_crlf = false;
					for (int j = i; j < size && !found_crlf; j++){

						if (j == 0 && pending_lf){
							if (buf[0] == byteLF){
								pending_lf = false;
								cmd_size = 1;
								found_crlf = true;
								break;
							} else {
								pending_lf = false;
							}
						}

						if (buf[j] == byteCR){
							if (j + 1 < size){
								if (buf[j + 1] == byteLF){
									// The size counts from i through the LF, e.g. with i=0 and CR
									// at j=4 it is 6.
									cmd_size = j + 2 - i;
									found_crlf = true;
									break;
								}
								
							} else {
								
								pending_lf = true;
							}
						}
					}

					if (!found_crlf){
						cmd_size = size - i;
					}
					
					cmdbuf_pos = cmdbuf_size;
					cmdbuf_size += cmd_size;

					// The buffer grows so that 8 spare bytes remain after the stored data.
					if (cmdbuf_size > (cmdbuf.length - 8)) {
						byte[] temp2 = new byte[cmdbuf_size + 8];
						System.arraycopy(cmdbuf, 0, temp2, 0, cmdbuf_pos);
						cmdbuf = temp2;
					}
					
					System.arraycopy(buf, i, cmdbuf, cmdbuf_pos, cmd_size);

						if (found_crlf){

							// Only complete lines are checked, and checkCommand may change their
							// length.
							cmdbuf_size = checkCommand(cmdbuf, cmdbuf_size);
							
							temp.setDataByRef(cmdbuf, cmdbuf_size);
							
							if (temp.writeMsg(out) == 0){
								sent = true;
					    }
							found_crlf = false;
							cmdbuf_size = 0;
							
						}
					}
				} else if(size == 0){
				    	System.out.println("ReaderWriterEncryptFtp received 0 bytes");
				} else {
	    			// A negative read count means end of stream.
	    			go = false;
	    			break;
				}
	    	}	catch (InterruptedIOException ioe) {
					System.out.println("ReaderWriterEncryptFtp ioexception " + ioe);
					// keep the connection alive with a dummy message;
					// give up if it can't be written
					if (writeDummyMsg(out) == -1) {
						go = false;
						break;
				    	}
				} catch (Exception e){
				    System.out.println("ReaderWriterEncryptFtp caught exception:");
				    e.printStackTrace();
				    go = false;
				    break;
				}
	    	} 

	} finally {


	    // This runs on every exit path, so the group is always told this side has finished.
	    stop();

	    (rwLock).notifyFinished(this);
	    rwLock = null;
	}
    }
}
