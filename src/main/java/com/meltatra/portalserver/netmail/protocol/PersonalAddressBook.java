/*
 * Local address book mapping nicknames to comma-separated mailbox strings. search runs entirely in
 * memory, reports through controller.foundAddresses and returns null because no server request is
 * started. The name is static and so shared by every instance.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PersonalAddressBook extends AddressBook implements Serializable {

    public String getName() {
	return name;
    }

    public String expandNickname( String mailbox ) {
	// A nickname with no entry gives null; the mailbox itself comes back only when the map is
	// null.
	return( addressBook == null ? mailbox : 
	    (String) addressBook.get( mailbox ) );
    }

    public static void setName( String name ) {
	PersonalAddressBook.name = name;
    }
    
    public Request search( Controller controller, String searchString,
	int start, int limit ) {
	String upperSearchString = searchString.toUpperCase();
	int foundCount = 0;
	AddressList als = new AddressList();
	Enumeration e = addressBook.keys();
	while( e.hasMoreElements() && foundCount < limit ) {
	    String nickname = (String) e.nextElement();
	    // Upper-casing both sides makes the match case-insensitive, and a matching nickname makes
	    // all its mailboxes match. With start 2 and limit 3, the first two matches are skipped and
	    // the next three are added. Hashtable key order decides which matches those are.
	    boolean found = ( nickname.toUpperCase().indexOf( 
		upperSearchString ) >= 0 );
	    String mailboxes = (String)addressBook.get( nickname );
	    StringTokenizer st = new StringTokenizer( mailboxes, "," );
	    while( st.hasMoreElements() && foundCount < limit ) {
		String mailbox = st.nextToken();
		if ( found || mailbox.toUpperCase().indexOf( 
		    upperSearchString ) >= 0 ) {
		    if ( start > 0 ) {
			start--;
		    } else {
			foundCount++;
			als.addAddresses( mailbox, this );
		    }
		}
	    }
	}
	controller.foundAddresses( this, als, null );
	return( null );
    }
  
    public Hashtable addressBook = new Hashtable();
    static String name = "";
}
