/*
 * Holds the content of a MIME part of no more specific kind and fetches it from the server on
 * demand. load() queues a LOADOTHERMESSAGEPART operation, and the server answer comes back through
 * opCompleted, which stores the content and refreshes the owning message's flags. The content
 * getters read the stored String first and fall back to the StringBuffer.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/** A MIME message part not further classified
 */
public class OtherMessagePart extends MessagePart implements Cloneable, Serializable, Requestor {
    public int size;
    public String desc;

    public String getMIMEType() {
	return MIMEType;
    }
    public OtherMessagePart( MessagePart part ) {
	super( part );
    }
    public OtherMessagePart( MessagePart part, int bodyPartNumber ) {
	super( part, bodyPartNumber );
    }

    /** Load method.
	@param controller Controller for this operation.
	@param isDefaultAction unused for this class.
	@param downloadIndividually passed on to the server with the load request.
    */
    public int load( Controller controller, boolean isDefaultAction,
		     boolean downloadIndividually ) {
	// Already-loaded content needs no request, so this returns 0; the 1 below tells the caller an
	// operation was queued.
	if ( isCached() ) {
	    return 0;
	}
	Request req = controller.getRequest();
	req.startOp( this, Request.LOADOTHERMESSAGEPART, new Serializable[] {
	    getRef(), new Boolean(downloadIndividually) }  );
	return 1;
    }

    private String content;
    private StringBuffer contentBuffer;

    public String getContentAsString() {
	if ( content != null ) {
	    return content;
	} else if ( contentBuffer != null ) {
	    return contentBuffer.toString();
	} else {
	    return "";
	}
    }

    public int getContentLength() {
	if ( content != null ) {
	    return content.length();
	} else if ( contentBuffer != null ) {
	    return contentBuffer.length();
	} else {
	    // -1 separates not loaded from loaded but empty, which gives 0, while getContentAsString
	    // returns "" in both cases.
	    return -1;
	}
    }

    public boolean isCached() {
	return( content != null || contentBuffer != null );
    }

    public void opCompleted( Controller controller, int opId, 
	Serializable[] args, Serializable[] results ) {
	switch( opId ) {
	case Request.LOADOTHERMESSAGEPART:
	    byte outcome = ((Byte) results[0]).byteValue();
	    // The server may send either type; storing either one makes isCached true and feeds the
	    // getters.
	    if ( results[1] instanceof String ) {
		content = (String) results[1];
	    } else {
		contentBuffer = (StringBuffer) results[1];
	    }
	    MessagePart part = this;
	    // The topmost part of the parent chain is taken as the Message, so the outcome byte
	    // updates flags on the whole message rather than on this part.
	    while( part.parent != null ) {
		part = part.parent;
	    }
	    Message m = (Message) part;
	    if ( m != null ) {
		m.updateFlags( controller, outcome );
	    }
	    controller.messagePartUpdated( this );
	    break;
	}
    }

    public Object clone() throws CloneNotSupportedException {
	return super.clone();
    }

    public String MIMEType = "text/plain";
    public byte [] encfilename;
    public String encoding = "BASE64";
    public String filename;
}
