/*
 * Drains Enumerations into collections: a List, a Vector, or a table of Vectors built from a table
 * of Enumerations under the same String keys.
 */
package com.meltatra.portalserver.desktop.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class EnumUtils {
    
    private final static String sccsID = 
    "@(#)EnumUtils.java	1.4 00/09/25 Example Vendor";
    
    public static Hashtable enumHashToVectorHash(Hashtable eHash) {
      Hashtable vHash = new Hashtable();
      for (Enumeration e = eHash.keys(); e.hasMoreElements(); ) {
        String key = (String)e.nextElement();
        // Each stored enumeration is consumed here, so the source table's values are left
        // exhausted.
        vHash.put(key, enumToVector((Enumeration)eHash.get(key)));
      }
      return vHash;
    }

    public static List enumToList(Enumeration enumeration) {
      // Null yields null, not an empty list; enumToVector has no such guard.
      if(enumeration == null) { return null; }
      
      List list = new ArrayList();
      while (enumeration.hasMoreElements()) {
        list.add(enumeration.nextElement());
      }
      return list;
    }

    public static Vector enumToVector(Enumeration enumeration) {
      Vector vector = new Vector(); 
      while (enumeration.hasMoreElements()) {
        vector.addElement(enumeration.nextElement());
      }
      return vector;
    }
}
