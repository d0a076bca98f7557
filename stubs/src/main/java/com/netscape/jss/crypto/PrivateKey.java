/*
 * Stand-in for JSS's com.netscape.jss.crypto.PrivateKey (the Netscape security library for Java):
 * only its key types, which name the JDK KeyFactory algorithm that reads an imported key.
 */
package com.netscape.jss.crypto;

public interface PrivateKey extends java.security.PrivateKey {

    final class Type {

        public static final Type RSA = new Type("RSA");

        private final String algorithm;

        private Type(String algorithm) {
            this.algorithm = algorithm;
        }

        /** The JDK algorithm name of this key type. */
        public String toString() {
            return algorithm;
        }
    }
}
