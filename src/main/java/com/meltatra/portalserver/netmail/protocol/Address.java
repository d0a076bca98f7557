/*
 * Represents one email address as a bare address plus an optional comment or display phrase. parse
 * scans a header-style string character by character and splits it into addresses. checkAddress
 * validates each piece before it becomes an Address. getAddress formats an address back into
 * header form. Equality and hashing use only the email and ignore case, which AddressList relies
 * on to find duplicates.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents an email address.
 */
public class Address
    implements Cloneable, Serializable
{
    /**
     * Neither field is ever null, because the constructors keep "" when they are given null.
     */
    private String email = "";
    private String comment = "";

    /**
     * A shallow copy is enough here, since both fields are immutable Strings.
     */
    public Object clone()
	throws CloneNotSupportedException
    {
	return super.clone();
    }

    public Address(String email_) {
	if (email_ != null) {
	    email = email_;
	}
    }

    public Address(String comment_, String email_) {
	if (comment_ != null) {
	    comment = comment_;
	}
	if (email_ != null) {
	    email = email_;
	}
    }

    public String getAddress()
    {
	return getAddress(false);
    }

    public String getComment()
    {
	return comment;
    }

    public String getEmail()
    {
	return email;
    }

    // addresses compare by email only, ignoring case
    public boolean equals(Object object_)
    {
	if (!(object_ instanceof Address)) {
	    return false;
	}
	Address other_ = (Address)object_;
	return email.equalsIgnoreCase(other_.email);
    }

    // consistent with equals: email only, ignoring case
    public int hashCode()
    {
	int hash_ = 0;
	for (int i = 0; i < email.length(); ) {
	    int cp_ = email.codePointAt(i);
	    hash_ = 31 * hash_ + Character.toLowerCase(Character.toUpperCase(cp_));
	    i += Character.charCount(cp_);
	}
	return hash_;
    }

    public String getAddress(boolean withComment_)
    {
	StringBuffer result_ = new StringBuffer();

	if (withComment_ && comment.length() > 0) {
	    boolean isComment = comment.startsWith("(");
	    if (isComment && comment.endsWith(")")) {
		result_.append(comment);
	    } else {
		if (!comment.startsWith("\"")) {
		    result_.append("\"");
		}
		result_.append(comment);
	    }

	    if (!comment.endsWith(")") || !isComment) {
		if (!comment.endsWith("\"")) {
		    result_.append("\"");
		}
	    }
	    result_.append(" ");
	}
	result_.append("<" + email + ">");

	return result_.toString();
    }

    private static int indexOfAny(String string_, String anyOf_)
    {
	return indexOfAny(string_, anyOf_, 0);
    }

    /**
     * Returns the first index at or after start_ of any character in anyOf_, or -1; a negative
     * start_ also yields -1 through the catch.
     */
    private static int indexOfAny(String string_, String anyOf_, int start_)
    {
	try {
	    int strlen_ = string_.length();
	    for (int i = start_; i < strlen_; i++) {
		if (anyOf_.indexOf(string_.charAt(i)) >= 0) {
		    return i;
		}
	    }
	    return -1;
	} catch (StringIndexOutOfBoundsException e) {
	    return -1;
	}
    }

    public static Address[] parse(String string_) 
	throws IllegalArgumentException
    {
	boolean strict = true;
	return parse(string_, strict);
    }

    /**
     * Single pass that tracks the address text bounds (addrStart/addrEnd) and the phrase bounds
     * (phraseStart/phraseEnd). phraseFound means the pending text is one address rather than a
     * whitespace-separated run. Each comma outside a group, and the end of the input, emits what
     * has been collected.
     */
    public static Address[] parse(String string_, boolean strict_)
	throws IllegalArgumentException
    {
	boolean phraseFound = false;
	int i = 0, phraseStart = -1, phraseEnd = -1, strlen_ = string_.length();
	int insideGroup_ = 0;
	boolean gotRouteAddr = false;
	int addrStart = -1, addrEnd = -1;
	Vector list_ = new Vector();

	for (i = 0; i < strlen_; i++) {
	    switch (string_.charAt(i)) {
	    case '\t': case '\n': case '\r': case ' ':
		// white space, ignore
		break;

	    case '<':
		phraseFound = true;
		if (gotRouteAddr) {
		    throw new IllegalArgumentException
			("Extra route-addr in "+string_);
		}
		// outside a group, the text before '<' is the phrase
		if (insideGroup_ == 0) {
		    phraseStart = addrStart;
		    phraseEnd = i;
		    addrStart = i+1;
		}
		for (i++; i < strlen_; i++) {
		    if (string_.charAt(i) == '>') {
			break;
		    }
		}
		if (i >= strlen_) {
		    throw new IllegalArgumentException
			("Missing '>' in "+string_);
		}
		gotRouteAddr = true;
		addrEnd = i;
		break;

	    case '>':
		throw new IllegalArgumentException
		    ("Missing '<' in "+string_);

	    case '(':
		// comment or part of a comment
		phraseFound = true;
		if (addrStart >= 0 && addrEnd == -1) {
		    addrEnd = i;
		}
		if (phraseStart == -1) {
		    phraseStart = i+1;
		}
		i++;
		int comlev = 1;
		while (i < strlen_ && comlev > 0) {
		    switch (string_.charAt(i)) {
		    case '(':
			comlev++;
			break;
		    case ')':
			comlev--;
			break;
		    case '\\':
			// next char is quoted
			i++;
			break;
		    default:
			break;
		    }
		    i++;
		}
		if (comlev > 0) {
		    throw new IllegalArgumentException
			("Missing ')' in "+string_);
		}
		// correct for while loop
		i--;
		if (phraseEnd == -1) {
		    phraseEnd = i;
		}
		break;

	    case ')':
		throw new IllegalArgumentException
		    ("Missing '(' in "+string_);

	    case '[':
		// domain literal
		phraseFound = true;
		// A backslash skips the next character, so an escaped ']' does not end the literal.
		for (i++; i < strlen_; i++) {
		    if (string_.charAt(i) == ']') {
			break;
		    } else if (string_.charAt(i) == '\\') {
			i++;
		    }
		}
		if (i >= strlen_) {
		    throw new IllegalArgumentException
			("Missing ']' in "+string_);
		}
		break;

	    case '"':
		// quoted string
		phraseFound = true;
		// The opening quote starts the address text if none has started, and the text runs to the
		// next '"'.
		if (addrStart == -1) {
		    addrStart = i;
		}
		for (i++; i < strlen_; i++) {
		    if (string_.charAt(i) == '"') {
			break;
		    }
		}
		if (i >= strlen_) {
		    throw new IllegalArgumentException
			("Missing '\"' in "+string_);
		}
		break;

	    case ',':
		// A comma with nothing pending only resets the state, so ",," produces no entries.
		if (addrStart == -1) {
		    gotRouteAddr = false;
		    phraseFound = false;
		    addrStart = addrEnd = -1;
		    break;
		}
		if (insideGroup_ >= 1) {
		    // ignore comma within group
		    break;
		}
		if (addrEnd == -1) {
		    addrEnd = i;
		}
		String addr_ = string_.substring(addrStart, addrEnd).trim();
		if (!phraseFound) {
		    // bare addresses here, just tokenize and use
		    StringTokenizer tokens_ = new StringTokenizer(addr_);
		    while (tokens_.hasMoreTokens()) {
			String nextAddr_ = tokens_.nextToken();
			checkAddress(nextAddr_, false, strict_);
			list_.addElement(new Address(nextAddr_));
		    }
		} else {
		    checkAddress(addr_, gotRouteAddr, strict_);
		    Address nextAddr_ = new Address(addr_);
		    if (phraseStart >= 0) {
			String comment_ = string_.substring(phraseStart, phraseEnd).trim();
			// strip surrounding quotes
			if (comment_.startsWith("\"") && comment_.endsWith("\"")) {
			    comment_ = comment_.substring(1, comment_.length()-1);
			}
			nextAddr_.comment = comment_;
			// The phrase bounds are cleared here because the general reset below leaves them
			// alone.
			phraseStart = phraseEnd = -1;
		    }
		    list_.addElement(nextAddr_);
		}
		gotRouteAddr = false;
		phraseFound = false;
		addrStart = addrEnd = -1;
		break;

	    case ':':
		phraseFound = true;
		if (insideGroup_ != 0) {
		    throw new IllegalArgumentException
			("Nested group in "+string_);
		}
		// Only one group level is allowed; a second ':' before ';' throws.
		insideGroup_ = 1;
		break;

	    case ';':
		if (insideGroup_ == 0) {
		    throw new IllegalArgumentException
			("Illegal semicolon, not in group in "+string_); 
		}
		insideGroup_ = 0;
		String addr__ = string_.substring(addrStart, i+1).trim();
		list_.addElement(new Address(addr__));
		gotRouteAddr = false;
		addrStart = addrEnd = -1;
		break;
		
	    default:
		if (addrStart == -1) {
		    addrStart = i;
		}
		break;
	    }
	}

	// The end-of-input flush follows the comma branch, with addrEnd defaulting to the string
	// length.
	if (addrStart >= 0) {
	    if (addrEnd == -1) {
		addrEnd = i;
	    }
	    String addr_ = string_.substring(addrStart, addrEnd).trim();
	    if (!phraseFound) {
		// bare addresses here, use string tokenizer
		StringTokenizer tokens_ = new StringTokenizer(addr_);
		while (tokens_.hasMoreTokens()) {
		    String nextAddr_ = tokens_.nextToken();
		    checkAddress(nextAddr_, false, strict_);
		    list_.addElement(new Address(nextAddr_));
		}
	    } else {
		checkAddress(addr_, gotRouteAddr, strict_);
		Address nextAddr_ = new Address(addr_);
		if (phraseStart >= 0) {
		    String comment_ = string_.substring(phraseStart, phraseEnd).trim();
		    // strip surrounding quotes
		    if (comment_.startsWith("\"") && comment_.endsWith("\"")) {
			comment_ = comment_.substring(1, comment_.length()-1);
		    }
		    nextAddr_.comment = comment_;
		}
		list_.addElement(nextAddr_);
	    }
	}

	Address[] addresses_ = new Address[list_.size()];
	list_.copyInto(addresses_);
	return addresses_;
    }

    private static void checkAddress(String string_,
			   boolean gotRouteAddr_,
			   boolean strict_)
	throws IllegalArgumentException
    {
	int start_;

	// quoted phrase is not checked for validity
	if (string_.indexOf('"') >= 0) {
	    return;
	}

	start_ = 0;
	if (!strict_ || gotRouteAddr_) {
	    /* check route addr: each ',' or ':' delimited part starts with '@' */
	    int sep_;
	    for (start_ = 0;
		 (sep_ = indexOfAny(string_, ",:", start_)) >= 0;
		 start_ = sep_ + 1) {
		if (string_.charAt(start_) != '@') {
		    throw new IllegalArgumentException
			("Illegal route-addr in "+string_);
		}
		if (string_.charAt(sep_) == ':') {
		    start_ = sep_ + 1;
		    break;
		}
	    }
	}

	String name_, domain_;
	int p_;
	// An '@' right at start_ or as the last character throws; with no '@', the whole string is the
	// local name and there is no domain.
	if ((p_ = string_.indexOf('@', start_)) >= 0) {
	    if (p_ == start_) {
		throw new IllegalArgumentException
		    ("Missing local name  in "+string_);
	    } else if (p_ == (string_.length()-1)) {
		throw new IllegalArgumentException
		    ("Missing domain in "+string_);
	    }
	    name_ = string_.substring(start_, p_);
	    domain_ = string_.substring(p_+1);
	} else {
	    name_ = string_;
	    domain_ = null;
	}

	if (indexOfAny(string_, " \t\n\r") >= 0) {
	    throw new IllegalArgumentException
		("Illegal whitespace in address: "+string_);
	}

	if (indexOfAny(name_, "()<>,;:\\\"[]@") >= 0) {
		throw new IllegalArgumentException
		    ("Illegal character in local name: "+string_);
	}

	// Domains in bracketed literal form skip the special-character check.
	if (domain_ != null &&
	    domain_.indexOf('[') < 0 &&
	    indexOfAny(domain_, "()<>,;:\\\"[]@") >= 0) {
		throw new IllegalArgumentException
		    ("Illegal character in domain: "+string_);
	}
    }	
}
