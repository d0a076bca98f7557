/*
 * Sends a ProfileRequest to the profile service and returns its ProfileResponse. When
 * ProfileService.profileLocalFlag is set the request runs in-process; otherwise it is serialised
 * to XML, wrapped in a one-request PLL RequestSet, and sent to the service URL, which is looked up
 * once and then reused. getProfileResponse wraps getRawProfileResponse and turns a response that
 * carries an exception into a ProfileException. Every other failure becomes a ProfileException
 * with the original message.
 */
package com.meltatra.portalserver.profile;

import com.meltatra.portalserver.naming.WebtopNaming;
import com.meltatra.portalserver.pll.client.PLLClient;
import com.meltatra.portalserver.pll.share.Request;
import com.meltatra.portalserver.pll.share.RequestSet;
import com.meltatra.portalserver.pll.share.Response;
import com.meltatra.portalserver.profile.service.ProfileService;
import com.meltatra.portalserver.profile.share.ProfileBundle;
import com.meltatra.portalserver.profile.share.ProfileRequest;
import com.meltatra.portalserver.profile.share.ProfileResponse;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.net.URL;
import java.util.Vector;

/**
 * @invisible
 * Utility class
 */

public class ProfileUtils extends Profile
{
    public static Debug pDebug = null; //setting for debugging.

    //URL to store naming url of profile service 
    private static String profileServiceURL = null;

    //The constant string  that defines service for Profile
    static String PROFILE_SERVICE="profile";

    //passed to ProfileService for local calls.
    public static boolean SyncServerCall = false;

    /**
     * pDebug must exist before any request runs, since the remote path calls message on it without
     * a guard.
     */
    static
    {
         pDebug = new Debug("iwtProfile");
         pDebug.setDebug();
    }

    // PLL call methods
    static ProfileResponse getProfileResponse(Session sess,
                                ProfileRequest preq)
                                throws ProfileException
    {
	ProfileResponse pres = null;
	try	{
	    pres = getRawProfileResponse(sess, preq);
	    // The exception key must parse as an integer; key "702" gives a ProfileException with code
	    // 702 and the bundle text for "702".
	    if (pres.getException() != null)
		throw new ProfileException(ProfileBundle.getString(pres.getExceptionKey()), 
					   Integer.parseInt(pres.getExceptionKey()));

	}	catch(ProfileException pe)	{
	  // Rethrown as is, so the generic catch below does not replace its numeric code.
	  throw pe;
	}	catch(Exception e)	{
	  throw new ProfileException(e.getMessage());
          }
	return pres;
    }

    // for getting response as an xml
    static ProfileResponse getRawProfileResponse(Session sess,
                                ProfileRequest preq)
                                throws ProfileException
    {
	ProfileResponse pres = null;
	try	{
	    // The local path puts the session ID on the ProfileRequest itself; the remote path puts it
	    // on the PLL Request instead.
	    if ( ProfileService.profileLocalFlag )
        {
	    preq.setSessionID(sess.getID().toString());
	    pres = (new ProfileService()).processProfileRequest(preq, SyncServerCall);
            if (pDebug.debugEnabled())
            {
                pDebug.message("ProfileUtils.getProfileResponse: local call");
            }
        }
	    else    {
                    if (pDebug.debugEnabled())
                    {
                        pDebug.message("ProfileUtils.getProfileResponse: remote call");
                    }
	            String reqStr = preq.toXMLString();
                    if (pDebug.debugEnabled())
                    {
                        pDebug.message("ProfileUtils.getProfileResponse:"+
                                    "Request string is "+
                                    reqStr);
                    }
		    Request req = new Request(reqStr);	
		    req.setSessionID(sess.getID().toString());
		    RequestSet rs = new RequestSet(PROFILE_SERVICE);
		    rs.addRequest(req);
		    // The URL is resolved on the first remote call and kept in the static field for all
		    // later calls.
		    if ( profileServiceURL == null )
		        profileServiceURL = WebtopNaming.getServiceURL(PROFILE_SERVICE,
							"", "machi", "");
                    pDebug.message("ProfileUtils.getProfileResponse:"+
                                    "profileServiceURL is "+
                                    profileServiceURL);
		    Vector v = PLLClient.send(profileServiceURL, rs);
		    // The set holds exactly one request, so any other count of responses is treated as an
		    // error.
		    if (v.size() != 1)
			    throw new ProfileException("Unexpected number of responses received.");
		    Response res = (Response)v.elementAt(0);
		    pres = ProfileResponse.parseXML(res.getContent());
                    if (pDebug.debugEnabled())
                    {
                        pDebug.message("ProfileUtils.getProfileResponse:"+
                                    "Response content "+
                                    res.getContent());
                    }
            }

	} catch(Exception e)	{
	    // Any failure, including the count check above, is rewrapped keeping only the message,
	    // without a numeric code.
	    throw new ProfileException(e.getMessage());
        }
	return pres;
    }

}
