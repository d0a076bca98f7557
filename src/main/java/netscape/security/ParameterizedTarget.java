/*
 * UserTarget subclass whose constructors store nothing and whose methods ignore their inputs, so
 * every instance behaves alike however it was built.
 */
package netscape.security;

public class ParameterizedTarget extends UserTarget {

    public ParameterizedTarget() {

    }

    public ParameterizedTarget(String s, Principal principal, int i1, String s6, String s1, String s2) {
   
    }

    public ParameterizedTarget(String s, Principal principal, int i1, String s6, String s1, String s2, String s3) {
   
    }

    
    public String getDetailedInfo(Object obj) {
        return "";
    }

    // Stub: always hands out the same privilege.
    public Privilege enablePrivilege(Principal principal, Object obj) {
	return new Privilege(1, 1);
    }

    /**
     * Returns a fresh Privilege(1, 1) even when the principal array is null or empty, since it is
     * never read.
     */
    public Privilege checkPrivilegeEnabled(Principal principal[], Object obj) {
	return new Privilege(1, 1);
    }

}
