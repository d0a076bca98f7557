/**
 * Holds up to MaxProxies saved rule configurations in parallel arrays, indexed 0..numConfig-1, and
 * the running SClients in allproxies.
 */
public class SClientMgr implements Runnable {
  /**
   * Bounds both the number of configs and the number of live SClients. SServer caps its rule count
   * with getMaxProxies().
   */
  final int MaxProxies = 30;           //the maximum proxies per applet
  private SClient[] allproxies ;       //the server thread for our client req
  private int numConfig = 0;           //the number of configurations so far 

  private String[] sessId;		//the session ID of entry
  private int[] srcPort; 		//the port we listen to locally
  private int[] destPort;		//the port number we expect 
                                        // at destination host
  private String[] destHost; //the name of the host we expect the connection to
  private int[] proxyPort;   //the port number of the proxy server
  private String[] proxyHost;//the host name of the proxy server
  private boolean[] proxyMode; // whether to use proxy or not
  private int[] serverPort;
  private String[] serverHost;
  private String[] threadname; //the name of the process "atprox" or "gwproxy"

  private String proxyAuthUsername;
  private String proxyAuthPassword;

  private Thread t = null;       //our main thread for interrupt

   /**
    * SClientMgr sets up a new SClientMgr
    */
  public SClientMgr() {
     sessId = new String[MaxProxies];
     srcPort = new int[MaxProxies];
     destPort = new int[MaxProxies];
     destHost = new String[MaxProxies];
     proxyPort = new int[MaxProxies];
     proxyHost = new String[MaxProxies];
     proxyMode = new boolean[MaxProxies];
     serverPort = new int[MaxProxies];
     serverHost = new String[MaxProxies];
     threadname = new String[MaxProxies];

     allproxies = new SClient[MaxProxies];
   }
        
   /**
    * Called from SServer as part of reading and processing all of
    * the paramenters. After they are all read, they are saved as
    * the configurations and later restated.
    */
   public void addconfig(int port1, int port2, String host, 
           				  int proxyPort, String proxyHost, boolean proxyMode,
				          int serverPort, String serverHost,   
                          String name) {
      // No bounds check here: a call beyond MaxProxies configs throws
      // ArrayIndexOutOfBoundsException. new String() throws NullPointerException on a null host or
      // name.
      srcPort[numConfig] = port1;
      destPort[numConfig] = port2;
      destHost[numConfig] = new String(host);
      this.proxyPort[numConfig] = proxyPort;
      this.proxyHost[numConfig] = new String(proxyHost);
      this.proxyMode[numConfig] = proxyMode;
      this.serverPort[numConfig] = serverPort;
      this.serverHost[numConfig] = new String(serverHost);
      threadname[numConfig] = new String(name);
      numConfig++;
   }
        
   /**
    * addproxy adds a new proxy to our list, unless one with the same
    * name is already running or no free slot is left.
    */
   public void addproxy(int port1, int port2, String host,
           				  int proxyPort, String proxyHost, boolean proxyMode,
				  int serverPort, String serverHost,   
                          String name, boolean trans) {
      int i, idx = -1;
      boolean dupfound = false;

      // A slot is free if empty or its SClient has stopped. The first free slot is taken, but the
      // whole array is scanned to look for a duplicate.
      for (i = 0; i < MaxProxies; i++)  { // try to find a conflict)
         if (allproxies[i] == null || allproxies[i].stopped) {
            if (idx == -1) {
               idx = i;
            }
         } else {
            // A live SClient with the same thread name blocks the new one. That case is skipped
            // silently, and only a full table is logged.
            if (allproxies[i].getName().equals(name)) {
               dupfound = true;
            }
         }
      }
      if (!dupfound && idx != -1) {
      	 SClient newproxy = new SClient(port1, port2, host, 
                proxyPort, proxyHost, proxyMode,
                serverPort, serverHost,   
                name, this, trans);
         allproxies[idx] = newproxy;
         // Binds the listening socket and starts its thread. A failed bind still leaves the
         // SClient in the slot.
         allproxies[idx].start();	// without this the proxy won't run
      } else {
         if (idx == -1) {
            System.out.println("Netlet: SCM Maximum number of proxies already started");
         }
      }
   }

   /**
    * Maximum number of proxies currently supported by a SClientMgr
    * @returns integer value of MaxProxies
    */
   public int getMaxProxies() {
      return MaxProxies;
   }

   /**
    * Return if proxyAuth is on  
    * @returns boolean
    */
   public boolean getProxyAuth() {
      // True only when both username and password have been set.
      return (proxyAuthUsername != null && proxyAuthPassword != null);
   }

   /**
    * Return your info
    * @returns String
    */
   public String getProxyAuthPassword() {
      return proxyAuthPassword;
   }

   /**
    * Return your info
    * @returns String
    */
   public String getProxyAuthUsername() {
      return proxyAuthUsername;
   }

   /**
    *  run loops through the configurations, firing them off
    */
   public void run() {
      int i;

      // All saved rules start as persistent proxies (trans false). Duplicate names keep only the
      // first.
      for (i = 0; i < numConfig; i++) {
         addproxy(srcPort[i], destPort[i], destHost[i], proxyPort[i],
                  proxyHost[i], proxyMode[i], serverPort[i], serverHost[i], 
                  threadname[i], false);
      }
   }

   /** 
    * setProxyAuthPassword sets the proxy Authorizing Password.
    * @param proxyAuthPassword the password for proxy auth
    */
   public void setProxyAuthPassword(String proxyAuthPassword) {
      this.proxyAuthPassword = proxyAuthPassword;
   }

   /** 
    * setProxyAuthUsername sets the proxy Authorizing Username for proxy auth
    * @param proxyAuthUsername the username for proxy auth
    */
   public void setProxyAuthUsername(String proxyAuthUsername) {
      this.proxyAuthUsername = proxyAuthUsername;
   }

   /**
    * Starts the thread that fires off the configurations
    */
   public void start() {
      if (t == null) {
         t = new Thread(this);
         t.start();
      }
   }

   /**
    * Stops the manager thread.
    */
   public void stop() {
      // Stops only the thread that fires configs. The SClients keep running until
      // stopProcessing().
      if (t != null) {
      	 t.stop();
      	 t = null;
      }
   }

   /** 
    * Shut down all the proxies.
    */
   public void stopProcessing() {
      int i;
      // All MaxProxies slots are visited.
      for (i = 0; i < MaxProxies; i++) {
         if (allproxies[i] != null) {
      	    allproxies[i].stop();
      	    allproxies[i] = null;
         }
      }
   }
}
