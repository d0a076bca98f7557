package com.meltatra.portalserver.desktop.util.tag;

import com.meltatra.portalserver.session.Session;

/**
 * Created by reflection and initialised once; a failing init leaves the module out.
 */
public interface TagModule {
	
	/**
	 * Initializes the module
	 * @param session the session for <code>TagModule</code> to initialize itself with
	 * @exception com.meltatra.portalserver.desktop.util.tag.TagException if there is a problem
	 */
	void init(Session session) throws TagException;
}
