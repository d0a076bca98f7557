/*
 * Finds the browser's SSL proxy by evaluating JavaScript preference reads through the applet's
 * window. The constructor reads the SSL proxy host, port and proxy type. For type 2 it resolves
 * the auto-config URL through parsePACFile. parsePACFile follows .INS indirections, posts the
 * script body to SServer and returns the server's one-line answer. The constructor then loads the
 * no-proxy list that inLocalhostNoProxy matches against. setLocalhostNoProxy can later append
 * localhost to that browser preference.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import stubs.netscape.javascript.JSObject;
import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/* 
================================================================

Class-name        :   BrowserProxyInfo 

Description       :   This class is responsible for finding Browser proxy information
                      This uses access to JavaScript objects provided by the Browser 
                      and Security Manager.

Singleton         :   No.

================================================================*/

public class BrowserProxyInfo	
{
	/**
	 * Stays null when the constructor returns early because a Netscape privilege request failed.
	 */
	JSObject window;
	String js_proxy_ssl;
	String proxy_ssl;
	String js_proxy_ssl_port;
	int proxy_ssl_port;
	String js_proxy_type;
	/**
	 * Raw network.proxy.type preference; 2 triggers auto-config resolution and is replaced by 3
	 * when the server answers DIRECT.
	 */
	int proxy_type;
	String js_localhost;
	/**
	 * Null until setLocalhostNoProxy runs; it then holds the raw no_proxies_on preference read
	 * back after the update.
	 */
	String  localhost;
	String js_set_localhost;
	String js_addlocal;
	String addlocal;
	/**
	 * Lower-cased, trimmed, non-empty entries of no_proxies_on, filled once by
	 * findLocalhostNoProxy and not refreshed by setLocalhostNoProxy.
	 */
	Vector <String>noProxiesFor = new Vector<>();

	public BrowserProxyInfo(
		Applet  s )
	{
		// Preference privileges are requested only on Netscape; if that fails, the constructor
		// returns before any field besides noProxiesFor is set.
		if ( SServer.browser.getNetscapeBrowser() )
		{
			try{
				netscape.security.PrivilegeManager.enablePrivilege("UniversalPreferencesRead");
				netscape.security.PrivilegeManager.enablePrivilege("UniversalPreferencesWrite");
			}catch(NoClassDefFoundError e) {
				System.out.println("BrowserProxyInfo NoClassDef: " + e.getMessage());
				return;
			}catch(Exception e ) {
				System.out.println("BrowserProxyInfo exception: " +e.getMessage() );
				return;
			}
		}
		
		window = JSObject.getWindow( s );

		js_proxy_ssl = new String("netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesRead\");navigator.preference(\"network.proxy.ssl\");");
		js_proxy_ssl_port = new String("netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesRead\");navigator.preference(\"network.proxy.ssl_port\");");
		js_proxy_type = new String("netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesRead\");navigator.preference(\"network.proxy.type\");");
		proxy_ssl = (String)window.eval(js_proxy_ssl);
		// JavaScript numbers come back as Double, so they are cast and truncated to int.
		proxy_ssl_port = (((Double)window.eval(js_proxy_ssl_port)).intValue());
		proxy_type = (((Double)window.eval(js_proxy_type)).intValue());
       
		if (proxy_type == 2) {
			String js_proxy_auto = new String("netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesRead\");navigator.preference(\"network.proxy.autoconfig_url\");");	
			String autoconfig1 = (window.eval(js_proxy_auto)).toString();
			
			// Connect and file privileges let parsePACFile open the script; a refusal is only
			// logged, and parsing is still attempted.
			try {
				netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
				netscape.security.PrivilegeManager.enablePrivilege("UniversalListen");
				netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");
				netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
				
			}catch( ForbiddenTargetException e1 )
			{
				System.out.println( "SClient forbidden target exception (start) (no privilege): " + e1 );
			}catch( Exception e ) {
				System.out.println( "SClient exception (start) (no privilege): " + e );
			}
		
			String resultString = parsePACFile(autoconfig1);
			String proxyId = null;
			// Example: "PROXY px:3128; DIRECT" gives " px:3128; DIRECT" after substring(5), "
			// px:3128" after the cut at ';', and host "px" with port 3128. Any other answer, such
			// as FAILED, leaves type 2 and the preference values.
			if (resultString.equalsIgnoreCase("DIRECT"))
				proxy_type = 3;
			else if (resultString.startsWith("PROXY") && resultString.length() > 5) {
				proxyId = resultString.substring(5);
					int x = proxyId.indexOf(";");    
					if (x <0)
					  x = proxyId.length();
							 
					proxyId = proxyId.substring(0,x);
							 
					// Splitting at the last colon keeps everything before it as the host. Without
					// a colon the port defaults to 80.
					int pos = proxyId.lastIndexOf(":");
					String prxyhostname = null;
					String portnumber = null;
							 
					if (pos == -1)
						prxyhostname = proxyId;
					else {
						prxyhostname = proxyId.substring(0,pos);
						portnumber = proxyId.substring(pos+1);
					}
					proxy_ssl = prxyhostname.trim();
					if ( portnumber != null)
						proxy_ssl_port = Integer.parseInt(portnumber.trim())	;
					else 
						proxy_ssl_port = 80;
				}			
		}	
		findLocalhostNoProxy();
		
	}

