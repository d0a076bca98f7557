package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for the browser that runs the project's applets (a plain host): one applet in a Frame,
 * with the parameters an applet tag would give it.
 * <p>
 * Usage: java applethost.AppletHost &lt;class&gt; [name=value...]
 * <br>Parameter names are matched without regard to case, as browsers do. codebase and
 * documentbase set the applet's code and document base (default: the current directory), width
 * and height the size of its frame. showDocument loads the page and prints it; a page shown in
 * the applet's own window (_self, _parent, _top) ends the applet as leaving its page would, and
 * then the host exits. The system property applethost.cookie ("name=value") is the cookie that
 * the browser holds for the document base's host: it goes with the applet's requests there.
 */
public class AppletHost implements AppletStub, AppletContext {
    Applet applet;
    Hashtable params = new Hashtable();
    Hashtable streams = new Hashtable();
    URL codeBase, documentBase;
    Frame frame;
    boolean active;
    PrintStream out = System.out;

    public AppletHost(Applet applet, String[] nameValues) throws MalformedURLException {
	this.applet = applet;
	for (int i = 0; i < nameValues.length; i++) {
	    int eq = nameValues[i].indexOf('=');
	    params.put(nameValues[i].substring(0, eq).toLowerCase(), nameValues[i].substring(eq + 1));
	}
	URL here = new File(".").getAbsoluteFile().toURI().toURL();
	codeBase = (getParameter("codebase") != null) ? new URL(here, getParameter("codebase")) : here;
	documentBase = (getParameter("documentbase") != null)
	    ? new URL(here, getParameter("documentbase")) : codeBase;
	final String cookie = System.getProperty("applethost.cookie");
	final String site = documentBase.getHost();
	if (cookie != null) {
	    CookieHandler.setDefault(new CookieHandler() {
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
		    return site.equalsIgnoreCase(uri.getHost())
			? Collections.singletonMap("Cookie", Collections.singletonList(cookie))
			: Collections.<String, List<String>>emptyMap();
		}

		public void put(URI uri, Map<String, List<String>> headers) {
		}
	    });
	}
    }

    public static void main(String[] args) throws Exception {
	// the sockets of the browsers' VMs: the applets end their threads with Thread.stop, and a
	// ThreadDeath in the NIO sockets' code exits the JVM (its Cleaner) or breaks a later connection
	System.setProperty("jdk.net.usePlainSocketImpl", "true");
	if (args.length < 1) {
	    System.err.println("usage: AppletHost <class> [name=value...]");
	    System.exit(2);
	}
	String[] nameValues = new String[args.length - 1];
	System.arraycopy(args, 1, nameValues, 0, nameValues.length);
	Applet applet = (Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
	final AppletHost host = new AppletHost(applet, nameValues);
	host.show(args[0]);
	host.frame.addWindowListener(new WindowAdapter() {
	    public void windowClosed(WindowEvent e) {
		System.exit(0);
	    }
	});
    }

    /** Runs the applet: init, then the frame is shown and the applet started. */
    public void show(String title) {
	frame = new Frame(title);
	applet.setStub(this);
	frame.add(applet);
	frame.setSize(size("width", 400), size("height", 200));
	frame.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		leave();
	    }
	});
	applet.init();
	frame.setVisible(true);
	active = true;
	applet.start();
    }

    /** Leaves the applet's page: the applet is stopped and destroyed and its frame closed. */
    public void leave() {
	if (active) {
	    active = false;
	    applet.stop();
	    applet.destroy();
	}
	frame.dispose();
    }

    int size(String name, int otherwise) {
	return (getParameter(name) != null) ? Integer.parseInt(getParameter(name)) : otherwise;
    }

    // AppletStub

    public boolean isActive() {
	return active;
    }

    public URL getDocumentBase() {
	return documentBase;
    }

    public URL getCodeBase() {
	return codeBase;
    }

    public String getParameter(String name) {
	return (String)params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
	return this;
    }

    public void appletResize(int width, int height) {
	frame.setSize(width, height);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
	return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
	return name.equals(getParameter("name")) ? applet : null;
    }

    public Enumeration getApplets() {
	Vector applets = new Vector();
	applets.addElement(applet);
	return applets.elements();
    }

    public void showDocument(URL url) {
	showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
	out.println("showDocument " + url + " in " + target);
	try (InputStream in = url.openStream()) {
	    out.println(new String(in.readAllBytes(), "UTF-8"));
	} catch (IOException e) {
	    out.println("cannot load " + url + ": " + e);
	}
	if (target.equals("_self") || target.equals("_parent") || target.equals("_top")) {
	    // not on the caller's thread: the applet's stop may end that thread
	    EventQueue.invokeLater(new Runnable() {
		public void run() {
		    leave();
		}
	    });
	}
    }

    public void showStatus(String status) {
	out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) throws IOException {
	if (stream == null) {
	    streams.remove(key);
	} else {
	    streams.put(key, stream);
	}
    }

    public InputStream getStream(String key) {
	return (InputStream)streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }
}
