import com.meltatra.portalserver.gateway.econnection.BrowserType;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import netscape.security.PrivilegeManager;

/**
 * SServer is used as our startup vehicle. It is called from the HTML 
 * and responds to the variables <param name > that it finds there. At the 
 * moment it fires up one SClient for each connect configuration.
 *
 */
public class SServer extends Applet implements ActionListener {

   /**
    * Static fields are shared by every applet in the JVM. init() lets only the first instance set
    * them up.
    */
   public static String sessionId; // hold string value of session id set by 
   //  document
   public static BrowserType browser; //  type of browser being used (IPGW environment)
   public static BrowserProxyInfo bInfo;   // netscape proxy information
   public static AppleBrowserProxyInfo aInfo; // new proxy information from Apple
   public static PluginProxyInfo pInfo; // new proxy info from plugin applet
   public static Win32Reg regApp; // Win32RegEntry reader
   /**
    * Only the exact value "true" turns the dialog on. loadParameters() overrides it only when the
    * page supplies the parameter.
    */
   public static String doPortWarning = "true"; // anything but "true" disables the port dialog
   public static int netletKeepAliveInterval = 0; // keep alive interval, 0 when not set
   private static SClientMgr sc = null; // SClient Manager
   /**
    * Set by the first init() and cleared by that applet's destroy() or by a privilege failure in
    * its init(). sendByPost() reads configURL through it.
    */
   private static SServer instance = null; // our only instance
   private static boolean started = false;

   private int numParms; // the number of connect parms as found on the 
   // passed in arguments
   private String fromIP;
   private String proxyOn; // the ProxyInUse value
   private int srcPort; // the port we listen to locally 
   private int destPort;// the port we are supposed to connect to at destHost
   private String destHost; // the name of the host we are supposed to
   // connect to from the proxy  
   private int proxyPort;        //the port number of the proxy server
   //(it could be a parm passed in)
   private String proxyHost;     //the name of the host that is the proxy host
   private int serverPort; 
   private String serverHost;
   private String threadname;
   private Thread t = null;
   private boolean proxyMode = false;
   private String configURL = null;
   private Frame f = new Frame();
   private ProxyWarning pw; // a proxy warning dialog
   private ProxyPortDialog ppd; // a proxy port user input dialog
   public static NetletErrorDialog ned = null; // a dialog for netlet errors
   public static NetletUtil util = null; // netlet utility helper
   private static String sKey = null; // cached encoded key

   // Buttons being handled:
   //  OK on the proxy warning, error and proxy port dialogs
   public void actionPerformed(ActionEvent e) {
      if ("OK".equals(e.getActionCommand())) {
         Object source = e.getSource();
         // pw, ned and ppd are created in init(). The button source tells which dialog was
         // answered.
         if (source == pw.okButton) {
            pw.setVisible(false);
         } else if (source == ned.okButton) {
            ned.setVisible(false);
         } else if (source == ppd.ok) {
            try {
               // Port text that does not parse becomes 0. notifyAction() then releases
               // loadParameters(), which reads proxyPort.
               proxyPort = Integer.parseInt(ppd.getPortText());
            } catch (NumberFormatException e2) {
               proxyPort = 0;
            }
            System.out.println("Netlet resetting Proxy Port to " + proxyPort);
            ppd.notifyAction();
            ppd.setVisible(false);
         }
      }
   }

   /**
    * cleanup applet
    **/
   public void destroy() {
      if (instance != this) {
         return;
      }
      // The server is told "unload" before instance is cleared, so a later init() can claim the
      // static state.
      netletConfig("unload", false);
      instance = null;
   }

   public String getConfigURL() {
      if (configURL == null) {
         configURL = getParameter("configURL");
      }
      return configURL;
   }

   public static String getEncodedKey() {
      return sKey;
   }

   public String getGWHost() {
      if (destHost == null) {
         destHost = getParameter("remoteHost_0");
      }
      return destHost;
   }

