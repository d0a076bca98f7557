package com.meltatra.portalserver.auth.module.securid;

import com.meltatra.portalserver.auth.server.LoginException;
import com.meltatra.portalserver.profile.ApplicationProfile;
import com.meltatra.portalserver.profile.DomainProfile;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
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
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;


/**
 * The <code>SecurIDHelper</code> class talks to the SecurID helper
 * daemon over a local socket.
 */
 
public class SecurIDHelper  {
    
    /**
     * A read blocks at most 7.5 seconds. The timeout surfaces as an IOException, which the callers
     * turn into a failure code.
     */
    protected static final int DAEMON_TIMEOUT_mS = 7500;

    /**
     * Caps how many helper lines one dialogue loop reads, so unrecognized text cannot keep the
     * loop running forever. An ended stream reads as empty and ends the loop at once.
     */
    private final int MAXLOOP = 200;

    // Socket used to talk with the helper
    private Socket sock = null;
    
    // Stream socket reader wrapper
    private BufferedReader reader = null;
    
    // Stream socket writer wrapper
    private PrintWriter writer = null;
    
    // Replacement text for new PIN messages
    private String replaceText;
    
    /**
     * ISO8859_1 maps each byte to one character, so every byte from the helper reaches the ASCII
     * check in do_read unchanged.
     */
    private static final String charSet = "ISO8859_1";
    
    private static final String sccsID =
       "@(#)SecurIDHelper.java\t1.20 01/07/20 Example Corp.";


    /**
     * Create the SecurID Helper object.  This does not talk through the
     * socket.  Only connects to socket.
     * @param port port number of the helper.
     */
    public SecurIDHelper(int port, ResourceBundle rb) throws LoginException {
        try {
            // Only the loopback address is used, so the helper must run on this host.
            sock = new Socket("127.0.0.1", port);
            sock.setSoTimeout(DAEMON_TIMEOUT_mS);
            reader = new BufferedReader(
                new InputStreamReader(sock.getInputStream(),charSet));
            writer = new PrintWriter(
                new BufferedWriter(
                new OutputStreamWriter(sock.getOutputStream(),charSet)));
        }
        catch (UnknownHostException e) {
            throw new LoginException(rb.getString("SecurIDHelperLocalhost"));
        }
        catch (IOException e) {
            // Details of the I/O failure are dropped and only the localized message reaches the
            // caller.
            throw new LoginException(rb.getString("SecurIDHelperIOEx"));
        }
    }

