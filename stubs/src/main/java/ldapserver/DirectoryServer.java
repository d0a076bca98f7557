// Stand-in for the directory server of the platform: the LDAP server that holds the profiles.
// UnboundID's in-memory directory, listening on the host and port of java.naming.provider.url in
// the platform settings, holding the base DN of that URL, with the bind DN and password of
// java.naming.security.principal/credentials, and seeded from portal.ldif on the class path.
package ldapserver;

import com.meltatra.portalserver.util.SystemProperties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryServer {

    private static InMemoryDirectoryServer running = null;

    /**
     * Starts the directory of the settings and seeds it, or returns the one this JVM runs (the
     * profile service keeps its connections to it). The seed's entries sit below the parent of
     * its first entry; they are moved below the base DN of the settings.
     */
    public static synchronized InMemoryDirectoryServer start() throws Exception {
        if (running != null) {
            return running;
        }
        LDAPURL url = new LDAPURL(SystemProperties.get("java.naming.provider.url"));
        DN base = url.getBaseDN();

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName(url.getHost()), url.getPort(), null));
        config.addAdditionalBindCredentials(SystemProperties.get("java.naming.security.principal"),
                SystemProperties.get("java.naming.security.credentials"));
        // the profile attributes (iwtUser-role-at, iwtSession-destroySession-pv-al-...) are in
        // no schema
        config.setSchema(null);
        // entries hold only what the profile service writes (no entryUUID, timestamps...)
        config.setGenerateOperationalAttributes(false);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);

        Entry top = new Entry(base);
        top.addAttribute("objectclass", "top", "extensibleObject");
        RDN rdn = base.getRDN();
        for (int i = 0; i < rdn.getAttributeNames().length; i++) {
            top.addAttribute(rdn.getAttributeNames()[i], rdn.getAttributeValues()[i]);
        }
        server.add(top);

        LDIFReader in = new LDIFReader(DirectoryServer.class.getResourceAsStream("/portal.ldif"));
        DN seedBase = null;
        for (Entry e = in.readEntry(); e != null; e = in.readEntry()) {
            if (seedBase == null) {
                seedBase = e.getParsedDN().getParent();
            }
            RDN[] rdns = e.getParsedDN().getRDNs();
            List<RDN> dn = new ArrayList<RDN>(Arrays.asList(rdns).subList(0,
                    rdns.length - seedBase.getRDNs().length));
            dn.addAll(Arrays.asList(base.getRDNs()));
            e.setDN(new DN(dn));
            server.add(e);
        }
        in.close();

        server.startListening();
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.shutDown(true);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServer server = start();
        System.out.println("directory: " + SystemProperties.get("java.naming.provider.url")
                + ", " + server.countEntries() + " entries");
        Thread.currentThread().join();
    }
}
