/*
 * Subclass of ParameterizedTarget with the same fixed behavior: constructors ignore every argument
 * and keep no state, and getDetailedInfo returns an empty string.
 */
package netscape.security;

public class ParameterizedStringTarget extends ParameterizedTarget {

    public ParameterizedStringTarget() {

    }

    public ParameterizedStringTarget(String s, Principal principal, int i1, String s6, String s1, String s2, String s3) {
   
    }

    
    public String getDetailedInfo(Object obj) {
        return "";
    }

    // Stub: always hands out the same privilege.
    public Privilege enablePrivilege(Principal principal, Object obj) {
	return new Privilege(1, 1);
    }

    /**
     * Ignores the principals and object, returning a new Privilege(1, 1) on every call.
     */
    public Privilege checkPrivilegeEnabled(Principal principal[], Object obj) {
	return new Privilege(1, 1);
    }

}
