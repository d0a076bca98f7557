/*
 * Decides how outbound connections reach the gateway: either directly, or through one SSL proxy
 * host and port plus a list of host suffixes that bypass the proxy. The constructor reads the
 * plugin's proxy system properties. When those say automatic, it takes settings from the server's
 * parameters instead and tests them by opening a connection. If that test fails, it shows a proxy
 * dialog whose events go to actionPerformed and itemStateChanged, which update the fields from the
 * user's choice; it then tests again and posts working settings back to the server. The getters
 * and inNoProxiesFor then serve the resolved values.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;

public class PluginProxyInfo implements ActionListener, ItemListener
{
    /**
     * After construction proxyType holds only DIRECT or MANUAL, because the constructor resolves
     * AUTO to one of them and actionPerformed never assigns AUTO.
     */
    public static final int DIRECT = 0;
    public static final int MANUAL = 1;
    public static final int AUTO   = 2;
    
    private int proxyType = DIRECT;
    private boolean forAllProtocols = false;

    /**
     * Proxy host and port used for SSL traffic; they stay empty and zero until some source
     * supplies them, and the port becomes zero again whenever a port string does not parse.
     */
    private String proxySSL = "";
    private int proxySSLPort = 0;

    /**
     * Lower-cased, trimmed host suffixes that bypass the proxy, matched by inNoProxiesFor; loading
     * paths fill it only when the type is not DIRECT.
     */
    private Vector noProxiesFor = new Vector();

    /**
     * Static, so every instance shares the same dialog; actionPerformed and itemStateChanged
     * dereference it and rely on the constructor having created it first.
     */
    private static ProxyInfoDialog pid = null;
    private static ProxyInfoHelpDialog pihd = null;

    private String useBrowserSettings = "false";

    //store AuthInfo
    private String destHost = null;
    /**
     * Gateway host and port, set only on the automatic path; isProxySettingsValid uses them as the
     * connection target.
     */
    private int destPort = 0;

    public PluginProxyInfo(SServer server, SClientMgr mgr)
    {

        String pluginProxyType = System.getProperty("javaplugin.proxy.config.type");
        System.out.println("Proxy type: " + pluginProxyType);
        // Any value other than direct or manual, compared case-insensitively, counts as automatic.
        if(pluginProxyType.equalsIgnoreCase("direct"))
            proxyType = DIRECT;
        else if(pluginProxyType.equalsIgnoreCase("manual"))
            proxyType = MANUAL;
        else
            proxyType = AUTO;


        useBrowserSettings = System.getProperty("javaplugin.proxy.usebrowsersettings");
        System.getProperty("javaplugin.proxy.auto.url");

        if(proxyType == AUTO) {
            // Use proxy settings from agent
            String temp;

            destHost = server.getGWHost();
            destPort = server.getGWPort();

            // Server parameters take over here: anything other than DIRECT, including a missing
            // parameter, becomes MANUAL.
            temp = server.getParameter("proxytype");
            if(temp != null && temp.equalsIgnoreCase("DIRECT"))
                proxyType = PluginProxyInfo.DIRECT;
            else
                proxyType = PluginProxyInfo.MANUAL;

            temp = server.getParameter("proxyhost");
            if(temp != null && temp.trim().length() != 0)
                proxySSL = temp;

            temp = server.getParameter("proxyport");
            if(temp != null && temp.trim().length() != 0) {
                try {
                    // An unparsable port such as "80a" becomes 0 instead of aborting construction.
                    proxySSLPort = Integer.parseInt(temp);
                }
                catch (NumberFormatException ne) {
                    proxySSLPort = 0;
                }
            }

            // check the proxy settings
            if(!isProxySettingsValid(mgr)) 
            {
                // Reached only when the connection test fails; after waitForAction,
                // actionPerformed has had the chance to store the user's choice in the fields and
                // call pid.notifyAction.
                pid = new ProxyInfoDialog(new JFrame(), this, this);
                pid.showWarning();
                pid.waitForAction();
                // The same connection test runs on the user's choice, and settings are posted back
                // only when it passes.
                if(isProxySettingsValid(mgr)) 
                {
                    // store the values

                    temp = "&proxytype=";
                    if(proxyType == DIRECT) temp += "DIRECT";
                    else temp += "MANUAL";

                    temp += "&proxyhost=" + proxySSL;
                    temp += "&proxyport=" + proxySSLPort;

                    String tempProxyOverride = noProxiesFor.toString();
                    // Vector.toString gives a bracketed, comma-separated form, so cutting between
                    // the brackets turns [hosta, hostb] into "hosta, hostb" for the proxyoverride
                    // field.
                    tempProxyOverride = tempProxyOverride.substring(tempProxyOverride.indexOf("[")+1, tempProxyOverride.indexOf("]")).trim();
                    temp += "&proxyoverride=" + tempProxyOverride;

                    // For a manual proxy the posted body looks like
                    // "&proxytype=MANUAL&proxyhost=px&proxyport=8080&proxyoverride=hosta, hostb".
                    server.sendByPost("storeProxySettings", temp);
                }
            }
            else
            {
                // store ProxyOverride since isProxySettingsValid() will
                // validate only proxyType and proxyHost and Port
                temp = server.getParameter("proxyoverride");
                // Overrides are read only when the first test passed and the type is not DIRECT;
                // blank entries, as in "a,,b", are skipped.
                if(proxyType != DIRECT && temp != null && temp.trim().length() != 0) 
                {
                    StringTokenizer st = new StringTokenizer(temp, ",");

                    while(st.hasMoreTokens()) 
                    {
                        String tempnoproxy = st.nextToken().toLowerCase().trim();
                        if(tempnoproxy.trim().length() != 0) 
                            noProxiesFor.addElement(tempnoproxy);
                    }
                }
            }
        }
        else {

            // Non-automatic path: host and port come from the plugin's proxy list, and bypass
            // entries come from its bypass property.
            String pluginProxyFor = System.getProperty("javaplugin.proxy.config.list");
            extractSSLProxyHostAndPort(pluginProxyFor);
        
            String pluginNoProxyFor = System.getProperty("javaplugin.proxy.config.bypass");
          
            if(proxyType != DIRECT && pluginNoProxyFor != null && pluginNoProxyFor.trim().length() != 0) 
            {
                StringTokenizer st = new StringTokenizer(pluginNoProxyFor, ",");

                while(st.hasMoreTokens()) 
                {
                    String tempnoproxy = st.nextToken().toLowerCase().trim();
                    if(tempnoproxy.trim().length() != 0) 
                        noProxiesFor.addElement(tempnoproxy);
                }
            }
        }
           
        System.out.println("Proxy override - " +  noProxiesFor.toString());
    }

    public void actionPerformed(ActionEvent e)
    {
        Object obj = e.getSource();
        // Each branch also checks the event source against the dialog's own button, so the same
        // command from another component is ignored.
        if ("OK".equals(e.getActionCommand())) {
            if(obj == pid.ok) {
                pid.setVisible(false);

                if(pid.direct.isSelected()) {  // Direct connection
                    proxyType = DIRECT;
                }
                else if(pid.manual.isSelected()) {  // manual proxy selection
                    proxyType = MANUAL;

                    // Get the SSL proxy information
                    proxySSL = pid.proxyHost.getText();
                    // The host text is kept as typed; a non-numeric port only logs and sets 0.
                    try {
                        proxySSLPort = Integer.parseInt(pid.proxyPort.getText());
                    }
                    catch(NumberFormatException nfe) {
                        proxySSLPort = 0;
                        System.out.println("Invalid SSL proxy host: " + nfe);
                    }

                    // Get the no proxy information
                    String noProxy = pid.noProxy.getText();
                    // Entries are appended to whatever the list already holds.
                    if(noProxy != null && noProxy.trim().length() != 0) {
                        StringTokenizer st = new StringTokenizer(noProxy, ",");
                        while(st.hasMoreTokens()) {
                            String tempnoproxy = st.nextToken().toLowerCase().trim();
                            if(tempnoproxy.trim().length() != 0)
                                noProxiesFor.addElement(tempnoproxy);
                        }
                    }    
                }
                else if(pid.auto.isSelected()) {
                    // get proxy information from URL
                    String tempproxy = BrowserProxyInfo.parsePACFile(pid.autoURL.getText());
                    System.out.println(tempproxy);
                    // The PAC result is read as either DIRECT or a PROXY list; any other answer
                    // leaves proxyType and the host fields unchanged.
                    if(tempproxy.equalsIgnoreCase("DIRECT"))
                        proxyType = DIRECT;
                    else if(tempproxy.startsWith("PROXY")) {
                        proxyType = MANUAL;
                        if(tempproxy.length() > 5) {
                            // Trace for "PROXY px:8080; DIRECT": dropping the keyword gives "
                            // px:8080; DIRECT", cutting at the first semicolon gives " px:8080",
                            // and splitting at the last colon gives host "px" and port 8080.
                            tempproxy = tempproxy.substring(5);

                            // Only the first entry is used
                            int index = tempproxy.indexOf(";");
                            
                            if(index < 0)
                                index = tempproxy.length();

                            tempproxy = tempproxy.substring(0, index);

                            // Extract only the proxy host and its value
                            index = tempproxy.lastIndexOf(":");
                            // Without a colon the index is -1, so the whole entry becomes both the
                            // host and the port text, and the port ends up 0 unless that text is a
                            // number.
                            String tempport = tempproxy.substring(index+1);
                            proxySSL = tempproxy.substring(0, index < 0 ? tempproxy.length() : index).trim();
                            try {
                                proxySSLPort = Integer.parseInt(tempport);
                            }
                            catch(NumberFormatException nfe) {
                                System.out.println("Invalid SSL Proxy port");
                                proxySSLPort = 0;
                            }                            
                        }

                    }

                }
                // The help dialog is closed and dropped so that the next Help press builds a fresh
                // one.
                if(pihd != null) {
                    pihd.setVisible(false);
                    pihd = null;
                }
                // Called only after the fields are updated, so the constructor's re-test sees the
                // new values.
                pid.notifyAction();
            }
        }
        else if ("Cancel".equals(e.getActionCommand())) {
            if(obj == pid.cancel) {
                pid.setVisible(false);
                if(pihd != null) {
                    pihd.setVisible(false);
                    pihd = null;
                }
                pid.notifyAction();
            }
        }
        else if ("Help".equals(e.getActionCommand())) {
            if(obj == pid.help) {
                // Built lazily and reused on later Help presses until OK or Cancel clears it.
                if(pihd == null)
                    pihd = new ProxyInfoHelpDialog(new JFrame());
                pihd.show();
            }
        }
    }

    /**
     * Parses the plugin proxy list into proxySSL and proxySSLPort; it does nothing for DIRECT or
     * for a blank list.
     */
    private void extractSSLProxyHostAndPort(String tempproxy)
    {
        if(proxyType == DIRECT || 
           tempproxy == null || 
           tempproxy.trim().length() == 0) {
            return;
        }
        // Without "https" the list is taken as a single host:port, so "px:8080" gives px and 8080.
        // Otherwise the word https plus one separator character is skipped, so "http=a:80
        // https=b:443" gives b and 443.
        try {        
            // Test whether all proxies value
            if(tempproxy.indexOf("https") == -1) {
                // SSL proxy not provided - use all proxies values
                proxySSL = tempproxy.substring(0, tempproxy.indexOf(':')).trim();
                proxySSLPort = Integer.parseInt(tempproxy.substring(tempproxy.indexOf(':') + 1).trim());
            }
            else {
                tempproxy = tempproxy.substring(tempproxy.indexOf("https") + 6).trim();
                proxySSL = tempproxy.substring(0, tempproxy.indexOf(':')).trim();
                proxySSLPort = Integer.parseInt(tempproxy.substring(tempproxy.indexOf(':') + 1).trim());
            }
        }
        catch(IndexOutOfBoundsException ie) {
            // Parse failures are only logged; when the port parse fails, proxySSL may already hold
            // the new host while the port keeps its earlier value.
            System.out.println("Exception when reading proxy information from plugin - " + ie);
        }
        catch(NumberFormatException ne) {
            System.out.println("Exception when reading proxy information from plugin - " + ne);
        }
        catch(NullPointerException npe) {
            System.out.println("Exception when reading proxy information from plugin - " + npe);
        }
    }

    /**
     * True for any type other than DIRECT, which after construction means MANUAL.
     */
    public boolean getProxyMode() 
    {
        if(proxyType == DIRECT)
            return false;
        else
            return true;
    }
    
    public String getProxySSL() 
    {
        return proxySSL;
    }

    public int getProxySSLPort() 
    {
        return proxySSLPort;
    }

    public boolean inNoProxiesFor(String site)
    {
        Enumeration e = noProxiesFor.elements();
        String tmp;
        while(e.hasMoreElements()) {
            tmp = (String)e.nextElement();
            if(site.toLowerCase().endsWith(tmp.toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Tests the current settings by opening a connection. MANUAL goes through the proxy to
     * destHost:destPort and retries with an extra true argument after ProxyAuthNeededException;
     * other types connect straight to the gateway. Auth exceptions are only logged and leave
     * connection null, so the result is true only when a connection exists and its getconn is
     * non-null.
     */
    private boolean isProxySettingsValid(SClientMgr mgr)
    {
        Connection connection = null;
        if(proxyType == MANUAL)
        {
            try 
            {
                connection = new ProxySConn(proxySSLPort, proxySSL, destPort, destHost, mgr);
            }
            catch (ProxyAuthNeededException e)
            {
                try 
                {
                    connection = new ProxySConn(proxySSLPort, proxySSL, destPort, destHost, mgr, true);
                }
                catch (ProxyAuthNeededException e2)
                {
                    System.out.println("Invalid proxy information");
                }
                catch (ProxyAuthFailedException e3)
                {
                    System.out.println("Invalid proxy information");
                }
            }
            catch (ProxyAuthFailedException e2)
            {
                    System.out.println("Invalid proxy information");
            }
        }
        else {
            connection = new ProxySConn(destPort, destHost);
        }
        if((connection != null && connection.getconn() != null))
            return true;
        else
            return false;
    }
    /**
     * Keeps the dialog's state in step with whichever radio choice is selected.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if(pid.direct.isSelected())
            pid.setState(DIRECT);
        else if(pid.manual.isSelected())
            pid.setState(MANUAL);
        else if(pid.auto.isSelected())
            pid.setState(AUTO);
    }
}
