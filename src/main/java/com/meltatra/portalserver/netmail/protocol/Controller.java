package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/**
 * Interface for object that drives the protocol requests.
 */
public interface Controller {
    /** Starts a new request. */
    public Request startRequest();

    /** Progress update due to transfer of N bytes of data. */
    public void responseBytesRead(Request request, int nbytes);
 
    /** Request completed or error occured. */
    public void responseFinished(Request request, int index);

    /** Request started but no bytes have been returned yet. */
    public void responseStarted(Request request, int index);

    /** Returns the current request. */
    public Request getRequest();

    /**
     * This is a general callback for an asynchronous protocol
     * response.
     */
    public void asyncResponse(int opcode, Serializable[] args);

    /** Messages have been found. */
    public void foundMessages(Message[] messages_);

    /** A message has been updated. */
    public void messageUpdated(Message msg_);

    /** A message part has been updated. */
    public void messagePartUpdated(MessagePart part_);

    /** An account's folder tree has changed. */
    public void accountUpdated(Account account_);

    /** A new message has been sent. */
    public void newMessageSent(NewMessage newMessage_, String sentId_);

    /** A folder has been updated. */
    public void folderUpdated(Folder folder_, int noOfMessages_, int newMessages_);

    /** A session has been updated. */
    public void sessionUpdated(Session session_);

    /** The profile has been saved. */
    public void profileSaved(boolean success_);

    /** A copy operation failed. */
    public void copyFailed(Message msg_, Message copied_, int error_);

    /** Addresses have been found in an address book. */
    public void foundAddresses(AddressBook addrBook_, AddressList addrs_, String name_);
}
