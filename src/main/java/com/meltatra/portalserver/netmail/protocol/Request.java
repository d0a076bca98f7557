/*
 * Runs a batch of mail operations over one HTTP connection to a servlet and reports the results to
 * a Controller. Each startOp call opens the connection on first use and writes the operation's id
 * and argument array at once, so every startOp call must come before start(). run then closes the
 * request body and reads the answers in the order the operations were queued, handing each to its
 * caller. It then passes any further id/result pairs to the controller until the stream ends. The
 * outcome field is shared by both threads and tells the controller how the exchange ended;
 * terminate sets it and closes the streams to stop a blocked read.
 */
package com.meltatra.portalserver.netmail.protocol;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/** An operation using the IPS Netmail protocol.
*/
public class Request extends Thread {
    public static final String MIMEType =
    "application/x-netmail-data";
    public static final String MIMETypeError =
    "application/x-netmail-error";
    public static final String MIMETypeTimeout = 
    "application/x-netmail-timeout";

    
    // Client operations
    public static final int CONNECTNEW = 0;
    public static final int CONNECTRESYNC = 1;
    public static final int SAVEPREFS = 2;
    public static final int DISCONNECT = 3;
    public static final int PURGE = 4;

    public static final int SEARCHFOLDER = 6;
    public static final int NEWMESSAGES = 7;
    public static final int COPYMESSAGE = 8;
    
    public static final int OPENFOLDER = 9;
    public static final int CREATEFOLDER = 10;
    public static final int RENAMEFOLDER = 11;
    public static final int DELETEFOLDER = 12;
    public static final int SETMESSAGEFLAGS = 13;
    
    public static final int LOADFULLHEADER = 14;
    public static final int SENDMESSAGE = 15;
    public static final int SEARCHADDRESSBOOK = 16;
    public static final int FOLDERLISTALL = 17;
    public static final int FOLDERLIST = 18;
    public static final int ACCOUNTLIST = 19;
    public static final int LOADOTHERMESSAGEPART = 20;
    public static final int SYNCFOLDER = 21;
    
    // Application-level return codes
    public static final int SUCCESS = 0;
    public static final int NOOP = 1;
    public static final int TERMINATED = 2;
    public static final int FAILED = 3;
    public static final int NOTALLOWED = 4;
    public static final int BADRESPONSE = 5;
    public static final int MOREMESSAGES = 5;
    public static final int TIMEOUT = 6;
    
