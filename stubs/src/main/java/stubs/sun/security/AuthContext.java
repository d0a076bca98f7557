/*
 * Stand-in for the old JSSE's sun.security.AuthContext (JDK 17 can't hold that name): the key and
 * trust material of SSL sockets; the default one is the JDK's default TLS context.
 */
package stubs.sun.security;

import javax.net.ssl.SSLSocketFactory;

public class AuthContext {

    private final SSLSocketFactory factory;

    private AuthContext(SSLSocketFactory factory) {
        this.factory = factory;
    }

    public static AuthContext getDefault() {
        return new AuthContext((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /** The index of the keystore passphrase in the AuthFile. */
    public static int getPassphraseIndex() {
        return 0;
    }

    public SSLSocketFactory getSocketFactory() {
        return factory;
    }
}