   public int getGWPort() {
      // 0 means not yet read. A missing or unparsable parameter leaves it at 0, so the next call
      // tries again.
      if (destPort == 0) {
         try {
            destPort = Integer.parseInt(getParameter("remotePort_0"));
         } catch (NumberFormatException e) {
            System.out.println("Netlet unable to parse destination port");
         }
      }
      return destPort;
   }

   public static SServer getInstance() {
      return instance;
   }

   public void init() {
      // Locking on the class keeps two applets in one JVM from both claiming the static fields.
      synchronized (getClass()) {
         if (instance != null) {
            // since Netlet now uses static members in C/S mode, don't want
            // to run more than one of them. A workaround would be to check
            // on each access of those members to see if they have been set or
            // not but there seem to be few advantages for the effort required.
            // Instead we'll save the first one we see, and if others come along,
            // we'll just ignore them (and complain about having done so).
            System.out.println("Netlet is already running.");
            return;
         }
         browser = new BrowserType(); // initialize our static member with information
         System.out.println("Netlet found "+browser.getBrowserName());
         instance = this;
      }  

      if (browser.getNetscapeBrowser()) {
         try {
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalListen");
            PrivilegeManager.enablePrivilege("UniversalAccept");
         } catch (java.lang.NoClassDefFoundError p) {
            System.out.println("SServer init privilege NoClassDef: " + p.getMessage());
            // On a privilege failure init releases the instance and returns before the dialogs and util are created.
            instance = null;
            return;
         } catch (Exception e) {
            System.out.println("SServer init privilege exception: " + e.getMessage());
            instance = null;
            return;
         }
      }

      if (configURL == null) {
         configURL = getParameter("configURL");
      }

      util = new NetletUtil(this);
      // setup warning and error dialogs
      pw = new ProxyWarning(f,this, browser.getBrowserName());
      ned = new NetletErrorDialog(f, this, null, null);
      ppd = new ProxyPortDialog(f, this);
   }

