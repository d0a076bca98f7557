/*
 * Holds an ordered list of addresses without duplicates, compared by email ignoring case, and
 * capped at maxSize. addAddresses parses a header string through Address.parse and can expand
 * nicknames recursively through a PersonalAddressBook. formattedList renders the list as one
 * comma-separated line or as wrapped continuation lines. clone copies each Address, so the copy's
 * list can be edited on its own.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Encapsulate a list of email addresses.
 */
public class AddressList implements Cloneable, Serializable
{
    /**
     * When the list is full, addAddress drops the current last entry so that the new one still
     * goes in at the end.
     */
    int maxSize = 1024;
    public Vector addresses = new Vector();

    public AddressList(int maxAddrs_)
    {
	maxSize = maxAddrs_;
    }

    public AddressList() {}

    /**
     * An address with a comment, or any address when there is no book, is added directly. A bare
     * address is looked up as a nickname and expanded recursively. seen_ records expanded
     * nicknames, so a cycle stops: if A expands to B and B to A, the second A is skipped and adds
     * nothing.
     */
    public void addAddressesRec(String addr_, Vector seen_, PersonalAddressBook nick_)
	throws IllegalArgumentException
    {
	Address[] addrs_ = Address.parse(addr_);
	for (int i = 0; i < addrs_.length; i++) {
	    if (addrs_[i].getComment().length() > 0 || nick_ == null) {
		addAddress(addrs_[i]);
	    } else {
		// check if nick;
		if (!seen_.contains(addrs_[i].getEmail())) {
		    String expanded_ = nick_.expandNickname(addrs_[i].getEmail());
		    if (expanded_ == null) {
			// not a nick
			addAddress(addrs_[i]);
		    } else {
			// a nick
			seen_.addElement(addrs_[i].getEmail());
			addAddressesRec(expanded_, seen_, nick_);
		    }
		}
	    }
	}
    }

    /** If nick_ is non-null, include expansion of nicknames. */
    public void addAddresses(String addr_, PersonalAddressBook nick_)
	throws IllegalArgumentException
    {
	addAddressesRec(addr_, new Vector(), nick_);
    }

    public String formattedList() {
	return formattedList(false, false);
    }

    public int size() 
    {
	return addresses.size();
    }

    /**
     * nextStart tracks the output column, with a continuation line ("\n\t") counted as column 8. A
     * line breaks only when it is past column 8 and the next address would push it beyond 80. The
     * comma is appended before the check, so it ends the previous line.
     */
    public String formattedList(boolean comment_, boolean wrap_)
    {
	Address addr_;
	StringBuffer buffer_ = new StringBuffer();
	int nextStart = 0;
	String addrString_ = "";
	for (Enumeration e_ = addresses.elements(); e_.hasMoreElements();) {
	    addr_ = (Address) e_.nextElement();
	    if (buffer_.length() > 0) {
		buffer_.append(", ");
		nextStart += 2;
	    }
	    addrString_ = addr_.getAddress(comment_);
	    // test for wrap
	    if (wrap_ &&
		nextStart >= 8 &&
		nextStart + addrString_.length() > 80) {
		// add a line
		buffer_.append("\n\t");
		nextStart = 8;
	    }
	    buffer_.append(addrString_);
	    nextStart += addrString_.length();
	}
	return buffer_.toString();
    }

    public Object clone()
	throws CloneNotSupportedException
    {
	AddressList clone_ = (AddressList)super.clone();

	clone_.addresses = new Vector(addresses.size());
	Address addr_;
	for (Enumeration addrE_ = addresses.elements(); addrE_.hasMoreElements(); ) {
	    addr_ = (Address) addrE_.nextElement();
	    // Each Address is cloned, so changes to the copy's vector do not touch this list.
	    clone_.addresses.addElement(addr_.clone());
	}

	return clone_;
    }

    public boolean containsAddress(Address addr_) 
    {
        // indexOf uses Address.equals, so a match needs only the same email, ignoring case.
        int i_ = addresses.indexOf(addr_, 0);
	if (i_ == -1) {
	    return false;
	} else {
	    return true;
	}
    }

    public void addAddress(Address addr_) {
	if (containsAddress(addr_)) {
	    return;
	}
	if (addresses.size() >= maxSize) {
	    addresses.removeElementAt(addresses.size()-1);    
	}
	addresses.addElement(addr_);
    }

    public boolean removeAddress(String addr_) {
	boolean didRemove_ = false;
	for (Enumeration addrE_ = addresses.elements(); addrE_.hasMoreElements(); ) {
	    Address address_ = (Address) addrE_.nextElement();
	    if (addr_.endsWith(address_.getAddress())) {
		addresses.removeElement(address_);
		didRemove_ = true;
		break;
	    }
 	}
	return didRemove_; 
    }

    /** Removes address. Returns true if successful. False otherwise. */
    public boolean removeAddress(Address userAddress_) 
    {
	if (userAddress_ == null) {
	    return false;
	}

	// the address might have a comment, so look it up by email.
	int i = addresses.indexOf(userAddress_, 0);

	if (i == -1) {
	    return false;
	}
	addresses.removeElementAt(i);
	return true;
    }
}
