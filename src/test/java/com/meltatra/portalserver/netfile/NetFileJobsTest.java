/*
 * Drives NetFile's pages in the running portal the way a browser would. Each test logs in fresh,
 * loads a page, parses a named form out of the HTML with regular expressions, sets fields
 * including the pressed button, and posts the form to its action. Results are checked in the
 * returned page, on disk in the FileServers hosts' directories, in the mail the SMTP server
 * received, and in the servlet's plain-text answers. upload builds a multipart request by hand,
 * one packet per call. Several tests put markup into host, directory and share fields, then check
 * that pages show it escaped while forms post it back unchanged.
 */
package com.meltatra.portalserver.netfile;

import static org.junit.Assert.*;

import com.meltatra.portalserver.Portal;
import java.net.URLEncoder;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import org.junit.*;

/** NetFile jobs in the started portal, through its pages as a browser follows them. */
public class NetFileJobsTest {
    /**
     * The FTP user's home on disk; fresh makes directories here that the tests then list through
     * FTP.
     */
    static final Path HOME = Paths.get("/tmp/netfile-hosts/ftpuser");
    /**
     * The session cookie from login and the text after its '=', which the servlets take as
     * usersession; both are reset before each test.
     */
    String cookie, sid;

    @BeforeClass public static void servers() throws Exception {
        Portal.start();
        FileServers.start();
    }

    @Before public void login() throws Exception {
        cookie = Portal.login("Unix", "user1", "user1-secret");
        sid = cookie.substring(cookie.indexOf('=') + 1);
    }

    String page(String path, String form) throws Exception {
        // Sends the session cookie with every request and returns the response body.
        return Portal.body(Portal.http(path, cookie, form));
    }

    /** The fields of a form of the page (no buttons), its action under "_action". */
    static Map<String, String> form(String html, String name) {
        // Finds the opening tag only with the exact single-quoted name; otherwise the assertion
        // fails and shows the page.
        int s = html.indexOf("<form name='" + name + "'");
        assertTrue(name + " in\n" + html, s >= 0);
        int e = html.indexOf("</form>", s);
        // A form without a closing tag runs to the end of the page.
        String f = html.substring(s, e < 0 ? html.length() : e);
        Map<String, String> m = new LinkedHashMap<>();
        Matcher t = Pattern.compile("<input([^>]*)>").matcher(f);
        while (t.find()) {
            String a = t.group(1), n = attr(a, "name");
            String v = attr(a, "value");
            // Submit and reset inputs are left out, so a button is sent only when the caller adds
            // it; an input without a value maps to an empty string.
            if (n != null && !a.matches("(?s).*type=(submit|reset).*")) m.put(n, v == null ? "" : v);
        }
        Matcher sel = Pattern.compile("(?s)<select name\\s*=\\s*'(\\w+)'>(.*?)</select>").matcher(f);
        while (sel.find()) { // the option marked SELECTED, else the first
            Matcher o = Pattern.compile("<option([^>]*)>").matcher(sel.group(2));
            // The first option is stored and then replaced by any option marked SELECTED, so the
            // last SELECTED one wins; for options a, then b SELECTED, the field gets b.
            for (boolean first = true; o.find(); first = false)
                if (first || o.group(1).contains("SELECTED")) m.put(sel.group(1), attr(o.group(1), "value"));
        }
        // The action comes from the form's opening tag only, up to its first '>'.
        m.put("_action", attr(f.substring(0, f.indexOf('>')), "action"));
        return m;
    }

