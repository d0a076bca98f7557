/*
 * Serves HTTP on the loopback address and routes each exchange by path and method. POSTs to
 * NetMailServlet read a Java-serialized stream of operation ids and argument arrays, GETs to it
 * answer installer queries, and other GETs return files only from under the canonical document
 * root. connect makes a random session id for the user that the session cookie names and records
 * it in sessions, and every other operation needs that id as nsid. All results are gathered before
 * any are written, so a failing operation gives only an error reply with its reason.
 */
package netmailserver;

import com.meltatra.portalserver.netmail.protocol.Account;
import com.meltatra.portalserver.netmail.protocol.Address;
import com.meltatra.portalserver.netmail.protocol.AddressBook;
import com.meltatra.portalserver.netmail.protocol.FileMessagePart;
import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;
import com.meltatra.portalserver.netmail.protocol.PersonalAddressBook;
import com.meltatra.portalserver.netmail.protocol.Preferences;
import com.meltatra.portalserver.netmail.protocol.RemoteAddressBook;
import com.meltatra.portalserver.netmail.protocol.Request;
import com.meltatra.portalserver.netmail.protocol.SearchCriteria;
import com.meltatra.portalserver.netmail.protocol.Session;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import netmailserver.MailStore.Box;
import netmailserver.MailStore.Msg;
import netmailserver.MailStore.Part;
import netmailserver.MailStore.User;

/**
 * Stand-in for the NetMail servlet, the server end of the netmail protocol library (com.meltatra.portalserver.netmail.protocol)
 * (the servlet and the mail server behind it are not in the tree). It answers on loopback:
 * <ul>
 * <li>POST .../NetMailServlet?nsid=&lt;session&gt; with content type application/x-netmail-data: a
 * serialized stream of [int opId, Serializable[] args] pairs, answered with [opId, result] pairs in
 * the same order, worked on a mail store of its own (MailStore). A request that can't be served
 * (no session, unknown folder, bad op) is answered with application/x-netmail-error and the
 * reason as text.</li>
 * <li>GET .../NetMailServlet?loadResources, loadAppletResources, loadHelpFiles, appletdone: the
 * Installer applet's requests, served from the document root (installer.properties,
 * iwtNetMailApplet.properties, a zip of help/); appletdone is logged and answered with a page.</li>
 * <li>GET of any other path: a file from the document root (the applet archive).</li>
 * </ul>
 * Sign-in is plain: the portal session cookie (COOKIE) names the user, by the part of the address
 * before the "@".
 * <p>
 * Usage: java netmailserver.NetMailServer &lt;port&gt; &lt;docroot&gt; "Name &lt;user@domain&gt;"...
 */
public class NetMailServer implements HttpHandler {
    public static final String COOKIE = "iPSsessionID";

    MailStore store = new MailStore();
    Hashtable sessions = new Hashtable();   // netmail session id -> User
    File docroot;
    HttpServer http;

    public NetMailServer(int port, File docroot, String[] users) throws IOException {
	this.docroot = docroot;
	for (int i = 0; i < users.length; i++) {
	    Address[] a = Address.parse(users[i]);
	    for (int j = 0; j < a.length; j++) {
		store.addUser(a[j]);
	    }
	}
	http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	http.createContext("/", this);
	http.start();
    }

    public int getPort() {
	return http.getAddress().getPort();
    }

    public void stop() {
	http.stop(0);
    }

    public static void main(String[] args) throws IOException {
	if (args.length < 3) {
	    System.err.println("usage: NetMailServer <port> <docroot> \"Name <user@domain>\"...");
	    System.exit(2);
	}
	NetMailServer server = new NetMailServer(Integer.parseInt(args[0]), new File(args[1]),
						 Arrays.copyOfRange(args, 2, args.length));
	System.out.println("netmail server at http://127.0.0.1:" + server.getPort()
			   + "/NetMailServlet");
    }

    public void handle(HttpExchange ex) throws IOException {
	try {
	    String path = ex.getRequestURI().getPath();
	    Hashtable query = query(ex.getRequestURI().getRawQuery());
	    if (!path.endsWith("/NetMailServlet")) {
		sendFile(ex, new File(docroot, path));
	    } else if (ex.getRequestMethod().equals("POST")) {
		protocol(ex, (String)query.get("nsid"));
	    } else {
		installer(ex, query);
	    }
	} finally {
	    ex.close();
	}
    }