    /** Execute operation asynchronously
    */
    public void run() {
	InputStream is = null;
	try {
	    int opId;
	    Serializable[] result;
	    // With no operation written (oos null) or an earlier failure, nothing is sent, but the
	    // finally block still reports the outcome.
	    if ( outcome != SUCCESS || oos == null ) {
		;
	    } else {
		// The browser privilege calls are skipped quietly on VMs that lack those classes; a
		// SecurityException ends the run as NOTALLOWED, and the finally block still runs.
		if ( local ) {
		    try {
			try {
			    PrivilegeManager.enablePrivilege( 
				"UniversalConnect" );
			} catch( Exception e ) {
			    if ( !(e instanceof ClassNotFoundException) )
				throw e;
			} catch( NoClassDefFoundError e ) {
			    ;
			}
			try {
			    PolicyEngine.assertPermission( 
				PermissionID.NETIO );
			} catch( Exception e ) {
			    if ( !(e instanceof ClassNotFoundException) ) 
				throw e;
			} catch( NoClassDefFoundError e ) {
			    ;
			}
		    } catch( SecurityException e ) {
			outcome = NOTALLOWED;
			return;
		    } catch( Exception e ) {
			e.printStackTrace();
		    }
		}
		// Closing the object stream completes the request body; only then is the response read.
		oos.close();

		is = getInputStream();
		// terminate may have been called while the response was awaited.
		if ( outcome == TERMINATED ) {
		    return;
		}
		String type = getContentType();
		// startsWith also accepts a type that carries parameters after the MIME type.
		if ( type != null && type.toLowerCase().startsWith( MIMEType )) {
		    // URLConnection gives -1 when the server sent no length, and the controller receives
		    // that value as it is.
		    int contentLength = getContentLength();
		    ctlr.responseStarted( this, contentLength );
		    ois = new ObjectInputStream( 
			new RequestInputStream( this, is ) );
		    Operation op;
		    boolean answered = false;
		    try {
			for ( int i = 0; i < operations.size(); i++ )
			{
			    if ( outcome == TERMINATED ) {
				break;
			    }
			    op = (Operation)operations.elementAt( i );
			    opId = ois.readInt();
			    // Answers must arrive in queue order; for example, queuing OPENFOLDER then
			    // LOADFULLHEADER requires 9 then 14, and anything else fails the run with an
			    // IOException.
			    if ( opId != op.opId ) {
				throw new IOException( "opId mismatch: " 
				    + opId + " != "  
				    + op.opId );
			    }
			    result = (Serializable[])ois.readObject();
			    op.caller.opCompleted( ctlr, opId, op.args, result );
			}
			answered = true;
			// Anything after the last queued answer is treated as unsolicited; the loop ends by
			// EOFException, or by an IOException when terminate closes the stream.
			while( outcome != TERMINATED ) {
			    opId = ois.readInt();
			    result = (Serializable[])ois.readObject();
			    ctlr.asyncResponse( opId, result );
			}
		    } catch( EOFException e ) {
			// the server closed the response stream
			if ( !answered && outcome != TERMINATED ) {
			    outcome = FAILED;
			}
		    }
		} else {
		    if ( type != null 
			&& type.toLowerCase().startsWith( MIMETypeTimeout ) ) {
			outcome = TIMEOUT;
		    } else if ( type != null 
			&& type.toLowerCase().startsWith( MIMETypeError ) ) {
			outcome = FAILED;
			int ch;
			// The error body is echoed to standard output one byte per character.
			while( ( ch = is.read() ) != -1 ) {
			    System.out.print( (char) ch );
			}
		    } else {
			outcome = BADRESPONSE;
		    }
		}
	    }
	} catch( ClassNotFoundException e ) {
	    System.out.println( "Request: " + e );
	    outcome = FAILED;
	} catch( IOException e ) {
	    // An IOException after terminate is the expected result of closing the streams, so it is
	    // not reported as FAILED.
	    if ( outcome != TERMINATED ) {
		System.out.println( "Request: " + e );
		outcome = FAILED;
	    }
	} finally {
	    // The controller hears the final outcome exactly once per run, including after the early
	    // returns above.
	    ctlr.responseFinished( this, outcome );
	    oos = null;
	    try {
		if ( is != null ) {
		    is.close();
		}
	    } catch( IOException e ) {
		;
	    }
	}
    }

    /**
     * Closing the streams makes a read blocked in run throw, which lets that thread finish.
     */
    public void terminate() {
	outcome = TERMINATED;
	try {
	    if ( oos != null ) {
		oos.close();
	    }
	    if ( ois != null ) {
		ois.close();
	    }
	} catch( IOException e ) {
	    ;
	}
    }
    
    public void startOp( Requestor caller, int opId,
	Serializable[] args ) {
	// Once the outcome is no longer SUCCESS, further operations are dropped silently.
	if ( outcome != SUCCESS )
	    return;
	openConnection();
	if ( oos == null )
	    return;
	try {
	    Operation op = new Operation( caller, opId, args );
	    operations.addElement( op );
	    oos.writeInt( opId );
	    // The argument array is written as one object, matching the single readObject the server
	    // side of run's protocol performs per answer.
	    oos.writeObject( args );
	} catch( IOException e ) {
	    e.printStackTrace();
	    outcome = FAILED;
	}
	return;
    }

    public void startOp( Requestor caller, int opId,
	Serializable arg ) {
	startOp( caller, opId, new Serializable[] { arg } );
    }