    /**
     * Perform SecurID user authentication using the helper.
     * @param domain webtop admin domain.
     * @param user ID of the authenticating user.
     * @param passcode the user's passcode.
     * @return 	0 for success. -1 for failure
     *			-2 for empty input from the helper
     *			2 for new PIN entry
     *			3 for next passcode required
     *			4 for system generated PIN
     *			5 for new system PIN / replace
     */
    public int authenticate (String domain, 
			     String user,
			     String passcode,
			     Debug debug,
			     ResourceBundle rb) 
    {
        String instring = null; 
	// 1000 means a reply was sent or the text was not recognized, so another line must be read.
	// Any other value ends the loop.
	int retval = 1000;
	int numloop = MAXLOOP;
    
	do {
	    instring = null;
	    try {
		instring = do_read(254,rb); 
	    } catch (IOException e) {
		return -1;
	    }
       	    if ((instring == null) || instring.equals("")) {
		return -2;
	    }
	    if (debug.debugEnabled()) 
		debug.message("SecurIDHelper:authenticate:instring="+instring);
	    
	    if (instring.startsWith("Enter Securid login:")) {
		do_write(user);

		if (debug.debugEnabled()) { 
		    debug.message( "SecurID:authenticate:replied with: '"
				  +user
				  +"'");
		}
		retval=1000; 
	    }
	    else if (instring.startsWith("Enter Webtop DomainName")) {
		do_write(domain);

		if (debug.debugEnabled()) { 
		    debug.message( "SecurID:authenticate:replied with: '"
				  +domain
				  +"'");
		}
		retval=1000; 
	    }
	    else if (instring.startsWith("Enter passcode:")) {
		do_write(passcode);

		if (debug.debugEnabled()) { 
		    // Only the passcode length is logged, never the passcode itself.
		    debug.message( "SecurID:authenticate:replied with "
				  +"passcode of "+passcode.length()
				  +" characters");
		}
		retval=1000; 
	    }
	    else if (instring.startsWith("Authentication passed")) {
		retval=0;
	    }
	    else if (instring.startsWith("Access denied")) {
		retval=-1;
	    }
	    else if (instring.startsWith("New PIN required; continue? (y/n): ")){
		do_write("y");

		if (debug.debugEnabled()) { 
		    debug.message("SecurID:authenticate:replied with: 'y'");
		}
		retval=1000; 
	    }
	    else if (instring.startsWith("New system PIN:")) { 
		// Kept so getReplaceText() can return the helper's prompt after this method returns.
		replaceText = instring; 
		
		if (debug.debugEnabled()) { 
		    debug.message( "SecurID:authenticate:replaceText of "
				  +replaceText.length()
				  +" characters"); 
		}
		
		retval=5; 
	    }
	    else if (instring.startsWith("System generated PIN? (y/n):")) { 
		replaceText = instring; 
		
		if (debug.debugEnabled()) { 
		    debug.message( "SecurID:authenticate:replaceText = '"
				 +replaceText
				 +"'"); 
		}
		retval=4; 
	    }
	    
	    else if (instring.startsWith(
		"Enter new PIN, containing")) { retval=2; }
	    else if (instring.startsWith(
		"Enter next PASSCODE:")) { retval=3; }
	    else if (instring.startsWith("authentication failed")) {
		retval=-1;
	    }
	    else if (instring.startsWith("unknown return code ")) {
		retval=-1;
	    } 
	    else if (instring.startsWith("Processing timed-")) {
		retval=-1;
	    } 
	    else if (instring.startsWith("Processing erro")) {
		retval=-1;
	    } 
	    else if (instring.startsWith(
		"Wait for the code on your token to change, "+
		"then connect again with the new PIN")) {
		// This branch returns 5 without updating replaceText, so getReplaceText() still gives the
		// earlier value.
		retval=5;
	    }
	    // The counter drops on every pass, so the 200th pass ends with -1 whatever it read.
	    if ((--numloop) == 0) retval = -1;
	 
	} while (retval == 1000);
	
    	return retval;
    }
    
    
    /**
     * Set SecurID Helper configuration.
     *
     * @param port helper listen port.
     * @param stimeout helper session timeout.
     * @param sessions helper max sessions.
     * @param s session.
     * @param d The debug class to write messages.
     * @param rb resource bundle.
     */
    public int configHelper(String port, String stimeout, String sessions,
			    Session s, Debug d, ResourceBundle rb) 
    {
	// The helper asks in a fixed order: listen port, session timeout, max sessions, then one block
	// per domain. Each reply must answer the prompt just read.
	String instring = "";
        int serverIDval = 0;

	// See if the server is ready
	try {
	    instring = do_read(254,rb); 
	} catch (IOException e) {
	    return -1;
	}
        if (instring.startsWith("Enter SecurID Helper Listen Port")) {
	    do_write(port);
	}
	else return -2;

	// Send session timeout
	try {
	    instring = do_read(254,rb);
	} catch (IOException e) {
	    return -3;
	}
	if (instring.startsWith("Enter SecurID Helper Session Timeout")) {
	    do_write(stimeout);
	}
	else return -4;
	
	// Send max sessions
	try {
	    instring = do_read(254,rb);
	} catch (IOException e) {
	    return -5;
	}
	if (instring.startsWith("Enter SecurID Helper Max Sessions")) {
	    do_write(sessions);
        }
	else return -6;

	// Loop through all domains to enable SecurID config
	try {
	    Profile p;
	    String domain = "";
	    Enumeration domains, attrs;

	    domains = ProfileManager.getDomains(s);
	    while (domains.hasMoreElements()) {
	        domain = (String) domains.nextElement();

		// Retrieve the domain profile 
		p = (DomainProfile) ProfileManager.getProfileAdmin(s,
				    domain, 
				    Profile.DOMAIN);
		
		// Set to false and iterate looking for SecurID only
		boolean enabled = false;	
		// A domain counts as enabled when "SecurID" is in its auth menu or, with chaining on,
		// among its whitespace-separated chaining modules.
		attrs = (Enumeration) p.getAttribute(
		    "iwtAuth-authMenu");
		while (attrs.hasMoreElements()) {
		    String t = (String)attrs.nextElement();
		    if (t.equals("SecurID")) enabled = true;
		}

		// Get chaining enabled info
		boolean chainEnabled = false;
		String chaining = p.getAttributeString(
			"iwtAuth-chainingEnabled");
		if (chaining.equalsIgnoreCase("true"))
			chainEnabled = true;
		
		// If chaining then has SecurID is it enabled 
		if (chainEnabled) {
			String modules = p.getAttributeString(
				"iwtAuth-chainingModules");
			if (modules!=null) {
		        	StringTokenizer tokenizer = 
					new StringTokenizer(modules);
				while ((tokenizer.hasMoreTokens())) {
					String t = tokenizer.nextToken();
			       		if (t.equals("SecurID")) {
						enabled = true;
					}
				}
			}
		}

		if (d.debugEnabled()) {
			d.message("SecurID for domain "+domain+
				" enabled is "+enabled);
		}
		
		String serverIDName = "";
		String serverIDPath = "";
		String userConfigPath = "";
		ApplicationProfile ap = (ApplicationProfile) 
		    ProfileManager.getProfileAdmin(s, 
						    "iwtAuthSecurID",
						    Profile.APPLICATION);

		// SecurID
		attrs = p.getAttribute("iwtAuthSecurID-serverIDName");
		// Only the last value of each attribute is kept, and a missing value leaves the empty
		// string.
		while (attrs.hasMoreElements()) {
		    serverIDName = (String)attrs.nextElement();
		}
		attrs = p.getAttribute("iwtAuthSecurID-serverConfigPath");
		while (attrs.hasMoreElements()) {
		    serverIDPath = (String)attrs.nextElement();
		}
		attrs = p.getAttribute("iwtAuthSecurID-userConfigPath");
		while (attrs.hasMoreElements()) {
		    userConfigPath = (String)attrs.nextElement();
		}

		// Domain name 
		try {
		    instring = do_read(254,rb);
		} catch (IOException e) {
		    return -5;
		}

		if (d.debugEnabled()) { 
		    d.message("SecurID:config:instring="+instring); 
		}

		if (instring.startsWith(
			    "Enter Webtop DomainName")) 
		{
		    do_write(domain);

		    if (d.debugEnabled()) { 
		    	d.message( "SecurID:config:replied with: '"
				  +domain
				  +"'");
		    }

		    try {
			instring = do_read(254,rb);
		    } catch (IOException e) {
			return -7;
		    }
		    if (instring.startsWith("This domain have SecurID enabled"))
			{
			if (enabled)
				do_write("y");
			else
				do_write("n");

			// Config path
			if (enabled) 
			{
			    try {
				instring = do_read(254,rb);
			    } catch (IOException e) {
				return -9;
			    }
			    if (instring.startsWith(
				"Enter Config Path for Server #")) 
			    {
				do_write(serverIDPath);

				if (d.debugEnabled()) { 
		    			d.message( "SecurID:config:replied with: '"
				  		+serverIDPath
				  		+"'");
				}

			    }
			    else return -10;

			    // User config path
			    try {
				instring = do_read(254,rb);
			    } catch (IOException e) {
				return -11;
			    }
			    if (instring.startsWith(
				"Enter User Config Path for Server #")) 
			    {
				do_write(userConfigPath);

				if (d.debugEnabled()) { 
		    			d.message( "SecurID:config:replied with: '"
				  		+userConfigPath
				  		+"'");
				}

			    }
			    else return -12;
			}

			// More servers
			try {
			    instring = do_read(254,rb);
			} catch (IOException e) {
			    return -13;
			}
			if (instring.startsWith("More SecurID Servers")) 
			{
			    // "y" asks the helper for another domain block and an empty line ends the list, so
			    // exactly one block is sent per domain.
			    if ( domains.hasMoreElements() ) {
				do_write("y");
				if (d.debugEnabled()) { 
		    		    d.message("SecurID:config:replied with: 'y'"
				  		);
				}
			    }
			    else {
				do_write("");
				if (d.debugEnabled()) { 
		    		    d.message("SecurID:config:replied with: '<cr>'"
				  		);
				}
			    }

			    // Every domain that reaches this prompt gets the next ID, enabled or not. With
			    // three domains they get "0", "1" and "2" in enumeration order.
			    String id = Integer.toString(serverIDval);
			    serverIDval ++;    // increment for next domain

	                    // set the serverID number for this domain
	    		    try {
	       		    	p.setAttributeString(
					"iwtAuthSecurID-serverID", 
					id, 6);
				// Do NOT lock on store.
		    		p.store(false);  
			    }
	    		    catch (ProfileException ex) {
	    			if (d.debugEnabled()) { 
		    		      d.message("SecurID:config:setAttr/store serverID "
						+ex.getMessage());
	    		    	}	
				return -15;
	    		    }
			}
			else return -14;
		    }
		    else return -8;
		}
		else if (instring.startsWith("Maximum number of servers")) {
			if (d.debugEnabled()) {
		      	    d.message("SecurID:config:max servers configured.");
		    	}
			// The helper takes no more servers, so the remaining domains are skipped and the final
			// confirmation is still read.
			do_write("ok");
			break;
		}
		else return -6;
	    }
	}
	catch (ProfileException pe) {
	    if (d.debugEnabled()) { 
                d.message("SecurID:config:getDomains: "+pe.getMessage());
	    } 
	    return -16;
	}

	try {
	    instring = do_read(254,rb);
	} catch (IOException e) {
	    return -17;
	}
	if (d.debugEnabled()) { 
            d.message("SecurID:config:done:instring="+instring);
	} 
	// Only this prefix from the helper counts as a finished configuration.
	if (!instring.startsWith( 
	    "get_config_info: "+
	    "doSecurID configured successfully")) 
	{
	    return -18;
	}
	return 0;
    }


