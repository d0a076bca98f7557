package netmailserver;

import com.meltatra.portalserver.netmail.protocol.Address;
import com.meltatra.portalserver.netmail.protocol.AddressList;
import com.meltatra.portalserver.netmail.protocol.Message;
import com.meltatra.portalserver.netmail.protocol.NewMessage;
import com.meltatra.portalserver.netmail.protocol.PersonalAddressBook;
import com.meltatra.portalserver.netmail.protocol.Preferences;
import com.meltatra.portalserver.netmail.protocol.SearchCriteria;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Part of the netmail server stand-in (see NetMailServer): the mail store. Each user has folders
 * named with "/" as separator; a folder holds messages numbered from 1 in arrival order, each with
 * a UID that is never given out twice in that folder.
 */
class MailStore {

    static class Part {
	String filename, type;
	byte[] content;

	Part(String filename, String type, byte[] content) {
	    this.filename = filename;
	    this.type = type;
	    this.content = content;
	}
    }

    static class Msg implements Cloneable {
	long uid;
	byte flags;
	String id, from = "", to = "", cc = "", bcc = "", subject = "", body = "";
	Date date = new Date(), received = new Date();
	Vector parts = new Vector();   // attachments

	Msg copy() {
	    try {
		Msg c = (Msg)clone();
		c.parts = (Vector)parts.clone();
		return c;
	    } catch (CloneNotSupportedException e) {
		throw new InternalError(e);
	    }
	}

	int size() {
	    int size = body.length();
	    for (int i = 0; i < parts.size(); i++) {
		size += ((Part)parts.elementAt(i)).content.length;
	    }
	    return size;
	}
    }

    static class Box {
	long uidValidity;
	long nextUid = 1;
	Vector msgs = new Vector();

	void add(Msg m) {
	    m.uid = nextUid++;
	    msgs.addElement(m);
	}

	Msg get(long uid) {
	    for (int i = 0; i < msgs.size(); i++) {
		if (((Msg)msgs.elementAt(i)).uid == uid) {
		    return (Msg)msgs.elementAt(i);
		}
	    }
	    return null;
	}

	int number(Msg m) {
	    return msgs.indexOf(m) + 1;
	}
    }

    static class User {
	String id;
	Address address;
	Preferences prefs = new Preferences();
	PersonalAddressBook pab = new PersonalAddressBook();
	Hashtable boxes = new Hashtable();
    }

    Vector users = new Vector();
    private long nextValidity = System.currentTimeMillis() / 1000;

    /** A user signs in with the part of the address before the "@". */
    User addUser(Address address) {
	User u = new User();
	u.address = address;
	String email = address.getEmail();
	u.id = email.substring(0, email.indexOf('@'));
	u.prefs.IMAPUserName = u.id;
	u.prefs.fromAddress = address.getAddress(true);
	u.prefs.defaultDomain = email.substring(email.indexOf('@') + 1);
	create(u, "INBOX");
	create(u, u.prefs.sentMessagesFolder);
	create(u, u.prefs.rootFolder + "/Trash");
	users.addElement(u);
	return u;
    }

    User user(String id) {
	for (int i = 0; i < users.size(); i++) {
	    User u = (User)users.elementAt(i);
	    if (u.id.equals(id)) {
		return u;
	    }
	}
	return null;
    }

    User userByEmail(String email) {
	for (int i = 0; i < users.size(); i++) {
	    User u = (User)users.elementAt(i);
	    if (u.address.getEmail().equalsIgnoreCase(email)) {
		return u;
	    }
	}
	return null;
    }

    /** Folder names that start with prefix ("" for all), sorted. */
    Vector names(User u, String prefix) {
	Vector names = new Vector();
	for (java.util.Enumeration e = u.boxes.keys(); e.hasMoreElements();) {
	    String name = (String)e.nextElement();
	    if (name.startsWith(prefix)) {
		names.addElement(name);
	    }
	}
	Collections.sort(names);
	return names;
    }

    boolean create(User u, String name) {
	if (name.length() == 0 || u.boxes.containsKey(name)) {
	    return false;
	}
	Box b = new Box();
	b.uidValidity = nextValidity++;
	u.boxes.put(name, b);
	return true;
    }

    /** Renames a folder and the folders below it; INBOX stays. */
    boolean rename(User u, String from, String to) {
	if (from.equals("INBOX") || !u.boxes.containsKey(from) || u.boxes.containsKey(to)
	    || to.length() == 0) {
	    return false;
	}
	Vector names = names(u, from);
	for (int i = 0; i < names.size(); i++) {
	    String name = (String)names.elementAt(i);
	    if (name.equals(from) || name.startsWith(from + "/")) {
		u.boxes.put(to + name.substring(from.length()), u.boxes.remove(name));
	    }
	}
	return true;
    }

    boolean delete(User u, String name) {
	return !name.equals("INBOX") && u.boxes.remove(name) != null;
    }

    /** Removes the messages flagged deleted; returns their numbers from before, ascending. */
    int[] expunge(Box b) {
	Vector gone = new Vector();
	for (int i = 0; i < b.msgs.size(); i++) {
	    if ((((Msg)b.msgs.elementAt(i)).flags & Message.deletedFlag) != 0) {
		gone.addElement(new Integer(i + 1));
	    }
	}
	int[] numbers = new int[gone.size()];
	for (int i = numbers.length - 1; i >= 0; i--) {
	    numbers[i] = ((Integer)gone.elementAt(i)).intValue();
	    b.msgs.removeElementAt(numbers[i] - 1);
	}
	return numbers;
    }

