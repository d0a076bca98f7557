package com.meltatra.portalserver.auth.module.radius;

import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.util.Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

/**
 * Help client to talk interact with the Radius Helper process over a
 * local socket.
 *
 * 
 */
public class RadiusHelper
{
    
    /**
     * Socket read timeout of 31 seconds. A read that stalls longer throws an IOException, which
     * authenticate, challengeResponse and configHelper turn into a failure code.
     */
    protected static final int DAEMON_TIMEOUT_mS = 31000;

    /**
     * Caps how many reads one authenticate or challengeResponse call may make while no final
     * answer has arrived. Running out counts as failure.
     */
    private final int MAXLOOP = 200;

	private Socket sock = null;
	private BufferedReader reader = null;
	private PrintWriter writer = null;
    /**
     * Both the reader and the writer use ISO-8859-1, so each byte on the socket maps to exactly
     * one char.
     */
    private static final String charSet = "ISO8859_1";
	private String replaceText;
    
    /**
     * Construct a new Radius helper
     * 
     * @param port
     *     the port to connect to
     * @param radiusBundle
     *     the resource bundle
     * @throws LoginException
     *     if host is bad or on IO trouble
     */
    public RadiusHelper(int port, ResourceBundle radiusBundle)
        throws LoginException {

        try {
            // Connects to the loopback address only, so the helper must run on the same host.
            sock =  new Socket("127.0.0.1", port);
            sock.setSoTimeout(DAEMON_TIMEOUT_mS);

			// use a buffered reader and writer instead of streams
			// so that we can use blocking i/o
			//
			reader = new BufferedReader(
				new InputStreamReader(sock.getInputStream(), charSet));

			// No autoflush is requested here, so do_write has to flush after every line.
			writer = new PrintWriter(
                new BufferedWriter(
                new OutputStreamWriter(sock.getOutputStream(), charSet)));

        } catch (java.net.UnknownHostException ex) {
            throw (new LoginException(
                radiusBundle.getString("RadiusHelperLocalhost")));
        } catch(IOException e) {
            throw (new LoginException(
                radiusBundle.getString("RadiusHelperIOEx")));
        }
    }
    
    /**
     * Authenticate login/password. A read error or timeout in a call to
     * the Helper counts as failure.
     *
     * @param user
     *     userid of user
     * @param pass
     *     password of user
     * @param server1
     *     name of first gateway
     * @param server2
     *     name of second gateway
     * @param secret
     *     shared secret between helper and gateway
     * @param serverPort
     *     name of gateway port
     * @return
     *     0 = success; 2 = challenge; -1 = failure
     */
     public int authenticate(String user, String pass, String server1, 
                            String server2, String secret, String serverPort,
                            ResourceBundle radiusBundle) {
        // 1000 means "keep reading". Prompts that were answered, and lines that match nothing,
        // leave it at 1000. Only a final answer (0, 2 or -1) ends the loop early.
        int status = 1000;
        String buf = "";
        int i = MAXLOOP;
        do {
            try {
                buf = do_read(254, radiusBundle);
            } catch (IOException ex) {
                return -1;
            }

            if (buf.length() == 0) {
                return -1;
            }
            
            // todo - make all this read from the resource
            //
            buf = buf.trim();

			if (buf.startsWith("Enter Radius login:")) {
                // write userid
                do_write(user);  
                status = 1000;
            } else if(buf.startsWith("Enter password:")) {
                // write passwd
                do_write(pass);  
                status = 1000;
            } else if(buf.startsWith("Enter server 1:")) {
                // write primary server
                do_write(server1);  
                status = 1000;
            } else if(buf.startsWith("Enter server 2:")) {
                // write secondary server
                do_write(server2);  
                status = 1000;
            } else if(buf.startsWith("Enter shared secret:")) {
                // write shared secret
                do_write(secret);  
                status = 1000;
            } else if(buf.startsWith("Enter server port:")) {
                // write radius gateway port
                do_write(serverPort);  
                status = 1000;
            } else if(buf.startsWith("CHALLENGE_MSG: ")) {
                // set replace text for use by calling module
                replaceText = buf.substring(15).trim();
                // "CHALLENGE_MSG: " is 15 chars long, so substring(15) keeps only the challenge
                // text for getReplaceText. The loop goes on to read the prompt that follows.
                status = 1000;
            } else if (buf.startsWith("Enter Challenge Response:")) {
                // need another password
                status = 2; 
            } else if (buf.startsWith("Access challenge passed")) {
                // well, okay...
                status = 0;
            } else if (buf.startsWith("Authentication passed")) {
                // it worked!
                status = 0; 
            } else if (buf.indexOf("Access denied") != -1) {
                // didn't get in - no retry
                status = -1; 
            } else if (buf.startsWith("Access challenge failed")) {
                // again, no retry
                status = -1; 
            } else if (buf.startsWith("authentication failed")) {
                // again, no retry
                status = -1; 
            } else if (buf.startsWith("unknown return code")) {
                // again, no retry
                status = -1; 
            } else if (buf.startsWith("Processing timed-")) {
                // again, no retry
                status = -1; 
            } else if (buf.startsWith("Processing erro")) {
                // again, no retry
                status = -1; 
            }
        } while((--i != 0) && (status == 1000));

        // When the counter reaches zero, the result is forced to -1 whatever status holds.
        if (i == 0) {
        	status = -1;
        }

        return status;
    } 
    
