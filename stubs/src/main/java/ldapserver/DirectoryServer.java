// Stand-in for the directory server of the platform: the LDAP server that holds the profiles.
// UnboundID's in-memory directory, listening on the host and port of java.naming.provider.url in
// the platform settings, holding the base DN of that URL, with the bind DN and password of
// java.naming.security.principal/credentials, and seeded from portal.ldif on the class path.
// Attribute types added to its schema are kept and read back (SchemaAdditions).
package ldapserver;

import com.meltatra.portalserver.util.SystemProperties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        config.addInMemoryOperationInterceptor(new SchemaAdditions());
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

    /**
     * Attribute types added to the schema (ipsadmin adds those of a component it imports). The
     * in-memory server refuses every change to its subschema subentry cn=schema; the added
     * definitions are kept here instead (an unreadable one or a name already there is refused as a
     * server does) and read back in the attributeTypes of cn=schema. Nothing checks entries
     * against them: schema checking stays off.
     */
    static class SchemaAdditions extends InMemoryOperationInterceptor {
        /** "( oid NAME 'name' ... )", as the directory servers of the time took it */
        private static final Pattern DEFINITION = Pattern.compile("\\(\\s*\\S+\\s+NAME\\s+'([^']+)'.*\\)\\s*", Pattern.DOTALL);

        private final Map<String, String> types = new LinkedHashMap<String, String>();

        public void processModifyResult(InMemoryInterceptedModifyResult result) {
            if (!isSchema(result.getRequest().getDN())) {
                return;
            }
            LDAPResult r = result.getResult();
            ResultCode code = ResultCode.SUCCESS;
            String message = null;
            synchronized (types) {
                Map<String, String> added = new LinkedHashMap<String, String>();
                for (Modification m : result.getRequest().getModifications()) {
                    if (!m.getAttributeName().equalsIgnoreCase("attributeTypes")
                            || m.getModificationType() != ModificationType.ADD) {
                        code = ResultCode.UNWILLING_TO_PERFORM;
                        message = "only attribute types can be added to the schema";
                        break;
                    }
                    for (String value : m.getValues()) {
                        Matcher d = DEFINITION.matcher(value);
                        if (!d.matches()) {
                            code = ResultCode.INVALID_ATTRIBUTE_SYNTAX;
                            message = "not an attribute type definition: " + value;
                            continue;
                        }
                        String name = d.group(1).toLowerCase();
                        if (types.containsKey(name) || added.containsKey(name)) {
                            code = ResultCode.ATTRIBUTE_OR_VALUE_EXISTS;
                            message = "attribute type " + d.group(1) + " is already defined";
                        }
                        added.put(name, value);
                    }
                }
                if (code == ResultCode.SUCCESS) {
                    types.putAll(added);
                }
            }
            result.setResult(new LDAPResult(r.getMessageID(), code, message, null, (String[]) null, null));
        }

        public void processSearchEntry(InMemoryInterceptedSearchEntry entry) {
            if (isSchema(entry.getSearchEntry().getDN())) {
                Entry e = entry.getSearchEntry().duplicate();
                synchronized (types) {
                    if (!types.isEmpty()) {
                        e.addAttribute("attributeTypes", types.values());
                    }
                }
                entry.setSearchEntry(e);
            }
        }

        private static boolean isSchema(String dn) {
            try {
                return new DN(dn).equals(new DN("cn=schema"));
            } catch (LDAPException e) {
                return false;
            }
        }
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
