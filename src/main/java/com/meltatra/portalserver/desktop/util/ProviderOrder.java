package com.meltatra.portalserver.desktop.util;

import com.meltatra.portalserver.desktop.DesktopUserCache;
import com.meltatra.portalserver.desktop.ProviderManager;
import com.meltatra.portalserver.providers.Provider;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProviderOrder {

  private final static String sccsID =
    "@(#)ProviderOrder.java	1.3 00/09/25 Example Vendor";

  private static Debug debug = Debug.getInstance("iwtDesktop");
  
  /**
   * Returns an ORDERED List of ALL Provider names based on the user's
   * layout and Provider order.
   *
   * <p> The order of the composite list will be determined by:
   *
   * <p> 1. the layout
   *
   * <p> 2. the width and column <br>
   * A width-1 Provider has no NEIGHBORS. The order will be determined
   * by the INDEX of the Provider <br>
   * IF The width and layout are NOT equal, the Provider will be "slid"
   * over into the CENTER column. <br>
   * This could cause the a MOVABLE Provider to be PUSHED from the 2 Column
   * to the 1 column.
   *
   * <p> 3. MOVABLE and LOCKED as a Provider attribute<br>
   * The order will be determined by the ROW. <br>
   * MOVABLE Providers are allowed to PUSH LOCKED Providers down the
   * list.
   *
   * <p> 4. Index <br>
   * The order will be determined by Order and Row are equal for Providers.
   *
   */
  public static List order(Session session, List currentProviders) {
    // algorithm: group by width, then column, then movable, then row

    // OrderElement := [order, lockedOrder]
    // TreeMap<Column, OrderElement>
    // TreeMap<Width, TreeMap<Column, OrderElement>>

    Map byWidth = new HashMap();

    // The provider manager and the layout both come from the session's cached desktop user.
    ProviderManager providerManager =
      DesktopUserCache.getInstance().get(session).getProviderManager();
    int layout = -1;
    try {
      layout = DesktopUserCache.getInstance().get(session).getLayout();
    } catch (UnknownLayoutException e) {
      debug.error("ProviderOrder.order()", e);
      // An unknown layout aborts ordering with null, not an empty list.
      return null;
    }

    for (int i = 0; i < currentProviders.size(); i++) {
      Integer width = null;
      Integer column = null;
      Integer row = null;
      boolean movable = false;

      String providerName = (String) currentProviders.get(i);
      Provider provider = providerManager.getProvider(providerName);
      // Names with no provider are logged and left out of the result.
      if (provider == null) {
        debug.error("ProviderOrder.order(): null providerName=" + providerName);
        continue;
      }

      width = new Integer(provider.getWidth());
      column = new Integer(provider.getColumn());
      row   = new Integer(provider.getRow());
      movable = provider.isMovable();

      // [1, 2, 3]
      switch(width.intValue()) {
        case 1: column = new Integer(1); break;
        case 2:
          switch(layout) {
            case Layout.LAYOUT_THIN_THICK:
            case Layout.LAYOUT_THICK_THIN: column = new Integer(1); break;
            case Layout.LAYOUT_THIN_THICK_THIN: if (column.intValue() == 3)
                                                  column = new Integer(1); break;
          }
          break;
        case 3: column = new Integer(1);break;
        case 4: column = new Integer(1); break;
      }

      TreeMap byColumn = null;
      // Providers are bucketed by width, then by column. Within a column they are split into
      // movable and locked, then grouped by row.
      if (!byWidth.containsKey(width)) {
        byColumn = new TreeMap();
        byWidth.put(width, byColumn);
      } else {
        byColumn = (TreeMap)byWidth.get(width);
      }

      OrderElement oe = null;
      if (!byColumn.containsKey(column)) {
        oe = new OrderElement();
        byColumn.put(column, oe);
      } else {
        oe = (OrderElement)byColumn.get(column);
      }

      // OK, now to sort the details
      TreeMap sorter = null;
      if (movable) {
        if (oe.order == null) {
          oe.order = new TreeMap();
        }
        sorter = (TreeMap) oe.order;
      } else {
        if (oe.lockedOrder == null) {
          oe.lockedOrder = new TreeMap();
        }
        sorter = (TreeMap) oe.lockedOrder;
      }

      // Providers that share a row keep their input order.
      if (!sorter.containsKey(row)) {
        List z = new ArrayList();
        z.add(providerName);
        sorter.put(row, z);
      } else {
        List z = (List) sorter.get(row);
        z.add(providerName);
      }
    }

    List newProviders = new ArrayList();
    // byWidth is a HashMap, so width groups come out in its iteration order. Columns and rows are
    // TreeMaps and come out ascending.
    for (Iterator widthIt = byWidth.keySet().iterator(); widthIt.hasNext();) {
      Integer widthInt = (Integer) widthIt.next();
      TreeMap byColumn = (TreeMap) byWidth.get(widthInt);
      List columnProviders = new ArrayList();
      for (Iterator columnIt = byColumn.keySet().iterator(); columnIt.hasNext();) {
        Integer columnInt = (Integer) columnIt.next();
        OrderElement oe = (OrderElement) byColumn.get(columnInt);
        List providers = new ArrayList();

        // first, merge the movable members
        if (oe.order != null) {
          for (Iterator rowIt = oe.order.keySet().iterator(); rowIt.hasNext();) {
            Integer rowInt = (Integer) rowIt.next();
            providers.addAll((List) oe.order.get(rowInt));
          }
        }

        // second, insert all the locked members while handling the offsets
        // if row # > # of movable elements, then just append to the end

        if (oe.lockedOrder != null) {
          // Locked rows go in ascending order, each inserted at row-1, clamped to 0..current size.
          // Movable [A,B] with locked row 2 [L] gives [A,L,B]. Row 9 appends, and row 0 goes
          // first. Later rows count the locked entries already inserted.
          for (Iterator lockedIt = oe.lockedOrder.keySet().iterator(); lockedIt.hasNext();) {
            Integer lockedInt = (Integer) lockedIt.next();
            //actual = Math.max(Math.min(desired-1, size), 0)
            providers.addAll(Math.max(
                                      Math.min(lockedInt.intValue()-1,
                                               providers.size()), 0),
                             (List) oe.lockedOrder.get(lockedInt));

          }
        }

        columnProviders.addAll(providers);
      }
      newProviders.addAll(columnProviders);
    }

    return newProviders;
  }

  /**
   * Per-column buckets. order holds movable and lockedOrder holds locked providers, each mapping
   * row to a list of names. Each stays null until first used.
   */
  private static class OrderElement {

    public Map order = null;
    public Map lockedOrder = null;

  }
}