    /**
     * Respond to Radius challenge
     * 
     * @param pass
     *     challenge text
     * @return
     *     same as authenticate()
     */
     public int challengeResponse(String pass, ResourceBundle radiusBundle) {

        String buf = "";
        int status = 1000;
        int i = MAXLOOP;
        // The response is sent before anything is read, so the helper must be waiting at "Enter
        // Challenge Response:", i.e. after a call returned 2.
        do_write(pass);  

        do {
            try {
                buf = do_read(254, radiusBundle);
            } catch (IOException ex) {
                return -1;
            }

            // This loop does not trim, so a prefix matches only when it sits at the very start of
            // the read text.
            if (buf.length() == 0) {
                return -1;
            }

			// todo - make all this read from the resource
			//
            if(buf.startsWith("CHALLENGE_MSG: ")) {
                // set replace text for use by calling module
                replaceText = buf.substring(15).trim();
                status = 1000;
            } else if (buf.startsWith("Enter Challenge Response:")) {
                // need another password
                status = 2;
            } else if (buf.startsWith("Access challenge passed")) {
                // well, okay...
                status = 0;
            } else if (buf.startsWith("Authentication passed")) {
                // it worked!
                status = 0;
            } else if (buf.indexOf("Access denied") != -1) {
                // didn't get in - no retry
                status = -1;
            } else if (buf.startsWith("Access challenge failed")) {
                // again, no retry
                status = -1;  
            } else if (buf.startsWith("authentication failed")) {
                // again, no retry
                status = -1;  
            } else if (buf.startsWith("unknown return code ")) {
                // again, no retry
                status = -1;  
            } else if (buf.startsWith("Processing timed-")) {
                // again, no retry
                status = -1; 
            } else if (buf.startsWith("Processing erro")) {
                // again, no retry
                status = -1; 
            }
        } while((--i != 0) && (status == 1000));

        if (i == 0) {  // take no prisoners
        	status = -1;
        }
        return status;
    } 
    
