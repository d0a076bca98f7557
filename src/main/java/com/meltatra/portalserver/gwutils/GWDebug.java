package com.meltatra.portalserver.gwutils;

import com.meltatra.portalserver.util.Debug;

/**
 * Holds the shared gateway Debug object.
*/

public class GWDebug {
    
    public static Debug debug = null;

    /**
     * Initialize the Debug object with the given debug file name and
     * turn debugging on.
     */
    public static void createDefault(String debugFileName) {
        debug = new Debug(debugFileName);
        debug.setDebug();
    }

}
