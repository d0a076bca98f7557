/*
 * Map-like privilege table that holds no entries: size is zero, it reports empty, and lookups and
 * removals build a new Privilege(1, 1).
 */
package netscape.security;

import java.util.Enumeration;

public final class PrivilegeTable {
    
    public int size() {
	return 0;
    }

    public boolean isEmpty() {
	return true;
    }

    /**
     * Returns null rather than an empty enumeration, as elements() does, so iterating callers need
     * a null check.
     */
    public Enumeration keys() {
	return null;
    }

    public Enumeration elements() {
	return null;
    }

    public String toString() {
	return "";
    }

    // Stub: lookups always yield the same privilege.
    public Privilege get(Object obj) {
        return new Privilege(1, 1);
    }

    public Privilege get(Target target) {
        return new Privilege(1, 1);
    }

    /**
     * Hands back the given privilege without storing it, so a later get does not return it.
     */
    public synchronized Privilege put(Object obj, Privilege privilege) {
        return privilege;
    }

    public synchronized Privilege put(Target target, Privilege privilege) {
        return privilege;
    }

    public synchronized Privilege remove(Object obj) {
        return new Privilege(1, 1);
    }

    public synchronized Privilege remove(Target target) {
        return new Privilege(1, 1);
    }

    public synchronized void clear() {

    }

    public Object clone() {
        return new PrivilegeTable();
    }

}