    Vector search(Box b, SearchCriteria c) {
	Vector found = new Vector();
	for (int i = 0; i < b.msgs.size(); i++) {
	    Msg m = (Msg)b.msgs.elementAt(i);
	    if (matches(m, c)) {
		found.addElement(m);
	    }
	}
	return found;
    }

    private static boolean matches(Msg m, SearchCriteria c) {
	if (!has(m.from, c.from) || !has(m.to, c.to) || !has(m.cc, c.cc) || !has(m.bcc, c.bcc)) {
	    return false;
	}
	if (c.text != null && c.text.length() > 0
	    && !(c.searchIn != SearchCriteria.searchBodyOnly && has(m.subject, c.text))
	    && !(c.searchIn != SearchCriteria.searchSubjectOnly && has(m.body, c.text))) {
	    return false;
	}
	if ((c.sizeRelation == SearchCriteria.sizeLarger && m.size() <= c.size)
	    || (c.sizeRelation == SearchCriteria.sizeSmaller && m.size() >= c.size)) {
	    return false;
	}
	boolean seen = (m.flags & Message.seenFlag) != 0;
	switch (c.status) {
	case SearchCriteria.statusNew:
	    if (seen || (m.flags & Message.recentFlag) == 0) return false;
	    break;
	case SearchCriteria.statusSeen:
	    if (!seen) return false;
	    break;
	case SearchCriteria.statusAnswered:
	    if ((m.flags & Message.answeredFlag) == 0) return false;
	    break;
	case SearchCriteria.statusUnread:
	    if (seen) return false;
	    break;
	case SearchCriteria.statusDeleted:
	    if ((m.flags & Message.deletedFlag) == 0) return false;
	    break;
	}
	Date d = (c.dateRelation == SearchCriteria.dateSent) ? m.date : m.received;
	SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
	return (c.on == null || day.format(d).equals(day.format(c.on)))
	    && (c.after == null || d.after(c.after))
	    && (c.before == null || d.before(c.before));
    }

    private static boolean has(String s, String query) {
	return query == null || query.length() == 0
	    || s.toLowerCase().indexOf(query.toLowerCase()) >= 0;
    }

    /**
     * Delivers a copy to the INBOX of each recipient who is a user of this store (there is no
     * relay to other hosts) and, when the message asks to be logged, to the sender's sent folder.
     * Returns the message id, or null when no recipient got the message.
     */
    String send(User from, NewMessage nm, Vector parts) {
	Msg m = new Msg();
	m.id = "<" + System.nanoTime() + "." + from.id + "@" + from.prefs.defaultDomain + ">";
	m.from = from.address.getAddress(true);
	m.to = nm.to.formattedList(true, false);
	m.cc = nm.cc.formattedList(true, false);
	m.bcc = nm.bcc.formattedList(true, false);
	m.subject = (nm.subj == null) ? "" : nm.subj;
	m.body = (nm.body == null) ? "" : nm.body;
	if (nm.sentat != null) {
	    m.date = nm.sentat;
	}
	m.parts = parts;
	Vector delivered = new Vector();
	AddressList[] lists = { nm.to, nm.cc, nm.bcc };
	for (int l = 0; l < lists.length; l++) {
	    for (int i = 0; i < lists[l].size(); i++) {
		User to = userByEmail(((Address)lists[l].addresses.elementAt(i)).getEmail());
		if (to != null && !delivered.contains(to)) {
		    delivered.addElement(to);
		    Msg c = m.copy();
		    c.bcc = "";
		    c.flags = Message.recentFlag;
		    c.received = new Date();
		    ((Box)to.boxes.get("INBOX")).add(c);
		}
	    }
	}
	Box sent = (Box)from.boxes.get(from.prefs.sentMessagesFolder);
	if (nm.log && sent != null) {
	    Msg c = m.copy();
	    c.flags = Message.seenFlag;
	    sent.add(c);
	}
	return delivered.isEmpty() ? null : m.id;
    }

    /** The store's users whose name or address holds query, from match number start on. */
    AddressList lookup(String query, int start, int limit) {
	AddressList found = new AddressList();
	int n = 0;
	for (int i = 0; i < users.size() && found.size() < limit; i++) {
	    Address a = ((User)users.elementAt(i)).address;
	    if ((has(a.getComment(), query) || has(a.getEmail(), query)) && n++ >= start) {
		found.addAddress(a);
	    }
	}
	return found;
    }

    static String header(Msg m) {
	SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
	return "Message-ID: " + m.id + "\r\n"
	    + "Date: " + rfc822.format(m.date) + "\r\n"
	    + "From: " + m.from + "\r\n"
	    + "To: " + m.to + "\r\n"
	    + (m.cc.length() > 0 ? "Cc: " + m.cc + "\r\n" : "")
	    + "Subject: " + m.subject + "\r\n"
	    + "MIME-Version: 1.0\r\n"
	    + "Content-Type: " + (m.parts.isEmpty() ? "text/plain" : "multipart/mixed") + "\r\n";
    }
}
