package netscape.security;

/**
 * Stand-in for the browser's netscape.security.UserTarget: a Target the user is asked about.
 */
public class UserTarget extends Target {
}
