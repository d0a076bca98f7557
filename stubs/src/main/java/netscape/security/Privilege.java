package netscape.security;

/**
 * Stand-in for the browser's netscape.security.Privilege: a permission (allowed, forbidden,
 * blank) held for a duration (scope, session, forever), as the project's targets build it.
 */
public class Privilege {
    private int permission;
    private int duration;

    public Privilege(int permission, int duration) {
	this.permission = permission;
	this.duration = duration;
    }
}
