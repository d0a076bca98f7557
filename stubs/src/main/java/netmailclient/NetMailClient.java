package netmailclient;

import com.meltatra.portalserver.netmail.protocol.Account;
import com.meltatra.portalserver.netmail.protocol.AddressBook;
import com.meltatra.portalserver.netmail.protocol.AddressList;
import com.meltatra.portalserver.netmail.protocol.Controller;
import com.meltatra.portalserver.netmail.protocol.FileMessagePart;
import com.meltatra.portalserver.netmail.protocol.Folder;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.MessagePart;
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.OtherMessagePart;
import com.meltatra.portalserver.netmail.protocol.PersonalAddressBook;
import com.meltatra.portalserver.netmail.protocol.Request;
import com.meltatra.portalserver.netmail.protocol.SearchCriteria;
import com.meltatra.portalserver.netmail.protocol.Session;

import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for the NetMail applet, the Controller that the netmail protocol library is written
 * for (the applet is not in the tree): signs in to a netmail server, runs one command through the
 * library and prints what the library reports back.
 * <p>
 * Usage: java netmailclient.NetMailClient &lt;servletURL&gt; &lt;user&gt; &lt;command&gt; [args]
 * <br>commands: folders | open F | search F TEXT | flag F UID seen|answered|deleted [off]
 * | copy F UID TO | expunge F | create F | rename F NEW | delete F | send TO SUBJECT BODY [FILE]
 * | lookup TEXT | nick NAME ADDRESSES | expand ADDRESSES
 */
public class NetMailClient implements Controller {
    public int page = 20;   // headers fetched per request
    public Session session = new Session();
    public int outcome = Request.SUCCESS;   // of the last request
    String servletURL;
    Request request;
    PrintStream out;

    /** The portal session cookie that the browser would send is set for the servlet's host. */
    public NetMailClient(String servletURL, String cookieName, String portalSession,
			 PrintStream out) {
	this.servletURL = servletURL;
	this.out = out;
	if (!(CookieHandler.getDefault() instanceof CookieManager)) {
	    CookieHandler.setDefault(new CookieManager());
	}
	HttpCookie cookie = new HttpCookie(cookieName, portalSession);
	cookie.setPath("/");
	cookie.setVersion(0);
	((CookieManager)CookieHandler.getDefault()).getCookieStore()
	    .add(URI.create(servletURL), cookie);
	PersonalAddressBook.setName("Personal");
    }

    public static void main(String[] args) throws Exception {
	if (args.length < 3) {
	    System.err.println("usage: NetMailClient <servletURL> <user> <command> [args]");
	    System.exit(2);
	}
	NetMailClient c = new NetMailClient(args[0], "iPSsessionID", args[1], System.out);
	c.init();
	if (!c.session.isConnected()) {
	    System.exit(1);
	}
	try {
	    c.run(args[2], args);
	} catch (IllegalArgumentException e) {
	    System.out.println(e.getMessage());
	} finally {
	    c.disconnect();
	}
    }

    public void run(String command, String[] a) throws Exception {
	if (command.equals("folders")) {
	    listFolders();
	} else if (command.equals("open")) {
	    open(a[3]);
	} else if (command.equals("search")) {
	    search(a[3], a[4]);
	} else if (command.equals("flag")) {
	    flag(a[3], Long.parseLong(a[4]), a[5], a.length < 7 || !a[6].equals("off"));
	} else if (command.equals("copy")) {
	    copy(a[3], Long.parseLong(a[4]), a[5]);
	} else if (command.equals("expunge")) {
	    expunge(a[3]);
	} else if (command.equals("create")) {
	    create(a[3]);
	} else if (command.equals("rename")) {
	    rename(a[3], a[4]);
	} else if (command.equals("delete")) {
	    delete(a[3]);
	} else if (command.equals("send")) {
	    send(a[3], a[4], a[5], a.length > 6 ? new File(a[6]) : null);
	} else if (command.equals("lookup")) {
	    lookup(a[3]);
	} else if (command.equals("nick")) {
	    nick(a[3], a[4]);
	} else if (command.equals("expand")) {
	    out.println(expand(a[3]));
	} else {
	    out.println("unknown command " + command);
	}
    }

