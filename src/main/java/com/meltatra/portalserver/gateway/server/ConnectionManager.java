package com.meltatra.portalserver.gateway.server;

import java.net.Socket;

/**
 * Management of a collection connections is performed by this interface.
 * It is up to the implementation to determine the type of connection
 * ie. SSL, HTTP, strict TCP/IP, etc.
 */
public abstract class ConnectionManager {
    
    private String _name;
        
    public ConnectionManager() {
    }
    
    /**
     * Returns the Name of the Connection Manager, this is used for error
     * handling and event logging.
     * @return Name of the ConnectionManager
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the Name of the ConnectionManager.
     */
    public void setName(String name) {
        _name = name;
    }
    
    /**
     * Handle a given client connection.
     * @param socket Socket of the accepted connection.
     * @param connectionID Unique ID of this connection (usually incremented for each connection).
     * @param clientIP Four byte IPv4 address of the client, or null.
     */
    public abstract void acceptConnection(Socket socket, Integer connectionID, byte[] clientIP);
    
    /**
     * Start listening for client connections.
     */
    public abstract void listen();
}