   public void loadParameters() {
      int portNum = 0;

      /****************************************************************
       * Use browser specific code to determine proxy settings
       ****************************************************************/
      if (browser.getJvmVersion() == 2) {
         pInfo = new PluginProxyInfo(this, sc);
         if (pInfo.getProxyMode()) {
            proxyMode = true;
            fromIP = pInfo.getProxySSL();
            portNum = pInfo.getProxySSLPort();

            System.out.println("Netlet using proxy : host: "+fromIP+" port: "+portNum);
         } else {
            // not using a proxy
            fromIP = null;
            portNum = 0;
            proxyMode = false;
            System.out.println("Netlet not using proxy");
         }

      } else if (browser.getNetscapeBrowser()) {
         bInfo = new BrowserProxyInfo(this);
         if (bInfo.getProxyType() == 3) { // means they are NOT using a proxy
            proxyMode = false;
            fromIP = null;
            portNum = 0;
            System.out.println("Netlet not using proxy (Netscape)");
         } else {
            // check if the user has localhost in no proxy
            bInfo.setLocalhostNoProxy();

            fromIP = bInfo.getProxySSL(); // 'SSL' value is really 'Secure' value
            portNum = bInfo.getProxySSLPort(); // see above
            proxyMode = true;
            System.out.println("Netlet using proxy (Netscape): host:"+fromIP+"  port:"+portNum);

            // With proxy type 2 and no host or port, only the warning is shown. The return skips
            // reading the rules, so no configs are added.
            if (bInfo.getProxyType() == 2) {
               if ((fromIP.equals("")) || (portNum == 0)) {
                  // If we can't get back any info for proxy settings (no default
                  // or auto config dialog). In this situation, warn them that
                  // they may need to use the manual config dialog.
                  pw.setVisible(true);
                  return;
               }
            }
         }
      } else if (browser.getAppleBrowser()) {
         aInfo = new AppleBrowserProxyInfo();
         if (aInfo.getProxyMode()) {
            proxyMode = true;
            fromIP = aInfo.getProxyHost();
            portNum = aInfo.getProxyPort();
            if (portNum == 0) {
               // ask the user for the proxy port
               ppd.showWarning();
               ppd.waitForAction();
               portNum = proxyPort;
            }
            pw.setVisible(aInfo.needProxyWarning());
         } else {
            proxyMode = false;
            fromIP = null;
            portNum = 0;
         }
      } else {
         // must be Windows IE Browser
         regApp = new Win32Reg();
         regApp.startWin32Reg(false);
         fromIP = regApp.getProxyHost();
         if ((fromIP == null) || fromIP.equals("")) {
            proxyMode = false;
            fromIP = null;
            portNum = 0;
            System.out.println("Netlet not using proxy (IE)");
            // With automatic configuration and no manual proxy, the rules are not loaded. The user
            // gets the warning instead.
            if (regApp.autoConfig()) {
               pw.setVisible(true);
               return;
            }
         } else {
            proxyMode = true;
            portNum = regApp.getProxyPort();
            if (portNum == 0) {
               fromIP = null; // set host to null if port is 0
               proxyMode = false;
            }
            System.out.println("Netlet using proxy (IE): host:"+fromIP+"  port:"+portNum);
         }
      }

      try {
         // If numParms is missing or bad, it keeps its prior value, which is 0 on first load, so
         // no rules are read.
         numParms = Integer.parseInt(getParameter("numParms"));
      } catch (NumberFormatException e) {
         System.out.println("Netlet unable to parse number of rules");
      }
      int maxProxy = sc.getMaxProxies();
      // Extra rules beyond the manager's capacity are dropped, because addconfig() has no bounds
      // check of its own.
      if (maxProxy < numParms) {
         System.out.println("Too many Netlet rules. Using the first "+maxProxy);
         numParms = maxProxy;
      }
      // get the keep alive interval time
      try{
         netletKeepAliveInterval = Integer.parseInt(getParameter("netletKeepAliveInterval"));
      } catch (NumberFormatException e) {
         netletKeepAliveInterval = 0;
      }
      // keep the default "true" unless the page sets a value
      String portWarning = getParameter("doPortWarning");
      if (portWarning != null) {
         doPortWarning = portWarning;
      }
      readSessionId();

      for (int i=0; i< numParms; i++) {
         try {
            // A port that fails to parse keeps the previous rule's value, or 0 for the first rule.
            srcPort = Integer.parseInt(getParameter("listenPort_"+i));
         } catch (NumberFormatException e) {
            System.out.println("Netlet unable to parse source port: " + i);
         }
         destHost = getParameter("remoteHost_" + i);
         try {
            destPort = Integer.parseInt(getParameter("remotePort_" + i));
         } catch (NumberFormatException e) {
            System.out.println("Netlet unable to parse destination port: " + i);
         }
         if (proxyMode) { // maybe we have a proxy host
            proxyHost = new String(fromIP);
         } else {
            proxyHost = new String ("");
         }
         proxyPort = portNum;

         serverHost = getParameter("serverHost_"+i);
         try {
            serverPort = Integer.parseInt(getParameter("serverPort_"+i));
         } catch (NumberFormatException e) {
            System.out.println("Netlet unable to parse server port: " + i);
         }

         System.out.println("Netlet rule "+i+": local:"+srcPort+"  destination:"+serverHost+":"+serverPort);
         // This name is how addproxy() spots duplicates: rules with the same listen port,
         // destination port and host yield one proxy only.
         threadname = "atprox_"+srcPort+"_"+destPort+"_"+destHost;
         // setup all the things for our SClientMgr.
         sc.addconfig(srcPort, destPort, destHost, 
                     proxyPort, proxyHost, proxyMode, 
                     serverPort, serverHost, 
                     threadname);
      }

      sKey = NetletUtil.getString("_sessionKey");
   }