    /** Sends the operations started so far and waits for the answers. */
    public void send() throws InterruptedException {
	startRequest().join();
    }

    public void init() throws InterruptedException {
	session.init(this);
	send();
    }

    public void disconnect() throws InterruptedException {
	session.disconnect(this);
	send();
    }

    public void listFolders() throws InterruptedException {
	session.primaryAccount.listAll(this);
	send();
    }

    /** A folder the session doesn't list is asked for all the same: the server decides. */
    Folder folder(String name) {
	Folder f = session.primaryAccount.getFolder(name);
	return (f != null) ? f : new Folder(session.primaryAccount, name, true);
    }

    /** Opens a folder with its newest headers, then fetches the older ones a page at a time. */
    public Folder open(String name) throws InterruptedException {
	Folder f = folder(name);
	f.open(this, page);
	send();
	int missing;
	while (f.account != null && (missing = f.lastMissingMsg()) > 0) {
	    f.fetchHeaders(this, Math.max(1, missing - page + 1), missing);
	    send();
	    if (outcome != Request.SUCCESS || f.lastMissingMsg() == missing) {
		break;
	    }
	}
	Vector msgs = new Vector();
	for (Enumeration e = f.getMessages(); e.hasMoreElements();) {
	    msgs.addElement(e.nextElement());
	}
	Collections.sort(msgs, (x, y) -> ((Message)x).IMAPnumber() - ((Message)y).IMAPnumber());
	for (int i = 0; i < msgs.size(); i++) {
	    out.println(line((Message)msgs.elementAt(i)));
	}
	return f;
    }

    Message message(Folder f, long uid) {
	Message m = (Message)f.messageTable.get(new Long(uid));
	if (m == null) {
	    throw new IllegalArgumentException("no message " + uid + " in " + f.getName());
	}
	return m;
    }

    public void search(String folder, String text) throws InterruptedException {
	SearchCriteria criteria = new SearchCriteria();
	criteria.text = text;
	criteria.searchIn = SearchCriteria.searchSubjectAndBody;
	open(folder).search(this, criteria);
	send();
    }

    public void flag(String folder, long uid, String flag, boolean on) throws InterruptedException {
	byte value = flag.equals("seen") ? Message.seenFlag
	    : flag.equals("answered") ? Message.answeredFlag : Message.deletedFlag;
	message(open(folder), uid).setFlag(this, value, on);
	send();
    }

    public void copy(String folder, long uid, String target) throws InterruptedException {
	message(open(folder), uid).copyTo(this, folder(target));
	send();
	open(target);
    }

    public void expunge(String folder) throws InterruptedException {
	open(folder).expunge(this);
	send();
    }

    public void create(String folder) throws InterruptedException {
	new Folder(session.primaryAccount, folder, false).create(this);
	send();
    }

    public void rename(String folder, String name) throws InterruptedException {
	folder(folder).rename(this, name);
	send();
    }

    public void delete(String folder) throws InterruptedException {
	folder(folder).delete(this);
	send();
    }

    public void send(String to, String subject, String body, File file)
	throws InterruptedException {
	NewMessage m = new NewMessage();
	m.to.addAddresses(to, session.pab);
	m.subj = subject;
	m.body = body;
	m.sentat = new Date();
	m.log = true;
	if (file != null) {
	    m.attachments.addElement(new FileMessagePart(file));
	}
	m.send(this);
	send();
    }

    /** Searches every address book; the remote ones answer through their own request. */
    public void lookup(String text) throws InterruptedException {
	for (int i = 0; i < session.addressBooks.length; i++) {
	    Request r = session.addressBooks[i].search(this, text, 0, page);
	    if (r != null) {
		r.join();
	    }
	}
    }

    public void nick(String name, String addresses) throws InterruptedException {
	session.pab.addressBook.put(name, addresses);
	session.saveProfile(this);
	send();
    }

    public String expand(String addresses) {
	AddressList list = new AddressList();
	list.addAddresses(addresses, session.pab);
	return list.formattedList(true, true);
    }

