/*
 * Sends a profile request, given as a string, to the other servers for synchronization.
 * syncRequest wraps it in a Request inside a RequestSet for the synchronize service, and takes the
 * server URLs from the servers attribute of the platform application profile. It then queues one
 * SyncSender per server on a shared thread pool, so it returns without waiting for answers. The
 * server list is read once through the caller's session and then kept in a static cache.
 */
package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.RequestSet;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;
import com.meltatra.portalserver.util.ThreadPool;

import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

public class SyncClient {

    public static Debug     pDebug = null;
    private static URL      syncServiceURL = null;

    /**
     * Same string as SyncService.SYNC_SERVICE on the receiving side.
     */
    static String           SYNC_SERVICE = "synchronize";

    private static String   _profile_name = "iwtPlatform";
    static ThreadPool       threadPool = null;
    /**
     * Cache of remote server URLs; it is assigned only in getServerList, only after the whole
     * attribute was read, and is used by every later syncRequest.
     */
    private static HashSet  _serverList = null;
    static String _thisServer = null;
    static {

      // Initialize debug facilities
      pDebug = new Debug("iwtSyncService");
      pDebug.setDebug();
      _thisServer    = SystemProperties.get("ips.server.host");
      
      // Initialize thread pool for sending sync requests
      int threadCount = 20;
      try {
        // Pool size comes from ips.sync.threadCount with a default of 20; a value that isn't an
        // integer also gives 20.
        threadCount = Integer.parseInt(SystemProperties.get("ips.sync.threadCount","20"));
      } catch (Exception ex) {
        threadCount = 20;
      }
        
     
      threadPool = new ThreadPool("iwtSyncSrv", threadCount, true, pDebug);
    }

    private static HashSet getServerList(String sessionID)
    {
      Profile appProfile = null;
      Session session = null;
      // With the fixed profile name this is "iwtPlatform-servers".
      String serverattrname = 
            _profile_name + "-" + "servers";
      HashSet hashset = new HashSet();
      
      if (pDebug.debugEnabled()) {
            pDebug.message("SyncClient.getServerList HashSet=" + hashset);
      }
      
      try {  
        session = Session.getSession(new SessionID(sessionID));
        appProfile = session.getAppProfile(_profile_name);
        String thisServer = SystemProperties.get("ips.server.host");
        String thisPort = SystemProperties.get("ips.server.port");
        int thisPort_int = Integer.parseInt(thisPort);
        if (pDebug.debugEnabled()) {
                pDebug.message("SyncClient.getServerList thisServer=" + thisServer);
        }
        
        Enumeration serverEnum = appProfile.getAttribute(serverattrname);
        while (serverEnum.hasMoreElements()) {
                String serverURL = (String)(serverEnum.nextElement());
                URL url = new URL(serverURL);
                if(!url.getHost().equals(thisServer) || url.getPort()!=thisPort_int) {
                   hashset.add(serverURL);   
                }
        }
        // Reached only when every entry parsed; otherwise the cache stays null, the partial set is
        // returned, and the next call reads the profile again.
        _serverList = hashset;
      } catch (Exception ex) {
      }
      
      if (pDebug.debugEnabled()) {
           pDebug.message("SyncClient.getHashSet HashSet=" + hashset);
      }
      return hashset;
    }
    
    static void syncRequest(String requestStr, 
                            String sessionID)
          throws ProfileException {

        try {
          if(pDebug.debugEnabled()) {
                pDebug.message("SyncClient.syncRequest: enter. hostname is"+_thisServer);
                pDebug.message("SyncClient.syncRequest:Request string is " + requestStr);
          }
          
          // create request
          Request request = new Request(requestStr);
          request.setSessionID(sessionID.toString());
          RequestSet requestSet = new RequestSet(SYNC_SERVICE);
          requestSet.addRequest(request);
          
          // get the serverlist from application profile's properties
          HashSet serverList = _serverList;
          // On the first call, or when every earlier read failed, the list is read now through
          // this caller's session.
          if (serverList == null)
              serverList = getServerList(sessionID);
          Iterator serverListIterator = serverList.iterator();
          
          // for each server in the serverList
          while(serverListIterator.hasNext()) {
            try {
                String remoteServer = (String)serverListIterator.next();
                // Each remote server's base URL gets the /syncservice path.
                String syncURL = remoteServer + "/syncservice";
                URL url = new URL(syncURL);
                if(pDebug.debugEnabled()) {
                        pDebug.message("SyncClient.syncRequest: calling syncSender "+url+"_thisServer="+_thisServer);
                }
                SyncSender syncSender = new SyncSender(url,requestSet);
                // Runs asynchronously; a failure while building one server's sender skips only
                // that server.
                threadPool.run(syncSender);
            } catch(Exception ex) {
            }
          }

        } catch (Exception e) {
            // Failures outside the per-server loop reach the caller as a ProfileException with the
            // same message.
            throw new ProfileException(e.getMessage());
        }
    }

}
