/*
 * Checked exception signalling null or unknown client types, bad property keys and invalid store
 * sessions.
 */
package com.meltatra.portalserver.client;

public class ClientException extends Exception {

    public ClientException() {
    }

    public ClientException(String msg) {
        super(msg);
    }

}
