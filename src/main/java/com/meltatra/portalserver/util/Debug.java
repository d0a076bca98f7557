package com.meltatra.portalserver.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A debug log per name. setDebug() reads the level from the platform setting
 * "ips.debug" (off, error, warning or message; default error) and the folder
 * from "ips.debug.dir" (one file per name there; standard error without it).
 * The level is the name's: every Debug of a name has the level last set for it.
 */
public class Debug {

    public static final int OFF = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int MESSAGE = 3;

    private static Hashtable debugs = new Hashtable();
    private static Hashtable levels = new Hashtable(); // name -> {level, 1 once set}, shared by its Debugs

    private String name;
    private int[] state;
    private PrintStream out = System.err;

    public Debug(String name) {
        this.name = name;
        synchronized (Debug.class) {
            state = (int[]) levels.get(name);
            if (state == null) {
                levels.put(name, state = new int[] { ERROR, 0 });
            }
            debugs.put(name, this);
        }
    }

    public static synchronized Debug getInstance(String name) {
        Debug d = (Debug) debugs.get(name);
        return (d != null) ? d : new Debug(name);
    }

    /** Sets output, and level while none is set for the name, from the platform settings. */
    public void setDebug() {
        if (state[1] == 0) {
            setDebug(SystemProperties.get("ips.debug", "error"));
        }
        String dir = SystemProperties.get("ips.debug.dir");
        if (dir != null && out == System.err) {
            try {
                new File(dir).mkdirs();
                out = new PrintStream(new FileOutputStream(new File(dir, name), true), true);
            } catch (IOException e) {
                out = System.err;
            }
        }
    }

    /** Sets the level by its name: off, error, warning or message. */
    public void setDebug(String level) {
        level = level.trim().toLowerCase();
        state[1] = 1;
        state[0] = level.equals("off") ? OFF : level.equals("warning") ? WARNING
            : level.equals("message") ? MESSAGE : ERROR;
    }

    /** The level's name: off, error, warning or message. */
    public String getLevel() {
        return state[0] == OFF ? "off" : state[0] == WARNING ? "warning" : state[0] == MESSAGE ? "message" : "error";
    }

    /** The names of the debug logs made so far. */
    public static synchronized Enumeration names() {
        return debugs.keys();
    }

    public boolean debugEnabled() {
        return state[0] == MESSAGE;
    }

    public boolean messageEnabled() {
        return state[0] >= MESSAGE;
    }

    public boolean warningEnabled() {
        return state[0] >= WARNING;
    }

    public void message(String msg) {
        message(msg, null);
    }

    public void message(String msg, Throwable t) {
        if (state[0] >= MESSAGE) {
            write("MESSAGE", msg, t);
        }
    }

    public void warning(String msg) {
        warning(msg, null);
    }

    public void warning(String msg, Throwable t) {
        if (state[0] >= WARNING) {
            write("WARNING", msg, t);
        }
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void error(String msg, Throwable t) {
        if (state[0] >= ERROR) {
            write("ERROR", msg, t);
        }
    }

    private synchronized void write(String level, String msg, Throwable t) {
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
            + " " + name + " " + level + ": " + msg);
        if (t != null) {
            t.printStackTrace(out);
        }
    }
}