	public static String checkFileURL(String a) {
		String csrUrl = null;

		if (a.trim().startsWith("file:")) {
			String tmpStr = a.trim();
			int tmpInd = tmpStr.indexOf(":");
			csrUrl = tmpStr.substring (tmpInd+1);

			int index = 0; 

			if (csrUrl.startsWith("///")) {
				index = 3;
			} else if (csrUrl.startsWith("//")) {
				index = 2;
				System.out.println("This Is Inside index2 " + index);
			} else if ( csrUrl.startsWith("/")) {
				index = 1;
			}
			tmpStr = csrUrl.substring(index);
			tmpStr = "file:///" +tmpStr;
			return tmpStr;
		}
		return a;

	}

	/**
	 * Example: "localhost, .Corp.Lan,," yields the entries "localhost" and ".corp.lan"; blank
	 * tokens are dropped.
	 */
	private void findLocalhostNoProxy()
	{
		String js_localhost = new String("netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesRead\");navigator.preference(\"network.proxy.no_proxies_on\");");

		String noProxies = (String)window.eval(js_localhost);
		
		String token="";
		StringTokenizer st = new StringTokenizer(noProxies,",");
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			token = token.toLowerCase().trim();
			if (!token.equals("")) {
				noProxiesFor.addElement(token);
			}
		}
	}
 

	public String getLocalhostNoProxy() {
		return localhost;
	}

	public String getProxySSL()
	{
		return proxy_ssl;
	}


	public int getProxySSLPort()
	{
		return proxy_ssl_port;
	}

	public int getProxyType()
	{
		return proxy_type;
	}

	
	/**
	 * Matches by case-insensitive suffix, so "db.corp.lan" matches the entry ".corp.lan".
	 */
	public boolean inLocalhostNoProxy(String addr)
	{
		Enumeration e = noProxiesFor.elements();
		while (e.hasMoreElements()) {
			String t = (String)e.nextElement();
			if (addr.toLowerCase().endsWith(t.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first line of SServer's reply. The result is "FAILED" when the reply is null,
	 * the literal "null", or the post fails. It is "DIRECT" straight away when an .INS file names
	 * no usable script URL.
	 */
	public static String parsePACFile(String pFile) {
		InputStream dataContent = null;
		String prsFile = "FAILED";
		String pacBody = "No";
		
		if (pFile.trim().startsWith("file:") ) {
			pFile = checkFileURL(pFile);
		}

		try {
			boolean bAgain;

			// Each pass closes the previous stream and opens the current location. An .INS file
			// redirects to AutoConfigJSURL first, then AutoConfigURL. When AutoConfigURL names the
			// same location, DIRECT is returned so the loop cannot repeat forever.
			do {
				bAgain = false;
				String contentType;
				if (dataContent != null)
					dataContent.close();

				if (pFile.trim().indexOf("://") != -1) {
					URL url = new URL(pFile);
					URLConnection urlConn = url.openConnection();
					urlConn.setUseCaches(false);
					urlConn.setDoInput(true);
					urlConn.setAllowUserInteraction(false);
					contentType = urlConn.getContentType();
					dataContent = urlConn.getInputStream();
					int csrLength = urlConn.getContentLength();
				} else {
					File file = new File(pFile);
		
					dataContent = new FileInputStream(file);
					int csrLength = (int) file.length();
					contentType = "file";
				}

				// Local files get content type "file", so for them only the .INS suffix marks an
				// indirection file.
				if (contentType.equalsIgnoreCase(
				    "application/x-internet-signup") || 
				    pFile.trim().toUpperCase().endsWith(".INS")) {
					ResourceBundle res = null;
					String autoConfigJSURL = null;
					try {
						DataInputStream in = 
						new DataInputStream(dataContent);
						res = new PropertyResourceBundle(in);
						autoConfigJSURL = 
						res.getString("AutoConfigJSURL");
					} catch (Exception e1) { e1.printStackTrace(); }

					if (autoConfigJSURL != null &&
					    !autoConfigJSURL.trim().equals("") ) {
						bAgain = true;
						pFile = autoConfigJSURL;
					} else {
						String autoConfigURL = null;
						try {
							// If the bundle failed to load, res is null. The exception here is
							// printed and autoConfigURL stays null, which leads to the DIRECT
							// return.
							autoConfigURL = res.getString("AutoConfigURL");
						} catch (Exception e3) { e3.printStackTrace(); }

						if (autoConfigURL != null &&
						    !autoConfigURL.trim().equals("") ) {
							if (autoConfigURL.trim().equalsIgnoreCase(pFile.trim())) {
								System.out.println("AutoConfigJSURL is not defined in the Ins file");
								return "DIRECT";
							}
							bAgain = true;
							pFile = autoConfigURL;
						} else {
							System.out.println("AutoConfigURL is not defined in the Ins file");
							return "DIRECT";
						}
					}
				}
			} while (bAgain);

			DataInputStream inConn = 
				new DataInputStream(dataContent);
			byte[] respContent = null;

			// Copies the stream in 80-byte chunks until read returns 0 or -1.
			byte[] b = new byte[80];

			try {
				ByteArrayOutputStream baos =
                       		new ByteArrayOutputStream();
				DataOutputStream dos =
                        		new DataOutputStream(baos);

				int read = 1;
				while(read > 0) {
					read = inConn.read(b);
					if (read > 0)
						dos.write(b, 0, read);
				}
				inConn.close();
				dos.flush();
				respContent = baos.toByteArray();
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If reading failed, respContent is null and this throws. The outer catch then leaves
			// pacBody as "No", which is posted as the body.
			pacBody = new String(respContent);
			// URL-encoding lets the script text travel as a single form value in the POST body.
			pacBody = URLEncoder.encode(pacBody);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SServer sserver = SServer.getInstance();
		
		// pFile here is the last location followed, which may be a redirect target rather than the
		// original argument.
		String t2 ="parsePacFile&PacFileUrl="+pFile ;
		t2 = t2 + "&ServerURL="+sserver.getConfigURL();

		// Sent as the client address when the local host lookup fails.
		String clientIPAddr = "255.255.255.255";
		try {
		    InetAddress myAddress = InetAddress.getLocalHost();
		    clientIPAddr = myAddress.getHostAddress();
		} catch (Exception er) {
		}

		t2 = t2+"&ClientIPAddr="+clientIPAddr;
		String POST = "&PacFileBody=" + pacBody;
		try {
			BufferedReader br = null;
			InputStream is = null;
			is = sserver.sendByPost(t2, POST);
			br = new BufferedReader(new InputStreamReader(is));
			try {
				prsFile = br.readLine();
			} finally {
				br.close();
			}
			if (prsFile == null || prsFile.equals("null"))
				prsFile = "FAILED";
			System.out.println(prsFile);
		} catch (Exception e) {
			e.printStackTrace();
		}   
		
		return prsFile;
	}


	/**
	 * The JavaScript appends ", localhost" to no_proxies_on only when /localhost/ finds no match,
	 * then reads the preference back for getLocalhostNoProxy. noProxiesFor is not rebuilt.
	 */
	public void setLocalhostNoProxy()
	{
		js_set_localhost = new String("netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesRead\");netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesWrite\"); var addlocal = navigator.preference(\"network.proxy.no_proxies_on\"); myRe=/localhost/;if (!myRe.test(addlocal)) { navigator.preference(\"network.proxy.no_proxies_on\", addlocal + \", localhost\");}");
		js_localhost = new String("netscape.security.PrivilegeManager.enablePrivilege(\"UniversalPreferencesRead\");navigator.preference(\"network.proxy.no_proxies_on\");");
		window.eval(js_set_localhost);

		localhost = (String)window.eval(js_localhost);
		System.out.println("Netlet no-proxy hosts:" + localhost);
	}

} // end class BrowserProxyInfo
