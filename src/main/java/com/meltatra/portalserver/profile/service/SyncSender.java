/*
 * Posts one prepared RequestSet to one server URL through PLLClient.send, and SyncClient runs each
 * instance on its thread pool. Exactly one response is expected, and its content is only logged.
 */
package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.pll.share.RequestSet;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.profile.ProfileException;

import java.net.URL;
import java.util.Vector;

public class SyncSender implements Runnable {
	
    private static final String sccsID = 
	"@(#)SyncSender.java\t1.2  00/03/27 03/27/00  Example Vendor";


    private URL url;
    private RequestSet set;

    SyncSender(URL url, RequestSet set) {
        super();
        this.url = url;
        this.set = set;
    }


    public void run() {
        try {
            if(SyncClient.pDebug.debugEnabled())
                SyncClient.pDebug.message("SyncSender.run doing PLLClient.send.");
            Vector responses = PLLClient.send(url, set);
            // A different count is raised here and, like any other failure, caught in run, so the
            // task ends without further effect.
            if(responses.size() != 1) {
                throw new ProfileException("Unexpected number of responses received.");
            }
    
            Response response = (Response)responses.elementAt(0);
            if(SyncClient.pDebug.debugEnabled())
                SyncClient.pDebug.message("SyncSender.run: Response content " + response.getContent());
        }
        catch(Exception e) {
        }
        
    }
}
