package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * CSBufferedInputStream is a buffered stream that is aware of its data. If a
 * certain length is specified, the buffered stream will only return that
 * many bytes to the caller.
 *
 */
public class CSBufferedInputStream extends BufferedInputStream {
    // Our data length
    private int _expectedLength = 0;
    
    // Current number of bytes read
    private int _currentPos = 0;
    
    private boolean _keepAlive = false;
    // Reference to the connection if it needs to be released
    private CachedSocket _socket = null;
    
    /**
     * Constructor
     *
     * @param is Underlying inputstream
     *
     * @exception Throws None
     */
    public CSBufferedInputStream(InputStream is) {
        super(is);
    }
    
    /**
     * Constructor
     *
     * @param is Underlying inputstream
     * @param socket Reference to the cached connection
     * @param expectedLen Expected length
     *
     * @exception Throws None
     */
    public CSBufferedInputStream(InputStream is, CachedSocket socket,
                                 int expectedLen) {
        this(is);
        _socket = socket;
        _expectedLength = expectedLen;
    }
    
    /**
     * Returns the expected length
     *
     * @return Returns the expected length
     *
     * @exception Throws None
     */
    public int getLength() {
        return _expectedLength;
    }
    
    /**
     * Returns the current number of bytes read
     *
     * @return Returns the current number of bytes read
     *
     * @exception Throws None
     */
    public int getPos() {
        return _currentPos;
    }
    
    /**
     * Returns a reference to the connection
     *
     * @return Returns a reference to the connection
     *
     * @exception Throws None
     */
    public CachedSocket getSocket() {
        return _socket;
    }
    
    /**
     * Reads one byte.
     * Returns -1 once we've completed the read.
     *
     * @return Returns byte that was read
     *
     * @exception Throws None
     */
    public synchronized int read() {
        int value = -1;
        
        try {
            if (_expectedLength != -1) {
                // We ignore reads if we are at the end of the stream
                // and we are in Keep-Alive connection
                if ( (_currentPos == _expectedLength) 
                    && _keepAlive ) {
                    // read to end and return -1
                    readToEnd();
                    // reset to 0
                    _currentPos = 0;
                    _socket.setIdle();
                    value = -1;
                } else {
                    value = super.read();
                    
                    // increment position
                    _currentPos ++;
                    
                    // If we are at the end, release the connection
                    if (value == -1) {
                        _currentPos = 0;
                        
                        // release connection
                        if (_socket != null) {
                            try {
                                _socket.close();
                            } catch (IOException e) {
                            } finally {
                                _socket = null;
                            }
                        }
                    }
                }
            } else {
                // if we don't have content-length then this is last response
                value = super.read();
                // this is last response, always close socket
                // when we reach the end 
                if (value == -1) {
                    // we are at the end
                    // we always close CachedSocket
                    if (_socket != null) {
                        try {
                            _socket.close();
                        } catch (IOException e) {
                        } finally {
                            _socket = null;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Close the connection on an IOException
            _currentPos = 0;
            value = -1;
            if (_socket != null) {
                try {
                    _socket.close();
                } catch (IOException e1) {
                } finally {
                    _socket = null;
                }
            }
        }
        
        return value;
    }

    /**
     * Reads a buffer of bytes.
     * Returns -1 once we've completed the read.
     *
     * @return Returns bytes that was read
     *
     * @exception Throws None
     */
    public synchronized int read(byte[] buf, int offset, int len) {
        int retValue = -1;
        
        try {
            
            // We ignore reads if we are at the end of the stream
            // and we are in Keep-Alive connection
            if ((_expectedLength != -1)
                && (_currentPos == _expectedLength)
                && _keepAlive ) {
                // read to end and return -1
                readToEnd();
                // reset to 0
                _currentPos = 0;
                _socket.setIdle();
                retValue = -1;
                
            } else if (_expectedLength != -1) {
                // Make sure we aren't going to read beyond our 
                // expected buffer length
                if ((_currentPos + len) > _expectedLength) {
                    len = _expectedLength - _currentPos;
                }
                
                // Close connection if buffer length is zero
                if (len == 0) {
                    if (_socket != null) {
                        try {
                            _socket.close();
                        } catch (IOException e) {
                        } finally {
                            _socket = null;
                        }
                    }
                    retValue = -1;
                } else {
                    retValue = super.read(buf, offset, len);
                    
                    if (retValue != -1) {
                        // increment position
                        _currentPos += retValue;
                    } else {
                        if (_socket != null) {
                            try {
                                _socket.close();
                            } catch (IOException e) {
                            } finally {
                                _socket = null;
                            }
                        }
                    }
                }
            } else {
                // if we don't have content-length then this is last response
                
                // Close connection if buffer length is zero
                if (len == 0) {
                    // if we are at the end, always close
                    if (_socket != null) {
                        try {
                            _socket.close();
                        } catch (IOException e) {
                        } finally {
                            _socket = null;
                        }
                    }
                    retValue = -1;
                } else {
                    // read from buffer
                    retValue = super.read(buf, offset, len);
                    // if retValue == -1 then we have reached end
                    if (retValue == -1) {
                        // we are at the end
                        // we always close CachedSocket
                        if (_socket != null) {
                            try {
                                _socket.close();
                            } catch (IOException e) {
                            } finally {
                                _socket = null;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Close the connection on an IOException
            _currentPos = 0;
            retValue = -1;
            if (_socket != null) {
                try {
                    _socket.close();
                } catch (IOException e1) {
                } finally {
                    _socket = null;
                }
            }
        }
        
        return retValue;
    }

    /**
     * Reads to the end of the stream
     *
     * @exception Throws None
     */
    public synchronized void readToEnd() {
        if (_expectedLength != -1) {
            while (_currentPos < _expectedLength && this.read() != -1) {
                System.out.println("Reading to end of stream in readToEnd");
            }
        }
    }
    
    /*
     * Reset _keepAlive
     */
    public void setClosed() {
        _keepAlive = false;
    }

    /*
     * Set _keepAlive
     */
    public void setKeepAlive() {
        _keepAlive = true;
    }
    
    /**
     * Sets the expected length
     *
     * @param len The expected length
     *
     * @exception Throws None
     */
    public void setLength(int len) {
        _expectedLength = len;
        _currentPos = 0;
    }

    /**
     * Sets connection
     *
     * @param s Reference to the connection
     *
     * @exception Throws None
     */
    public void setSocket(CachedSocket s) {
        _socket = s;
    }
    
    /**
     * Skips the specified number of bytes
     *
     * @param n Skip n number of bytes
     *
     * @return Returns number of bytes that was skipped
     *
     * @exception Throws None
     */
    public synchronized long skip(long n) {
        long retVal = 0;
        try {
            retVal = super.skip(n);
            _currentPos += retVal;
        } catch (IOException e) {
            // Close the connection on an IOException
            if (_socket != null) {
                try {
                    _socket.close();
                } catch (IOException e1) {
                } finally {
                    _socket = null;
                }

            }
        }
        return retVal;
    }
}