    /**
     *  Closes the socket connection and cleans up.
     */
    protected synchronized void destroy (ResourceBundle rb) {
	try {
            if (writer != null) {
		// Flushing first makes any buffered reply reach the helper before the streams close.
		writer.flush();
		writer.close();
		// Fields are set to null so a second destroy call does nothing for them.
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
	}
  	catch (IOException e) {
            // An I/O failure while closing is printed, like other exceptions.
            System.err.println (rb.getString("SecurIDDestroyIOEx") +e.getMessage());
	}
	catch (Exception e) {
	    System.err.println (rb.getString("SecurIDDestroyEx") +e.getMessage());
        }
    }

    /**
     * Reads a block of text from the helper into a 254 character buffer
     * and checks that it is plain ASCII.
     * @param maxSize the maximum number of characters to read
     */
    public String do_read (int maxSize, ResourceBundle rb) throws IOException {

        char[] buf = new char[254];
        int n;

        try {
            n = reader.read(buf, 0, maxSize);
        } catch (IOException e) {
            throw e;
        }
        String returnText = (n < 0) ? "" : new String(buf, 0, n);
        try {
            // Encoding to ASCII turns every character above 127 into '?', so the round trip
            // differs exactly when the input holds such a character. For example, byte 0xE9
            // decodes under ISO8859_1 as 'é', comes back as '?', and the read fails.
            byte[] asciiBytes = returnText.getBytes("ASCII");
            String returnTextASCII = new String(asciiBytes, "ASCII");
            if (!returnText.equals(returnTextASCII)) {
                throw new IOException(rb.getString("SecurIDHelperInputNotASCII"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IOException(rb.getString("SecurIDHelperInputEncodingException"));
        }
        return returnText;
    }

    /**
     * Writes a line of text followed by a line separator.
     * @return the number of characters written
     */
    protected synchronized int do_write (String instring) {
	// println ends the line with the platform line separator. PrintWriter does not throw on write
	// failures, so the caller learns nothing of a failed write, and instring must not be null.
	writer.println(instring);
	writer.flush();
	return instring.length();
    }


    /**
     * Gets the text that should replace the input.
     */
 
    public String getReplaceText() {
	return replaceText;
    } 


    /**
     * Respond to the new pin or system new pin answer. Try to
     * authenticate again based on this new PIN.
     * @param newPin the new PIN
     */

    public int newPINAnswer(String newPin, Debug d, ResourceBundle rb) {

	// Only one line is read with no loop, and any reply not listed below leaves -1.
	int returnCode=-1;
	
	do_write(newPin); 
	
	String instring = "";
	try {
	    instring = do_read(254,rb); 
	} catch (IOException e) {
	    System.err.println(e);
	    return -1;
	}
	if (instring.length()==0) return -1;
	
	if (instring.startsWith("Authentication passed")) { 
	    returnCode = 0; 
	} else if (instring.startsWith("Access denied")) { 
	    returnCode = -1; 
	} else if (instring.startsWith("unknown return code ")) { 
	    returnCode = -1; 
	} else if (instring.startsWith("Processing timed-")) { 
	    returnCode = -1; 
	} else if (instring.startsWith("Processing erro")) {
	    returnCode = -1;
	} else if (instring.startsWith("authentication failed")) { 
	    returnCode = -1;
	} else if (instring.startsWith("Access challenge failed")) { 
	    returnCode = -1;
	} else if (instring.startsWith("Enter new PIN, containing")) { 
	    returnCode=2; 
	} else if (instring.startsWith("New system PIN:")) { 
	    replaceText = instring; 
	    returnCode=5; 
	}
	return returnCode;
    }
	

    /**
     * The new PIN mode response. This sends in the response to the
     * new PIN mode challenge.
     * @param instring the challenge response
     * @return value - this can be any of the following: 
     * 		success - 0
     *		failure - -1
     *		challenge response required - 3
     *		replace mode - 5	
     */
    
    public int newPINMode(String instring, Debug d, ResourceBundle rb) { 

	int returnCode = 1000;
	int numloop = MAXLOOP; 
	
	
        // The answer is sent once, and later loop passes only read.
        do_write(instring);
        
	String outstring = "";
	do {
	    outstring = "";
	    try {
		outstring = do_read(254,rb); 
	    } catch (IOException e) {
		System.err.println(e);
		return -1;
	    }
	    if (outstring.length()==0) return -1;
	    
	    if (outstring.startsWith("Authentication passed")) {
		returnCode = 0;
	    } else if (outstring.startsWith("authentication failed")) { 
		returnCode = -1;
	    } else if (outstring.startsWith("Access challenge failed")) { 
		returnCode = -1;
	    } else if (outstring.indexOf("Access denied")!=-1) {
		returnCode = -1;
	    } else if (outstring.startsWith("Enter Challenge Response:")) {
		returnCode = 3;
	    } else if (outstring.startsWith("unknown return code ")) { 
		returnCode = -1;
	    } else if (outstring.startsWith("Processing timed-")) {
		returnCode = -1;
	    } else if (outstring.startsWith("Processing erro")) { 
		returnCode = -1;
	    } else if (outstring.startsWith("Access challenge failed")) { 
		returnCode = -1;
	    } else if (outstring.startsWith(
		"Wait for the code on your token to change, "+
		"then connect again with the new PIN")) {
		returnCode = 5; 
		// Fixed text replaces the helper's message for code 5.
		replaceText = new String("New PIN accepted");
	    } else if (outstring.startsWith("PIN must have between ")) { 
		returnCode = -1;
	    }
	    if ((--numloop) == 0) returnCode = -1;

	} while (returnCode == 1000);
	return returnCode;
    }
 
    /**
     * The next token mode response. This sends in the response
     * to the next token mode challenge.
     * @param instring the next token answer
     * @return the next token return code - 
     *		success - 0
     *		failure - -1 
     */
    
    public int nextTokenMode(String instring, Debug d, ResourceBundle rb) {
        
	// Any reply not listed below leaves -1.
	int returnCode=-1;
	do_write(instring);
	
	String outstring = "";
	try {
	     outstring = do_read(254,rb); 
	} catch (IOException e) {
	    System.err.println(e);
	    return -1;
	}
	if (outstring.length()==0) return -1;
	    
	if (outstring.startsWith("Authentication passed")) {
	    returnCode = 0;
	} else if (outstring.startsWith("Access denied")) { 
	    returnCode = -1;
	} else if (outstring.startsWith("unknown return code ")) { 
	    returnCode = -1;
	} else if (outstring.startsWith("Processing timed-")) {
	    returnCode = -1;
	} else if (outstring.startsWith("Processing erro")) { 
	    returnCode = -1;
	} else if (outstring.startsWith("authentication failed")) { 
	    returnCode = -1;
	} else if (outstring.startsWith("Access challenge failed")) { 
	    returnCode = -1;
	}
	return returnCode;
    }
}
