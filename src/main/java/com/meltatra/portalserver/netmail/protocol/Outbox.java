/*
 * Queues outgoing NewMessage objects in msgs; sendAllMessages calls send on each one in Vector
 * order.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Outbox implements Serializable {
    void sendAllMessages( Controller controller ) {
	Enumeration m = msgs.elements();
	while( m.hasMoreElements() ) {
	    NewMessage n = (NewMessage)m.nextElement();
	    n.send( controller );
	}
    }

    public Vector msgs = new Vector();
}
