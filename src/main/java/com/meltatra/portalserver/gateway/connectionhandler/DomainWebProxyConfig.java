package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.PropertiesProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helper class to parse pre-defined lists of web proxies. It reads the
 * domain and subdomain list from the gateway configuration and uses it for
 * looking up preferred web proxies at runtime.
 */
public class DomainWebProxyConfig {
    /**
     * Static DomainWebProxy configuration.
     */
    private static DomainWebProxy DefaultDomainWebProxy =
                                                  new DomainWebProxy();

    /**
     * Entries after the first, in config order, excluding any whose domain is "*". Lookups stop at
     * the first entry that contains the host, so order matters.
     */
    private static List DomainWebProxiesList = new ArrayList();
    /**
     * Fallback proxy from a "*" entry; a later "*" entry overwrites an earlier one. Stays null if
     * there is none.
     */
    private static String wildCardWebProxy = null;

    public static final String DOMAINS_AND_SUBDOMAINS = "DomainsAndSubdomains";

    static {
        /* retrieve the list from gateway config */
        List appList = PropertiesProfile.getAppList(DOMAINS_AND_SUBDOMAINS);

        /**
         * process each proxy/domain mapping
         */
        int i = 0;
        // With an empty list the default DomainWebProxy keeps its unconfigured state and no other
        // entries exist.
        int listSize = appList.size();
        for (; i < listSize; i++) {
            /* split the domain web proxy and the subdomain web proxies */
            String dwp = null;
            String subdomains = "";
            String s = (String) appList.get(i);
            // Entry format is "proxy|subdomains", split at the first '|'. Without one, subdomains
            // stays the empty string.
            int index = s.indexOf('|');

            if (index == -1) {
                dwp = s;
            } else {
                dwp = s.substring(0, index);
                subdomains = s.substring(index + 1);
            }

            // The first entry always becomes the default, even if its domain is "*".
            if (i == 0) {
                // The first one is the default domain;
                DefaultDomainWebProxy.setDomainWebProxy(dwp);
                DefaultDomainWebProxy.setSubdomainWebProxies(subdomains);
            } else {
                DomainWebProxy newDwp = new DomainWebProxy();
                newDwp.setDomainWebProxy(dwp);
                newDwp.setSubdomainWebProxies(subdomains);
                if (newDwp.getDomain().equals("*")) {
                    wildCardWebProxy = newDwp.getDomainWebProxy();
                } else {
                    DomainWebProxiesList.add(newDwp);
                }
            }
        }
    }

  /**
   * Determines if the hostname is handled by one of the predefined DomainWebProxies.
   *
   * @param hostname the host name to be qualified.
   */
    public static boolean containHost(String hostname) {
        boolean status = false;
        String subdomain = null;
        int size = 0;

        // The default domain is checked first. The list is consulted only when the default does
        // not contain the host, and the wildcard never is.
        if (DefaultDomainWebProxy.containHost(hostname)) {
            subdomain = DefaultDomainWebProxy.getSubdomain(hostname);
            // Null subdomain means no match (false); empty means the host sits directly in the
            // domain (true).
            if (subdomain == null) {
                return status;
            } else if (subdomain.length() == 0) {
                return true;
            }
            status = DefaultDomainWebProxy.hasSubdomain(subdomain, true);
        } else {
            size = DomainWebProxiesList.size();
            for (int i = 0; i < size; i++) {
                DomainWebProxy dwp = (DomainWebProxy) DomainWebProxiesList.get(i);
                if (dwp.containHost(hostname)) {
                    subdomain = dwp.getSubdomain(hostname);
                    if (subdomain == null) {
                        return status;
                    } else if (subdomain.length() == 0) {
                        return true;
                    }
                    status = dwp.hasSubdomain(subdomain, true);
                    // Only the first containing entry decides; later entries are not tried.
                    break;
                }
            }
        }
        return status;
    }

  /**
   * @return default domain
   */
    public static String getDefaultDomain() {
        return DefaultDomainWebProxy.getDomain();
    }

  /**
   *
   * Returns the WebProxy for the specified hostname.
   *
   * @param hostname A hostname.
   *
   * @return the web proxy configured for the hostname, or null.
   */
    public static String getWebProxy(String hostname) {
        if (hostname == null) {
            return null;
        }

        // StringTokenizer skips empty tokens, so "a..b" and "a.b." both count as 2 labels.
        StringTokenizer st = new StringTokenizer(hostname, ".");
        int tokenCount = st.countTokens();
        String subdomain = null;
        if (hostname.startsWith(".")) {
            return null;
        // plain host name, not fully qualified
        } else if (tokenCount == 1) {
            // Bare host name: use the default subdomain proxy, or the default domain proxy if none
            // is set.
            subdomain = DefaultDomainWebProxy.getDefaultSubdomainWebProxy();
            subdomain = (subdomain == null ?
                        DefaultDomainWebProxy.getDomainWebProxy() : subdomain);
            return subdomain;
        } else if (tokenCount == 2) {
            // For "host.sub" only "sub" is looked up, as a subdomain of the default domain.
            st.nextToken();
            String secondOne = st.nextToken();

            // see if the hostname is supported by the
            // default application domain
            return DefaultDomainWebProxy.getWebProxy(secondOne, false);
        } else if (tokenCount > 2) {
            // check the default domain first
            if (DefaultDomainWebProxy.containHost(hostname)) {
                subdomain = DefaultDomainWebProxy.getSubdomain(hostname);
                if (subdomain == null) {
                    return null;
                } else if (subdomain.length() == 0) {
                    return DefaultDomainWebProxy.getDomainWebProxy();
                } else {
                    // there is a subdomain, look up its web proxy in the default DomainWebProxy
                    return DefaultDomainWebProxy.getWebProxy(subdomain, true);
                }
            } else {
                // Default domain, then list order, then the wildcard, which may be null.
                int size = DomainWebProxiesList.size();
                for (int i = 0; i < size; i++) {
                    DomainWebProxy dwp = (DomainWebProxy) DomainWebProxiesList.get(i);
                    if (dwp.containHost(hostname)) {
                        subdomain = dwp.getSubdomain(hostname);
                        if (subdomain == null) {
                            return null;
                        } else if (subdomain.length() == 0) {
                            return dwp.getDomainWebProxy();
                        } else {
                            return dwp.getWebProxy(subdomain, true);
                        }
                    }
                }
                // not matched, return wildCardWebProxy
                return wildCardWebProxy;
            }
        }   // endif (tokenCount > 2)

        // Reached only for an empty hostname (0 tokens).
        return null;
    }

