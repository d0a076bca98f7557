package netscape.security;

/**
 * Stand-in for the browser's netscape.security.Target, the base of the privilege targets
 * (UserTarget, and the Parameterized*Target classes of the project).
 */
public class Target {
}
