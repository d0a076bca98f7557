/*
 * Runs a NetMailServer on a free port over a temporary folder, with two directory entries, fresh
 * for each test, and drives it through NetMailClient instances. Every client prints to one shared
 * buffer, so tests check both client state and printed text. Each client is made through signIn,
 * which fails the test unless init connected.
 */
package com.meltatra.portalserver.netmail.protocol;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import netmailclient.NetMailClient;
import netmailserver.NetMailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The netmail library driven by a Controller against the netmail server stand-in. */
public class NetMailTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    NetMailServer server;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before public void start() throws Exception {
        server = new NetMailServer(0, tmp.getRoot(),
            new String[] { "Alice Smith <alice@example.org>", "Bob Jones <bob@example.org>" });
    }

    @After public void stop() {
        server.stop();
    }

    NetMailClient signIn(String user) throws Exception {
        NetMailClient c = new NetMailClient("http://127.0.0.1:" + server.getPort() + "/NetMailServlet",
            NetMailServer.COOKIE, user, new PrintStream(out, true));
        c.init();
        assertTrue(c.session.isConnected());
        return c;
    }

    @Test public void mailJobs() throws Exception {
        File note = tmp.newFile("note.txt");
        Files.writeString(note.toPath(), "see attached");
        NetMailClient alice = signIn("alice");
        // The three messages get uids 1 to 3 in sending order, and the rest of the test picks them
        // by those numbers.
        alice.send("Bob Jones <bob@example.org>", "Lunch", "Meet at noon", note);
        alice.send("bob@example.org", "Report", "Due on Friday", null);
        alice.send("bob@example.org", "Party", "Saturday", null);
        alice.disconnect();
        assertFalse(alice.session.isConnected());

        NetMailClient bob = signIn("bob");
        bob.listFolders();
        assertEquals(3, bob.session.primaryAccount.getFolderCount());
        bob.page = 2;   // the open gets two headers, the third is fetched
        Folder inbox = bob.open("INBOX");
        assertEquals(3, inbox.size());
        Message lunch = (Message)inbox.messageTable.get(1L);
        // The attached file is the message's second part.
        OtherMessagePart file = (OtherMessagePart)lunch.messageParts[1];
        assertEquals("note.txt", file.filename);
        file.load(bob, true, false);
        bob.send();
        assertEquals("see attached", file.getContentAsString());

        bob.search("INBOX", "friday");
        // Searching for friday finds only uid 2, whose body holds Friday.
        assertTrue(out.toString().contains("found 1\n2 uid=2"));
        bob.flag("INBOX", 2, "seen", true);
        assertEquals(Message.seenFlag, ((Message)inbox.messageTable.get(2L)).serverFlags & Message.seenFlag);
        // uid 3 is the Party message, which must then show up in Mail/Trash.
        bob.copy("INBOX", 3, "Mail/Trash");
        Folder trash = bob.session.primaryAccount.getFolder("Mail/Trash");
        assertEquals("Party", ((Message)trash.getMessages().nextElement()).subj);

        // Deleting uid 1 and expunging leaves 2 messages, and uid 2 moves from sequence number 2
        // to 1.
        bob.flag("INBOX", 1, "deleted", true);
        bob.expunge("INBOX");
        assertEquals(2, inbox.exists);
        assertEquals(1, ((Message)inbox.messageTable.get(2L)).IMAPnumber());

        bob.create("Projects");
        bob.rename("Projects", "Work");
        // listFolders after each change refreshes the account's folder list before the lookups.
        bob.listFolders();
        assertNotNull(bob.session.primaryAccount.getFolder("Work"));
        bob.delete("Work");
        bob.listFolders();
        assertNull(bob.session.primaryAccount.getFolder("Work"));
        // outcome holds the result of the last request.
        assertEquals(Request.SUCCESS, bob.outcome);
    }

    @Test public void addressBooks() throws Exception {
        NetMailClient bob = signIn("bob");
        bob.lookup("smith");
        // The search term matches one of the server's two directory entries.
        assertTrue(out.toString().contains("Directory: \"Alice Smith\" <alice@example.org>"));
        bob.nick("team", "Alice Smith <alice@example.org>, carol@other.org");
        bob.disconnect();

        bob = signIn("bob");   // the personal book was kept by the server
        bob.lookup("carol");
        assertTrue(out.toString().contains("Personal: <carol@other.org>"));
        // The nickname expands to its two entries, then the new address follows; an address
        // already present is not repeated.
        assertEquals("\"Alice Smith\" <alice@example.org>, <carol@other.org>, <dave@x.org>",
            bob.expand("team, dave@x.org, carol@other.org"));
    }

    @Test public void serverErrorReachesController() throws Exception {
        NetMailClient bob = signIn("bob");
        bob.expunge("Nope");
        // Expunging a missing folder sets FAILED and prints the failure line through the shared
        // stream.
        assertEquals(Request.FAILED, bob.outcome);
        assertTrue(out.toString().contains("request failed: outcome 3"));
    }
}
