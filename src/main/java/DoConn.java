/*
 * Opens one TCP socket to a fixed host and port as a Runnable. The caller can run it on its own
 * thread, wait with a time limit, and then read the result through getconn. run first asks for
 * Netscape connect, listen and accept privileges when the browser is Netscape, then creates the
 * socket with Nagle's algorithm disabled. A failed connect is logged and leaves conn null, which
 * is how callers detect failure. clean drops the references.
 */
import com.meltatra.portalserver.gateway.econnection.BrowserType;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

final class DoConn implements Runnable
{

    private int  port;
    private String host;
    private Socket conn;
    private BrowserType  browser;
		
    public DoConn(int port, String host)
    { 
        this.port = port;
        this.host = host; 
        browser = new BrowserType();
    }

    public void clean()
    {
        host = null;
        conn = null;
        browser = null;
    }
	

    public Socket getconn()
    {
        return conn;
    }


    public void run()
    {   	
        // Cleared first, so a failed run reports null rather than an earlier socket.
        conn = null;

        if (browser.getNetscapeBrowser()) 
        {
            try
            {
                netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
                netscape.security.PrivilegeManager.enablePrivilege("UniversalListen");
                netscape.security.PrivilegeManager.enablePrivilege("UniversalAccept");   	
            } 
            catch( ForbiddenTargetException e )
            {
                System.out.println("Permission to read system properties denied by user.");
            } 
            catch( Exception e ) 
            {
                System.out.println("Unknown exception while enabling privilege.");
            }
        }

        try 
        {
            conn = new Socket(host, port);
            conn.setTcpNoDelay(true);

        } 
        catch ( UnknownHostException u )
        {  
            System.out.println("Socket DoConn unknown host: " + u);
        }  
        catch( SocketException s )
        {
            // Refused or reset connections also land here, as ConnectException is a
            // SocketException. If only setTcpNoDelay failed, conn keeps the open socket.
            System.out.println("Socket DoConn tcpNoDelay exception: " + s);
        }
        catch ( IOException  e )
        {
            System.out.println( "Socket DoConn connect exception: " + e );
        } 
    }
}