    /**
     * Configure Radius Helper
     * 
     * @param listenPort
     *     listen port for helper to bind to
     * @param sessionTimeout
     *     daemon service timeout
     * @param maxSessions
     *     maximum simultaneous sessions
     * @param radiusBundle
     *     the resource bundle
     * @return
     *     0 = success; negative value = step that failed
     */
	public int configHelper(
		String listenPort, 
		String sessionTimeout, 
		String maxSessions, 
		Debug debug, 
		ResourceBundle radiusBundle) {

        // The dialogue is strictly ordered: listen port, session timeout, max sessions, then a
        // success line. An odd code means the read after that step failed (-1, -3, -5, -7). An
        // even code means the text was not the expected prompt (-2, -4, -6, -8).
        String buf = "";

		// read the first prompt
		//
		try {
			buf = do_read(254, radiusBundle);
		} catch (IOException ex) {
			return -1;
		}

		if(buf.startsWith("Enter Radius Helper Listen Port")) {
			do_write(listenPort);

			try {
				buf = do_read(254, radiusBundle);
			} catch (IOException ex) {
				return -3;
			}

			if (buf.startsWith("Enter Radius Helper Session Timeout")) {
				do_write(sessionTimeout);

				try {
					buf = do_read(254, radiusBundle);
				} catch (IOException ex) {
					return -5;
				}

				if (buf.startsWith("Enter Radius Helper Max Sessions")) {
					do_write(maxSessions);

					try {
						buf = do_read(254, radiusBundle);
					} catch (IOException ex) {
						return -7;
					}

					// Any reply other than the success line, after all three values were sent,
					// gives -8.
					if(buf.startsWith("get_config_info: doRadius configured successfully"))
						return 0;
					else
						return -8;

				} else {
					return -6;
				}

			} else {
				return -4;
			}

		} else {
			return -2;
        }

	}
    
   /**
    * Clean up the connection
    */
    protected synchronized void destroy(ResourceBundle radiusBundle) {

		try {

			// The writer is flushed before closing so pending output still reaches the helper.
			// Each field is set to null so a repeated call skips it.
			if (writer != null) {
				writer.flush();
				writer.close();
				writer = null;
			}

			if (reader != null) {
				reader.close();
				reader = null;
			}

			if (sock != null) {
				sock.close();
				sock = null;
			}

		} catch(IOException e) {
            // An IOException while closing is only printed, like other exceptions.
            System.err.println(
                radiusBundle.getString("RadiusDestroyIOEx") + e.getMessage());
		} catch(Exception e) {
            System.err.println(
                radiusBundle.getString("RadiusDestroyEx") + e.getMessage());
		}
	}
    
    /**
     * Read data from the socket
     *
     * @param maxSize
     *     maximum number of characters to read
     * @param radiusBundle
     *     the resource bundle
     * @return
     *     the buffer
     * @throws IOException
     *      can't read, or input is not ASCII
     */
    public String do_read(int maxSize, ResourceBundle radiusBundle) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int len = maxSize;
        try {
            while (line.length() < len) {
                int c = reader.read();
                if (c == -1) {
                    break;
                }
                if (c == '\n') {
                    if (line.toString().trim().length() == 0) {
                        line.setLength(0);
                        continue;
                    }
                    break;
                }
                line.append((char) c);
                if (!reader.ready() && line.toString().trim().endsWith(":")) {
                    break;
                }
            }
        } catch (IOException exception) {
            throw exception;
        }
        String text = line.toString();

        // check for ASCII coding
        try {
            if(!text.equals(new String(text.getBytes("ASCII"), 
                "ASCII")))
                throw new IOException(
                    radiusBundle.getString("RadiusHelperInputNotASCII"));
        }catch(UnsupportedEncodingException uee){
            throw new IOException(
                radiusBundle.getString("RadiusHelperInputEncodingException"));
        }
        return text;

    }
    
    /**
     * Send data to socket
     * 
     * @param message
     *     data to send, followed by a line break
     * @return
     *     length of the message
     */
    protected synchronized int do_write(String message) {
		// println appends the line separator the helper reads as end of input. The returned length
		// does not count that separator.
		writer.println(message);
		writer.flush();
		return message.length();
    }
    
     /**
      * Get replace text (for challenge prompt)
      * 
      * @return
      *     String for replacing challenge prompt on auth page
     */
    public String getReplaceText(){
        return replaceText;
    }


}