    public Request( Controller controller ) {
	this.ctlr = controller;
	// CONNECTRESYNC (1) is not SUCCESS, so a request made without a URL never connects: startOp
	// and run skip all network work.
	outcome = CONNECTRESYNC;
    }

    public Request( Controller controller, URL servlet ) {
	this.ctlr = controller;
	this.servlet = servlet;
    }
    
    protected void openConnection() {
	// Opens at most one connection per request; later calls reuse oos.
	if ( outcome != SUCCESS || oos != null ) {
	    return;
	}
	if ( local ) {
	    try {
		try {
		    // Request permission to open network connections.
		    PrivilegeManager.enablePrivilege( "UniversalConnect" );
		} catch( Exception e ) {
		    if ( !(e instanceof ClassNotFoundException) &&
			!( e instanceof FileNotFoundException ) )
			throw e;
		}
		try {
		    // Assert network I/O permission
		    PolicyEngine.assertPermission( PermissionID.NETIO );
		} catch( Exception e ) {
		    if ( !(e instanceof ClassNotFoundException) ) 
			throw e;
		}
	    } catch( SecurityException e ) {
		outcome = NOTALLOWED;
		return;
	    } catch( Exception e ) {
		e.printStackTrace();
	    }
	}
	try {
	    uc = servlet.openConnection();
	    // Apple VMs need the session cookie set explicitly
	    if (System.getProperty("java.vendor").toUpperCase().startsWith("APPLE")) {
				uc.setRequestProperty ("Cookie", ((Applet)ctlr).getParameter("cookiename")+"="+((Applet)ctlr).getParameter("iPSsessionID"));
			}

	    uc.setDoOutput( true );
	    uc.setDoInput( true );
	    uc.setAllowUserInteraction( false );
	    uc.setUseCaches( false );
	    uc.setRequestProperty( "Content-type", MIMEType );
	    // Getting the output stream commits the connection to sending a body, and the
	    // ObjectOutputStream writes its stream header at once.
	    oos = new ObjectOutputStream( uc.getOutputStream() );
	} catch( Exception e ) {
	    e.printStackTrace();
	    outcome = FAILED;
	}
    }

    /**
     * run reads the response only through these three methods.
     */
    protected InputStream getInputStream() throws IOException {
	return uc.getInputStream();
    }

    protected String getContentType() {
	return uc.getContentType();
    }
    
    protected int getContentLength() {
	return uc.getContentLength();
    }

    /**
     * Reports every byte that passes through to the controller, so it can show progress against
     * the content length.
     */
    static class RequestInputStream extends FilterInputStream {
	public int read() throws IOException {
	    int b = super.read();
	    if ( b != -1 )
		request.ctlr.responseBytesRead( request, 1 );
	    return b;
	}

	public int read( byte[] b, int off, int len ) throws IOException {
	    int bytes = super.read( b, off, len );
	    // End of stream (-1) and zero-length reads report nothing.
	    if ( bytes > 0 )
		request.ctlr.responseBytesRead( request, bytes );
	    return bytes;
	}

	RequestInputStream( Request request, InputStream is ) {
	    super( is );
	    this.request = request;
	}
	private Request request;
    }
    
    /**
     * Queued Operations in startOp order; run matches each answer by its index here.
     */
    Vector operations = new Vector();
    URLConnection uc;
    protected URL servlet;
    Controller ctlr;
    ObjectOutputStream oos;
    ObjectInputStream ois;
    /**
     * Static, so the choice to request browser network privileges applies to every Request.
     */
    public static boolean local;
    int outcome = SUCCESS;
    /**
     * Keeps what run needs to call back the caller with its original arguments next to the result.
     */
    class Operation {
	Operation( Requestor caller, int opId,
	    Serializable[] args ) {
	    this.caller = caller;
	    this.opId = opId;
	    this.args = args;
	}
	Requestor caller;
	int opId;
	Serializable[] args;
    }
}
