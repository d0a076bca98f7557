package com.meltatra.portalserver.gateway.connectionhandler;

import com.meltatra.portalserver.gwutils.GWDebug;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Socket cache to be used.
 */
public final class SocketCache {
  public SocketCache() {
    socketCount = 0;
  }

  private HashSet _socketCache = new HashSet();
  private static int _max_sockets;
  private static int socketCount = 0; // Total no of sockets in _socketCache
  private static final int DEFAULT_MAX_SOCKETS = 2000;


  /**
    * Checks the socket cache for an inactive CachedSocket;
    * if present the socket object is returned else null.
    * @param host hostname
    * @param port port
    * @param type SSL or HTTP protocol type
    */
  public synchronized CachedSocket getSocket(String host, int port, String type){
    CachedSocket socket=null;
    if(_socketCache.isEmpty()){
      if(GWDebug.debug.debugEnabled()){
        GWDebug.debug.message("SocketCache is empty");
      }
    } else { // Finding a reusable socket if any available

    // the host has to resolve; then the first inactive
    // cachedsocket available is returned.
      try {
        InetAddress.getByName(host).getHostAddress();
        Iterator iter = (Iterator )_socketCache.iterator();
        while(iter.hasNext()) {
            socket = (CachedSocket )iter.next();
            if (socket.getState()==0) { // inactive
                socket.setActive();
	            return socket;
            } 
        }
      } catch (UnknownHostException e) {
	    GWDebug.debug.message("Exception when getting CachedSocket",e);
      }
    }
    if(GWDebug.debug.debugEnabled()){
      GWDebug.debug.message("SocketCache cannot find "+
                  "matching socket for " +host+":"+port);
    }
    return null;
  }

  /**
   * Places this socket in the cache.
   */
  public synchronized void putSocket(CachedSocket socket){
    ++socketCount;
    _socketCache.add(socket);
  }

  /**
   * Removes this socket from the cache
   */
  public synchronized void removeSocket(CachedSocket socket){
    if (socketCount>0)
        --socketCount;
    if(!_socketCache.remove(socket)) {
      GWDebug.debug.message("ERROR: Failed to remove "+socket+" from SocketCache");
    }
  }

}
