/*
 * Pairs a ProfileResponse with the Destination it goes to; ProfileChangeHandler reads both from
 * each entry in a profile's notification list, fills the response and sends it to the
 * destination's URL.
 */
package com.meltatra.portalserver.profile.service;

import com.meltatra.portalserver.profile.share.ProfileResponse;

public class ResponseDestination {

	private static final String sccsID = 
	"@(#)ResponseDestination.java\t1.2  00/02/02 02/02/00  Example Vendor";

	private ProfileResponse resp;
	private Destination dest;

	ResponseDestination(ProfileResponse resp,
			Destination dest)
	{
		super();
		this.resp = resp;
		this.dest = dest;
	}

	public Destination getDestination() {
		return dest;
	}	
	
	public ProfileResponse getProfileResponse() {
		return resp;
	}

	public void setDestination(Destination dest) {
		this.dest = dest;
	}	
	
	public void setProfileResponse(ProfileResponse resp) {
		this.resp = resp;
	}

}