   /** 
    * Configure the HTTP handler, typically load/unload
    */
   public InputStream netletConfig(String func, boolean keep) {
      URLConnection conn;
      URL url;
      InputStream instream;
      try {
         // func is appended without encoding. The values used here are plain words.
         url = new URL(configURL+"?func="+func); // make our URL using configURL
         System.out.println("Netlet config: "+url.toString());
         conn = url.openConnection();
         if (browser.getAppleBrowser()) {
            // Apple browsers do not support cookies and to utilize session based
            // applications, we have to cheat.
            String sessId = getParameter("sessionID");
            String cName = getParameter("cookiename");
            conn.setRequestProperty("Cookie",cName+"="+sessId);
         }
         conn.setDoOutput(true);
         conn.setDoInput(true);
         conn.setUseCaches(false);
         conn.setAllowUserInteraction(false);
         // The request is actually sent here. Unless keep is set, the stream is closed and null is
         // returned, as on any error.
         instream = conn.getInputStream();
         if (keep) {
            return instream;
         } else {
            instream.close();
            instream = null;
         }
      } catch (Exception e) {
         System.out.println("Netlet config exception: " + e);
			e.printStackTrace();
      }
      return null;
   }

   /** 
    * Read the session ID (String) from the tag  
    */
   public void readSessionId() {
     sessionId = getParameter("sessionId");
   }
  
   /**
    * sendByPost sends the given body as a POST request
    * to the config URL.
    * @param func function being called
    * @param body key/value pairs separated by '&'
    */
   public InputStream sendByPost(String func, String body) {
      SServer a = getInstance();
      InputStream in = null;
      try {
         URL url;
         URLConnection conn;

         // configURL comes from the first instance, whichever applet calls this.
         url = new URL(a.getConfigURL()+"?func="+func);
         conn = url.openConnection();
         if (browser.getAppleBrowser()) {
            // Apple browsers do not support cookies and to utilize session based
            // applications, we have to cheat.
            String sessId = getParameter("sessionID");
            String cName = getParameter("cookiename");
            // send the session ID in encoded form
            conn.setRequestProperty("Cookie",cName+"="+URLEncoder.encode(sessId));
         }
         conn.setDoOutput(true);
         conn.setDoInput(true);
         conn.setUseCaches(false);
         conn.setAllowUserInteraction(false);

         DataOutputStream p = new DataOutputStream(conn.getOutputStream());
         // write body
         p.writeBytes(body);
         p.close();

         p.flush();
         in = null;
         System.out.println(url.toString());
         // save the input stream (for results)
         in = conn.getInputStream();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Null when anything above failed. The caller owns and must close the stream.
      return in;
   }

   public void setSessionId(String sessId) {
      sessionId = new String(sessId);
   }

   public void start() {
      // started is static, so a reload of the page sees true. Only the session ID is refreshed,
      // and the running proxies are kept.
      if (started) {
         // must be because of a page reload, these 'started' variables are static
         // and don't go away so we should reinitialize the session ID for this
         // browser instance that shares the same Netlet.
         readSessionId();
         return;
      }
      if (instance != this) {
         return;
      }
      if (sc == null) {
         sc = new SClientMgr();
      }
      // Configs must be saved before sc.start(), because the manager thread reads them once when
      // it starts.
      loadParameters();
      sc.start();
      // Set before the server calls below, so a failure there still counts as started.
      started = true;

      configURL = getParameter("configURL");
      netletConfig("setLoaded", false); // Tell the config

      try {
         URL url;
         String ts;
         ts = configURL+"?func=makeInfoFrame&stat=nc1";
         url = new URL(ts);
         getAppletContext().showDocument(url, "info");
      } catch (MalformedURLException me) {
      }
   }
 
   public void stop() {
      System.out.println("Netlet Stopping");
      if (instance != this) {
         return;
      }
      // Leaving the page shuts down every proxy and resets started, so the next start() reloads
      // the parameters.
      stopProcessing();
   }

   /** 
    * Stop all the SClients from doing any more work.  
    */
   public void stopProcessing() {
      if (sc != null) {
         // SClients are stopped before the manager thread. sc is dropped so the next start()
         // builds a fresh manager with an empty config list.
         sc.stopProcessing();
         sc.stop();
         sc = null;
      }
      started = false;
   }
}
