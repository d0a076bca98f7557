package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/** A class awaiting completion of an operation via Request.
*/
public interface Requestor {
    public void opCompleted( Controller controller, int opId, 
	Serializable[] args, Serializable[] results );
}
