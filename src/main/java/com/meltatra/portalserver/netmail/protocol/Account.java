/*
 * Keeps an account's folders in a table keyed by folder name and keeps that table in step with the
 * server. listAll and list queue operations on the controller's current request, with this object
 * as requestor. Their results come back through opCompleted, which swaps in a new table, merges it
 * with the old one and notifies the controller. reconnect replays local folder changes against the
 * server in a fixed order: create, then resync, then delete or rename.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A mail account and the folders it holds, keyed by folder name.
 */
public class Account implements Requestor, Serializable {
    /**
     * Keys are each folder's name at insert time; opCompleted replaces the whole table rather than
     * editing it in place.
     */
    private Hashtable folders;
    public int accountIndex;
    /**
     * Joins a parent name to its children in the subfolder test of opCompleted; with "/" and a
     * listed folder "INBOX", "INBOX/Drafts" counts as a subfolder.
     */
    public String folderSeparator = "";

    public Ref getRef() {
	return new Ref(this);
    }

    public Folder getFolder(String name) {
	return (Folder)folders.get(name);
    }

    public int getFolderCount() {
	return folders.size();
    }

    /**
     * The reply arrives in opCompleted under opcode 19 and rebuilds the table from the full server
     * list.
     */
    public void listAll(Controller client_) {
	Request request_ = client_.getRequest();
	request_.startOp(this, 19, getRef());
    }

    public void reconnect(Controller client_) {
	// create folders that are not created yet
	Enumeration keys_;
	// The three passes run in order: every not-yet-created folder is created before any resync,
	// and deletes and renames run last.
	for (keys_ = folders.elements(); keys_.hasMoreElements();) {
	    Folder folder_ = (Folder)keys_.nextElement();
	    if (!folder_.isCreated()) {
		folder_.create(client_);
	    }
	}

	// re-sync folder state
	for (keys_ = folders.elements(); keys_.hasMoreElements();) {
	    Folder folder_ = (Folder)keys_.nextElement();
	    folder_.resync(client_);
	}

	// delete or rename folders that changed in the mean time
	for (keys_ = folders.elements(); keys_.hasMoreElements();) {
	    Folder folder_ = (Folder)keys_.nextElement();
	    if (folder_.isDeleted) {
		folder_.delete(client_);
	    } else if (!folder_.getName().equals(folder_.getOriginalName())) {
		// A current name that differs from getOriginalName marks a local rename that has not been
		// sent; the current name is passed as the target.
		folder_.rename(client_, folder_.getName());
	    }
	}
    }

    public Account(int accountIndex_) {
	folders = new Hashtable();
	this.accountIndex = accountIndex_;
    }

    public void addFolder(Folder folder_) {
	// A folder with the same name replaces the earlier entry, and renaming a folder later leaves
	// it under its old key.
	folders.put(folder_.getName(), folder_);
    }

    public Enumeration folderNames() {
	return folders.keys();
    }

    public void opCompleted(Controller client_, int opcode_,
			    Serializable[] args_, Serializable[] result_) {
	Folder folder_;
	switch(opcode_) {
	case 17:
	case 18:  {
	    // This is the folder ref that list passed to startOp.
	    Folder.Ref subfolders_ = (Folder.Ref)args_[0];

	    Folder[] folders_ = (Folder[])result_;
	    Hashtable oldFolders_ = folders;
	    // The old table is kept in oldFolders_ so that its entries can be merged back below.
	    folders = new Hashtable();

	    // new folders always preserved
	    for (int i = 0; i < folders_.length; i++) {
		folders_[i].account = this;
		addFolder(folders_[i]);
	    }

	    // keep old entries, except subfolders of the listed folder
	    // that are missing from the result
	    Enumeration keys_ = oldFolders_.elements();
	    while (keys_.hasMoreElements()) {
		folder_ = (Folder)keys_.nextElement();
		// Example with separator "/" and listed folder "INBOX": "Sent" and "INBOX" are kept,
		// "INBOX/a" is dropped if absent from the result, and "INBOX/b" present in the result gets
		// the old object back, replacing the fresh one.
		if (!folder_.getName().startsWith
		    (subfolders_.name + folderSeparator) ||
		    folder_.getName().equals(subfolders_.name) ||
		    folders.containsKey(folder_.getName())) {
		    addFolder(folder_);
		}}

	    client_.accountUpdated(this);
	    break;
	}
	case 19: {// listAll has just completed successfully
	    Folder[] folders_ = (Folder[])result_;
	    Hashtable oldFolders_ = folders;
	    folders = new Hashtable();

	    // insert entries from response, reusing known folders
	    for (int i = 0; i < folders_.length; i++) {
		folders_[i].account = this;
		// Known Folder objects are reused in place of the server's copies; old folders missing
		// from the response are dropped.
		folder_ = (Folder)oldFolders_.get(folders_[i].getName());
		if (folder_ != null) {
		    addFolder(folder_);
		} else {
		    addFolder(folders_[i]);
		}}

	    client_.accountUpdated(this);
	    break;
	}
	}
    }

    public void removeFolder(Folder folder_) {
	folders.remove(folder_.getName());
    }

    /**
     * Both opcodes are merged the same way in opCompleted.
     */
    public void list(Controller client_, Folder folder_, boolean fast_) {
	Request request_ = client_.getRequest();
	int opcode_ = 0;
	if (fast_) {
	    opcode_ = 17;
	} else {
	    opcode_ = 18;
	}
	request_.startOp(this, opcode_, folder_.getRef());
    }

    /**
     * A serializable handle that carries only the account index; toArgString renders it as
     * "account=N".
     */
    public static class Ref implements Serializable {
	public int accountIndex;

	public Ref(Account account_) {
	    this.accountIndex = account_.accountIndex;
	}

	public String toArgString() {
	    return "account=" + accountIndex;
	}
    };
}
