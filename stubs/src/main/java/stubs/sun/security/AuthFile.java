/*
 * Stand-in for the old JSSE's sun.security.AuthFile (JDK 17 can't hold that name): the passphrase
 * of a keystore, from the system property user.keystore.pass, else asked on the console.
 */
package stubs.sun.security;

import java.io.Console;

public class AuthFile {

    public AuthFile() {
    }

    /** The passphrase at the index (there is one, index 0), or null when there is none. */
    public char[] getPassphrase(int index) {
        String pass = System.getProperty("user.keystore.pass");
        if (pass != null) {
            return pass.toCharArray();
        }
        Console console = System.console();
        return console == null ? null : console.readPassword("Keystore passphrase: ");
    }
}
