package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.util.SystemProperties;

/**
 * Gateway-wide thread pool used to run connection sessions.
 */


public class GWThreadPool {
     
   public static final String PROP_Q_SIZE_THRESHOLD = "ips.gateway.threadpool.q.threshold";
   public static final String PROP_TP_INIT_SIZE = "ips.gateway.threadpool.initsize";


   static int MAX_POOL_THREADS = 1000;
   static int Q_SIZE_THRESHOLD = 20;
   private static int threadPoolSize;
   private static ThreadPool threadPool;

   public static void init() {
        String val = null;

        //
        // Maximum number of pool threads (defaults to 1000).
        //
        MAX_POOL_THREADS  = PropertiesProfile.getAppInt("MaxThreadPoolSize", 1000);

        //
        // Work queue size threshold (defaults to 20).
        //
        val = SystemProperties.get(PROP_Q_SIZE_THRESHOLD, "20");
        Q_SIZE_THRESHOLD = Integer.parseInt(val);

        val = SystemProperties.get(PROP_TP_INIT_SIZE, String.valueOf(MAX_POOL_THREADS/2));
        threadPoolSize = Integer.parseInt(val);
        
        // 
        // Initialize the thread pool with initial size
        //
        threadPool = new ThreadPool(threadPoolSize, MAX_POOL_THREADS);
    }
   public static void run(Runnable r) throws InterruptedException {
        threadPool.maintainPool();
        threadPool.run(r);
   }
}
