/*
 * Models an outgoing message that send submits as op 15. The copy sent keeps file attachments as
 * objects but replaces every other attachment with its part Ref. The current object stays the
 * requestor, so opCompleted receives the reply and passes its string to controller.newMessageSent.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class NewMessage implements Serializable, Requestor, Cloneable {
	public AddressList to = new AddressList();
	public AddressList cc = new AddressList();
	public AddressList bcc = new AddressList();
	/**
	 * The reply-to list starts with one entry.
	 */
	public AddressList replyto = new AddressList(1);  // have default entry for this field
	public String subj;
	public boolean returnReceipt;
	public Date sentat;
	public String body;
	public boolean log;
	public Vector attachments = new Vector();

	public void send(Controller controller) {
		try {
			NewMessage mCopy = (NewMessage)this.clone();
			// A fresh Vector is needed because the shallow clone would otherwise share the
			// original's attachments list.
			mCopy.attachments = new Vector();
			for (int i=0; i < attachments.size(); i++) {
				Object toAdd = attachments.elementAt(i);
				if (toAdd instanceof FileMessagePart) {
					mCopy.attachments.addElement(toAdd);
				} else {
					// Non-file attachments must be MessageParts, and they are sent as their Refs.
					mCopy.attachments.addElement(((MessagePart)toAdd).getRef());
				}
			}
			controller.getRequest().startOp(this, 15, mCopy);
		} catch (CloneNotSupportedException e) {
		}
	}

	public void opCompleted(Controller controller, int op, Serializable[] origargs, Serializable[] response) {
		switch (op) {
			case 15:   // send
				controller.newMessageSent(this, (String)response[0]);
		}
	}

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
