/*
 * Holds the client-side state of one message: header fields, three copies of its flag byte, its
 * folder, UID and message number, and its parts. serverFlags is the last value known on the
 * server, flags the local value with user edits, and resyncFlags the value last queued for
 * sending. markStatus derives statusweight from flags. copyTo puts a clone into the target folder
 * under a placeholder UID and records it as pending. Completion of op 8 removes the clone again,
 * and resync re-sends pending copies and flag changes.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class Message extends MessagePart implements Cloneable, Serializable, Requestor {

	public long UID = -1;
	public byte serverFlags;  // flags as present on server
	public byte flags;
	/**
	 * The flag value last queued by setFlagsFromMsg. It is transient, so it is not serialized.
	 */
	transient byte resyncFlags;
	public Folder folder;
	/**
	 * Position number in the folder; copyTo sets it to 0 for clones that have not reached the
	 * server.
	 */
	int IMAPnum;
	public AddressList from = new AddressList();
	public AddressList to = new AddressList();
	public AddressList cc = new AddressList();
	public AddressList replyto=new AddressList();

	public String fullheader;
	public String subj = "";
	public Date date = new Date();
	public transient String griddate;
	public boolean isAttachment;
	public int intsize;
	public int sizeLines;

	public transient boolean found = false;
	public transient int displayIndex = -1;

	/**
	 * These two vectors are parallel (clone i goes to target ref i) and are null while no copy is
	 * pending.
	 */
	Vector targetMessages;
	Vector targetFolderRefs;

	public MessagePart[] messageParts = new MessagePart[0];
	/**
	 * A single part counts as body only; any extra part counts as an attachment.
	 */
	public boolean hasAttachments() {
		if (messageParts.length <= 1) {
			return false;
		}
		return true;
	}

	public boolean flagsChanged() {
		if (flags != serverFlags) {
			return true;
		}
		return false;
	}

	/**
	 * Non-null only on clones, and it is what isClone tests.
	 */
	Message originalMessage = null;

	/**
	 * When not every type can be shown, only the first text/plain part is loaded and its size
	 * returned (0 if there is none); otherwise the sizes of all parts are summed.
	 */
	public int load(Controller controller, boolean canDisplayAllTypes, boolean addToCache) {
		int sizeloaded = 0;
		for (int i=0; i < messageParts.length; i++) {
			if (!canDisplayAllTypes) {
				if (messageParts[i].getMIMEType().equalsIgnoreCase("text/plain")) {
					return sizeloaded += messageParts[i].load(controller, canDisplayAllTypes, addToCache);
				}
			} else {
				sizeloaded += messageParts[i].load(controller, canDisplayAllTypes, addToCache);
			}
		}

		return sizeloaded;
	}

	public MessagePart.Ref getRef() {
		return new Ref(this);
	}

	public boolean isCached() {
		for (int i=0; i < messageParts.length; i++) {
			if (!messageParts[i].isCached()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Cloning a clone clones its original instead, so originalMessage always points one level
	 * back. The date, address lists and parts are copied; folder, fullheader and the copy vectors
	 * are shared as Object.clone leaves them.
	 */
	public Object clone() throws CloneNotSupportedException {
		if (originalMessage != null) {
			return originalMessage.clone();
		}
		Message m = (Message)super.clone();
		m.originalMessage = this;
		m.displayIndex = -1;  // no display index by default
		m.date = new Date(date.getTime());
		m.to = (AddressList)to.clone();
		m.from = (AddressList)from.clone();
		m.cc = (AddressList)cc.clone();
		m.replyto = (AddressList)replyto.clone();

		m.messageParts = new MessagePart[messageParts.length];
		for (int i=0; i < messageParts.length; i++) {
			m.messageParts[i] = (MessagePart)messageParts[i].clone();
		}

		return m;
	}
	
	public int getSize() {
		return intsize;
	}

	public int IMAPnumber() {
		return IMAPnum;
	}

	/**
	 * Any part nested under a parent counts as an attachment, as does a message flagged as one.
	 */
	public boolean isAttachment() {
		if (parent == null && !isAttachment) {
			return false;
		}
		return true;
	}

	/**
	 * Read-only when it is an attachment, detached from a folder, or in a read-only folder.
	 */
	public boolean isReadOnly() {
		if (isAttachment() || folder==null || folder.isReadOnly) {
			return true;
		}
		return false;
	}



	// these flags can be used for OR'ing with "flags" in this object
	public static final byte seenFlag     = 8;  // message seen
	public static final byte recentFlag   = 1;  // arrived recently
	public static final byte answeredFlag = 2;  // message replied to
	public static final byte deletedFlag  = 4;  // set for message to delete it on exit

	public static final int statusSeen = 1;
	public static final int statusDeleted = 0;
	public static final int statusNew = 4;
	public static final int statusUnread = 3;
	public static final int statusReplied = 2;

	/**
	 * Set by markStatus to one of the status constants.
	 */
	public int statusweight;

	public int statusWeight() {
		return statusweight;
	}

	public String getMIMEType() { return "message/rfc822"; }

	/**
	 * Precedence is deleted, replied, new (recent and unseen), seen, then unread. flags=9
	 * (recent|seen) gives statusSeen.
	 */
	public void markStatus() {
		if ((flags & deletedFlag) != 0) {
			statusweight = statusDeleted;
		} else if ((flags & answeredFlag) != 0) {
			statusweight = statusReplied;
		} else if ((flags & recentFlag) != 0 && (flags & seenFlag) == 0) {
			statusweight = statusNew;
		} else if ((flags & seenFlag) != 0) {
			statusweight = statusSeen;
		} else {
			statusweight = statusUnread;
		}
	}

	void updateFlags(Controller controller, byte newFlags) {
		serverFlags = newFlags;
		resyncFlags = newFlags;
		flags = newFlags;
		markStatus();
		controller.messageUpdated(this);
	}

	/**
	 * For each pending copy whose target folder still exists: if the copy's flags differ from this
	 * message's server flags, they are sent for this message, and then the copy is restarted.
	 * Afterwards this message's own flags are re-sent if they differ from serverFlags or, while
	 * copies are pending, from resyncFlags.
	 */
	synchronized void resync(Controller controller) {
		if (isClone()) {   // clones are never resynced, only original
			return;
		}
		if (targetMessages != null) {
			for (int i=0; i < targetMessages.size(); i++) {
				Message copyOf = (Message)targetMessages.elementAt(i);
				if (copyOf == null || copyOf.folder == null || copyOf.folder.isDeleted) {
					continue;
				}
				if (!flagsMatchForCopy(copyOf)) {
					setFlagsFromMsg(controller, copyOf);
				}
				Folder.Ref targetfRef = (Folder.Ref)targetFolderRefs.elementAt(i);
				Serializable[] args = { getRef(), targetfRef };  // should change to use index into vector ??
				controller.getRequest().startOp(this, 8, args);
			}
		}
		if ((targetMessages != null && flags != resyncFlags) || flags != serverFlags) {
			// user has made changes to flags while copy was going on
			setFlagsFromMsg(controller, this);
		}
	}

	public boolean flagsMatchForCopy(Message targetMsg) {
		if (targetMsg.flags != serverFlags) {
			return false;
		}
		return true;
	}

	/**
	 * Op 13 is sent only for a message in a folder with a real UID, but resyncFlags records the
	 * value in every case.
	 */
	public synchronized void setFlagsFromMsg(Controller controller, Message masterMessage) {
		if (folder != null && UID != -1) {
			Serializable[] args = { this.getRef(), new Byte(masterMessage.flags) };
			controller.getRequest().startOp(this, 13, args);
		}
		resyncFlags = masterMessage.flags;  // queue the update so we don't loose it
	}

	public boolean isClone() {
		if (originalMessage == null) {
			return false;
		}
		return true;
	}

	/**
	 * Ends with messageUpdated whatever the op, including op codes it does not handle.
	 */
	public synchronized void opCompleted(Controller controller, int op, Serializable[] origArgs, Serializable[] response) {
		switch (op) {
		case 8:   // copy
			int copyResult = ((Integer)response[0]).intValue();
			Message copy = null;
			for (int i=0; i < targetFolderRefs.size(); i++) {
				// The ref is matched by identity: it is the same object stored in targetFolderRefs
				// and passed in the copy args.
				if ((Folder.Ref)(targetFolderRefs.elementAt(i)) == origArgs[1]) {
					copy = (Message)targetMessages.elementAt(i);
					targetMessages.removeElementAt(i);
					targetFolderRefs.removeElementAt(i);
					// The clone leaves the target folder's cache on success and on failure alike.
					// On failure copyFailed receives it, or null when no ref matched.
					copy.folder.removeMessage(copy);
					if (targetMessages.size() == 0) {
						targetMessages = targetFolderRefs = null;
					}
					break;
				}
			}
			if (copyResult != copyOK) {
				if (response.length > 1) {
					System.out.println((String)response[1]);
				}
				controller.copyFailed(this, copy, copyResult);
			}
			break;
		case 13:   // set flags
			byte newFlags = ((Byte)response[0]).byteValue();
			// A reply of -1 leaves all flag copies unchanged.
			if (newFlags != -1) {
				serverFlags = newFlags;
				resyncFlags = newFlags;   // to get copy updated too just in case
				flags = newFlags;
				markStatus();
			}
			break;
		case 14:   // full header
			fullheader = (String)response[0];
			break;
		}

		controller.messageUpdated(this);
	}

	public static final int copyOK=0, copyNOFOLDER=1, copyOTHER=2;

	public long UID() {
		return UID;
	}


	/**
	 * A message nested as a part takes its parent's folder and message number.
	 */
	public Message(Message parentMessage, int partNum) {
		super(parentMessage, partNum);
		folder = parentMessage.folder;
		originalMessage = null;
		setIMAPnumber(parentMessage.IMAPnumber());
		markStatus();
	}


	public void setUID(int uidnum) {
		UID = uidnum;
	}

	public Message(Folder folder, int IMAPnumber) {
		this.folder = folder;
		this.originalMessage = null;
		setIMAPnumber(IMAPnumber);
		markStatus();
	}

	public void loadFullHeader(Controller controller) {
		controller.getRequest().startOp(this, 14, getRef());
	}

	public void setIMAPnumber(int num) {
		IMAPnum = num;
	}

	public boolean isDeleted() {
		if ((flags & deletedFlag) == 0) {
			return false;
		}
		return true;
	}


	public synchronized void setFlag(Controller controller, byte flagvalue, boolean set) {
		// Skips the update only when both the local and the server flag already match the request.
		if (((flags & flagvalue) != 0) == set && ((serverFlags & flagvalue) != 0) == set) {
			return;    // don't make the update if the flags already match
		}
		if (set) {
			flags |= flagvalue;
		} else {
			flags &= ~flagvalue;
		}
		// Placeholder clone UIDs are 0 or less, so a clone's flag changes stay local.
		if (folder != null && UID > 0) {
			Serializable[] args = { getRef(), new Byte(flags) };
			controller.getRequest().startOp(this, 13, args);
		}
		markStatus();
	}

	public synchronized void copyTo(Controller controller, Folder targetFolder) {
		try {
			Message newClone = (Message)this.clone();
			newClone.setIMAPnumber(0);   // mark it as having not hit the server yet, so we can tell which were newly created ..
			// The target folder hands out the next negative placeholder UID.
			newClone.UID = targetFolder.nextCloneUID--;
			targetFolder.addMessage(newClone);

			if (targetMessages == null) {
				targetMessages = new Vector();
				targetFolderRefs = new Vector();   // lazy instantiation 
			}
			targetMessages.addElement(newClone);
			Folder.Ref targetfRef = targetFolder.getRef();
			targetFolderRefs.addElement(targetfRef);
			newClone.originalMessage = this;
			Serializable[] args = { getRef(), targetfRef };
			controller.getRequest().startOp(this, 8, args);
		} catch (CloneNotSupportedException e) {
		}
	}

	/**
	 * Walks up to the root part; the message counts as expunged when the root Message no longer
	 * has a folder.
	 */
	public boolean isExpunged() {
		Object obj=this;

		while (((MessagePart)obj).parent != null) {
			obj = ((MessagePart)obj).parent;
		}
		if (((Message)obj).folder != null) {
			return false;
		}
		return true;
	}

	public static class Ref extends MessagePart.Ref implements Serializable {
		public long UID;
		public Folder.Ref folder;

		public Ref(Message msg) {
			super(msg);
			if  (msg.folder != null) {
				folder = msg.folder.getRef();
			}
			UID = msg.UID;
		}

		public String toArgString() {
			String args = "";
			// Folder and UID arguments are added only for a real UID with a known folder; part
			// indices follow.
			if (UID >= 0 && folder != null) {
				args += folder.toArgString() + "&UID=" + UID;
			}
			args += super.toArgString();
			return args;
		}
	}
}
