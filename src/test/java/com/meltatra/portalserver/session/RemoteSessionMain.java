package com.meltatra.portalserver.session;

/** A second JVM using a session over PLL: args sid, then prints its state and the events it is told of. */
public class RemoteSessionMain {
    public static void main(String[] args) throws Exception {
        Session s = Session.getSession(new SessionID(args[0]));
        System.out.println("state " + s.getState(true) + " client " + s.getClientID());
        s.setProperty("remote", "set-over-pll");
        s.refresh(true);
        s.addSessionListener(e -> System.out.println("event " + e.getType()));
        System.out.println("listening");
        Thread.sleep(20000);
        System.exit(0);
    }
}
