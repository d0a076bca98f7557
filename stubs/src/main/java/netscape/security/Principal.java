package netscape.security;

/**
 * Stand-in for the browser's netscape.security.Principal (the signer of code that asks for a
 * privilege); the project's targets only pass it along.
 */
public class Principal {
}
