/*
 * Exercises user1's desktop end to end. Class setup has the administrator offer user1 the hello
 * channel. Helpers log in and preset content and options, GET pages, post forms and follow command
 * links, and column slices the front page so a test can tell where the greeting appears. All tests
 * share the static user1 profile, so any test that changes an attribute restores it in finally.
 * Some tests reach into the session service, tab data, tag modules, ProfileHash and
 * TemplateManager directly.
 */
package com.meltatra.portalserver.desktop;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import com.meltatra.portalserver.desktop.util.ProfileHash;
import com.meltatra.portalserver.desktop.util.TemplateManager;
import com.meltatra.portalserver.desktop.util.tab.TabData;
import com.meltatra.portalserver.desktop.util.tab.TabFactory;
import com.meltatra.portalserver.desktop.util.tag.TagModuleManager;
import com.meltatra.portalserver.profile.Profile;
import com.meltatra.portalserver.profile.ProfileException;
import com.meltatra.portalserver.profile.ProfileManager;
import com.meltatra.portalserver.session.Session;
import com.meltatra.portalserver.session.SessionID;
import com.meltatra.portalserver.session.service.InternalSession;
import com.meltatra.portalserver.session.service.SessionService;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop of user1, through /DesktopServlet, with the example channel examples.HelloChannel. */
public class DesktopJobsTest {

    /**
     * The greeting the channel renders for user1 by default; where it appears marks where the
     * channel shows.
     */
    static final String HELLO = "Hello, user1!";
    /**
     * user1's profile as fetched with the admin session; set() and later checks go through it.
     */
    static Profile user1;

    @BeforeClass public static void start() throws Exception {
        Portal.start();
        // The administrator offers the example channel to user1.
        Session admin = Session.getSession(id(Portal.login("Unix", "admin", "admin-secret")));
        user1 = ProfileManager.getProfileAdmin(admin, "/portal.example/user1", Profile.USER);
        // Offers hello as examples.HelloChannel; whether it shows is chosen per login on the
        // content page.
        user1.setAttribute("iwtDesktop-allProviders",
            Collections.enumeration(Collections.singletonList("hello|examples.HelloChannel")), Profile.NEW);
        user1.store(true);
    }

    /** As the administrator: sets an attribute of user1, or removes it (null). */
    static void set(String name, String value) throws Exception {
        if (value == null) user1.delAttribute(name);
        else user1.setAttributeString(name, value, Profile.NEW);
        // Each change is stored right away, so the next login sees it.
        user1.store(true);
    }

    static SessionID id(String cookie) {
        // Drops the cookie name and keeps what follows the first '=' as the session id.
        return new SessionID(cookie.substring(cookie.indexOf('=') + 1));
    }

    /** A new login of user1, with layout 1, timeout 5 and the example channel chosen or not. */
    static String login(boolean hello) throws Exception {
        String cookie = Portal.login("Unix", "user1", "user1-secret");
        // Every login starts from the same known state whatever an earlier test left: hello on or
        // off, layout 1 and timeout 5.
        post(cookie, "provider=iwtContentProvider" + (hello ? "&hello=1" : ""));
        post(cookie, "provider=iwtOptionsProvider&layout=1&serviceTimeout=5");
        return cookie;
    }

    static String get(String cookie, String query) throws Exception {
        HttpURLConnection c = Portal.http("/DesktopServlet" + query, cookie, null);
        // A non-200 answer, such as a redirect, fails the test here.
        assertEquals(200, c.getResponseCode());
        return Portal.body(c);
    }

