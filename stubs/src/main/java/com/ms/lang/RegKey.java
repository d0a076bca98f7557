package com.ms.lang;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stand-in for the Microsoft VM's com.ms.lang.RegKey, the Windows registry.
 * Off Windows the registry is kept in the JDK's user preferences, under the
 * node "ms-registry/root&lt;n&gt;/" followed by the key's path with '\' read as
 * '/'. Opening a key that isn't there, and reading a value that isn't
 * there or isn't of the type asked, fail as they do in the registry.
 */
public class RegKey {
    private Preferences node;

    /**
     * @param root the number of the registry root the path starts from
     * @param path the key's path, parts separated by '\'
     * @param access the access asked for; the preferences allow all
     */
    public RegKey(int root, String path, int access) throws RegKeyException {
        String name = "ms-registry/root" + root + "/" + path.replace('\\', '/');
        try {
            Preferences user = Preferences.userRoot();
            if (!user.nodeExists(name)) {
                throw new RegKeyException("no registry key " + path);
            }
            node = user.node(name);
        } catch (BackingStoreException e) {
            throw new RegKeyException(e.toString());
        } catch (IllegalArgumentException e) {
            throw new RegKeyException(e.toString());
        }
    }

    public int getIntValue(String name) throws RegKeyException {
        String v = node.get(name, null);
        if (v == null) {
            throw new RegKeyException("no registry value " + name);
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new RegKeyException("registry value " + name + " is not a number");
        }
    }

    public String getStringValue(String name) throws RegKeyException {
        String v = node.get(name, null);
        if (v == null) {
            throw new RegKeyException("no registry value " + name);
        }
        return v;
    }

    public void setValue(String name, String value) throws RegKeyException {
        node.put(name, value);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            throw new RegKeyException(e.toString());
        }
    }
}
