import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/**
 * Listens on one loopback port and hands each accepted connection to an RWGroupCrypt, kept in
 * rwgroup under its index as a String key.
 */
class SClient implements Runnable, ActionListener {

   private Socket inconnection; // the connection accepted from the
   // local client
   private ServerSocket sconnection = null; // our server socket that 
   // is listening
   private volatile boolean go = true; // our flag that the main thread should
   // be running
   public boolean stopped = false; // our flag for when this SClient is stopped
   private int srcPort; // the port we listen to locally 
   private int destPort; // the port we are supposed to connect to at destHost
   private String destHost; // the name of the host we are supposed to
   // connect to from the proxy  
   private int proxyPort;        //the port number of the proxy server
   private String proxyHost;     //the name of the host that is the proxy host
   private boolean proxyMode;    //the mode (true, false),  of if a proxy
                                 //  should be used
   private int serverPort; //the port we are supposed to connect to over SSL
   private String serverHost; //the name of the host we are supposed to
   // connect to over SSL
   private SClientMgr scm; // the Client Manager for these these contexts.
   private boolean trans; // is this a transient connection, that is, I only 
   // run once.
   private Hashtable rwgroup; // A list of the pairs of threads
   //  currently reading and writing
   private Thread t = null; // our main thread
   private String t_name; // our name
   private Frame f = new Frame();
   private PortWarning pw; // port warning dialog
   private int lastIEIndex; // index to rwgroup of last connection
   /**
    * Set by the dialog's OK button and read by run() after waitForAction() returns.
    * startConnection() clears it, so each connection needs a fresh OK.
    */
   private volatile boolean start = false;

   public SClient(int sport, int dport, String dhost,
           				   int proxyPort, String proxyHost, boolean proxyMode,
		   int serverPort, String serverHost,   
			 String name, SClientMgr sc, boolean trans) {
      this.trans = trans;
      srcPort = sport;
      destPort = dport;
      destHost = new String(dhost);

      this.proxyPort = proxyPort;
      this.proxyHost = new String(proxyHost);
      this.proxyMode = proxyMode;

      this.serverPort = serverPort;
      this.serverHost = new String(serverHost);

      t_name = new String(name);
      scm = sc;
      rwgroup = new Hashtable(20);
   }

   /** Handle OK/Cancel from PortWarning dialog
   **/
   public void actionPerformed(ActionEvent ev) {
      // With MSIE the connection was already started before the dialog was shown. OK therefore
      // sets start only for other browsers, so the connection is not started twice.
      if ("OK".equals(ev.getActionCommand())) {
         // OK; always start connection except if the broswer sends
         // port info later and we want to show the message after that.
         if (!SServer.browser.getMSIEBrowser()) {
            start = true;
         }
      } else if ("Cancel".equals(ev.getActionCommand())) {
         // connection refused. Pass that condition back to browser
         if (SServer.browser.getMSIEBrowser() && lastIEIndex != -1) {
            RWGroupCrypt rw = (RWGroupCrypt) rwgroup.get(String.valueOf(lastIEIndex));
            if (rw != null) {
               rw.stopAll();
               rwgroup.remove(String.valueOf(lastIEIndex));
            }
         }
         try {
            if (inconnection !=null) {
         	   inconnection.close();
         	   inconnection = null;
            }
         } catch (IOException e2) {
         	
         }
      }
      // Wakes run() from waitForAction(). This must come after start is set, or run() could read
      // the old value.
      pw.notifyAction();
      pw.setVisible(false);
   }

   /** 
    * Prepare this object for destruction
    **/
   private void cleanup() {
   	  // Drops host names and the dialog. stop() calls this last, after sockets and groups are
   	  // closed.
   	  destHost = null;
   	  proxyHost = null;
   	  serverHost = null;
   	  if (pw != null) {
   	  	pw.dispose();
   	    pw = null;	
   	  }
   	  t_name = null;
   }
   
   /**
    * Returns null until start() has created the thread. The name is the one passed to the
    * constructor.
    */
   public String getName() {
      if (t !=null) {
      	 return t.getName();    //return the thread name
      } else {
         return null;
      }
   }

