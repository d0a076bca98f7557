/*
 * Filters directory listings so that only entries that are themselves directories pass.
 */
package com.meltatra.portalserver.desktop.util;

import java.io.File;
import java.io.FilenameFilter;

public class DirFilter implements FilenameFilter {
  private final static String sccsID =
   "@(#)DirFilter.java	1.4 00/02/11 Example Vendor";

  public DirFilter() { }

  public boolean accept(File dir, String name) {
    File f = new File(dir, name);
    // isDirectory is false for a missing path too.
    if (f.isDirectory()) return true; else return false;
  }

}
