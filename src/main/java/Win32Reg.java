/*
 * Reads Internet Explorer proxy settings from the Windows registry and answers proxy questions
 * from them. startWin32Reg must run first: it fills the override patterns, the proxy string and
 * the auto-config fields that the getters and inLocalhostNoProxy read, and it creates the warning
 * that actionPerformed hides. Host and port come from the PAC-derived fields when auto-config is
 * on, otherwise from the http.proxyHost and http.proxyPort system properties.
 */
import com.ms.lang.RegKey;
import com.ms.lang.RegKeyException;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads the Internet Explorer proxy settings from the Windows registry.
 */
public class Win32Reg implements ActionListener {
  boolean AutoConfig;
  /**
   * Stays "notStarted" until startWin32Reg runs, then holds the ProxyServer value, or "0" when
   * proxying is disabled.
   */
  String  ProxyString = "notStarted";

  private String over = null;
  private Frame frame = new Frame();
  private LocalhostWarning warning;
  /**
   * Lowercased, trimmed, non-empty ProxyOverride entries; empty before startWin32Reg, so
   * inLocalhostNoProxy then returns false.
   */
  private Vector noProxiesFor;
  String autoProxyHost, autoProxyPort;

  public Win32Reg() {
    noProxiesFor = new Vector();
	AutoConfig = false;
	autoProxyHost = null;
	autoProxyPort = null;
 }

  public void actionPerformed(ActionEvent a) {
    if("OK".equals(a.getActionCommand())) {
      warning.setVisible(false);
    }
  }

  public boolean autoConfig() {
  	return AutoConfig;
  }

  public String getLocalhostNoProxy() {
  	return over;
  }
  public String getProxyHost() {
  	if (autoConfig()) {
  		return autoProxyHost;
	} else {
		return System.getProperty("http.proxyHost");
	}
  }
  public int getProxyPort() {
  	String ps=null;
  	int rt=0;
  	
  	if (autoConfig()) {
  		ps=autoProxyPort;
  	} else {
  		ps=System.getProperty("http.proxyPort");
  	}
  	// A missing or non-numeric port yields 0, since parseInt throws NumberFormatException for null
  	// too; "8080" yields 8080.
  	try { rt=Integer.parseInt(ps);} catch (NumberFormatException n) { rt=0;}
  	return rt;
  }
  /**
   * Returns true at the first pattern whose pieces all match. A pattern of only '*' has no tokens,
   * so inProxy stays true and it matches every host.
   */
  public boolean inLocalhostNoProxy(String host) {
    boolean inProxy = false;
    String found = null, s = null;
    int loc = 0;

    Enumeration e = noProxiesFor.elements();
    while(e.hasMoreElements()) {
      found = host.toLowerCase();
      s = (String)e.nextElement();
      //the pieces between '*' wildcards must appear in order
      StringTokenizer stok = new StringTokenizer(s, "*");
      inProxy = true;
    
      while(stok.hasMoreTokens()) {
        String word = stok.nextToken().toLowerCase().trim();
        loc = found.indexOf(word);

        if(loc == -1) {
          inProxy = false;
          break;
        }
        else {
          // Cut the host past each matched piece so the next piece must appear later. For example,
          // "10.*.5" against "10.1.5" matches "10.", leaves "1.5", then finds ".5". Both the
          // pattern and the host are lowercased.
          found = found.substring(loc + word.length());
        }
      }
      if(inProxy) {
        break;
      }
    }
    return inProxy;
  }

  public void startWin32Reg(boolean alreadyRunning) {
    warning = new LocalhostWarning(frame, this);      
    RegKey key;
    StringTokenizer stok;

    // A RegKeyException ends reading silently, keeping whatever fields were already set.
    try {
    String key0 = new String(
      "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings");

    com.ms.security.PolicyEngine.assertPermission
        (com.ms.security.PermissionID.REGISTRY);
    key = new RegKey(3, key0, 3);

    // Only a ProxyEnable value of exactly 1 counts as enabled.
    boolean useProxy = (key.getIntValue("ProxyEnable") == 1) ? true : false;

    if(useProxy) {
      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.CLIENTSTORE);

      ProxyString = key.getStringValue("ProxyServer");
      System.out.println("Netlet IE Proxy String: " + ProxyString);


      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REGISTRY);
      try {
      over = key.getStringValue("ProxyOverride");
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      //if none, then create this.
      if(over == null) {
        over = new String("");
      }
 
      System.out.println("Netlet IE ProxyOverride: " + over);

      // Writes ";localhost" back to the registry when it is missing. The warning shows only if
      // "<local>" is absent too. noProxiesFor is built from the value before the append.
      if(over.indexOf("localhost") < 0) {
        key.setValue("ProxyOverride", over+";localhost");
        if(over.indexOf("<local>") < 0 ) {
          warning.setVisible(true);
        }
      }

      //we got the user proxy settings. save the noproxies for data
      stok = new StringTokenizer(over, ";");
      while(stok.hasMoreTokens()) {
        String nExt = stok.nextToken().toLowerCase().trim();
        if(!nExt.equals("")) {
          noProxiesFor.addElement(nExt);
        }
      }
    }
    else {
      ProxyString = "0";
    }

    // AutoConfigURL is read whether or not ProxyEnable is set.
    String url = key.getStringValue("AutoConfigURL");

    if(url == null || url.equals("")) {
    	AutoConfig = false;
    } else {
    	try {
    		com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
    		com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
    	} catch (Exception e) {
    		e.printStackTrace();
    		}
    	
    	String ps = BrowserProxyInfo.parsePACFile(url);
    	System.out.println(ps);
    	// "DIRECT" turns auto-config off. Any other result not starting with "PROXY" turns it on
    	// without setting a host, so getProxyHost returns null.
    	if (ps.equalsIgnoreCase("DIRECT")) {
    		AutoConfig = false;
    	} else if (ps.startsWith("PROXY")) {
    		// Only the first PROXY entry is used. For "PROXY proxy:3128; DIRECT": after the first
    		// five characters and the cut at ';' this is " proxy:3128", giving host "proxy" and
    		// port "3128". A bare "PROXY" leaves AutoConfig unchanged.
    		if (ps.length() > 5) {
		   		String s = ps.substring(5);
		   		int idx = s.indexOf(";");
		   		if (idx < 0) idx = s.length();
		   		s = s.substring(0, idx);
		   		// Crack into an IP/hostname and a port number
		        int idx2 = s.lastIndexOf(":");
		        String host, port;
		        if (idx2 == -1) {
		        	host = s;
		        	port = null;
		        } else {
		        	host = s.substring(0, idx2);
		        	port = s.substring(idx2+1);
		        }

		        autoProxyHost = host.trim();
		        if (port != null) {
		            autoProxyPort = port.trim();
		        } else {
		        	autoProxyPort = "80";
	        	}
		        AutoConfig = true;
	        }
    	} else {
			AutoConfig = true;
		}
    }

    }
    catch (RegKeyException ex) {
    }

  }
}
