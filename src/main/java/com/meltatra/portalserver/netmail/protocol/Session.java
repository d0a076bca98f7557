package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/**
 * Session.java - A session with the netmail server.
 * Contains the user's profile and all accounts.
 * <p>
 * The init() message is used to establish a session with
 * the netmail server. This should be called before any
 * other commands are issued.
 */

public class Session implements Serializable, Requestor {
    /**
     * Class we started with before we got a context
     */
    private static String sessionClass = "newAppletSession";
    /**
     * Session id of a new, not yet connected session. This id is updated
     * every time a new context is set.
     */
    private static String newSessionId = sessionClass;
    

    /**
     * The new Context id for the applet
     */
    public static void setContext(String context) {
	// The id becomes sessionClass plus the context, e.g. context "abc" gives
	// "newAppletSession&context=abc". Sessions built after this call start with that id.
	newSessionId = sessionClass+"&context="+ context;
    }

    /**
     * Use to get session id for the outside world
     */
    public String getSessionId() {
	return sessionId;
    }

    /**
     * Session ID used to talk to server
     */
    public String sessionId = newSessionId;
    /**
     * Preferences are store here.
     */
    public Preferences prefs;
    /**
     * Additional personal addresses are stored here.
     */
    public PersonalAddressBook pab;
    /**
     * Whether or not we have received the prefs from server
     */
    private boolean havePrefsFromServer = false;
    /**
     * The selected primary account
     */
    public Account primaryAccount;
    /**
     * An array of address books.
     * Entry 0 is the personal address book.
     */
    public AddressBook addressBooks[];
    /**
     * The outgoing mail (outbox) messages.
     */
    public Outbox outbox;
    /**
     * The problem code, one of the constants below.
     */
    public int problemCode;
    /**
     * Everything is ok.
     */
    public final static int OK = 0;
    /**
     * The login failed.
     */
    public final static int LOGINFAILED = 1;
    /**
     * Wrong user.
     */
    public final static int WRONGUSER = 2;
    /**
     * The profile save failed
     */
    public final static int PROFILESAVEFAILED = 3;
    
    /**
     * The default constructor creates empty values for all fields.
     */
    public Session() {
	prefs = new Preferences();
	pab = new PersonalAddressBook();
	primaryAccount = new Account(0);
	// This stays empty until op 0 or op 1 delivers the server's array, so entry 0 does not exist
	// before then.
	addressBooks = new AddressBook[0];
	outbox = new Outbox();
	problemCode = OK;
    }
    /**
     * Start the manual reconnect to the server.
     */
    public void reconnect(Controller controller) {
	// op 1: reconnect session
	controller.getRequest().startOp(
	    this, 1,
	    new Serializable [] { prefs, pab });
	primaryAccount.reconnect(controller);
	outbox.sendAllMessages(controller);
    }


    /**
     * Start save profile op
     */
    public void saveProfile(Controller controller) {
	// Saving is skipped until op 0 has delivered the server's prefs, so the constructor's empty
	// defaults are never sent.
	if (havePrefsFromServer) {
	    Serializable [] args = new Serializable[2];
	    args[0] = prefs;
	    args[1] = pab;	
	    // op 2: save profile
	    controller.getRequest().startOp(this, 2, args);
	}
    }
    /**
     * Are you connected?
     */
    public boolean isConnected() {
	// A session counts as connected exactly when its id differs from the current newSessionId.
	// Both forceDisconnect and a completed disconnect restore that value.
	if (sessionId.equals(newSessionId)) {
	    return false;
	}
	return true;
    }
    /**
     * Forces a local disconnect, used for example
     * by the applet to log off.
     */
    public void forceDisconnect() {
	// The id is reset at once, with no server op. disconnect() resets it only when op 3 completes.
	sessionId = newSessionId;
    }
    /**
     * Start the disconnect from the server.
     */
    public void disconnect(Controller controller) {
	if (prefs.autopurge) {
	    // The INBOX expunge is started before the disconnect op, and only when autopurge is set.
	    // An account without an INBOX is passed over.
	    Folder inbox = primaryAccount.getFolder("INBOX");
	    if (inbox != null) {
		inbox.expunge(controller);
	    }
		    
	}

	// op 3: disconnect session
	controller.getRequest().startOp(
	    this, 3,
	    new Serializable [] { prefs });
    }
    /**
     * Start the session creation with the server.
     */
    public void init(Controller controller) {
	// op 0: create session
	controller.getRequest().startOp(this, 0, null);
	outbox.sendAllMessages(controller);
    }
    /**
     * Store the session value of a successful op.
     */
    public void opCompleted(Controller controller, int op,
			    Serializable [] args, Serializable [] result) {
	switch (op) {
	case 3: // disconnect session
	    sessionId = newSessionId;
	    controller.sessionUpdated(this);
	    break;
	case 0: { // create session
	    // result[0] must be a Session here, or the cast throws ClassCastException.
	    Session session = (Session) result[0];
	    problemCode = session.problemCode;
	    // The id is reset first, so a failed login leaves the session unconnected. Prefs, pab and
	    // address books are taken regardless of the outcome.
	    sessionId=newSessionId;
	    prefs = session.prefs;
	    pab = session.pab;
	    havePrefsFromServer = true;
	    addressBooks = session.addressBooks;
	    switch (session.problemCode) {
	    case OK:
		sessionId = session.sessionId;
		primaryAccount = session.primaryAccount;
		break;
	    }
	    controller.sessionUpdated(this);
	    break;
	}
	case 1: { // reconnect session
	    Session session = (Session) result[0];
	    if (session.problemCode == OK) {
		sessionId = session.sessionId;
		// The server array needs at least one entry. Entry 0 is replaced by the local pab, so
		// local address edits survive.
		addressBooks = session.addressBooks;
		// entry 0 is the personal address book
		addressBooks[0] = pab;
		
	    }
	    else if (session.problemCode == PROFILESAVEFAILED) {
		sessionId = session.sessionId;
		addressBooks = session.addressBooks;
		// entry 0 is the personal address book
		addressBooks[0] = pab;
	    }
	    // problemCode is recorded for every outcome, even when the id and books are left
	    // unchanged.
	    problemCode = session.problemCode;
	    controller.sessionUpdated(this);
	    break;
	}
	case 2: { // save profile
	    // For op 2, result[0] must be a Boolean.
	    Boolean saveOK = (Boolean) result[0];
	    controller.profileSaved(saveOK);
	    break;
	}
	default:
	    break;
	}
    }
}