    static String line(Message m) {
	StringBuffer s = new StringBuffer();
	s.append(m.IMAPnumber()).append(" uid=").append(m.UID).append(" ");
	s.append((m.flags & Message.recentFlag) != 0 ? "N" : "-");
	s.append((m.flags & Message.seenFlag) != 0 ? "S" : "-");
	s.append((m.flags & Message.answeredFlag) != 0 ? "A" : "-");
	s.append((m.flags & Message.deletedFlag) != 0 ? "D" : "-");
	s.append(" ").append(m.from.formattedList(true, false)).append(" \"").append(m.subj);
	s.append("\"");
	for (int i = 1; i < m.messageParts.length; i++) {
	    MessagePart p = m.messageParts[i];
	    s.append(" [").append(p.getMIMEType()).append(" ");
	    s.append(p instanceof OtherMessagePart ? ((OtherMessagePart)p).filename : "");
	    s.append("]");
	}
	return s.toString();
    }

    // Controller

    public Request startRequest() {
	Request r = getRequest();
	request = null;
	r.start();
	return r;
    }

    /** The next request goes to the servlet under the session's current id. */
    public Request getRequest() {
	if (request == null) {
	    try {
		request = new Request(this, new URL(servletURL + "?nsid=" + session.getSessionId()));
	    } catch (MalformedURLException e) {
		throw new IllegalArgumentException(servletURL);
	    }
	}
	return request;
    }

    public void responseBytesRead(Request request, int nbytes) {
    }

    public void responseStarted(Request request, int index) {
    }

    public void responseFinished(Request request, int index) {
	outcome = index;
	if (index != Request.SUCCESS) {
	    out.println("request failed: outcome " + index);
	}
    }

    public void asyncResponse(int opcode, Serializable[] args) {
	out.println("server op " + opcode);
    }

    public void foundMessages(Message[] messages) {
	out.println("found " + messages.length);
	for (int i = 0; i < messages.length; i++) {
	    out.println(line(messages[i]));
	}
    }

    public void messageUpdated(Message msg) {
	out.println(msg.isExpunged() ? "expunged uid=" + msg.UID : "updated " + line(msg));
    }

    public void messagePartUpdated(MessagePart part) {
	out.println("part " + part.getMIMEType() + ": " + part.getContentAsString());
    }

    public void accountUpdated(Account account) {
	Vector names = new Vector();
	for (Enumeration e = account.folderNames(); e.hasMoreElements();) {
	    names.addElement(e.nextElement());
	}
	Collections.sort(names);
	for (int i = 0; i < names.size(); i++) {
	    Folder f = account.getFolder((String)names.elementAt(i));
	    out.println("folder " + f.getName() + " (" + f.exists + ")");
	}
    }

    public void newMessageSent(NewMessage newMessage, String sentId) {
	out.println(sentId != null ? "sent " + sentId : "not sent: no recipient here");
    }

    public void folderUpdated(Folder folder, int what, int count) {
	String name = folder.getName();
	if (folder.account == null) {
	    out.println(name + ": " + (what == Folder.DELETE ? "deleted"
				       : what == Folder.CREATE ? "not created" : "no such folder"));
	} else if (what == Folder.NEWMESSAGES) {
	    out.println(name + ": " + count + " headers, " + folder.exists + " messages");
	} else if (what == Folder.CREATE) {
	    out.println(name + ": created");
	} else if (what == Folder.RENAME) {
	    out.println(name + ": renamed");
	} else if (what == Folder.EXPUNGE) {
	    out.println(name + ": expunged, " + folder.exists + " messages");
	}
    }

    public void sessionUpdated(Session session) {
	if (session.isConnected()) {
	    out.println("session " + session.getSessionId());
	} else {
	    out.println(session.problemCode == Session.OK ? "session closed"
			: "no session: problem " + session.problemCode);
	}
    }

    public void profileSaved(boolean success) {
	out.println(success ? "profile saved" : "profile not saved");
    }

    public void copyFailed(Message msg, Message copied, int error) {
	out.println("copy of uid=" + msg.UID + " failed: " + error);
    }

    public void foundAddresses(AddressBook book, AddressList addrs, String name) {
	out.println(book.getName() + ": " + addrs.formattedList(true, false));
    }
}