   /**
    * Searches through the hashtable of currently working readwrites
    * until it meets one that is missing or no longer working.
    * @return integer of the number of working readwrites found before that.
    **/
   public int getRWindex() {
      // Counts entries in the table's enumeration order up to the first finished one. An empty
      // table gives 0. Three live groups followed by a finished one give 3. The next group's key
      // is searched from this result upward, past live groups.
      int nrw = 0; // number of rw
      boolean done = false; // done looking
      RWGroupCrypt aRW; // one of the rw

      for (Enumeration e = rwgroup.elements(); !done && e.hasMoreElements();) {
         aRW = (RWGroupCrypt) e.nextElement();
         if (aRW == null) {
            done = true; //stop when no more found
         } else if (aRW.done) {
            done = true; // this one is finished, stop
         } else {
            nrw++; // keep looking
         }
      }
      return nrw;
   }

   /**
    * Is this a transient connection?
    */
   public boolean isTrans() {
      return trans;
   }

   /**
    *  Creates a new server socket used for listening
    */
   public ServerSocket makeServerSocket() {
      ServerSocket ss = null;
      try {
         // Backlog of 10, bound to the loopback address, so only local processes can connect.
         ss = new ServerSocket(srcPort,
                              10,
                              InetAddress.getByName("localhost"));
      } catch (UnknownHostException e) {
         System.out.println("Netlet Cannot open server socket on unknown host: ");
			e.printStackTrace();
         ss = null;
      } catch (IOException ie) {
         System.out.println("Netlet cannot bind to " + srcPort + " port: ");
         ie.printStackTrace();
         ss = null;
      }
      // Returns null on failure. run() then leaves its loop at the next pass and calls stop().
      return ss;
   }

   /**
    * run listens to the inbound ServerSocket, and when a 
    * connection attempt occurs, fires up the ReadWrite threads
    * to move packets from there to destination and vice versa.
    * upon shutdown, will stop the ReadWriteS
    */
   public void run() {
      // just the right privs
      if (SServer.browser.getNetscapeBrowser()) {
         try {
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalListen");
            PrivilegeManager.enablePrivilege("UniversalAccept"); 
         } catch (ForbiddenTargetException p) {
            System.out.println("SClient forbidden target exception (run) (no privilege): " + p);
         } catch (Exception privE) {
            System.out.println("SClient exception (run) (no privilege): " + privE);
         }
      }

      // The dialog is created on the listening thread, before the first accept.
      pw = new PortWarning(f, this, srcPort); // initialize dialog
   	
      while (go) { // since we don't want to continually process
         // connection requests. Also, when this JVM
         // is closing connection attempts will throw
         // exceptions, but sea breezes and beverages
         // on the beach would be a much nicer way out
         if (sconnection == null) {
            go = false;
            break;
         }

         try { // wait for the next connection at the socket
            inconnection = sconnection.accept(); // blocks here...
         } catch (IOException e) {
            // After a failed accept the socket is closed, the thread waits 5 ms, and a new one is
            // bound on the same port.
            try {
               System.out.println("SClient serversocket accept problem, pausing for retry");
               sconnection.close();
               Thread.sleep(5);
            } catch (IOException exc) { // it could have been closed by
               System.out.println("SClient serversocket accept problem close error:");
               exc.printStackTrace();
            } catch (InterruptedException ine) { // don't really care, but they made me
            } catch (NullPointerException npe) {	// they closed us down. (netscape bug?)
               // sconnection was set to null by another thread, which here means this SClient is
               // being shut down.
               return;
            }
            sconnection = makeServerSocket();
            continue; // try again for a connection
         }

         // set TCP/IP options for speed
         try {
         	// A failure still lets this connection through. Clearing go ends the loop after it is
         	// handled.
         	inconnection.setTcpNoDelay(true);
         } catch (SocketException e) {
         	System.out.println("SClient accept socket error setting tcpNoDelay");
            e.printStackTrace();
            go = false;
         }

         if (inconnection != null) {
            // Transient mode serves exactly one connection: the listener is closed before the
            // connection is handed off.
            if (trans) { // while we are doing this new connection, kill
               try {  // ourselves at the other end, they will fire
                  if (sconnection != null) {
                  	 sconnection.close();
                  	 sconnection = null;
                  }
               } catch (IOException e) {
               	
               }
            }

            // We do our read and write in a different thread
            // so that we don't block the other connections waiting
            // at this port. Increased performance. Shoot me 
            // if I'm ever wrong that serious microtuning is evil.

            System.out.println("Netlet got connection on port: " +
                              inconnection.getLocalPort() +
                              " from port:" +
                              inconnection.getPort() +
                              " to gateway:" +
                              destHost +
                              " on port:" +
                              destPort);

            // Only the exact string "true" enables the dialog. Once the user picks "don't show",
            // connections start straight away.
            if (SServer.doPortWarning.equals("true") && // always check in non-MSIE
                  !pw.getDontShow()) {
               // MS Internet Explorer can get the port number of 
               // connecting process so we save it and can get
               // the connection later with the correct port
               // number passed in.
               if (SServer.browser.getMSIEBrowser()) {
                  // save connection,  wait for user, pick it up afterwards
                  startConnection();
               }
               System.out.println("Netlet showing port warning dialog:" +
                                 inconnection.getLocalPort());
               pw.showWarning();
               pw.waitForAction();
               // start is true only if OK was pressed for a non-MSIE browser.
               if (start) {
                  startConnection();
               }
            } else {
               startConnection();
            }

            // Returns without calling stop(). The listener is already closed, and the group
            // started above keeps running.
            if (trans) { // we are dying
               return;
            }
         }
      } // end-while
      stop(); // should never get here except forced out
   } // end-procedure


