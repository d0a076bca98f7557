package com.meltatra.portalserver.gateway.econnection;

/**
 * The fixed values of the netlet wire that both ends share: the version a
 * connection opens with, and the key under which the session id travels
 * (see {@link ESessionMsg} and {@link SessionCipherMsg}).
 */
public interface KeyConstants {
    /** the version message that opens every netlet connection */
    public static final String NETLET_VERSION = "RP1.0";

    /** the fixed RC5 key of the session id message */
    public static final String SESSION_ID_KEY = "SN1.0SN1.0SN1.0S";
}
