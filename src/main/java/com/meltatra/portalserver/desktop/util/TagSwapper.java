/*
 * Expands placeholders in a text buffer: "[tag:name]" becomes the value mapped to name in the
 * given table, or else the session user's profile value, and "[url:text]" becomes the session's
 * encoding of text. The static doSwap scans the input once, buffering a placeholder body until the
 * closing bracket. It recurses into each substituted value, so tags inside values are expanded
 * too. Instances only keep a session for the instance doSwap, which delegates to the static one.
 */
package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

public class TagSwapper {

    /*
     * Member Variables
     */
    private static final String sccsID = "%W% %E% Sun Microsystems";

    private static Debug debug = Debug.getInstance("iwtDesktop");

    private Session session = null;

    public TagSwapper(Session session) {
	this.session = session;
    }

    /**
     * Returns the input buffer itself when it or the table is null or empty; otherwise builds a
     * new buffer. Example: "Hi [tag:name]!" with name mapped to "Bob" gives "Hi Bob!". A '[' that
     * starts neither placeholder, and a ']' outside one, is copied unchanged.
     */
    public static StringBuffer doSwap(Session session, StringBuffer data,
	    Hashtable tags) {
	// check args
	if (data == null || tags == null)
	    return data;

	// check length
	int len = data.length();
	if (len == 0)
	    return data;

	// check tags
	int numTags = tags.size();
	if (numTags == 0)
	    return data;

	// get our result buffer
	StringBuffer res = new StringBuffer(len + (numTags * 100));

	boolean intag = false;
	StringBuffer tagBuf = null;
	boolean inurl = false;
	StringBuffer urlBuf = null;
	for (int i = 0; i < len; i++) {
	    char c = data.charAt(i);

	    switch (c) {
	    case '[':
		// The i + 4 < len check keeps substring(i + 1, i + 5) in bounds; after i += 4 the loop
		// increment also steps past the colon.
		if (i + 4 < len
			&& data.substring(i + 1, i + 5).equals("tag:")) {
		    i += 4; // we consumed 5 chars altogether
		    intag = true;
		    tagBuf = new StringBuffer(15);
		} else if (i + 4 < len
			&& data.substring(i + 1, i + 5).equals("url:")) {
		    i += 4; // we consumed 5 chars altogether
		    inurl = true;
		    urlBuf = new StringBuffer(200);
		} else
		    res.append(c);
		break;
	    case ']':
		if (intag) {
		    intag = false;
		    StringBuffer swapBuf = new StringBuffer(64);
		    Object swapObj = tags.get(tagBuf.toString());
		    // The profile is tried only when a session exists; break leaves the switch, so an
		    // unresolved tag writes nothing and scanning goes on.
		    if (swapObj == null && session != null) {
			debug
				.warning(new StringBuffer()
					.append(
						"TagSwapper.doSwap(): was null, trying profile for tag=")
					.append(tagBuf.toString()).toString());
			swapObj = getProfileValue(session, tagBuf.toString());
			if (swapObj == null) {
			    debug
				    .error("tagSwapper.doSwap(): unable to get tag from profile");
			    break;
			}
		    }
		    if (swapObj == null)
			break;
		    String swap = swapObj.toString();
		    swapBuf.append(swap);
		    // recursively swap for tags within that were swapped out
		    res.append(doSwap(session, swapBuf, tags));
		} else if (inurl) {
		    inurl = false;
		    String urlSwap = null;
		    // Without a session the URL text is left out of the result.
		    if (session != null) {
			urlSwap = session.encodeURL(urlBuf.toString());
			res.append(urlSwap);
		    } else {
			debug
				.error("TagSwapper.doSwap(): session is  null, cannot encodeURL");
		    }
		} else
		    res.append(c);
		break;
	    default:
		if (intag)
		    tagBuf.append(c);
		else if (inurl)
		    urlBuf.append(c);
		else
		    res.append(c);
	    }
	}
	return res;
    }

    public StringBuffer doSwap(StringBuffer data, Hashtable tags) {
	return doSwap(this.session, data, tags);
    }

    public static TagSwapper getInstance(Session s) {
	return new TagSwapper(s);
    }

    /**
     * Joins every value of the user profile attribute with ", ", so values a and b give "a, b". No
     * values give "", which doSwap treats as found; a ProfileException gives null.
     */
    private static String getProfileValue(Session session, String key) {
	try {
	    Enumeration attrs = session.getUserProfile().getAttribute(key);
	    StringBuffer value = new StringBuffer();
	    while (attrs.hasMoreElements()) {
		value.append((String) attrs.nextElement());
		if (attrs.hasMoreElements())
		    value.append(", ");
	    }
	    return value.toString();
	} catch (ProfileException pe) {
	    debug.error(new StringBuffer().append(
		    "TagSwapper.getProfileValue(): couldn't get from profile key=")
		    .append(key).toString());
	    debug.error("TagSwapper.getProfileValue()", pe);
	    return null;
	}
    }
}
