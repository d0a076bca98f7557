/*
 * Reads and replaces attributes of one LDAP entry through JNDI. init copies the environment and
 * requires a provider URL. connect opens the directory context that read, write and validReference
 * use, and close drops it. read and write both search with the filter in the scope set by
 * setSearchScope, then act on the first entry found.
 */
package com.meltatra.portalserver.profile.xds;

import com.meltatra.portalserver.profile.service.ExternalDataStoreConnectException;
import com.meltatra.portalserver.profile.service.ExternalDataStoreConnector;
import com.meltatra.portalserver.profile.service.ExternalDataStoreInitException;
import com.meltatra.portalserver.profile.service.ExternalDataStoreReadException;
import com.meltatra.portalserver.profile.service.ExternalDataStoreReferenceException;
import com.meltatra.portalserver.profile.service.ExternalDataStoreWriteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Attributes kept in an external LDAP directory, reached through JNDI with
 * the environment that the profile service builds from the iwtExtLdap-*
 * attributes. The entry is the one found by the filter under the base DN.
 */
public class JNDIDataStoreConnector implements ExternalDataStoreConnector {

    private Hashtable env;
    private int scope = SearchControls.SUBTREE_SCOPE;
    private DirContext ctx;

    public void init(Hashtable initParams) throws ExternalDataStoreInitException {
        if (initParams == null || initParams.get("java.naming.provider.url") == null) {
            throw new ExternalDataStoreInitException("no directory URL");
        }
        // Copied, so later changes to the caller's table don't reach the context that connect
        // builds.
        env = (Hashtable) initParams.clone();
    }

    public void connect() throws ExternalDataStoreConnectException {
        try {
            // read, write and validReference all go through this context, so connect must come
            // before them.
            ctx = new InitialDirContext(env);
        } catch (NamingException e) {
            throw new ExternalDataStoreConnectException(e.toString());
        }
    }

    public void close() throws ExternalDataStoreConnectException {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new ExternalDataStoreConnectException(e.toString());
        } finally {
            // Cleared even when closing fails, so the next connect starts with a fresh context.
            ctx = null;
        }
    }

    /** 0 object, 1 one level, 2 subtree, as SearchControls. */
    public void setSearchScope(int scope) throws ExternalDataStoreReferenceException {
        // The accepted values are those of SearchControls' OBJECT_SCOPE, ONELEVEL_SCOPE and
        // SUBTREE_SCOPE; the field starts at subtree.
        if (scope < 0 || scope > 2) {
            throw new ExternalDataStoreReferenceException("bad search scope " + scope);
        }
        this.scope = scope;
    }

    private SearchResult find(String filter, String[] attrnames) throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(scope);
        sc.setReturningAttributes(attrnames);
        // The empty name searches from the entry the context itself is bound to.
        NamingEnumeration results = ctx.search("", filter, sc);
        try {
            // Only the first match is used and null means no match; the finally closes the
            // enumeration whether or not a result was taken.
            return results.hasMore() ? (SearchResult) results.next() : null;
        } finally {
            results.close();
        }
    }

    public Enumeration[] read(String[] attrnames, String filter, boolean binaryData)
            throws ExternalDataStoreReadException {
        try {
            SearchResult entry = find(filter, attrnames);
            Enumeration[] values = new Enumeration[attrnames.length];
            for (int i = 0; i < attrnames.length; i++) {
                Vector v = new Vector();
                // No entry, or no such attribute on it, gives an empty Enumeration at that index,
                // so the result holds one Enumeration per requested name, in the same order.
                Attribute a = (entry == null) ? null : entry.getAttributes().get(attrnames[i]);
                for (int j = 0; a != null && j < a.size(); j++) {
                    Object value = a.get(j);
                    // Byte values become UTF-8 text unless binaryData is set; for example, bytes
                    // 0x61 0x62 become "ab". String values pass through unchanged.
                    v.addElement(!binaryData && value instanceof byte[]
                        ? new String((byte[]) value, "UTF-8") : value);
                }
                values[i] = v.elements();
            }
            return values;
        } catch (Exception e) {
            throw new ExternalDataStoreReadException(e.toString());
        }
    }

    public String getEscapeChar() throws ExternalDataStoreReferenceException {
        return "\\";
    }

    public boolean validReference(String dn, String attrname)
            throws ExternalDataStoreReferenceException {
        try {
            // A successful read of the entry gives true; only a name not found gives false, and
            // any other directory error is thrown.
            ctx.getAttributes(dn, new String[] {attrname});
            return true;
        } catch (NameNotFoundException e) {
            return false;
        } catch (NamingException e) {
            throw new ExternalDataStoreReferenceException(e.toString());
        }
    }

    public void write(String[] attrnames, Enumeration[] values, String filter)
            throws ExternalDataStoreWriteException {
        try {
            // The empty array asks for no attributes back, because only the entry's name is
            // needed.
            SearchResult entry = find(filter, new String[0]);
            if (entry == null) {
                throw new ExternalDataStoreWriteException("no entry for " + filter);
            }
            ModificationItem[] mods = new ModificationItem[attrnames.length];
            for (int i = 0; i < attrnames.length; i++) {
                BasicAttribute a = new BasicAttribute(attrnames[i]);
                // A null or empty Enumeration gives an attribute with no values, which an LDAP
                // replace takes as removing the attribute.
                while (values[i] != null && values[i].hasMoreElements()) {
                    a.add(values[i].nextElement());
                }
                mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, a);
            }
            // The search result's name is relative to the context, so it can be passed straight to
            // modifyAttributes; all replacements go in this one call.
            ctx.modifyAttributes(entry.getName(), mods);
        } catch (ExternalDataStoreWriteException e) {
            // Rethrown as is, so the no-entry message isn't wrapped a second time by the general
            // catch below.
            throw e;
        } catch (Exception e) {
            throw new ExternalDataStoreWriteException(e.toString());
        }
    }
}
