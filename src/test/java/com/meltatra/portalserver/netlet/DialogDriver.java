/*
 * Runs the applet host in this JVM and lets a test answer its dialogs through standard input and
 * output. A daemon thread polls every 100 ms and prints a dialog's title once per showing. Another
 * daemon thread reads command lines and runs each on the event thread against every dialog showing
 * at that moment.
 */
package com.meltatra.portalserver.netlet;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.io.*;
import java.util.*;

/**
 * Runs the applet host (args as AppletHost's) and plays the user at its dialogs: prints
 * "dialog <title>" when one shows, and takes lines on standard input for the showing one:
 * "type <n> <text>" (its n-th text field) and "press <label>" (a button).
 */
public class DialogDriver {
    public static void main(String[] args) throws Exception {
        Thread watch = new Thread(() -> {
            Set<Window> seen = new HashSet<>();
            while (true) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing()) {
                        // A hidden dialog leaves the set, so a dialog shown again is printed
                        // again.
                        if (seen.add(w)) System.out.println("dialog " + ((Dialog) w).getTitle());
                    } else seen.remove(w);
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        watch.setDaemon(true);
        watch.start();
        Thread commands = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String l; (l = in.readLine()) != null; ) {
                    String[] c = l.split(" ", 3);
                    // Blocks until the event thread has run the command; an exception there, such
                    // as a non-numeric field index, ends command reading for good.
                    EventQueue.invokeAndWait(() -> act(c));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        commands.setDaemon(true);
        commands.start();
        applethost.AppletHost.main(args);
    }

    static void act(String[] c) {
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing()) {
                java.util.List<Component> all = new ArrayList<>();
                collect(w, all);
                int fields = 0;
                for (Component k : all) {
                    // Fields are counted per dialog in depth-first component order, so "type 1 x"
                    // sets the second text field; a matching button gets an action event
                    // dispatched to it directly rather than a click.
                    if (c[0].equals("type") && k instanceof TextField && fields++ == Integer.parseInt(c[1]))
                        ((TextField) k).setText(c[2]);
                    if (c[0].equals("press") && k instanceof Button && ((Button) k).getLabel().equals(c[1]))
                        k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, ((Button) k).getActionCommand()));
                }
            }
    }

    static void collect(Container c, java.util.List<Component> all) {
        for (Component k : c.getComponents()) {
            all.add(k);
            if (k instanceof Container) collect((Container) k, all);
        }
    }
}
