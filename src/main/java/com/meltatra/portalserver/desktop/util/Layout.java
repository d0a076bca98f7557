/*
 * Maps the four column layouts between their hyphenated names and int constants; toInt and
 * toString are inverses, and both throw UnknownLayoutException for anything else.
 */
package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.util.Debug;

public class Layout {
  
  private final static String sccsID = 
    "@(#)Layout.java	1.2 00/09/25 Example Vendor";

  private static Debug debug = Debug.getInstance("iwtDesktop");

  /**
   * LAYOUT_UNKNOWN is not accepted by toString; passing it throws like any other unlisted value.
   */
  public static final int LAYOUT_UNKNOWN = -1;
  public static final int LAYOUT_THIN_THICK = 1;
  public static final int LAYOUT_THICK_THIN = 2;
  public static final int LAYOUT_THIN_THICK_THIN = 3;
  public static final int LAYOUT_THIN_THIN_THIN = 4;

  public static int toInt(String layout) throws UnknownLayoutException {
    // Matching is exact and case-sensitive, so "Thin-Thick" throws, and a null layout throws
    // NullPointerException from equals.
    if (layout.equals("thin-thick")) {
      return LAYOUT_THIN_THICK;
    } else if (layout.equals("thick-thin")) {
      return LAYOUT_THICK_THIN;
    } else if (layout.equals("thin-thick-thin")) {
      return LAYOUT_THIN_THICK_THIN;
    } else if (layout.equals("thin-thin-thin")) {
      return LAYOUT_THIN_THIN_THIN;
    } else {
      throw new UnknownLayoutException("unknown layout=" + layout);
    }
  }

  public static String toString(int layout) throws UnknownLayoutException {
    String layoutS = null;

    // For example, 3 maps to "thin-thick-thin", and toInt of that string returns 3 again.
    if (layout == LAYOUT_THIN_THICK) {
      layoutS = "thin-thick";
    } else if (layout == LAYOUT_THICK_THIN) {
      layoutS = "thick-thin";
    } else if (layout == LAYOUT_THIN_THICK_THIN) {
      layoutS = "thin-thick-thin";
    } else if (layout == LAYOUT_THIN_THIN_THIN) {
      layoutS = "thin-thin-thin";
    } else {
      throw new UnknownLayoutException("unknown layout=" + layout);
    }

    return layoutS;
  }
}
