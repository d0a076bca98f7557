/*
 * Handles synchronize requests sent by SyncClient on other servers. The content of each request is
 * parsed as a ProfileRequest, given the request's session ID, and processed by a new
 * ProfileService with the SyncServerCall flag. The reply is the response's XML.
 */
package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.pll.server.RequestHandler;
import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.pll.share.ResponseSet;
import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;
import com.meltatra.portalserver.util.Debug;
import com.meltatra.portalserver.util.SystemProperties;

import java.util.Vector;

public class SyncService implements RequestHandler
{
    private static SyncService syncService = null;
    public static boolean localFlag =false;
    public static final String SYNC_SERVICE = "synchronize";    
    /**
     * Passed with every request to processProfileRequest; true unless changed on this instance.
     */
    public boolean SyncServerCall =true;

    static Debug psDebug = null;
    static String _thisServer = null;
    static {

      // Initialize debug facilities
      psDebug = new Debug("iwtSyncServer");
      psDebug.setDebug();
      _thisServer    = SystemProperties.get("ips.server.host");
    }

    public SyncService() {
        // Only the first instance built is kept in the static field.
        if (syncService == null) {
            syncService = this;
        }
    }

    public ResponseSet process(Vector requests) {
        psDebug.message("In SyncService.process _thisServer="+ _thisServer);
            ResponseSet responseSet = null;
            responseSet = new ResponseSet(SYNC_SERVICE);
            // One response per request, added in request order.
            for(int i = 0; i < requests.size(); i++) {
                Request request = (Request)requests.elementAt(i);
                Response response = processRequest(request);
                responseSet.addResponse(response);
            }
            return responseSet;
    }

    private Response processRequest(Request request) {
        psDebug.message("In SyncService.processRequest _thisServer="+ _thisServer);

        ProfileRequest pRequest = ProfileRequest.parseXML(request.getContent());

        // The session ID is taken from the transport request.
        pRequest.setSessionID(request.getSessionID());
	ProfileResponse pResponse =(new ProfileService()).processProfileRequest(pRequest,SyncServerCall);
        return new Response(pResponse.toXMLString());
    }

}
