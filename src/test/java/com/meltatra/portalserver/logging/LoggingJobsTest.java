package com.meltatra.portalserver.logging;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.logging.service.LogService;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import java.util.*;
import org.junit.*;

public class LoggingJobsTest {
    @BeforeClass public static void start() throws Exception { Portal.start(); }

    static Session session(String user) throws Exception {
        InternalSession s = SessionService.getSessionService().newInternalSession("portal.example");
        s.setClientID(user);
        s.setClientDomain("portal.example");
        s.activate();
        return Session.getSession(s.getID());
    }

    @Test public void fileLog() throws Exception {
        System.out.println("localFlag=" + LogService.localFlag);
        LogManager lm = new LogManager(session("admin"));
        String name = "jobs" + System.nanoTime();
        lm.create(name);
        System.out.println("localFlag=" + LogService.localFlag);
        lm.write(new LogRecord("t1", "hello"), name);
        lm.write(new LogRecord("t2", "world"), name);
        System.out.println(lm.read(name));
        Portal.http("/login/Application?TOKEN0=" + Portal.appToken(), null, null);
        System.out.println("localFlag=" + LogService.localFlag+" "+com.meltatra.portalserver.profile.service.ProfileService.localFlag);
        System.out.println(lm.read("iwtAuthentication"));
        System.out.println(lm.list());
    }
}