    /** What one POST works with: its session, and the user its portal cookie names. */
    static class Call {
	String sessionId;
	User user, portalUser;
    }

    void protocol(HttpExchange ex, String nsid) throws IOException {
	Call call = new Call();
	call.sessionId = nsid;
	call.user = (nsid == null) ? null : (User)sessions.get(nsid);
	String cookie = cookie(ex);
	call.portalUser = (cookie == null) ? null : store.user(cookie);
	Vector ids = new Vector(), results = new Vector();
	try {
	    ObjectInputStream in = new ObjectInputStream(ex.getRequestBody());
	    while (true) {
		int opId;
		try {
		    opId = in.readInt();
		} catch (EOFException e) {
		    break;
		}
		Serializable[] args = (Serializable[])in.readObject();
		ids.addElement(new Integer(opId));
		results.addElement(op(call, opId, args));
	    }
	} catch (Exception e) {
	    String reason = (e.getMessage() != null) ? e.getMessage() : e.toString();
	    reply(ex, Request.MIMETypeError, "netmail: " + reason + "\n");
	    return;
	}
	ex.getResponseHeaders().set("Content-Type", Request.MIMEType);
	ex.sendResponseHeaders(200, 0);
	ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody());
	for (int i = 0; i < ids.size(); i++) {
	    out.writeInt(((Integer)ids.elementAt(i)).intValue());
	    out.writeObject(results.elementAt(i));
	}
	out.close();
    }

    Serializable[] op(Call c, int op, Serializable[] a) throws IOException {
	if (op == Request.CONNECTNEW || op == Request.CONNECTRESYNC) {
	    return new Serializable[] { connect(c, op == Request.CONNECTRESYNC ? a : null) };
	}
	User u = c.user;
	if (u == null) {
	    throw new IOException("no session " + c.sessionId);
	}
	switch (op) {
	case Request.SAVEPREFS:
	    u.prefs = (Preferences)a[0];
	    u.pab = (PersonalAddressBook)a[1];
	    return new Serializable[] { Boolean.TRUE };
	case Request.DISCONNECT:
	    u.prefs = (Preferences)a[0];
	    sessions.remove(c.sessionId);
	    c.user = null;
	    return new Serializable[0];
	case Request.PURGE:
	    return new Serializable[] { store.expunge(box(u, a[0])) };
	case 5: {  // fetch headers from..to
	    Box b = box(u, a[0]);
	    int from = Math.max(1, ((Integer)a[1]).intValue());
	    int to = Math.min(b.msgs.size(), ((Integer)a[2]).intValue());
	    Message[] headers = new Message[Math.max(0, to - from + 1)];
	    for (int i = 0; i < headers.length; i++) {
		headers[i] = header(b, (Msg)b.msgs.elementAt(from - 1 + i));
	    }
	    return headers;
	}
	case Request.SEARCHFOLDER: {
	    Box b = box(u, a[0]);
	    int[] cached = (int[])a[2];
	    Vector found = store.search(b, (SearchCriteria)a[1]);
	    long[] uids = new long[found.size()];
	    Vector added = new Vector();
	    for (int i = 0; i < uids.length; i++) {
		Msg m = (Msg)found.elementAt(i);
		int n = b.number(m);
		uids[i] = m.uid;
		if (n / 32 >= cached.length || (cached[n / 32] & (1 << (n % 32))) == 0) {
		    added.addElement(header(b, m));
		}
	    }
	    return new Serializable[] { uids, added };
	}
	case Request.COPYMESSAGE: {
	    Msg m = msg(u, (MessagePart.Ref)a[0]);
	    String target = ((Folder.Ref)a[1]).name;
	    Box b = (Box)u.boxes.get(target);
	    if (b == null) {
		return new Serializable[] { new Integer(Message.copyNOFOLDER), "no folder " + target };
	    }
	    if (m == null) {
		return new Serializable[] { new Integer(Message.copyOTHER), "no such message" };
	    }
	    b.add(m.copy());
	    return new Serializable[] { new Integer(Message.copyOK) };
	}
	case Request.OPENFOLDER: {
	    Folder.Ref ref = (Folder.Ref)a[0];
	    Box b = (Box)u.boxes.get(ref.name);
	    if (b == null) {
		return new Serializable[] {
		    new Integer(Folder.NOEXIST), new Long(-1), new Integer(0), new Vector() };
	    }
	    // the client's cache counts only while the folder's UID is the one it knows
	    long since = (ref.UID == b.uidValidity) ? ((Long)a[1]).longValue() : 0;
	    int max = ((Integer)a[2]).intValue();
	    Vector added = new Vector();
	    for (int i = b.msgs.size() - 1; i >= 0 && added.size() < max; i--) {
		Msg m = (Msg)b.msgs.elementAt(i);
		if (m.uid > since) {
		    added.insertElementAt(header(b, m), 0);
		}
	    }
	    return new Serializable[] {
		new Integer(Folder.OK), new Long(b.uidValidity), new Integer(b.msgs.size()), added };
	}
	case Request.CREATEFOLDER:
	    return new Serializable[] { Boolean.valueOf(store.create(u, ((Folder.Ref)a[0]).name)) };
	case Request.RENAMEFOLDER:
	    return new Serializable[] {
		Boolean.valueOf(store.rename(u, ((Folder.Ref)a[0]).name, (String)a[1])) };
	case Request.DELETEFOLDER:
	    return new Serializable[] { Boolean.valueOf(store.delete(u, ((Folder.Ref)a[0]).name)) };
	case Request.SETMESSAGEFLAGS: {
	    Msg m = msg(u, (MessagePart.Ref)a[0]);
	    if (m == null) {
		return new Serializable[] { new Byte((byte)-1) };
	    }
	    m.flags = ((Byte)a[1]).byteValue();
	    return new Serializable[] { new Byte(m.flags) };
	}
	case Request.LOADFULLHEADER: {
	    Msg m = msg(u, (MessagePart.Ref)a[0]);
	    return new Serializable[] { (m == null) ? null : MailStore.header(m) };
	}
	case Request.SENDMESSAGE: {
	    NewMessage nm = (NewMessage)a[0];
	    return new Serializable[] { store.send(u, nm, parts(u, nm.attachments)) };
	}
	case Request.SEARCHADDRESSBOOK:
	    if (((Integer)a[0]).intValue() != 1) {
		throw new IOException("no address book " + a[0]);
	    }
	    return new Serializable[] { store.lookup((String)a[1], ((Integer)a[2]).intValue(),
						     ((Integer)a[3]).intValue()), a[1] };
	case Request.FOLDERLISTALL:
	case Request.FOLDERLIST:
	    // the fast listing leaves out the message counts
	    return folders(u, ((Folder.Ref)a[0]).name + "/", op == Request.FOLDERLIST);
	case Request.ACCOUNTLIST:
	    return folders(u, "", true);
	case Request.LOADOTHERMESSAGEPART: {
	    MessagePart.Ref ref = (MessagePart.Ref)a[0];
	    Msg m = msg(u, ref);
	    if (m == null || ref.mpindex < 0 || ref.mpindex > m.parts.size()) {
		throw new IOException("no such message part");
	    }
	    m.flags |= Message.seenFlag;
	    String content = m.body;
	    if (ref.mpindex > 0) {
		Part p = (Part)m.parts.elementAt(ref.mpindex - 1);
		content = p.type.startsWith("text/") ? new String(p.content, "UTF-8")
		    : Base64.getMimeEncoder().encodeToString(p.content);
	    }
	    return new Serializable[] { new Byte(m.flags), content };
	}
	case Request.SYNCFOLDER: {
	    Box b = box(u, a[0]);
	    long[] uids = (long[])a[1];
	    int[] numbers = new int[uids.length];
	    byte[] flags = new byte[uids.length];
	    for (int i = 0; i < uids.length; i++) {
		Msg m = b.get(uids[i]);
		if (m != null) {
		    numbers[i] = b.number(m);
		    flags[i] = m.flags;
		}
	    }
	    return new Serializable[] { numbers, flags };
	}
	default:
	    throw new IOException("unknown op " + op);
	}
    }

    /** Op 0 (new) and op 1 (reconnect, with the client's prefs and personal address book). */
    Session connect(Call c, Serializable[] a) {
	Session s = new Session();
	User u = c.portalUser;
	if (u == null) {
	    s.problemCode = Session.LOGINFAILED;
	    return s;
	}
	if (a != null) {
	    u.prefs = (Preferences)a[0];
	    u.pab = (PersonalAddressBook)a[1];
	}
	if (c.user != null) {
	    sessions.remove(c.sessionId);
	}
	c.sessionId = UUID.randomUUID().toString().replace("-", "");
	c.user = u;
	sessions.put(c.sessionId, u);
	s.sessionId = c.sessionId;
	s.prefs = u.prefs;
	s.pab = u.pab;
	s.addressBooks = new AddressBook[] { u.pab, new RemoteAddressBook(1, "Directory") };
	s.primaryAccount = new Account(0);
	s.primaryAccount.folderSeparator = "/";
	Folder[] folders = folders(u, "", true);
	for (int i = 0; i < folders.length; i++) {
	    folders[i].account = s.primaryAccount;
	    s.primaryAccount.addFolder(folders[i]);
	}
	return s;
    }

    Folder[] folders(User u, String prefix, boolean counts) {
	Vector names = store.names(u, prefix);
	Folder[] folders = new Folder[names.size()];
	for (int i = 0; i < folders.length; i++) {
	    folders[i] = new Folder(null, (String)names.elementAt(i), true);
	    if (counts) {
		folders[i].exists = ((Box)u.boxes.get(names.elementAt(i))).msgs.size();
	    }
	}
	return folders;
    }

    Box box(User u, Serializable folderRef) throws IOException {
	String name = ((Folder.Ref)folderRef).name;
	Box b = (Box)u.boxes.get(name);
	if (b == null) {
	    throw new IOException("no folder " + name);
	}
	return b;
    }

    /** The stored message that a message or part reference points into, or null. */
    Msg msg(User u, MessagePart.Ref ref) {
	while (ref != null && !(ref instanceof Message.Ref)) {
	    ref = ref.parent;
	}
	if (ref == null || ((Message.Ref)ref).folder == null) {
	    return null;
	}
	Box b = (Box)u.boxes.get(((Message.Ref)ref).folder.name);
	return (b == null) ? null : b.get(((Message.Ref)ref).UID);
    }

    /** The header of a stored message as the library reads it: one part per body and attachment. */
    Message header(Box b, Msg m) {
	Message h = new Message((Folder)null, b.number(m));
	h.UID = m.uid;
	h.flags = h.serverFlags = m.flags;
	h.markStatus();
	h.from.addAddresses(m.from, null);
	h.to.addAddresses(m.to, null);
	h.cc.addAddresses(m.cc, null);
	h.subj = m.subject;
	h.date = m.date;
	h.intsize = m.size();
	h.sizeLines = m.body.split("\n", -1).length;
	h.messageParts = new MessagePart[1 + m.parts.size()];
	OtherMessagePart body = new OtherMessagePart(h, 0);
	body.size = m.body.length();
	h.messageParts[0] = body;
	for (int i = 0; i < m.parts.size(); i++) {
	    Part p = (Part)m.parts.elementAt(i);
	    OtherMessagePart part = new OtherMessagePart(h, i + 1);
	    part.MIMEType = p.type;
	    part.filename = p.filename;
	    part.size = p.content.length;
	    h.messageParts[i + 1] = part;
	}
	return h;
    }

    /** The attachments of a new message: files it carries, or parts of stored messages it names. */
    Vector parts(User u, Vector attachments) throws IOException {
	Vector parts = new Vector();
	for (int i = 0; i < attachments.size(); i++) {
	    Object o = attachments.elementAt(i);
	    if (o instanceof FileMessagePart) {
		FileMessagePart f = (FileMessagePart)o;
		String type = f.getMIMEType();
		parts.addElement(new Part(f.filename, (type == null) ? "application/octet-stream" : type,
					  f.content));
		continue;
	    }
	    MessagePart.Ref ref = (MessagePart.Ref)o;
	    Msg m = msg(u, ref);
	    if (m == null || ref.mpindex > m.parts.size()) {
		throw new IOException("no such attachment");
	    }
	    if (ref instanceof Message.Ref) {  // the whole message
		parts.addElement(new Part(null, "message/rfc822",
					  (MailStore.header(m) + "\r\n" + m.body).getBytes("UTF-8")));
	    } else if (ref.mpindex == 0) {
		parts.addElement(new Part(null, "text/plain", m.body.getBytes("UTF-8")));
	    } else {
		parts.addElement(m.parts.elementAt(ref.mpindex - 1));
	    }
	}
	return parts;
    }

    void installer(HttpExchange ex, Hashtable query) throws IOException {
	if (query.containsKey("loadResources")) {
	    sendFile(ex, new File(docroot, "installer.properties"));
	} else if (query.containsKey("loadAppletResources")) {
	    sendFile(ex, new File(docroot, "iwtNetMailApplet.properties"));
	} else if (query.containsKey("loadHelpFiles")) {
	    File help = new File(docroot, "help");
	    if (!help.isDirectory()) {
		reply(ex, 404, "text/plain", "no help files");
		return;
	    }
	    ex.getResponseHeaders().set("Content-Type", "application/zip");
	    ex.sendResponseHeaders(200, 0);
	    ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody());
	    zip(zip, help, "");
	    zip.close();
	} else if (query.containsKey("appletdone")) {
	    String code = (String)query.get("code");
	    String text = "NetMail install " + ("0".equals(code) ? "done" : "failed") + ", code "
		+ code + (query.containsKey("startfile") ? ", start page " + query.get("startfile") : "");
	    System.out.println("installer " + query.get("nsid") + ": " + text);
	    reply(ex, "text/html", "<html><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;")
		  + "</p></body></html>");
	} else {
	    reply(ex, 400, "text/plain", "unknown request");
	}
    }

    /** Directories go in before the files inside them, as the Installer unpacks in order. */
    static void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
	File[] files = dir.listFiles();
	Arrays.sort(files);
	for (int i = 0; i < files.length; i++) {
	    String name = prefix + files[i].getName();
	    if (files[i].isDirectory()) {
		zip.putNextEntry(new ZipEntry(name + "/"));
		zip.closeEntry();
		zip(zip, files[i], name + "/");
	    } else {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(Files.readAllBytes(files[i].toPath()));
		zip.closeEntry();
	    }
	}
    }

    void sendFile(HttpExchange ex, File file) throws IOException {
	String root = docroot.getCanonicalPath() + File.separator;
	if (!file.getCanonicalPath().startsWith(root) || !file.isFile()) {
	    reply(ex, 404, "text/plain", "not found");
	    return;
	}
	byte[] content = Files.readAllBytes(file.toPath());
	ex.sendResponseHeaders(200, content.length);
	ex.getResponseBody().write(content);
    }

    static void reply(HttpExchange ex, String type, String text) throws IOException {
	reply(ex, 200, type, text);
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
	byte[] content = text.getBytes("UTF-8");
	ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
	ex.sendResponseHeaders(status, content.length);
	OutputStream out = ex.getResponseBody();
	out.write(content);
    }

    static String cookie(HttpExchange ex) {
	String header = ex.getRequestHeaders().getFirst("Cookie");
	if (header != null) {
	    String[] cookies = header.split(";");
	    for (int i = 0; i < cookies.length; i++) {
		String c = cookies[i].trim();
		if (c.startsWith(COOKIE + "=")) {
		    return c.substring(COOKIE.length() + 1);
		}
	    }
	}
	return null;
    }

    static Hashtable query(String raw) throws IOException {
	Hashtable query = new Hashtable();
	if (raw != null) {
	    String[] pairs = raw.split("&");
	    for (int i = 0; i < pairs.length; i++) {
		int eq = pairs[i].indexOf('=');
		String name = (eq < 0) ? pairs[i] : pairs[i].substring(0, eq);
		String value = (eq < 0) ? "" : pairs[i].substring(eq + 1);
		query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
	    }
	}
	return query;
    }
}
