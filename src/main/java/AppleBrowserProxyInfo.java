/**
 * Reads proxy settings from JVM system properties once, in the constructor, and exposes them
 * through getters. A non-empty proxyHost property turns proxy mode on and brings in proxyPort and
 * http.nonProxyHosts. The warning flag is raised when the no-proxy list lacks either localhost or
 * 127.0.0.1. Any failure while reading resets to no proxy, a null host and port 0.
 */
public class AppleBrowserProxyInfo 
{

    private static final String	sccsID = "@(#)AppleBrowserProxyInfo.java\t1.1 01/01/30 Example Vendor, Ltd.";

	private String	proxyHost = null;
	private int	proxyPort = 0;
	private boolean	useProxy = false;
	private boolean	needWarning = false;

    public AppleBrowserProxyInfo() 
	{
		try {
			String noProxies = null;
		
			proxyHost = System.getProperty("proxyHost");
			if (proxyHost != null && proxyHost.length() > 0) {
				useProxy = true;
				// A missing or non-numeric proxyPort throws here, so control jumps to a catch
				// block, which turns proxy mode off and skips the warning check below.
				proxyPort = Integer.parseInt(System.getProperty("proxyPort"));
				noProxies = System.getProperty("http.nonProxyHosts");
			}
			// If we set useProxy, and the no proxies string doesn't 
			// seem to include localhost, get a warning dialog.
			if (useProxy && 
			    (noProxies == null || 
			     noProxies.indexOf("localhost") == -1 || 
				 noProxies.indexOf("127.0.0.1") == -1))
				needWarning = true;

		} catch (NullPointerException ne) {
			System.out.println("Netlet MRJ no proxy");
			useProxy = false;
			proxyHost = null;
			proxyPort = 0;
		} catch (Exception e) {
			System.out.println("Netlet MRJ Exception getting proxy info:" + e);
			useProxy = false;
			proxyHost = null;
			proxyPort = 0;
		}
		if (useProxy)
			System.out.println("Netlet Got MRJ proxy:" + proxyHost + " on port:" + proxyPort);
    }

	public String getProxyHost() 
	{
		return proxyHost;
	}

	public boolean getProxyMode() 
	{
		return useProxy;
	}

	public int getProxyPort() 
	{
		return proxyPort;
	}

	public boolean needProxyWarning()
	{ 
		return needWarning; 
	}

} // AppleBrowserProxyInfo