    static String attr(String tag, String name) {
        // The value is quoted with either quote or runs bare up to whitespace or '>'; the word
        // boundary keeps name from matching the end of a longer attribute name.
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*('[^']*'|\"[^\"]*\"|[^\\s>]*)").matcher(tag);
        if (!m.find()) return null;
        // Strips one leading and one trailing quote.
        String v = m.group(1).replaceAll("^['\"]|['\"]$", "");
        // Numeric references become their characters first; for example &#39; becomes an
        // apostrophe.
        Matcher c = Pattern.compile("&#(\\d+);").matcher(v);
        StringBuilder b = new StringBuilder();
        while (c.find()) c.appendReplacement(b, Character.toString(Integer.parseInt(c.group(1))));
        // &amp; is replaced last, so &amp;lt; ends as the text &lt; and not as '<'.
        return c.appendTail(b).toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Submits the form with the given fields changed or added (a button is one of them). */
    String submit(Map<String, String> form, String... fields) throws Exception {
        // Copied, so the parsed form can be submitted several times with different fields.
        Map<String, String> m = new LinkedHashMap<>(form);
        // Fields come as name, value pairs; a name already in the form is overwritten, and a new
        // one is appended.
        for (int i = 0; i < fields.length; i += 2) m.put(fields[i], fields[i + 1]);
        StringBuilder b = new StringBuilder();
        // Every field except _action, in form order, URL-encoded and joined with '&'.
        for (Map.Entry<String, String> e : m.entrySet())
            if (!e.getKey().equals("_action"))
                b.append(b.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                 .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        return page(m.get("_action"), b.toString());
    }

    /** Adds an FTP host as a new user does (type detected); returns the page listing its files. */
    String addHostAndEnter(String host, String user, String pass, String dir) throws Exception {
        // ?FTP is the type that detection puts in the form for a plain FTP host.
        return addHostAndEnter(host, "?FTP", user, pass, dir);
    }

    String addHostAndEnter(String host, String type, String user, String pass, String dir) throws Exception {
        // Adding the host returns a page whose vshare form carries the detected type.
        String detected = submit(form(addPage(), "hosts"), "machine", host, "Add", "Add");
        assertEquals(type, form(detected, "vshare").get("type"));
        // Enter after giving the credentials and the start directory; the page it returns links
        // back to the host list.
        String added = submit(form(detected, "vshare"), "username", user, "pass", pass, "dir", dir, "machenter", "Enter");
        // From the host list, choosing the host and pressing Enter lists its files.
        return submit(form(page(link(added, "func=systemview"), null), "hosts"), "machine", host, "hostenter", "Enter");
    }

    /** NetFile's first page, or its Add host page when the user has hosts already. */
    String addPage() throws Exception {
        String first = page("/NetFileLiteUIServlet?func=initOptions", null);
        // A first page with the Add button already is the add page; otherwise it lists hosts, and
        // the add page is reached by its link.
        return first.contains("name=Add>") ? first : page(link(first, "func=addhost"), null);
    }

    /** The target of the page's first link that holds the text. */
    static String link(String html, String text) {
        // Link targets may be quoted or bare, as in attr; the first target holding the text wins.
        Matcher m = Pattern.compile("<a href=\\s*('[^']*'|\"[^\"]*\"|[^\\s>]*)").matcher(html);
        while (m.find())
            if (m.group(1).contains(text)) return m.group(1).replaceAll("^['\"]|['\"]$", "");
        // No match fails the test and shows the page.
        throw new AssertionError(text + " in\n" + html);
    }

    /** An empty directory of the FTP user's, with the given files in it. */
    static Path fresh(String dir, String... files) throws Exception {
        Path d = HOME.resolve(dir);
        // Removes the old tree children first, because reverse order of the walk puts each path
        // before its parent.
        if (Files.exists(d))
            try (var w = Files.walk(d)) { w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        Files.createDirectories(d);
        // Each file holds "text of ", its name and a newline; notes.txt gets 18 bytes, the size
        // the listing tests expect.
        for (String f : files) Files.writeString(d.resolve(f), "text of " + f + "\n");
        return d;
    }

    /** The listing of a directory below the one shown (its checkbox and Open). */
    String enter(String list, String dir) throws Exception {
        // A directory's checkbox value is 'd', the name and '*,'; files use '-' instead of 'd'.
        return submit(form(list, "mailcomp"), "messagechkbox1", "d" + dir + "*,", "Open", "Open");
    }

    @Test public void addHostDetectItsTypeAndList() throws Exception {
        fresh("docs", "notes.txt");
        Map<String, String> hosts = form(addPage(), "hosts");
        // Adding blocked.example must be refused at Add.
        String refused = submit(hosts, "machine", "blocked.example", "Add", "Add");
        assertTrue(refused, refused.contains("You may not add this host."));

        String list = addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/");
        // The HTML listing shows the host, its directory on the next line, then one entry per
        // line.
        assertTrue(list, list.contains("localhost    Directory:\n/</font>") && list.contains("\ndocs\n"));
        assertTrue(enter(list, "docs").contains("\nnotes.txt\n"));
        // the applet's text mode: its options, the type of a host, the listing lines
        assertEquals("?FTP", page("/NetFileServlet", "func=getmachinetype&machine=localhost&type=autodetect"
                + "&usersession=" + sid).trim());
        // appletonly=yes gives the user's options as plain lines; they must include VALID and the
        // temporary directory setting.
        String options = page("/NetFileLiteUIServlet?func=initOptions&appletonly=yes", null);
        assertTrue(options, options.contains("\nVALID\n") && options.contains("iwtNetFile-tempdir=/tmp"));
        // expandDir answers with tab-separated lines, beginning with the entry type, the name and
        // the size; notes.txt is 18 bytes.
        String text = page("/NetFileServlet", "func=expandDir&machine=localhost&username=ftpuser&pass=ftp-secret"
                + "&type=FTP&VMS=/&dir=/docs&machineencoding=ISO-8859-1&usersession=" + sid);
        assertTrue(text, text.startsWith("-\tnotes.txt\t18\t"));
        // NetFile's own log has the user's records
        assertTrue(Files.readString(Paths.get("/var/opt/SUNWips/logs/iwtNetFile"))
            .contains("LOGINID=user1&&TYPE=NetFile&&DATA=List directory on host localhost"));
    }

    /** A request's bundle and charset are its own: a later request without them has the defaults. */
    @Test public void bundleAndCharsetStayWithTheirRequest() throws Exception {
        fresh("docs", "notes.txt");
        // This request sets another bundle and charset; the next page must show the default bundle
        // again.
        page("/NetFileLiteUIServlet?func=addhost&bundle=otherBundle&HTMLcharsetname=UTF-16", null);
        assertEquals("iwtNetFileServlet", form(page("/NetFileLiteUIServlet?func=initOptions", null), "hosts").get("bundle"));
        // The same holds for the plain servlet: a charset on one request must not change the next
        // answer.
        page("/NetFileServlet", "func=getmachinetype&machine=localhost&type=autodetect&HTMLcharsetname=UTF-16&usersession=" + sid);
        // With VMS sent percent-encoded, the answer must still be the normal listing.
        String text = page("/NetFileServlet", "func=expandDir&machine=localhost&username=ftpuser&pass=ftp-secret"
                + "&type=FTP&VMS=%252F&dir=/docs&machineencoding=ISO-8859-1&usersession=" + sid); // VMS "%2F"
        assertTrue(text, text.startsWith("-\tnotes.txt\t18\t"));
    }

    /** The host passwords that a session keeps go when it ends. */
    @Test public void hostPasswordsGoWhenTheSessionEnds() throws Exception {
        addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/");
        // The session keeps the host's user name and password in the form user|PASS=password.
        assertEquals("ftpuser|PASS=ftp-secret", new NetFileUserInfo(sid).getInfo("localhost"));
        Portal.http("/logout", cookie, null);
        // Polls up to 100 times at 100 ms for the entry to become empty after logout.
        for (int i = 0; i < 100 && !new NetFileUserInfo(sid).getInfo("localhost").isEmpty(); i++) Thread.sleep(100);
        assertEquals("", new NetFileUserInfo(sid).getInfo("localhost"));
    }

    /** A host name with markup shows as text, and its form posts it back as it was. */
    @Test public void hostNameWithMarkup() throws Exception {
        String host = "127.0.0.3/<b>x</b>"; // smbclient -L takes the host up to the "/"
        Map<String, String> hosts = form(addPage(), "hosts");
        // Both the SMB and the FTP type must show the host escaped in the page and keep it raw in
        // the vshare form.
        for (String type : List.of("WIN", "FTP")) {
            String detected = submit(hosts, "machine", host, "type", type, "Add", "Add");
            assertTrue(detected, !detected.contains("<b>x</b>") && detected.contains("&lt;b&gt;x&lt;/b&gt;"));
            assertEquals(host, form(detected, "vshare").get("machine"));
        }
        // View shares with valid credentials must also escape the host on the shares page.
        Map<String, String> detected = form(submit(hosts, "machine", host, "type", "WIN", "Add", "Add"), "vshare");
        String shares = submit(detected, "username", "smbuser", "pass", "smb-secret", "viewshares", "View shares");
        assertTrue(shares, !shares.contains("<b>x</b>") && shares.contains("&lt;b&gt;x&lt;/b&gt;"));
        assertEquals(host, form(shares, "shares").get("machine"));
    }

    @Test public void openDownloadDeleteCreateCompressSearch() throws Exception {
        Path work = fresh("work", "a.txt", "b.txt");
        String list = enter(addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/"), "work");
        Map<String, String> files = form(list, "mailcomp");
        // Open and Download return the file's bytes as the page body.
        assertEquals("text of a.txt\n", submit(files, "messagechkbox1", "-a.txt*,", "Open", "Open"));
        assertEquals("text of b.txt\n", submit(files, "messagechkbox1", "-b.txt*,", "Download", "Download"));

        // A posted allowdel=false is enough to refuse; the privilege test below shows that a
        // posted true does not override a denial in the directory.
        String refused = submit(files, "messagechkbox1", "-a.txt*,", "allowdel", "false", "Delete", "Delete");
        assertTrue(refused.contains("You may not delete files.") && Files.exists(work.resolve("a.txt")));
        // Without the field, the user's own privilege allows the delete.
        assertTrue(submit(files, "messagechkbox1", "-a.txt*,", "Delete", "Delete").contains("The file was deleted."));
        assertFalse(Files.exists(work.resolve("a.txt")));

        String create = page(link(list, "func=Createfolder"), null);
        assertTrue(submit(form(create, "create"), "newdir", "made", "Create", "Create").contains("made: folder created."));
        assertTrue(Files.isDirectory(work.resolve("made")));
        // the applet's text mode: the one answer line
        assertEquals("made2: folder created.\n", page("/NetFileServlet", "func=createDir&machine=localhost&username=ftpuser"
                + "&pass=ftp-secret&type=FTP&VMS=/&dir=/work&newdir=made2&machineencoding=ISO-8859-1&usersession=" + sid));

        // Compress writes name.zip beside the file, with one entry under the file's name.
        assertTrue(submit(files, "messagechkbox1", "-b.txt*,", "Compress", "Compress").contains("b.txt.zip: compressed file saved."));
        try (var zip = new java.util.zip.ZipFile(work.resolve("b.txt.zip").toFile())) {
            assertEquals("text of b.txt\n", new String(zip.getInputStream(zip.getEntry("b.txt")).readAllBytes()));
        }

        // SearchPattern opens the search page; the results give full paths one per line and a
        // count.
        String search = submit(files, "SearchPattern", "Search");
        String found = submit(form(search, "srch"), "pattern", "b.txt", "startsearch", "Search");
        // The pattern matches both b.txt and the zip made above, so there are two matches.
        assertTrue(found, found.contains("\n/work/b.txt\n") && found.contains("\n/work/b.txt.zip\n")
                && found.contains("\n2 matches found.\n"));
    }

    @Test public void deleteFollowsTheUsersPrivilegeNotThePostedField() throws Exception {
        Path work = fresh("nodel", "a.txt");
        Map<String, String> files = form(enter(addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/"), "nodel"), "mailcomp");
        // The DN of user1's profile entry, and the form that makes the portal drop its cached copy
        // of that profile.
        String dn = "cn=user1,cn=portal.example,cn=iplanetwebtop,o=portal.example", flush = "iwtProfileName=/portal.example/user1&password=secret";
        // Adds to user1's entry the value false for the delete privilege.
        ldapserver.DirectoryServer.start().modify(dn, new com.unboundid.ldap.sdk.Modification(
            com.unboundid.ldap.sdk.ModificationType.ADD, "iwtNetFile-allowdelete-pv-ac-", "false"));
        try {
            page("/UpdateProfileCache", flush);
            login(); // a session reads the privilege once
            // allowdel=true is posted, yet the delete must be refused and the file must remain.
            String refused = submit(files, "messagechkbox1", "-a.txt*,", "allowdel", "true", "Delete", "Delete");
            assertTrue(refused, refused.contains("You may not delete files.") && Files.exists(work.resolve("a.txt")));
        } finally {
            // Removes the added value and flushes again, so later tests see the privilege as
            // before.
            ldapserver.DirectoryServer.start().modify(dn, new com.unboundid.ldap.sdk.Modification(
                com.unboundid.ldap.sdk.ModificationType.DELETE, "iwtNetFile-allowdelete-pv-ac-"));
            page("/UpdateProfileCache", flush);
        }
    }

    /** The applet's Open: openFile names the copy in the temporary folder, viewFile sends and removes it. */
    @Test public void viewFileServesOnlyTheTemporaryFolder() throws Exception {
        fresh("view", "v.txt");
        String host = "/NetFileServlet", q = "machine=localhost&username=ftpuser&pass=ftp-secret&type=FTP&VMS=/"
            + "&machineencoding=ISO-8859-1&tmpdir=/tmp&usersession=" + sid;
        // openFile copies the file into the temporary folder and answers with the local path.
        String local = page(host, "func=openFile&dir=/view&filename=v.txt&" + q).trim();
        // viewFile returns the contents of that copy.
        assertEquals("text of v.txt\n", page(host, "func=viewFile&localfile=" + local + "&filename=v.txt&" + q));
        // A file outside the temporary folder, under the working directory.
        Path outside = Files.writeString(Paths.get("target/view" + System.nanoTime()).toAbsolutePath(), "kept");
        // Even with tmpdir pointed at that file's own directory, viewFile must neither send the
        // file nor delete it.
        String served = page(host, "func=viewFile&localfile=" + outside + "&filename=v.txt&" + q.replace("/tmp", outside.getParent().toString()));
        assertFalse(served, served.contains("kept"));
        assertTrue(Files.exists(outside));
        Files.delete(outside);
    }

    @Test public void searchPageWithMarkup() throws Exception {
        Map<String, String> files = form(addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/"), "mailcomp");
        // Markup in machine, VMS and dir; none of it may appear as tags on the search page.
        String search = submit(files, "machine", "<b>x</b>", "type", "WIN", "VMS", "<i>v</i>", "dir", "<u>d</u>",
                "SearchPattern", "Search");
        assertTrue(search, !search.matches("(?s).*<(b>x|i>v|u>d).*") && search.contains("&lt;i&gt;v&lt;/i&gt;"));
        Map<String, String> srch = form(search, "srch");
        // The srch form must carry the values back raw, as attr decodes them.
        assertEquals("<b>x</b> <i>v</i>", srch.get("machine") + " " + srch.get("VMS"));
        // dir may hold more after the posted value, so only its start is checked.
        assertTrue(srch.get("dir"), srch.get("dir").startsWith("<u>d</u>"));
    }

    @Test public void uploadInPackets() throws Exception {
        Path up = fresh("up");
        String tmp = "upload" + System.nanoTime();
        // The fixed fields of one upload; tmpfilename's value is third from last and
        // DestFilename's value is last, and the second upload overwrites both.
        String[] fields = { "usersession", sid, "username", "ftpuser", "pass", "ftp-secret", "machine", "localhost",
            "type", "FTP", "VMS", "/", "dir", "/up", "machineencoding", "ISO-8859-1", "tmpdir", "/tmp",
            "Directory", "tmp/", "tmpfilename", tmp, "DestFilename", "joined.txt" };
        // Packet 0 is not the last and goes to the temp file; packet 1 is the last and completes
        // the destination file.
        assertEquals("OK", upload(fields, "packetNumber", "0", "isLastPacket", "false", "first half, "));
        assertEquals("OK", upload(fields, "packetNumber", "1", "isLastPacket", "true", "second half"));
        assertEquals("first half, second half", Files.readString(up.resolve("joined.txt")));
        // The temp file is gone after the last packet.
        assertFalse(Files.exists(Paths.get("/tmp", tmp)));
        // a file of exactly one copy buffer (1 MiB)
        fields[fields.length - 3] = tmp + "m";
        fields[fields.length - 1] = "mib.txt";
        // The whole size must arrive in the destination file.
        assertEquals("OK", upload(fields, "packetNumber", "0", "isLastPacket", "true", "x".repeat(1024 * 1024)));
        assertEquals(1024 * 1024, Files.size(up.resolve("mib.txt")));
    }

    @Test public void uploadPageWithMarkup() throws Exception {
        String tmp = "upload" + System.nanoTime();
        String[] fields = { "usersession", sid, "gui", "html", "username", "ftpuser", "machine", "<b>x</b>",
            "type", "FTP", "VMS", "/", "dir", "/<u>d</u>", "machineencoding", "ISO-8859-1", "tmpdir", "/tmp",
            "bundle", "iwtNetFileServlet", "locale", "en_US", "Directory", "tmp/", "tmpfilename", tmp,
            "DestFilename", "x.txt" };
        String page = upload(fields, "packetNumber", "0", "isLastPacket", "false", "part");
        // The packet was not the last, so its temp file is left behind and removed here.
        Files.deleteIfExists(Paths.get("/tmp", tmp));
        assertTrue(page, !page.matches("(?s).*<(b>x|u>d).*") && page.contains("&lt;b&gt;x&lt;/b&gt;"));
        // The link back to the host list carries the machine escaped.
        assertTrue(link(page, "func=systemview").contains("&machine=&lt;b&gt;x&lt;/b&gt;&"));
        Map<String, String> cont = form(page, "cont");
        // The cont form carries machine and dir back raw.
        assertEquals("<b>x</b> /<u>d</u>", cont.get("machine") + " " + cont.get("dir"));
    }

    @Test public void exitFromTheUploadPageKeepsTheHosts() throws Exception {
        Map<String, String> files = form(addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/"), "mailcomp");
        String tmp = "upload" + System.nanoTime();
        // The host list and host data from the file list's form go along with the upload.
        String[] fields = { "usersession", sid, "gui", "html", "username", "ftpuser", "machine", "localhost",
            "type", "FTP", "VMS", "/", "dir", "/", "machineencoding", "ISO-8859-1", "tmpdir", "/tmp", "bundle",
            "iwtNetFileServlet", "locale", "en_US", "Directory", "tmp/", "tmpfilename", tmp, "DestFilename", "x.txt",
            "exithost_list", files.get("exithost_list"), "exithost_data", files.get("exithost_data") };
        String page = upload(fields, "packetNumber", "0", "isLastPacket", "false", "part");
        Files.deleteIfExists(Paths.get("/tmp", tmp));
        // Exit from the upload page; a new login then reads the saved options.
        page(link(page, "func=Exit"), null);
        login();
        String options = page("/NetFileLiteUIServlet?func=initOptions&appletonly=yes", null);
        // Empties the saved host list for later tests, after the options were read.
        page("/NetFileServlet", "func=putsessioninfo&exithost_list=&exithost_data=&usersession=" + sid);
        assertTrue(options, options.contains("\niwtNetFile-hostlist=localhost^\n"));
    }

    /** One packet of the applet's upload: a multipart form with the file part last. */
    String upload(String[] fields, String n, String number, String l, String last, String data) throws Exception {
        // Posts straight to the upload servlet with the session cookie.
        var c = (java.net.HttpURLConnection) new java.net.URL(Portal.URL + "/NetFileUploadServlet").openConnection();
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=NetFileBoundary");
        c.setDoOutput(true);
        StringBuilder b = new StringBuilder();
        List<String> all = new ArrayList<>(List.of(fields));
        // Packet number and last flag follow the fixed fields, and the file part follows them all.
        all.addAll(List.of(n, number, l, last));
        for (int i = 0; i < all.size(); i += 2)
            b.append("--NetFileBoundary\r\nContent-Disposition: form-data; name=\"").append(all.get(i))
             .append("\"\r\n\r\n").append(all.get(i + 1)).append("\r\n");
        b.append("--NetFileBoundary\r\nContent-Disposition: form-data; name=\"SourceFilename\"; filename=\"part\"\r\n")
         .append("Content-Type: application/octet-stream\r\n\r\n").append(data).append("\r\n--NetFileBoundary--\r\n");
        // ISO-8859-1 turns each char into one byte.
        c.getOutputStream().write(b.toString().getBytes("ISO-8859-1"));
        return Portal.body(c).trim();
    }

    @Test public void uploadChownsOnlyItsOwnTemporaryFile() throws Exception {
        // A file in the temporary folder named like the upload's file part.
        Path there = Files.writeString(Paths.get("/tmp/part"), "not the upload");
        try {
            String[] fields = { "usersession", sid, "username", "nobody", "pass", "x", "machine", "localhost", "type", "FTP",
                "VMS", "/", "dir", "/up", "tmpdir", "/tmp", "Directory", "tmp/", "tmpfilename", "upload" + System.nanoTime() };
            // An upload whose login is refused must leave that file's owner unchanged.
            upload(fields, "packetNumber", "0", "isLastPacket", "true", "data");
            assertEquals("root", Files.getOwner(there).getName());
        } finally {
            Files.delete(there);
        }
    }

    @Test public void mailAFile() throws Exception {
        fresh("mail", "report.txt");
        String list = enter(addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/"), "mail");
        // Mail with a file checked opens the compose form.
        String mail = submit(form(list, "mailcomp"), "messagechkbox1", "-report.txt*,", "Mail", "Mail");
        String subject = "report " + System.nanoTime();
        String sent = submit(form(mail, "cont"), "fromaddr", "user1@portal.example", "toname", "bob@portal.example",
                "subject", subject, "msgtext", "see attached", "Send", "Send");
        assertTrue(sent, sent.contains("The mail was sent."));
        // Found in the SMTP server's mail by its subject, which nanoTime makes unique.
        String raw = mailed(subject);
        assertTrue(raw, raw.contains("To: bob@portal.example") && raw.contains("see attached")
                && raw.contains("filename=report.txt") && raw.contains("text of report.txt"));
    }

    @Test public void mailToAMalformedAddressIsAnError() throws Exception {
        fresh("mail", "report.txt");
        String list = enter(addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/"), "mail");
        Map<String, String> mail = form(submit(form(list, "mailcomp"), "messagechkbox1", "-report.txt*,", "Mail", "Mail"), "cont");
        // An address with a space, in To here and in Cc next, must make the send fail.
        String sent = submit(mail, "fromaddr", "user1@portal.example", "toname", "a b@c", "ccname", "carol@portal.example",
                "subject", "to " + System.nanoTime(), "msgtext", "see attached", "Send", "Send");
        assertTrue(sent, sent.contains("ERROR: :The mail could not be sent."));
        sent = submit(mail, "fromaddr", "user1@portal.example", "toname", "bob@portal.example", "ccname", "a b@c",
                "subject", "cc " + System.nanoTime(), "msgtext", "see attached", "Send", "Send");
        assertTrue(sent, sent.contains("ERROR: :The mail could not be sent."));
    }

    /** A name in a charset that the JVM lacks (the mail job called as FileOption.mailFile does). */
    @Test public void mailInAnUnknownCharsetIsAnError() throws Exception {
        // A message table holding just the keys this call uses.
        Hashtable<String, String> msgs = new Hashtable<>(Map.of("error", "ERROR:", "error26", "not sent", "info8", "sent"));
        // A charset the JVM does not know must give the error text: error and error26 joined with
        // " :".
        assertEquals("ERROR: :not sent", new SendFile().sendAttachedFile("bob@portal.example", "J\u00f6rg <user1@portal.example>",
                "", "", "", "127.0.0.1", "charset", "text", new Hashtable(), "false", "no-such-charset", msgs, ""));
    }

    /** The whole mail that the SMTP server received with the subject. */
    static String mailed(String subject) throws Exception {
        // Scans every received message and returns the first with the subject.
        for (var m : FileServers.smtp.getReceivedMessages())
            if (subject.equals(m.getSubject())) return com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(m);
        throw new AssertionError("no mail " + subject);
    }

    @Test public void editHostDataThenExitSavingIt() throws Exception {
        fresh("docs", "notes.txt");
        String list = addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/");
        String hosts = page(link(list, "func=systemview"), null);
        // Edit host on localhost, then Save with dir /docs.
        String edit = submit(form(hosts, "hosts"), "machine", "localhost", "EditHostInfo", "Edit host");
        String edited = submit(form(edit, "vshare"), "dir", "/docs", "editenter", "Save");
        // hostdata holds the host data URL-encoded, so share=/docs appears as share%3D%2Fdocs.
        assertTrue(edited, form(edited, "hosts").get("hostdata").contains("share%3D%2Fdocs"));
        String exit = page(link(edited, "func=exitsystem"), null);
        // Exit with Save stores the hosts, and the answer closes the window.
        assertTrue(submit(form(exit, "exitfrm"), "Exit", "Save").contains("window.close();"));
        login();
        try {
            String options = page("/NetFileLiteUIServlet?func=initOptions&appletonly=yes", null);
            // Saved options: each hostlist entry ends in '^', and the hostdata fields are joined
            // by '|'.
            assertTrue(options, options.contains("\niwtNetFile-hostlist=localhost^\n") && options.contains(
                "\niwtNetFile-hostdata=name=localhost|type=FTP|machineencoding=ISO-8859-1|username=ftpuser|password=ftp-secret|share=/docs^\n"));
            String html = page("/NetFileLiteUIServlet?func=initOptions", null);
            // The HTML first page offers the saved host in its select.
            assertTrue(html, html.contains("<option value=localhost>"));
        } finally {
            // the applet's exit: saves an empty host list and the window size
            assertEquals("OK", page("/NetFileServlet", "func=putsessioninfo&exithost_list=&exithost_data="
                    + "&winsize=640x480&usersession=" + sid).trim());
        }
        // After the empty save, the list is empty and the window size is stored.
        String options = page("/NetFileLiteUIServlet?func=initOptions&appletonly=yes", null);
        assertTrue(options, options.contains("\niwtNetFile-hostlist=\n") && options.contains("\niwtNetFile-winsize=640x480\n"));
    }

    @Test public void deleteAHostThenExitSavingTheOther() throws Exception {
        String hosts = page(link(addHostAndEnter("localhost", "ftpuser", "ftp-secret", "/"), "func=systemview"), null);
        // The second server is added from the host list's add page with its own credentials.
        String detected = submit(form(page(link(hosts, "func=addhost"), null), "hosts"), "machine", "127.0.0.2", "Add", "Add");
        String added = submit(form(detected, "vshare"), "username", "nwuser", "pass", "nw-secret", "dir", "/", "machenter", "Enter");
        String delete = page(link(added, "func=delhost"), null);
        // Deleting localhost leaves only the second host, which the exit saves.
        String deleted = submit(form(delete, "hosts"), "machine", "localhost", "hostdelete", "Delete");
        String exit = page(link(deleted, "func=exitsystem"), null);
        assertTrue(submit(form(exit, "exitfrm"), "Exit", "Save").contains("window.close();"));
        login();
        String options = page("/NetFileLiteUIServlet?func=initOptions&appletonly=yes", null);
        // Empties the saved hosts for later tests, after the options were read.
        page("/NetFileServlet", "func=putsessioninfo&exithost_list=&exithost_data=&usersession=" + sid);
        // The second host is saved with the type its detection gave.
        assertTrue(options, options.contains("\niwtNetFile-hostlist=127.0.0.2^\n") && options.contains(
            "\niwtNetFile-hostdata=name=127.0.0.2|type=NETWARE|machineencoding=ISO-8859-1|username=nwuser|password=nw-secret|share=/^\n"));
    }

    @Test public void netWareHost() throws Exception {
        Path volume = Paths.get("/tmp/netfile-hosts/nwuser");
        // Written straight into the second FTP user's home.
        Files.writeString(volume.resolve("volume.txt"), "on the volume\n");
        // Detection must give ?NETWARE, which addHostAndEnter asserts.
        String list = addHostAndEnter("127.0.0.2", "?NETWARE", "nwuser", "nw-secret", "/");
        assertTrue(list, list.contains("\nvolume.txt\n"));
        assertEquals("on the volume\n", submit(form(list, "mailcomp"), "messagechkbox1", "-volume.txt*,", "Open", "Open"));
    }

    @Test public void wrongPasswordMissingFileAndNfs() throws Exception {
        // The wrong password shows at Enter as a login error.
        String refused = addHostAndEnter("localhost", "ftpuser", "wrong-secret", "/");
        assertTrue(refused, refused.contains("ERROR:Login failed."));
        // openFile of a missing file, with an empty dir, must answer with a transfer error.
        String missing = page("/NetFileServlet", "func=openFile&machine=localhost&username=ftpuser&pass=ftp-secret"
                + "&type=FTP&VMS=/&dir=&filename=missing.txt&tmpdir=/tmp&machineencoding=ISO-8859-1&usersession=" + sid);
        assertEquals("ERROR:The file could not be transferred.", missing.trim());
        // NFS: NfsFile logs in through the Unix helper, then asks showmount (as root) for the exports
        String nfs = page("/NetFileServlet", "func=expandDir&machine=localhost&username=user1&pass=user1-secret"
                + "&type=NFS&VMS=/&dir=&tmpdir=/tmp&machineencoding=ISO-8859-1&usersession=" + sid);
        // user1's password is correct here, so the error concerns the exports.
        assertEquals("ERROR:The directory is not exported by the host.", nfs.trim());
        // A wrong Unix password is reported as refused credentials.
        nfs = page("/NetFileServlet", "func=expandDir&machine=localhost&username=user1&pass=wrong"
                + "&type=NFS&VMS=/&dir=&tmpdir=/tmp&machineencoding=ISO-8859-1&usersession=" + sid);
        assertEquals("ERROR:The host refused the user name or password.", nfs.trim());
    }

    /** An NFS upload as a Unix user (smbuser) whose password the Unix helper refuses. */
    @Test public void nfsUploadWithAWrongPasswordKeepsTheFilesOwner() throws Exception {
        Path f = Paths.get("/tmp/netfile-nfs-upload.txt");
        Files.deleteIfExists(f);
        Files.writeString(f, "text\n");
        // Messages for the outcomes putNFSFile may report; error12 is the one expected.
        Hashtable<String, String> msgs = new Hashtable<>(Map.of("error", "ERROR:", "error12", "refused", "error18", "no chown",
                "error33", "refused by NFS", "info6", "OK", "readonly", "Read-only", "permissiondenied", "Permission denied", "nosuchfile", "No such file"));
        // Called with a wrong password for smbuser.
        String put = new NfsFile(null).putNFSFile("smbuser", "wrong", "localhost", "/", f.toString(), "x.txt", "/", "/tmp", msgs, "ISO-8859-1");
        // The file still belongs to root after the refused login.
        assertEquals("root", Files.getOwner(f).getName());
        assertEquals("ERROR:refused", put);
    }

    /** NfsFile's own check of a Unix host, whose FTP login succeeds. */
    @Test public void nfsFileUnixHostByFtp() throws Exception {
        Hashtable<String, String> msgs = new Hashtable<>(Map.of("error", "ERROR:", "error12", "refused", "error16", "no FTP"));
        // getUnixVMS answers ?FTP and a newline when the FTP login works.
        assertEquals("?FTP\n", new NfsFile(null).getUnixVMS("ftpuser", "ftp-secret", "localhost", "/", "/tmp", msgs));
    }

    /** The Windows host 127.0.0.3 (smbd): its type and shares, then the jobs in its share, and Exit. */
    @Test public void windowsHost() throws Exception {
        Path share = Paths.get("/tmp/netfile-hosts/smbuser");
        for (String f : List.of("a.txt", "b.txt")) Files.writeString(share.resolve(f), "text of " + f + "\n");
        Map<String, String> hosts = form(addPage(), "hosts");
        // With type WIN posted the type is ?WIN; without it, detection also finds the domain
        // NETFILE.
        assertEquals("?WIN", form(submit(hosts, "machine", "127.0.0.3", "type", "WIN", "Add", "Add"), "vshare").get("type"));
        Map<String, String> detected = form(submit(hosts, "machine", "127.0.0.3", "Add", "Add"), "vshare");
        assertEquals("?WIN NETFILE", detected.get("type") + " " + detected.get("domain"));
        // The servlet's text answer gives the type and the domain as whitespace-separated tokens.
        assertTrue(page("/NetFileServlet", "func=getmachinetype&machine=127.0.0.3&type=autodetect&usersession=" + sid)
                .matches("(?s)\\?WIN\\s+NETFILE\\s*"));
        String refused = submit(detected, "username", "smbuser", "pass", "wrong", "viewshares", "View shares");
        assertTrue(refused, refused.contains("ERROR:The host refused the user name or password."));
        String shares = submit(detected, "username", "smbuser", "pass", "smb-secret", "viewshares", "View shares");
        // Choosing the share files and pressing Enter adds the host with that share.
        String added = submit(form(shares, "shares"), "VMS", "files", "machenter", "Enter");
        String list = submit(form(page(link(added, "func=systemview"), null), "hosts"), "machine", "127.0.0.3", "hostenter", "Enter");
        // The directory line shows the share name.
        assertTrue(list, list.contains("127.0.0.3    Directory:\nfiles</font>") && list.contains("\nb.txt\n"));

        Map<String, String> files = form(list, "mailcomp");
        assertEquals("text of a.txt\n", submit(files, "messagechkbox1", "-a.txt*,", "Open", "Open"));
        assertEquals("text of b.txt\n", submit(files, "messagechkbox1", "-b.txt*,", "Download", "Download"));
        // SMB upload fields include the domain, the share as VMS and an empty dir for the share's
        // root.
        String[] fields = { "usersession", sid, "username", "smbuser", "pass", "smb-secret", "machine", "127.0.0.3",
            "domain", "NETFILE", "type", "WIN", "VMS", "files", "dir", "", "tmpdir", "/tmp", "Directory", "tmp/",
            "tmpfilename", "upload" + System.nanoTime(), "DestFilename", "up.txt" };
        assertEquals("OK", upload(fields, "packetNumber", "0", "isLastPacket", "true", "uploaded"));
        assertEquals("uploaded", Files.readString(share.resolve("up.txt")));
        String create = page(link(list, "func=Createfolder"), null);
        assertTrue(submit(form(create, "create"), "newdir", "made", "Create", "Create").contains("made: folder created."));
        // Directories inside the share are shown with a backslash separator.
        assertTrue(enter(list, "made").contains("127.0.0.3    Directory:\nfiles\\made</font>"));
        assertTrue(submit(files, "messagechkbox1", "-a.txt*,", "Delete", "Delete").contains("The file was deleted."));
        assertFalse(Files.exists(share.resolve("a.txt")));
        String search = submit(form(submit(files, "SearchPattern", "Search"), "srch"), "pattern", "b.txt", "startsearch", "Search");
        // Only b.txt matches, because the zip is made after the search.
        assertTrue(search, search.contains("\n/b.txt\n") && search.contains("\n1 matches found.\n"));
        assertTrue(submit(files, "messagechkbox1", "-b.txt*,", "Compress", "Compress").contains("b.txt.zip: compressed file saved."));
        try (var zip = new java.util.zip.ZipFile(share.resolve("b.txt.zip").toFile())) {
            assertEquals("text of b.txt\n", new String(zip.getInputStream(zip.getEntry("b.txt")).readAllBytes()));
        }
        String subject = "share " + System.nanoTime();
        String mail = submit(files, "messagechkbox1", "-b.txt*,", "Mail", "Mail");
        assertTrue(submit(form(mail, "cont"), "fromaddr", "user1@portal.example", "toname", "bob@portal.example",
                "subject", subject, "msgtext", "from the share", "Send", "Send").contains("The mail was sent."));
        assertTrue(mailed(subject).contains("text of b.txt"));

        assertTrue(submit(form(page(link(list, "func=exitsystem"), null), "exitfrm"), "Exit", "Save").contains("window.close();"));
        try {
            String options = page("/NetFileLiteUIServlet?func=initOptions&appletonly=yes", null);
            // The saved host name carries the domain after '*'; the SMB password is kept as
            // winpassword, and password stays empty.
            assertTrue(options, options.contains("\niwtNetFile-hostlist=127.0.0.3*NETFILE^\n") && options.contains(
                "\niwtNetFile-hostdata=name=127.0.0.3*NETFILE|type=WIN|machineencoding=ISO-8859-1|username=smbuser|password=|share=files|winpassword=smb-secret^\n"));
            // after a new login the saved host is entered; then again after its password is edited and saved
            for (int round = 0; round < 2; round++) {
                login();
                String hostsPage = page("/NetFileLiteUIServlet?func=initOptions", null);
                // The hosts page must not contain the saved password.
                assertFalse(hostsPage, hostsPage.contains("smb-secret"));
                Map<String, String> saved = form(hostsPage, "hosts");
                String entered = submit(saved, "machine", "127.0.0.3", "hostenter", "Enter");
                assertTrue(entered, entered.contains("127.0.0.3    Directory:\nfiles</font>") && entered.contains("\nb.txt\n"));
                if (round == 0) {
                    String edit = submit(saved, "machine", "127.0.0.3", "EditHostInfo", "Edit host");
                    // In round 0 the password is entered again and saved; round 1 checks that the
                    // host still enters after the next login.
                    String edited = submit(form(edit, "vshare"), "pass", "smb-secret", "editenter", "Save");
                    entered = submit(form(edited, "hosts"), "machine", "127.0.0.3", "hostenter", "Enter");
                    assertTrue(entered, entered.contains("\nb.txt\n"));
                    assertTrue(submit(form(page(link(entered, "func=exitsystem"), null), "exitfrm"), "Exit", "Save").contains("window.close();"));
                }
            }
        } finally {
            // Empties the saved hosts even when an assertion failed.
            page("/NetFileServlet", "func=putsessioninfo&exithost_list=&exithost_data=&usersession=" + sid);
        }
    }
}
