package com.meltatra.portalserver.gateway.connectionhandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *DomainWebProxy is for domain/webproxy configuration.
 */

public class DomainWebProxy{
    private String domain = null;

    private String domainWebProxy = null;

    private Set subdomainsHash = new HashSet();

    private Map subdomainWebProxiesHash = new HashMap();

    private String defaultSubdomainWebProxy = null;

    public static final int NEED_TRANSLATE = 0;
    public static final int IN_DOMAIN = 1;
    public static final int NOT_IN_DOMAIN = 2;

    public DomainWebProxy(){}

    public int checkFQ(String host, StringBuffer retURL) {
        if ((host != null) && (domain != null) ) {            
            host = host.toLowerCase();
            if (domain.equals(new String(new StringBuffer(".").append(host).toString())) ){
                if (domainWebProxy != null){
                    retURL.append(domainWebProxy);
                }
                return NEED_TRANSLATE; 
                                
            } else if (host.endsWith(domain)) {
                                                                
                String newhost = host.substring(0, host.length()-domain.length());
                int ret = checkNonFQ(newhost, true, retURL);
                if (ret == IN_DOMAIN) {
                    if (domainWebProxy != null) {
                        retURL.append(domainWebProxy);
                    } 
                }
                return ret;
            } else {
                // host not in domain pattern                                
                return NOT_IN_DOMAIN;
            }
        } else {
            return NOT_IN_DOMAIN;
        }
        
    }

    public int checkNonFQ(String host, boolean lastdot, StringBuffer retURL) {
        if (host == null) return NOT_IN_DOMAIN;
        if (host.length() == 0) return NOT_IN_DOMAIN;


        int idx = host.indexOf("."); // check to see if subdomain exists                            
        if (idx == -1) {            
            if (domainWebProxy != null) {
                retURL.append(domainWebProxy);
            }        
            return NEED_TRANSLATE;
        } else {            
            if ((idx != 0) && (idx != (host.length()-1))) { // not the first char or the last char                
                String subdom = host.substring(idx+1); // subdomain deprived of the first level
                if (subdomainsHash.contains(subdom)) { // subdomain in the list
                    String tmp =(String) subdomainWebProxiesHash.get(subdom);
                    if (tmp != null) {
                        retURL.append(tmp); // use the subdomain's web proxy                    
                    } else {
                        if (domainWebProxy != null) {
                            retURL.append(domainWebProxy);                    
                        }
                    }
                    return NEED_TRANSLATE; 
                } else if (lastdot && subdomainsHash.contains("*")){
                    // the wildcard exists
                    String tmp =(String) subdomainWebProxiesHash.get("*");
                    if (tmp != null) {
                        retURL.append(tmp); // wildcard web proxy
                    } else {
                        if (domainWebProxy != null) {
                            retURL.append(domainWebProxy);
                        }                                         
                    }
                    return NEED_TRANSLATE;
                } else {// subdomain not in the list yet and no wildcard
                    return IN_DOMAIN;
                }
            } else { // . is the first char, or the last char
                return NOT_IN_DOMAIN;
            }            
        }

    } 

    public boolean containHost(String hostname) {
        if (domain == null) {
            return false;
        }
        
        return hostname.toLowerCase().endsWith(this.domain);
    }

    /**
     * @return the value of <code>defaultSubdomainWebProxy</code> field.
     */
    public String getDefaultSubdomainWebProxy() {
        return defaultSubdomainWebProxy;
    }
     
    /**
     * @return the value of <code>domain</code> field.
     */
    public String getDomain() {
        return domain;
    }
     
    /**
     * @return the value of <code>domainWebProxy</code> field.
     */
    public String getDomainWebProxy() {
        return domainWebProxy;
    }

    /**
     * This method returns the sub-domain of the given host when the host is
     * in the domain specified. If the domain doesn't match the host, null
     * will be returned.
     * 
     * @param host
     *                host name
     * @return the sub-domain of the given host.
     */
    public String getSubdomain(String host) {
        if (host == null) { 
            return null;
        }
        if (domain == null) {
            return null;
        }
        if (host.toLowerCase().endsWith(this.domain)) {
            String noprefix = host.substring(0, host.length() - domain.length());
            int idx = noprefix.lastIndexOf('.');
            if (idx == -1){  // no '.' in the sub-domain
                return "";
            } 
            else {
                if (idx + 1 == noprefix.length()) { 
                    return null; // the domain is directly '.domainval...'
                } else {
                    return noprefix.substring(idx + 1);
                }
            }
        } else {
            return null;
        }       
    }


    public String getWebProxy(String hostname, boolean exactmatch){
        String ret = (String)subdomainWebProxiesHash.get(hostname.toLowerCase());                            
        if (ret != null) {
            return ret;
        }
        if (!exactmatch) return null;
        
        if (hasSubdomain(hostname, false)){
            return domainWebProxy;
        }
                            
        ret = (String)subdomainWebProxiesHash.get("*");
        if (ret != null) {
            return ret;
        } 
        return domainWebProxy;   
    }

    public boolean hasSubdomain(String hostname, boolean wildcard){
        if (hostname == null) {
            return false;
        }
        
        // with wildcard set, a configured "*" matches every subdomain
        if (!wildcard || (!subdomainsHash.contains("*")) ) {
            return subdomainsHash.contains(hostname.toLowerCase());
        } else {
            return true;
        }
    }
    
    public void setDomainWebProxy(String value) {
        if (value != null) {
            for (StringTokenizer st = new StringTokenizer(value.toLowerCase()); st.hasMoreTokens();) {
                domain = st.nextToken();
                // domain should start with a dot unless it is the wildcard
                if ((!domain.startsWith("."))&&(!domain.equals("*"))) {
                    domain = new StringBuffer(".").append(domain).toString();
                }
                if (st.hasMoreTokens()) {
                    domainWebProxy = st.nextToken();
                }
                break;
            }
        }
    }

    public void setSubdomainWebProxies(String value){
        if (value == null) return;
        boolean first = true;
        for (StringTokenizer st = new StringTokenizer(value, "|");
            st.hasMoreTokens();) {
            for (StringTokenizer st2 = new StringTokenizer(st.nextToken().toLowerCase()); st2.hasMoreTokens();) {
                String subdomain = st2.nextToken();
                subdomainsHash.add(subdomain);
                if (st2.hasMoreTokens()){
                    String tmp = st2.nextToken();
                    subdomainWebProxiesHash.put(subdomain, tmp);
                    if (first) {
                        defaultSubdomainWebProxy = tmp;
                    }
                }   
                break;
            }
            if (first) {
                first = false;
            }
        }
    }    

}
