/*
 * Address book searched on the server. search queues SEARCHADDRESSBOOK with this book's index, the
 * search string, start and limit, then starts the controller's request and returns it. opCompleted
 * hands the returned AddressList and string to controller.foundAddresses.
 */
package com.meltatra.portalserver.netmail.protocol;

import java.io.Serializable;

/** An address book managed outside of the Controller.
*/
public class RemoteAddressBook extends AddressBook implements Requestor {

    public String getName() {
	return( name );
    }

    public Request search( Controller controller, String searchString,
	int start, int limit ) {
	Serializable[] args = { new Integer( index ), searchString, 
	    new Integer( start  ), new Integer( limit ) };
	controller.getRequest().startOp( this, Request.SEARCHADDRESSBOOK, args );
	return controller.startRequest();
    }
    
    public RemoteAddressBook( int index, String name ) {
	this.index = index;
	this.name = name;
    }

    public void opCompleted( Controller controller, int opId, 
	Serializable[] args, Serializable[] results ) {
	switch( opId ) {
	case Request.SEARCHADDRESSBOOK:
	    controller.foundAddresses( this, (AddressList)results[0], 
		(String) results[1] );
	}
    }
    
    int index;
    String name;
}
