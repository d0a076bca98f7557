package com.meltatra.portalserver.gateway.eprox;

import com.meltatra.portalserver.gateway.econnection.RC5Cipher;
import com.meltatra.portalserver.gateway.econnection.SessionCipherMsg;

import java.io.DataInputStream;
import java.util.Properties;

/** 
 * The SessionRequest class encapsulates a session ID.
 */

public class SessionRequest extends SessionCipherMsg {
    /* Session ID */
    private String sessionID;

    /* Empty request */
    public SessionRequest () {
    }

    /**
     * sessionID stays null until readMsg or a setter fills it.
     */
    public SessionRequest (RC5Cipher rc5c) {
        super(rc5c);
    }

    /* Construct a SessionCipherMsg using id as the session ID */
    public SessionRequest (String id, RC5Cipher rc5c) {
        // getBytes and new String both use the platform default charset, so the round trip depends
        // on both ends sharing it.
        super(id.getBytes(), id.getBytes().length, rc5c);
        this.sessionID = new String(id);
    }

    public SessionRequest (byte data[], int len, RC5Cipher rc5c) {
        super(data, len, rc5c);
        // sessId is the byte form filled in by the superclass constructor.
        this.sessionID = new String(sessId);
    }

    /* Stub method */    
    public byte[] getCertificate(){
        return null;
    }

    /* Stub method */    
    public Properties getNetworkInfo() {
        return null;
    }

    /* Get the session ID */
    public String getSessionID() {
        return(sessionID);
    }
 
    public byte[] getSessionIDBytes() {
        return(super.getSessionId());
    }

    /* Read in a SessionCipherMsg from the DataInputStream and set the 
     * session ID.  Returns 0 for success, -1 otherwise.
     */
    public int readMsg(DataInputStream dis){
        // Any nonzero result from the superclass becomes -1, and the string ID is cleared.
        int rc = super.readMsg(dis);
        if (rc == 0)
            this.sessionID = new String(sessId);
        else {
            this.sessionID = null;
            rc = -1;
        }
        return(rc);
    }

    /* Set the session ID */
    public void setSessionID(String id) {
        this.sessionID = new String(id);
        // Keeps the string and byte forms of the ID in step; setSessionIDBytes does the same from
        // the bytes.
        sessId = id.getBytes();
    }

    public void setSessionIDBytes(byte data[], int len) {
        super.setSessionId(data, len);
        this.sessionID = new String(sessId);
    }
 
}