    /** Processes a form; returns where the desktop sends the user. */
    static String post(String cookie, String form) throws Exception {
        HttpURLConnection c = Portal.http("/DesktopServlet", cookie, "action=process&" + form);
        // Each processed form must answer with a redirect; its Location tells whether the form led
        // to the front page or back to an error page.
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Follows a command link of the desktop, which sends the user back to the front page. */
    static String command(String cookie, String query) throws Exception {
        HttpURLConnection c = Portal.http("/DesktopServlet?" + query, cookie, null);
        assertEquals(302, c.getResponseCode());
        // The front page is fetched again only after the redirect to it, to show the command's
        // effect.
        assertTrue(c.getHeaderField("Location").endsWith("/DesktopServlet"));
        return get(cookie, "");
    }

    /** The content of a column (left, center, right) of the front page. */
    static String column(String page, String id) {
        // Each column ends where the next begins: left at the center cell, center at the right
        // cell, right at the fullBottom div. A missing marker makes substring throw, which fails
        // the test.
        String next = id.equals("left") ? "<td id=\"center\"" : id.equals("center") ? "<td id=\"right\"" : "<div id=\"fullBottom\"";
        int at = page.indexOf("<td id=\"" + id + "\"");
        return page.substring(at, page.indexOf(next, at));
    }

    @Test public void frontPageShowsWhatTheContentPageChose() throws Exception {
        String cookie = login(false);
        String front = get(cookie, "");
        // Without the channel chosen, the front page links to the content page but shows no
        // greeting.
        assertTrue(front.contains("action=edit&provider=iwtContentProvider"));
        assertFalse(front.contains(HELLO));

        String content = get(cookie, "?action=edit&provider=iwtContentProvider");
        // The unchecked box for hello ends with a space before '>', and once chosen it reads
        // CHECKED>.
        assertTrue(content.contains("NAME=\"hello\" VALUE=1 ><B>Hello</B>"));
        assertTrue(post(cookie, "provider=iwtContentProvider&hello=1").endsWith("/DesktopServlet"));
        assertTrue(column(get(cookie, ""), "left").contains(HELLO));
        assertTrue(get(cookie, "?action=edit&provider=iwtContentProvider").contains("NAME=\"hello\" VALUE=1 CHECKED>"));

        // Posting the content page with no hello field unchooses the channel.
        post(cookie, "provider=iwtContentProvider");
        assertFalse(get(cookie, "").contains(HELLO));
    }

    @Test public void optionsPageSetsLayoutAndTimeout() throws Exception {
        String cookie = login(false);
        // Each layout from 1 to 4 is paired with timeout 10 + layout, so a stale value is caught,
        // and the layout page must agree with the options page.
        for (int layout = 1; layout <= 4; layout++) {
            post(cookie, "provider=iwtOptionsProvider&layout=" + layout + "&serviceTimeout=" + (10 + layout));
            String options = get(cookie, "?action=edit&provider=iwtOptionsProvider");
            assertTrue(options.contains("value=\"" + layout + "\" CHECKED"));
            assertTrue(options.contains("name=\"serviceTimeout\" size=\"4\" value=\"" + (10 + layout) + "\""));
            assertTrue(get(cookie, "?action=edit&provider=iwtLayoutProvider")
                .contains("name=\"layoutID\" value=\"" + layout + "\""));
        }
        // A timeout that is not a number redirects back to the options page with an error
        // parameter, and fetching that query shows the message.
        String back = post(cookie, "provider=iwtOptionsProvider&layout=1&serviceTimeout=soon");
        assertTrue(back.contains("action=edit&provider=iwtOptionsProvider&error="));
        assertTrue(get(cookie, back.substring(back.indexOf('?')))
            .contains("The timeout must be a whole number of seconds."));
        // A negative timeout gets a separate message.
        back = post(cookie, "provider=iwtOptionsProvider&layout=1&serviceTimeout=-1");
        assertTrue(get(cookie, back.substring(back.indexOf('?'))).contains("The timeout must not be negative."));
    }

    @Test public void layoutPageMovesAChannelToTheOtherColumn() throws Exception {
        String cookie = login(true);
        // Layout 3 is chosen before the layout page is read; its select named one lists hello.
        post(cookie, "provider=iwtOptionsProvider&layout=3&serviceTimeout=5");
        assertTrue(get(cookie, "?action=edit&provider=iwtLayoutProvider")
            .contains("<SELECT NAME=\"one\" SIZE=1 MULTIPLE><OPTION VALUE=hello> Hello</OPTION>"));
        assertTrue(column(get(cookie, ""), "left").contains(HELLO));

        // Posting hello in select two moves the channel from the left column to the right.
        post(cookie, "provider=iwtLayoutProvider&layoutID=3&two=hello");
        String front = get(cookie, "");
        assertFalse(column(front, "left").contains(HELLO));
        assertTrue(column(front, "right").contains(HELLO));
        assertTrue(get(cookie, "?action=edit&provider=iwtLayoutProvider")
            .contains("<SELECT NAME=\"two\" SIZE=1 MULTIPLE><OPTION VALUE=hello> Hello</OPTION>"));
    }

    @Test public void channelEditIsProcessedOrShownAgainWithItsError() throws Exception {
        String cookie = login(true);
        // The edit page targets hello and shows its greeting field filled with Hello.
        String edit = get(cookie, "?action=edit&provider=hello");
        assertTrue(edit.contains("name=\"targetprovider\" value=\"hello\""));
        assertTrue(edit.contains("Greeting: <input type=\"text\" name=\"greeting\" value=\"Hello\">"));

        assertTrue(post(cookie, "provider=iwtEditProvider&targetprovider=hello&greeting=Howdy")
            .endsWith("/DesktopServlet"));
        assertTrue(get(cookie, "").contains("Howdy, user1!"));

        // A greeting of '+' is a single space in form encoding; the blank value is rejected, and
        // the edit page comes back with the error and the stored Howdy.
        String back = post(cookie, "provider=iwtEditProvider&targetprovider=hello&greeting=+");
        assertTrue(back.contains("action=edit&provider=iwtEditProvider&error="));
        edit = get(cookie, back.substring(back.indexOf('?')));
        assertTrue(edit.contains("The greeting must not be empty."));
        assertTrue(edit.contains("value=\"Howdy\""));
    }

    @Test public void detachedChannelOpensInAPopupUntilAttached() throws Exception {
        String cookie = login(true);
        // Detaching removes the greeting from the front page and adds a popup launcher for the
        // channel.
        String front = command(cookie, "action=detach&provider=hello");
        assertFalse(front.contains(HELLO));
        assertTrue(front.contains("launchPopup('/DesktopServlet?action=popup&provider=iwtPopupProvider&targetprovider=hello'"));

        String popup = get(cookie, "?action=popup&provider=iwtPopupProvider&targetprovider=hello");
        assertTrue(popup.contains(HELLO));
        // The popup shows the channel and offers an attach link that opens in the parent window
        // and closes the popup.
        assertTrue(popup.contains("openUrlInParent('/DesktopServlet?action=attach&provider=hello'); window.close()"));

        assertTrue(column(command(cookie, "action=attach&provider=hello"), "left").contains(HELLO));
    }

    @Test public void minimizeMaximizeAndTheMaximizedPage() throws Exception {
        String cookie = login(true);
        // Minimizing hides the greeting and leaves a maximize link, and maximizing brings it back
        // to the left column.
        String front = command(cookie, "action=minimize&provider=hello");
        assertFalse(front.contains(HELLO));
        assertTrue(front.contains("action=maximize&provider=hello"));
        assertTrue(column(command(cookie, "action=maximize&provider=hello"), "left").contains(HELLO));

        // The maximize provider page shows the channel in a center cell of full width.
        String page = get(cookie, "?provider=iwtMaximizeProvider&targetprovider=hello");
        assertTrue(column(page, "center").contains(HELLO));
        assertTrue(page.contains("<td id=\"center\" width=\"100%\""));
    }

    @Test public void removedChannelLeavesTheFrontPage() throws Exception {
        String cookie = login(true);
        // After removal, the channel is still offered on the content page, unchecked.
        assertFalse(command(cookie, "action=remove&provider=hello").contains(HELLO));
        assertTrue(get(cookie, "?action=edit&provider=iwtContentProvider").contains("NAME=\"hello\" VALUE=1 ><B>"));
    }

    @Test public void groupedUserGetsTheSameDesktop() throws Exception {
        set("iwtUser-isGrouping", "true");
        try {
            String cookie = login(true);
            assertTrue(column(get(cookie, ""), "left").contains(HELLO));
            assertTrue(get(cookie, "?action=edit&provider=iwtContentProvider").contains("NAME=\"hello\" VALUE=1 CHECKED>"));
            assertTrue(get(cookie, "?action=edit&provider=iwtLayoutProvider").contains("<OPTION VALUE=hello> Hello</OPTION>"));
        } finally {
            set("iwtUser-isGrouping", null);
        }
    }

    @Test public void tabChannelListKeepsTheChannelsOfEachTab() throws Exception {
        set("iwtDesktop-channelListModule", "com.meltatra.portalserver.desktop.util.channellist.TabChannelList");
        set("iwtTab-tabPatterns", "name=Greetings|channels=hello|desc=Greetings|removable=true|renamable=true");
        try {
            String cookie = login(true);
            assertTrue(column(get(cookie, ""), "left").contains(HELLO));
            Session s = Session.getSession(id(cookie));
            TabData tabs = TabData.getInstance(s);
            // Adding Greetings as the selected tab makes the next content post apply to it, so
            // hello leaves Greetings while Home keeps it, as the stored tabs show.
            tabs.setTab(TabFactory.createModifiable(s, tabs.getTabPattern("Greetings")), true);
            post(cookie, "provider=iwtContentProvider");
            assertFalse(get(cookie, "").contains(HELLO));
            assertEquals("[name=Home|channels=hello|desc=Home|removable=false|renamable=true, "
                + "name=Greetings|channels=|desc=Greetings|removable=true|renamable=true]",
                Collections.list(user1.getAttribute("iwtTab-tabs")).toString());
            // a tab whose name starts with Home's leaves Home its channels
            tabs.setTab(TabFactory.createModifiable(s, "name=Home 2|channels=|desc=Home 2|removable=true|renamable=true"));
            // Selecting Home again shows the greeting, because Home kept hello.
            tabs.setSelectedTabName("Home");
            assertTrue(column(get(cookie, ""), "left").contains(HELLO));
        } finally {
            set("iwtDesktop-channelListModule", null);
            set("iwtTab-tabPatterns", null);
            set("iwtTab-tabs", null);
        }
    }

    @Test public void tagModuleReadsTheUsersProfile() throws Exception {
        Session s = Session.getSession(id(Portal.login("Unix", "user1", "user1-secret")));
        // The read tag for iwtUser-locale yields en_US, the value in user1's profile.
        assertEquals("en_US", new TagModuleManager(s).getReadTag("iwtUser-locale").get("iwtUser-locale"));
    }

    @Test public void profileHashWritesItsChangesOnceAFailedStoreIsRetried() throws Exception {
        Session admin = Session.getSession(id(Portal.login("Unix", "admin", "admin-secret")));
        // nanoTime makes the user name new on every run.
        String name = "/portal.example/u" + System.nanoTime();
        Profile p = ProfileManager.createProfile(admin, name, Profile.USER);
        ProfileHash hash = new ProfileHash(p);
        hash.putString("iwtUser-locale", "de_DE");
        try {
            // The first store must fail because the new profile has no role, and the value put
            // before it must survive that failure.
            hash.store();
            fail("a new user without a role");
        } catch (ProfileException expected) {
        }
        // Copying user1's role lets the retried store write the locale that was set before the
        // failure.
        p.setAttributeString("iwtUser-role", user1.getAttributeString("iwtUser-role"), Profile.NEW);
        hash.store();
        assertEquals("de_DE", ProfileManager.getProfileAdmin(admin, name, Profile.USER).getAttributeString("iwtUser-locale"));
    }

    @Test public void logoutEndsTheSession() throws Exception {
        String cookie = login(false);
        HttpURLConnection c = Portal.http("/DesktopServlet?action=logout", cookie, null);
        assertEquals(302, c.getResponseCode());
        String logout = c.getHeaderField("Location");
        assertTrue(logout.endsWith("/logout"));
        // Only the path of the logout Location is requested, with the same cookie, to end the
        // session.
        Portal.http(logout.substring(logout.indexOf("/logout")), cookie, null);
        assertTrue(get(cookie, "").contains("You are not logged in"));
    }

    @Test public void templateManagerForgetsAnEndedSession() throws Exception {
        String cookie = login(false);
        Session s = Session.getSession(id(cookie));
        // Asking for a template, here the absent "none", must leave an entry for the session in
        // the private cache read by reflection.
        assertNull(TemplateManager.getInstance().getTemplate(s, "default", "iwtDesktop", "none"));
        Field f = TemplateManager.class.getDeclaredField("templateManagerCache");
        f.setAccessible(true);
        Map cache = (Map) f.get(TemplateManager.getInstance());
        assertTrue(cache.containsKey(s.getID()));
        Portal.http("/logout", cookie, null);
        // Polls for up to ten seconds, 100 times 100 ms, since the entry may go only after /logout
        // has answered.
        for (int i = 0; i < 100 && cache.containsKey(s.getID()); i++) Thread.sleep(100);
        assertFalse(cache.containsKey(s.getID()));
    }

    @Test public void noSessionAndATimedOutSessionGetTheirPages() throws Exception {
        assertTrue(get(null, "").contains("You are not logged in"));

        String cookie = login(false);
        InternalSession is = SessionService.getSessionService().getInternalSession(id(cookie));
        // A maximum idle time of 0 lets the session time out, and the loop waits up to ten seconds
        // for state 2.
        is.setMaxIdleTime(0);
        for (int i = 0; i < 100 && is.getState() != 2; i++) Thread.sleep(100);
        // The expired cookie then gets the timed-out page, which differs from the no-session page
        // above.
        assertTrue(get(cookie, "").contains("Your session timed out"));
    }
}
