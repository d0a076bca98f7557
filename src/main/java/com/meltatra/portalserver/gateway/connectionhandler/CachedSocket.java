package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * CachedSocket implements a network socket that is cached 
 * for subsequent use.
 *
 */
public class CachedSocket implements TimerClient {
    // Socket timeout values
    private final static int KEEP_ALIVE_TIMEOUT = 15000;
    
    // Socket states
    public final static int IDLE = 0; //timer is on
    public final static int ACTIVE = 1; // timer is off
    public final static int CLOSED = 2; 
        
    // Type of socket
    private String _socketType;
    
    // State of the socket
    private int _state = IDLE;
    
    // Inputstream from the socket
    private CSBufferedInputStream _inputStream = null;
    
    // Reference to the owning connection cache
    private SocketCache _socketCache = null;
    
    // Underlying socket
    private Socket _socket = null;
    
    // Timer
    private Timer _timer = null;

    private int _timeout = 0;
    
    /**
     * Constructor
     *
     * @param s Underlying socket
     *
     * @exception IOException when it cannot open the InputStream
     */
    public CachedSocket(Socket s) throws IOException {
        _state = IDLE;
        
        // Set the original socket
        _socket = s;
        
        // Create a new inputstream and wrap it in a BufferedInputStream
        _inputStream =
        new CSBufferedInputStream(_socket.getInputStream());
        
        // Set the owner of the connection
        _inputStream.setSocket(this);
    }
    
    /**
     * Closes and releases resources associated with this socket
     *
     * @exception IOException when it cannot close InputStream
     */
    public synchronized void close() throws IOException {
        
        if (_state != CLOSED) {
            if (GWDebug.debug.debugEnabled())
                GWDebug.debug.message(
                    "Closing CachedSocket[" + this.toString() + "]");
            
            setClosed();    
            IOException closeError = null;
            if (_inputStream != null) {
                // Release it
                try {
                    _inputStream.close();
                } catch (IOException e) {
                    closeError = e;
                }
                _inputStream = null;
            }
            
			if (_timer != null) {
                _timer.stopTimer();
            }

            // Remove socket from cache
            if (_socketCache != null) {
                _socketCache.removeSocket(this);
            }
            
	    if (_socket != null) {
		try {
		    _socket.close();
		} catch (IOException e1) {
		} finally {
	            _socket = null;
		}
	    }

            if (closeError != null) {
                throw closeError;
            }
        }
    }
    
    /**
     * Returns the connected host's address.
     *
     * @return Returns the internet address
     *
     * @exception Throws None
     */
    public InetAddress getInetAddress() {
        return (_socket.getInetAddress());
    }
    
    /**
     * Returns the inputstream for the socket
     *
     * @return Returns the inputstream
     *
     * @exception Throws None
     */
    public CSBufferedInputStream getInputStream() {
        return _inputStream;
    }
    
    /**
     * Returns the local address to which the socket is bound.
     *
     * @return Returns the local address
     *
     * @exception Throws None
     */
    public InetAddress getLocalAddress() {
        return _socket.getLocalAddress();
    }
    
    /**
     * Returns the local port to which the socket is bound.
     *
     * @return Returns the local port
     *
     * @exception Throws None
     */
    public int getLocalPort() {
        return _socket.getLocalPort();
    }
    
    /**
     * Returns the output stream for the socket
     *
     * @return Returns the output stream
     *
     * @exception IOException when it cannot open OutputStream
     */
    public OutputStream getOutputStream() throws IOException {
        return _socket.getOutputStream();
    }
    
    /**
     * Returns the port number specified by the connecting server program
     *
     * @return Returns the port number
     *
     * @exception Throws None
     */
    public int getPort() {
        return _socket.getPort();
    }
    
    /**
     * Returns the connection cache that owns this underlying socket
     *
     * @return Returns the connection cache
     *
     * @exception Throws None
     */
    public SocketCache getSocketCache() {
        return _socketCache;
    }
    
    /**
     * Returns the state of the socket
     *
     * @return Returns the sockets current state
     *
     * @exception Throws None
     */
    public synchronized int getState() {
        return _state;
    }
    
    /**
     * Returns the socket type
     *
     * @return Returns the socket type
     *
     * @exception Throws None
     */
    public String getType() {
        return _socketType;
    }
    
    /**
     * Sets the socket state to active
     *
     * @exception Throws None
     */
    public synchronized void setActive() {
        _state = ACTIVE;
        _timeout = 0;
        
		if (_timer != null) {
            _timer.stopTimer();
            _timer = null;
        }
    }
    
    /**
     * Sets the socket state to closed
     *
     * @exception Throws None
     */
    public synchronized void setClosed() {
        _state = CLOSED;
    }
    
    /**
     * Sets the socket state to Idle, used for cache
     *
     * @exception Throws None
     */
    public synchronized void setIdle() {
        // use the factory's timeout
        _timeout = CachedSocketFactory._timeout;
        if (_timer != null) {
            _timer.stopTimer();
            _timer = null;
        }

        _timer = new Timer(this, _timeout);
        
        _state = IDLE;
    }
    
    /**
     * Sets the reference of the socket cache that owns this socket
     *
     * @param sc Reference to the socket cache that owns this socket
     *
     * @exception Throws None
     */
    public void setSocketCache(SocketCache sc) {
        _socketCache = sc;
    }
    
    /**
     * Sets the socket timeout
     *
     * @param secs socket timeout in seconds
     *
     * @exception Throws None
     */
    public synchronized void setTimeout(int secs) {
		_timeout = (secs * 1000);
    }
    
    /* Sets the socket type
     * 
     * @param socketType type of the socket
     */
    public void setType(String socketType) {
        _socketType = socketType;
    }
    
    /**
     * Called when the timer times out
     *
     * @exception Throws None
     */
    public synchronized void timeOut() {
        if (GWDebug.debug.debugEnabled())
            GWDebug.debug.message("CachedSocket[" + this.toString() + "] timer timed out");
        
        _timer = null;
        
        // If socket is not busy, close the socket
        try {
            if (_state == IDLE || _state == CLOSED) 
            {
                if (GWDebug.debug.debugEnabled())
                    GWDebug.debug.message("CachedSocket[" + this.toString() + "]: Timer closing socket " + _state);
    
                // Close the socket
                close();
            }
        } catch (IOException e) {
            GWDebug.debug.message("Exception when CachedSocket[" + this.toString() + "] timedout", e);
        }
    }
    
    /**
     * Converts this socket to a String
     *
     * @return This socket represented by a string
     *
     * @exception Throws None
     */
    public String toString() {
        return _socket.toString();
        
    }
}