   /** 
    * Method for starting a new thread to handle this connection
    */
   public void start() {
      // Privileges are enabled on the calling thread as well, since the server socket is bound
      // here before the thread exists.
      if (SServer.browser.getNetscapeBrowser()) {
         try {
            PrivilegeManager.enablePrivilege("UniversalConnect");
            PrivilegeManager.enablePrivilege("UniversalListen");
            PrivilegeManager.enablePrivilege("UniversalAccept");
         } catch (ForbiddenTargetException p) {
            System.out.println("SClient forbidden target exception (start) (no privilege): " + p);
         } catch (Exception privE) {
            System.out.println("SClient exception (start) (no privilege): " + privE);
         }
      }
      // The socket is bound before the thread starts, so run() sees it on its first pass. If
      // binding fails, run() exits at once.
      if (sconnection == null) {
         sconnection = makeServerSocket();
      }
      go = true;
      // Only one listening thread is ever created per SClient.
      if (t == null) {
         t = new Thread(this, t_name);
         t.start();
      }
   }

   /**
    *  Method for starting up a ReadWriteS to handle this connection on up
    */
   public void startConnection() {
      // Cleared so an OK from a previous dialog cannot start a later connection.
      start = false;
      int index = getRWindex();
      while (rwgroup.get(String.valueOf(index)) != null
            && !((RWGroupCrypt) rwgroup.get(String.valueOf(index))).done) {
         index++;
      }
      // Remembered so a Cancel from the MSIE dialog can find and stop this group.
      lastIEIndex = index;
      rwgroup.remove(String.valueOf(index)); // in case its leftover, blow away
      RWGroupCrypt GC = new RWGroupCrypt(inconnection, srcPort, destPort, destHost,
                                   proxyPort, proxyHost, proxyMode,
		                           serverPort, serverHost, scm, this);
      rwgroup.put(String.valueOf(index), GC);
   }

   /**
    * Stops a thread servicing this connection request. (synchronized)
    */
   public synchronized void stop() {
      // Synchronized together with this flag, stop() runs its body at most once.
      if (stopped) return; // just to make sure
      // Setting this first frees the slot in SClientMgr.addproxy even while shutdown is still in
      // progress.
      stopped = true; // setting this will make the manager forget about
      // this SClient thread
      if (t != null) { // shut down read concurrently used by start
         if (t != Thread.currentThread()) {
            t.stop();
         }
         t = null;
      }

      // Groups go first, then the browser connection, then the listener, so no new connection is
      // accepted into a half-closed table.
      stopRWGroup(); // close down all of the available ports
      try { // close down the connection with the web browser
         if (inconnection !=null) {
            inconnection.close();
            inconnection = null;
         }
      } catch (IOException e2) {
      	
      }
      try {  // close down the server socket
         if (sconnection != null) {
            sconnection.close();
            sconnection = null;
         }
      } catch (IOException e2c) {
			System.out.println("SClient.stop io exception " + e2c);
      }
      cleanup(); // clean up after ourselves (drop host names and the dialog)
   }
  	
   /** 
    * cleanup the hashtable containing RWpairs
    */
   public void stopRWGroup() {
   	  RWGroupCrypt aRW;
      // Only groups not yet done are stopped. Afterwards the table is emptied, so getRWindex()
      // starts again from 0.
      for (Enumeration e = rwgroup.elements(); e.hasMoreElements();) {
         aRW = (RWGroupCrypt) e.nextElement();
         if (aRW != null) {
            if (!aRW.done) {
         	   aRW.stopAll();
            }
         }
      }
      rwgroup.clear();
   }
}