    public static boolean hasSubdomainInDefaultDomain(String subdomain) {
        return DefaultDomainWebProxy.hasSubdomain(subdomain, false);
    }

    public static boolean inDefaultDomain(String hostname) {
        if (hostname == null) {
            return false;
        }

        boolean ret;
        // Names with at most two labels count as in the default domain without lookup; "" gives 0
        // tokens and so true.
        StringTokenizer st = new StringTokenizer(hostname, ".");
        int tokenCount = st.countTokens();

        if (hostname.startsWith(".")) {
            ret = false;
        } else if (tokenCount <= 2) {
            ret = true;
        } else {
            ret = DefaultDomainWebProxy.containHost(hostname);
        }

        return ret;
    }

  /**
   *
   * Checks whether a domain needs to be translated.
   *
   * @param domain                   a domain to be checked to see whether it
   *                                 needs to be translated before sent to Gateway
   *
   * @param sb                       a StringBuffer which will be filled
   *                                 with the web proxy it needs to be translated to
   *
   * @return a boolean indicating whether this domain needs to be
   * translated
   */
    public static boolean needTranslate(String domain, StringBuffer sb) {
        if (domain == null) {
            return false;
        }

        if (domain.regionMatches(true, 0, "localhost", 0, "localhost".length())
            || domain.regionMatches(true, 0, "127.0.0.1", 0, "127.0.0.1".length())) {
            return false;
        }

        if (domain.startsWith(".")) {
            return false;
        }

        StringTokenizer st = new StringTokenizer(domain, ".");
        // An empty domain has 0 tokens and takes the multi-part branch below.
        int tokenCount = st.countTokens();

        // checkFQ/checkNonFQ results: 0 = match, 1 = stop checking
        if (tokenCount == 1) { // single name like "paris"
            int ifqCheckValue;

            // Matching is done on the lower-cased name.
            domain = domain.toLowerCase();
            int size = DomainWebProxiesList.size();
            // Single names try the list before the default; multi-part names try the default
            // first. Results other than 0 or 1 move on to the next entry.
            for (int i = 0; i < size; i++) {
                DomainWebProxy dwp =
                    (DomainWebProxy) DomainWebProxiesList.get(i);
                ifqCheckValue = dwp.checkFQ(domain, sb);
                if (ifqCheckValue == 0) {
                    return true;
                } else if (ifqCheckValue == 1) {
                    return false;
                }
            }

            // check among subdomains in the default application domain
            String dwpString =
                DefaultDomainWebProxy.getDefaultSubdomainWebProxy();
            dwpString = (dwpString == null ?
                    DefaultDomainWebProxy.getDomainWebProxy() : dwpString);
            // If neither proxy is set, true is still returned with sb left untouched.
            if (dwpString != null) {
                sb.append(dwpString);
            }

            return true;
        } else { // name with more than one part
            int subCheckValue;
            int listCheckValue;

            domain = domain.toLowerCase();
            // sb is only appended to, never cleared, so callers should pass an empty buffer.
            subCheckValue = DefaultDomainWebProxy.checkFQ(domain, sb);
            if (subCheckValue == 0) {
                return true;
            } else if (subCheckValue == 1) {
                return false;
            }

            // cannot find in the default application domain's subdomains,
            // go thru the other domains.
            int size = DomainWebProxiesList.size();
            for (int i = 0; i < size; i++) {
                DomainWebProxy dwp = (DomainWebProxy)
                                     DomainWebProxiesList.get(i);
                listCheckValue = dwp.checkFQ(domain, sb);
                if (listCheckValue == 0) {
                    return true;
                } else if (listCheckValue == 1) {
                    return false;
                }
            }

            // find among the leading parts in the default application domain
            subCheckValue = DefaultDomainWebProxy.checkNonFQ(domain,
                                                             false, sb);
            // On 1 with a wildcard, sb receives the wildcard proxy, yet false is still returned.
            if (subCheckValue == 0) {
                return true;
            } else if (subCheckValue == 1 &&
                       wildCardWebProxy != null) {
                sb.append(wildCardWebProxy);
            }

            return false;
        } // end else if (tokenCount == 1)
    }
}
