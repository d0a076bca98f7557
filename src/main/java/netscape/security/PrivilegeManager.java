/*
 * Both static methods ignore their argument and do nothing when called.
 */
package netscape.security;

public final class PrivilegeManager
{
    public static void enablePrivilege(String p)
    {
    }

    public static void disablePrivilege(String p)
    {
    }
}
