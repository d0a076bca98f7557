/*
 * Keeps a client-side cache of one mail folder's messages, keyed by UID. It turns folder actions
 * into numbered asynchronous operations started with controller.getRequest().startOp, and
 * opCompleted applies their replies later. Each request carries a Ref snapshot holding the
 * account, the server-side name and the folder UID. Replies are merged into messageTable and
 * exists, and listeners are told through controller.folderUpdated. The field exists tracks the
 * highest known message number: addMessage raises it, expunge lowers it and resync rebuilds it.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Folder implements Serializable, Requestor {

	public Account account;
	public String name;
	/**
	 * Server-side name: rename changes name at once but sets IMAPname only when op 11 completes,
	 * so Refs built in between still carry the old server name.
	 */
	String IMAPname = "";

	public boolean isParent = false;
	public boolean isPrimordial = false;
	public boolean isDeleted = false;
	public boolean isReadOnly=false;

	public int exists;

	/**
	 * Compared with the UID returned by open; a mismatch discards the whole cache.
	 */
	public long UID = -1;    // UID cookie used to sync with the server
	/**
	 * Message.copyTo takes this value and then decrements it, so clones get placeholder UIDs -1,
	 * -2, …; it is reset to 0 when open discards the cache.
	 */
	public int nextCloneUID = -1;

	/**
	 * Maps a Long UID to its Message; a duplicate UID replaces the earlier entry.
	 */
	public Hashtable messageTable = new Hashtable();

	/**
	 * The folder is removed before the display name changes and added back after, so the account
	 * holds it under the new name.
	 */
	public void rename(Controller controller, String newname) {
		account.removeFolder(this);
		name = newname;
		account.addFolder(this);
		Serializable[] args = {getRef(), newname};
		controller.getRequest().startOp(this, 11, args);
	}

	/**
	 * Each cached message resyncs itself first, which may restart pending copies or flag updates.
	 * The cached UIDs are then sent as op 21, whose reply arrays are matched to this UID array by
	 * index.
	 */
	public void resync(Controller controller) {
		if (isParent) {
			return;   // folders that can't be selected don't need to be resynced
		}
		long[] uids = new long[messageTable.size()];
		int i=0;
		Enumeration e = messageTable.elements();
		while (e.hasMoreElements()) {
			Message msg = (Message)e.nextElement();
			uids[i++] = msg.UID();
			msg.resync(controller);
		}
		if (uids.length > 0) {
			// ask server what response numbers in this folder correspond
			// to the messages with the UID's we gave it
			Serializable[] args = {getRef(), uids};
			controller.getRequest().startOp(this, 21, args);
		}
	}

	/**
	 * Every found mark is cleared first, so after the reply only messages the server matched are
	 * marked.
	 */
	public void search(Controller controller, SearchCriteria srchcriteria) {
		Enumeration e = messageTable.elements();
		while (e.hasMoreElements()) {
			((Message)e.nextElement()).found=false;
		}
		Serializable[] args = { this.getRef(), srchcriteria, this.makeMsgBitmap()};
		controller.getRequest().startOp(this, 6, args);
	}

	/**
	 * Dispatches on the op code given to startOp; origargs are the arguments sent with the
	 * request.
	 */
	public void opCompleted(Controller controller, int op, Serializable[] origargs, Serializable[] response) {
		int i;

		switch (op) {
			case 9:   // open
				int mode = ((Integer)response[0]).intValue();
				long openedUID = ((Long)response[1]).longValue();
				int newExists = ((Integer)response[2]).intValue();
				Vector addedMessages = (Vector)response[3];
				// Even here addedMessages is read for the folderUpdated count, so response[3] must
				// be a Vector when the folder is gone.
				if (mode == NOEXIST) {
					if (account != null) {
						account.removeFolder(this);
					}
					account = null; // doesn't seem to exist anymore
				} else {
					// A different folder UID makes every cached UID meaningless, so the cache and
					// counters restart from empty before the new messages are added.
					if (openedUID != UID) {  // have folder UID changed?
						// then our cache of this folder is obsolete - discard it all
						messageTable = new Hashtable();  // discard all cached messages
						nextCloneUID = 0;
						exists=0;
						UID = openedUID;
					}
					isReadOnly = (mode == READONLY);
					// we already know details of this folder
					isPrimordial = false;
					
					for (i=0; i < addedMessages.size(); i++) {
						addMessage((Message)addedMessages.elementAt(i));
					}
					// The server's count replaces the value addMessage raised while adding.
					exists = newExists;
				}
				controller.folderUpdated(this, NEWMESSAGES, addedMessages.size());
				break;
		case 10:   // create
				boolean created = ((Boolean)response[0]).booleanValue();
				if (created) {
					isPrimordial = false;   // we know more than we did
				} else {
					if (account != null) {
						account.removeFolder(this);
					}
					account =  null; // failed to create
				}
				// NOEXIST and CREATE are both 2, so listeners learn whether creation failed from
				// account being null.
				controller.folderUpdated(this, NOEXIST, -1);
				break;
		case 12:   // delete
				account.removeFolder(this);
				// The old account is kept so accountUpdated can still be told after the folder is
				// detached.
				Account oldaccount = account;
				account = null;
				controller.folderUpdated(this, DELETE, -1);
				controller.accountUpdated(oldaccount);
				break;
		case 11:   // rename
				// origargs[1] is the new name that rename sent.
				IMAPname = (String)origargs[1];
				controller.folderUpdated(this, RENAME, -1);
				break;

		case 5:   // fetch headers
					for (i=0; i < response.length; i++) {
						addMessage((Message)response[i]);
					}
					controller.folderUpdated(this, NEWMESSAGES, response.length);
					break;

		case 4:   // expunge
					// gotExpunged lists server message numbers in ascending order, each within
					// 1..exists. With exists=5 and {2,4}: message 2 is removed and 3 becomes 2;
					// then 4 is removed and 5 becomes 3 (5−2); exists ends at 3.
					int gotExpunged[] = (int[])response[0];
					// Indexed by message number, so slot 0 is unused.
					Message deleteMirror[] = new Message[exists+1];
					Enumeration e = messageTable.elements();

					// create a mirror of the server's version of the folder contents
					
					while (e.hasMoreElements()) {
						Message m = (Message)e.nextElement();
						int msgindex = m.IMAPnumber();
						if (msgindex > 0 && msgindex <= exists) {
							deleteMirror[msgindex] = m;
						}
					}

					// now work out new index numbers by counting deleted ones
					int expungeIndex, deleteCount = 0;
					for (i=0; i < gotExpunged.length; i++) {
						expungeIndex = gotExpunged[i];
						Message deletable = deleteMirror[expungeIndex];
						if (deletable != null) {
							messageTable.remove(new Long(deletable.UID));
							// A null folder is what isExpunged reports as removed.
							deletable.folder=null;
						}

						deleteCount++;
						// Shifts only the messages between this expunged number and the next one
						// (or the end), by the total deleted so far.
						int shiftEnd = ((i+1) < gotExpunged.length) ? gotExpunged[i+1] : exists+1;
						for (int j= expungeIndex+1; j < shiftEnd; j++) {
							Message m = deleteMirror[j];
							if (m != null) {
								m.setIMAPnumber(m.IMAPnumber() - deleteCount);
							}
						}
						if (deletable != null) {
							controller.messageUpdated(deletable);  // warn of removal
						}
					}
					exists -= deleteCount;
					controller.folderUpdated(this, EXPUNGE, -1);
					break;

		case 6:   // search
					// found holds UIDs. response[1] brings messages not yet cached, and these are
					// added first so the lookups can find them; UIDs still missing leave null
					// entries.
					long found[] = (long[])response[0];
					addedMessages = (Vector)response[1];
					for (i=0; i < addedMessages.size(); i++) {
						addMessage((Message)addedMessages.elementAt(i));
					}
					Message[] foundMessages = new Message[found.length];
					for (i=0; i < found.length; i++) {
						foundMessages[i] = (Message)messageTable.get(new Long(found[i]));
						if (foundMessages[i] != null) {
							foundMessages[i].found=true;
						}
					}
					controller.foundMessages(foundMessages);

					break;

		case 21:   // resync
					// updateIMAPnumbers and updateFlags line up with the UIDs sent by resync. A
					// message whose number comes back as 0, or is absent from a shorter reply, is
					// dropped from the cache. If the numbers returned are 3, 0 and 7, two messages
					// are kept and exists becomes 7.
					long updateUIDs[] = (long[])origargs[1];
					int updateIMAPnumbers[] = (int[])response[0];
					byte updateFlags[] = (byte[])response[1];
					Hashtable newMessageTable = new Hashtable();
					exists = 0;
					for (i=0; i < updateUIDs.length; i++) {
						Long uidObj = new Long(updateUIDs[i]);  // get UID of message
						Message m = (Message)messageTable.get(uidObj); // look it up in hashtable.
						if (m != null && i < updateIMAPnumbers.length && updateIMAPnumbers[i] != 0) {
							byte flagbits = updateFlags[i];
							// All three flag copies are made equal, so flagsChanged is false and
							// Message.resync sends nothing further.
							m.serverFlags = flagbits;
							m.resyncFlags = flagbits;
							m.flags = flagbits;
							m.markStatus();
							m.setIMAPnumber(updateIMAPnumbers[i]);
							newMessageTable.put(uidObj, m);
							if (updateIMAPnumbers[i] > exists) {
								exists = updateIMAPnumbers[i];
							}
						}
					}
					messageTable = newMessageTable;
					controller.folderUpdated(this, OTHER, -1);
					break;
		}
	}

	/**
	 * Bit n%32 of word n/32 is set for message number n, so number 37 sets bit 5 of word 1. The
	 * array covers numbers 0..exists.
	 */
	private int[] makeMsgBitmap() {
		// make a bitmap with a bit set for each message that we've got here
		int[] bitmap = new int[(exists/32)+1];

		for (Enumeration e = messageTable.elements(); e.hasMoreElements(); ) {
			int IMAPnum = ((Message)e.nextElement()).IMAPnumber();
			int word = IMAPnum / 32;
			int bit = IMAPnum % 32;
			bitmap[word] |= (1<<bit);
		}

		return bitmap;
	}

	public String getName() {
		return name;
	}


	public void create(Controller controller) {
		controller.getRequest().startOp(this, 10, getRef());
	}

	public void delete(Controller controller) {
		isDeleted = true;
		controller.getRequest().startOp(this, 12, getRef());
	}

	/**
	 * Changes only the display name and returns the unchanged server-side name.
	 */
	public String setName(String name) {
		this.name = name;
		return IMAPname;
	}

	/**
	 * Sends the highest cached UID (0 when the cache is empty) together with the reply cap
	 * maxResponses.
	 */
	public void open(Controller controller, int maxResponses) {
		long maxUID = 0;
		Enumeration msgList = messageTable.elements();
		while (msgList.hasMoreElements()) {
			Message m = (Message)msgList.nextElement();
			if (m.UID() > maxUID) {
				maxUID = m.UID();
			}
		}
		Serializable args[] = { getRef(), new Long(maxUID), new Integer(maxResponses) };
		controller.getRequest().startOp(this, 9, args);
	}


	/**
	 * A folder not known to exist stays primordial until create or open succeeds. Any case of
	 * "inbox" is stored as "INBOX".
	 */
	public Folder(Account newAccount, String newname, boolean exists) {
		isPrimordial = !exists;

		account = newAccount;
		if (newname.equalsIgnoreCase("INBOX")) newname = newname.toUpperCase();
		name = newname;
		IMAPname = name;

		if (account != null) {
			account.addFolder(this);
		}
	}


	public boolean isSentMessagesFolder(Preferences pref) {
		if (getName().equals(pref.sentMessagesFolder)) return true;
		return false;
	}


	public void removeMessage(Message msg) {
		messageTable.remove(new Long(msg.UID));
	}

	public Enumeration getMessages() {
		return messageTable.elements();
	}

	public Ref getRef() {
		return new Ref(this);
	}

	/**
	 * Returns the largest cached message number below item, or 0 if there is none. With cached
	 * numbers 2, 5 and 9 and item 7, it returns 5.
	 */
	public int firstMsgBefore(int item) {
		int tmpnum=0;
		int msgNum;
		Enumeration e = messageTable.elements();
		while (e.hasMoreElements()) {
			msgNum = ((Message)e.nextElement()).IMAPnumber();
			if (msgNum > tmpnum && msgNum < item) {
					tmpnum = msgNum;
			}
		}
		return tmpnum;
	}

	/**
	 * With exists=4 and messages 1, 2 and 4 cached, the downward scan stops at 3.
	 */
	public int lastMissingMsg() {
		// return the number of the highest message missing from the local
		// list or 0 if none are missing
		
		int msgNum;
		boolean[] sieve = new boolean[exists+1];
		Enumeration e = messageTable.elements();
		while (e.hasMoreElements()) {
			msgNum = ((Message)e.nextElement()).IMAPnumber();
			if (msgNum > 0 && msgNum <= exists) {
				sieve[msgNum] = true;    // have a message with this number locally
			}
		}
		// now scan for last msgNum with no message
		for (int i=exists; i > 0; i--) {
			if (!sieve[i]) {
				return i;
			}
		}
		return 0;
	}

	public void fetchHeaders(Controller controller, int from, int to) {
		Serializable args[] = {getRef(), new Integer(from), new Integer(to)};

		controller.getRequest().startOp(this, 5, args);
	}

	public void expunge(Controller controller) {
		controller.getRequest().startOp(this, 4, getRef());
	}

	public String getOriginalName() {
		return IMAPname;
	}

	public int size() {
		return messageTable.size();
	}

	public boolean isCreated() {
		if (isPrimordial) {
			return false;
		}
		return true;
	}

	/**
	 * Raises exists when the message number exceeds it, and points the message back at this
	 * folder.
	 */
	public void addMessage(Message msg) {
		int msgNum = msg.IMAPnumber();
		if (msgNum > exists) {
			exists = msgNum;
		}
		messageTable.put(new Long(msg.UID), msg);
		msg.folder = this;
	}

	/**
	 * Several codes share a value (READONLY and EXPUNGE are 1; CREATE and NOEXIST are 2). READONLY
	 * and NOEXIST are compared with the mode in the open reply; the rest go to folderUpdated.
	 */
	public static final int READONLY=1,CREATE=2,NOEXIST=2,RENAME=4,DELETE=5,NEWMESSAGES=3, EXPUNGE=1, OTHER=0;
	public static final int OK=0;

	/**
	 * A serializable snapshot sent in place of the folder. It holds the server-side name and UID
	 * taken when it was built, and account stays null for a detached folder.
	 */
	public static class Ref implements Serializable {
		public String name;
		public Account.Ref account;
		public long UID;

		public Ref(Folder f) {
			if (f.account != null) {
				account = f.account.getRef();
			}
			name = f.IMAPname;
			UID = f.UID;
		}

		public String toArgString() {
			// Appends the folder name URL-encoded and the folder UID to the account's query
			// arguments.
			return account.toArgString() + "&folder=" + URLEncoder.encode(name) + "&fUID=" + UID;
		}
	}


}
