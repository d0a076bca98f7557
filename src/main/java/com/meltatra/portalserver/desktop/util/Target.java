package com.meltatra.portalserver.desktop.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A "name|value" pair of a profile list, such as "iwtFrontProvider|a.b.FrontProvider". Without a
 * "|" the whole string is the name and the value is empty.
 */
public class Target {

    private String name = null;
    private String value = null;

    public Target(String target) {
        int bar = target.indexOf('|');
        if (bar == -1) {
            name = target;
            value = "";
        } else {
            name = target.substring(0, bar);
            value = target.substring(bar + 1);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return name + "|" + value;
    }

    /**
     * The names of a list of "name|value" strings, in its order.
     */
    public static List getNames(List targets) {
        List names = new ArrayList(targets.size());
        for (Iterator it = targets.iterator(); it.hasNext();) {
            names.add(new Target((String) it.next()).getName());
        }
        return names;
    }

    /**
     * The values of a list of "name|value" strings, in its order.
     */
    public static List getValues(List targets) {
        List values = new ArrayList(targets.size());
        for (Iterator it = targets.iterator(); it.hasNext();) {
            values.add(new Target((String) it.next()).getValue());
        }
        return values;
    }

    public static Vector getNamesVector(Vector targets) {
        return new Vector(getNames(targets));
    }

    public static Vector getValuesVector(Vector targets) {
        return new Vector(getValues(targets));
    }
}
