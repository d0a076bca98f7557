/*
 * Applet that copies a mail client onto the local disk and then reports the outcome to the server.
 * init reads the page parameters and builds the servlet request URLs. It loads the localized
 * strings, lays out a status label and a Progress bar, then starts a thread that runs run(). run
 * asks for file-access privileges on older VMs and creates the target directory. It then writes an
 * HTML start page, downloads the archive, the properties file and the zipped help files, and moves
 * the bar as bytes arrive. Every path that does not end in an exception calls exit(code), which
 * sends the browser to the servlet with the result.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import netscape.security.PrivilegeManager;

/**
 * Applet that installs the NetMail applet into a local directory and
 * shows the progress of the installation.
 */

public class Installer extends Applet
    implements Runnable
{

    // Attributes, mostly set from HTML parameters
    String servletURL, resourcesURL, appletResourcesURL;
    /**
     * sessionId is sent as nsid on every servlet request, and archivefile is both the name fetched
     * from the code base and the local file name, so the two always match.
     */
    String sessionId, context, targetdir, archivefile, helpfilesURL;
    String fgColor, bgColor, charset;
    /**
     * startfile is set only once run reaches the page-writing step, so exit adds a startfile value
     * only for failures after that point or for success.
     */
    File startfile;



    /**
     * The order matters here: servletURL must exist before the request URLs are built, and
     * initLocale must load the bundle before any getString call gives the labels their text.
     */
    public void init() {
	try {
            servletURL =
                new URL(getDocumentBase(), "NetMailServlet").toString();
	} catch (MalformedURLException e) {
            // This should never happen, really.
	}

	sessionId = getParameter("sessionid");
	targetdir = getParameter("targetdir");
	archivefile = getParameter("archivefile");
	context = getParameter("context");

	String os = getParameter("OS");
	// On a Mac the archive name is forced regardless of the archivefile parameter, and isMacOs
	// makes every later request carry the session cookie.
	if (os != null && os.equals("Mac")) {
	    System.out.println("(installer) is a Mac!!!");
	    isMacOs = true;
	    archivefile = "ips_nmui.mac.jar";
	}
	String cookieParam = getParameter("cookiename");
	if (cookieParam != null) {
	    cookiename = cookieParam;
	}
	String ipsSessionParam = getParameter("iPSsessionID");
	if (ipsSessionParam != null) {
	    iPSsessionId = ipsSessionParam;
	}

        // For example, sessionid abc gives .../NetMailServlet?nsid=abc&loadResources=yes;
        // servletURL is already absolute, so later resolution against the code base leaves it
        // unchanged.
        resourcesURL =
            servletURL + "?nsid=" + sessionId + "&loadResources=yes";
        appletResourcesURL = servletURL + "?nsid=" + sessionId +
            "&loadAppletResources=yes";
        helpfilesURL = servletURL + "?nsid=" + sessionId +
            "&loadHelpFiles=yes";

        fgColor = getParameter("fgColor");
        bgColor = getParameter("bgColor");
        charset = getParameter("charset");

	// If the bundle cannot be read, resources stays null and every getString returns "", so the
	// labels show no text but installation still proceeds.
	initLocale();

        getSize();

        setLayout(new BorderLayout());
        // The colour parameters must be a leading character followed by hex digits: #336699
        // becomes 0x336699.
        setBackground(Color.decode("0x" + bgColor.substring(1)));
        setForeground(Color.decode("0x" + fgColor.substring(1)));
        setFont(new Font("Dialog",Font.PLAIN, 12));

	copyStatus = new Label();
        add("North", copyStatus);

	progressBar = new Progress(0, 100);
	progressBar.setBackground(Color.lightGray);
        add("South", progressBar);

	// The copying runs on its own thread so init can return and the label and bar can be drawn
	// while the files download.
	thread = new Thread(this);
	thread.start();
    }

    public void stop() {
        thread.stop();
    }

    public void run() {

        try {

	    // Windows file URLs use an extra slash before the drive letter
	    String OS = System.getProperty("os.name");
	    if (OS.toUpperCase().startsWith("WINDOWS"))
		fileURL = "file:///";

	    /************
	     **
	     ** First, make sure we can copy files from the server.
	     **
	     ************/

	    // JVM Version 1 needs file access privileges from the browser.
	    try {
		// jvmVersion is worked out from java.version in the static block at the end of the class.
		if (jvmVersion == 1) {

		    // Attempt to enable all file I/O, if we're using
		    // Netscape's JVM.
		    try {
			// Class.forName throws ClassNotFoundException when the class is absent, so on other
			// VMs the privilege request is skipped without error.
			if (Class.forName("netscape.security.PrivilegeManager")
			    != null) {
			    PrivilegeManager.
				enablePrivilege("UniversalFileAccess");
			}
		    } catch (Exception e) {
			if (e instanceof ClassNotFoundException ||
			    e instanceof FileNotFoundException ) {
			    // Do nothing
			} else {
			    // Any other exception is rethrown to the outer handlers, which turn it into exit
			    // code 3 or 4.
			    throw e;
			}
		    }

		    // Try to enable FileIO for the PolicyEngine
		    try {
			if (Class.forName("com.ms.security.PolicyEngine")
			    != null) {
			    PolicyEngine.assertPermission(PermissionID.FILEIO);
			}
		    } catch (Exception e) {
			if (e instanceof ClassNotFoundException) {
			    // Do nothing
			} else {
			    throw e;
			}
		    }
		}

	    } catch (SecurityException e) {
		// Security and runtime failures report code 3, other exceptions report code 4, and each
		// handler returns because exit only navigates the browser and does not stop this thread.
		System.out.println("(Installer) securityExceptiion - " +
				   e.getMessage());
		e.printStackTrace();
		exit(3);
		return;
	    } catch (RuntimeException e) {
		System.out.println("(Installer) RuntimeException - " +
				   e.getMessage());
		e.printStackTrace();
		exit(3);
		return;
	    } catch (Exception e) {
		System.out.println("(Installer) Exception - " + e.getMessage());
		e.printStackTrace();
		exit(4);
		return;
	    }

            /************
             **
             ** Check destination directory
             **
             ************/

            // Attempt to mkdir the target if it doesn't exist
            copyStatus.setText(getString("a1"));
            File target = new File(targetdir);
            // Exit code 1 means the directory could not be created; code 2 below means the path
            // exists but is not a writable directory.
            if (!target.exists() && !target.mkdirs()) {
                exit(1);
                return;
            }
            progressBar.setPosition(50);
            repaint();

            if (!target.isDirectory() || !target.canWrite()) {
                exit(2);
                return;
            }

            // The bar is shown full and then reset to zero at once, ready for the next step.
            progressBar.setPosition(100);
            repaint();
            progressBar.setPosition(0);
            repaint();

            // Files to be created in the target directory
            startfile = new File(target, "netmail.html");
            // The start page written below refers to these exact paths, so they must match the
            // files that installFile and installZipFile write.
            File propertiesFile =
                new File(target, "iwtNetMailApplet.properties");
            File helpDir = new File(target, "help");
            File cacheFile = new File(target, "cache.dat");

            /************
             **
             ** Create the startfile, which is the HTML doc that will contain
             ** our applet with all correct parameters.
             **
             ************/

            copyStatus.setText(getString("a2"));
            progressBar.setPosition(0);

            // paramWriter.close closes this stream too, but the finally clause still closes it
            // when writing throws before that point.
            OutputStream os = new FileOutputStream(startfile);
	    try {
	    OutputStreamWriter osw = null;
	    try {
		// If the charset parameter cannot be used for any reason, the writer falls back to the
		// platform default encoding, while the meta tag still names the parameter's value.
		osw = new OutputStreamWriter(os, charset);
	    } catch (Exception e1) {
		osw = new OutputStreamWriter(os);
	    }
	    PrintWriter paramWriter =
		new PrintWriter(new BufferedWriter(osw));
	    paramWriter.
		println("<html><head><title>" + getString("b") + "</title>" +
			"<meta http-equiv=content-type content=" +
			"\"text/html; charset=" + charset + "\">" +
			"</head>");
	    paramWriter.
		println("<body text=" + fgColor + " bgcolor=" + bgColor + ">");
	    paramWriter.println("<h2>" + getString("c") + "</h2>");
	    paramWriter.println("<p>" + getString("d") + "</p>");
	    // The Mac page uses the Mac archive; other systems get the standard jar plus a cabbase
	    // parameter.
	    if (isMacOs) {
		paramWriter.
		    println("<applet code=\"NetMail\" codebase=\"" + fileURL +
			    target.getAbsolutePath() + "\" archive=\"ips_nmui.mac.jar\""
			    + " height=2 width=1 mayscript>");
	    } else {
		
		paramWriter.
		    println("<applet code=NetMail codebase=\"" + fileURL +
			    target.getAbsolutePath() + "\" archive=ips_nmui.jar" +
			    " height=2 width=1 mayscript>");
		paramWriter.println("<param name=cabbase value=ips_nmui.cab>");
	    }
	    
	    paramWriter.
		println("<param name=servletURL value=" +
			new URL(getDocumentBase(), servletURL) + ">");
	    if (context != null) {
		paramWriter.
		    println("<param name=context value=" + context + ">");
	    }
	    // The installed applet reads its strings from the local properties file rather than from
	    // the servlet.
	    paramWriter.
		println("<param name=resourcesURL value=\"" +
			fileURL + propertiesFile.getAbsolutePath() + "\">");
	    paramWriter.
		println("<param name=helpURL value=\"help/netmailTOC.html\">");
	    // The cache path is the raw file path, not a file URL.
	    paramWriter.
		println("<param name=cachepath value=\"" +
			cacheFile.getAbsolutePath() + "\">");
            paramWriter.println("<param name=local value=yes>");
	    paramWriter.println("</applet>");
	    paramWriter.println("</html>");
	    paramWriter.close();
	    // PrintWriter hides write errors, so checkError after close is the only way to detect a
	    // failed write; the IOException leads to exit code 4.
	    if (paramWriter.checkError()) {
		throw new IOException("Cannot write " + startfile.getAbsolutePath());
	    }
	    } finally {
		os.close();
	    }

            progressBar.setPosition(100);
            repaint();

            /************
             **
             ** Install the other files, from the servlet
             **
             ************/

            // Get the applet archive
            copyStatus.setText(getString("a3"));
            progressBar.setPosition(0);
            // The archive is saved under the same name that the applet tag's archive attribute
            // uses.
            installFile(new URL(getCodeBase(), archivefile).toString(),
			new File(target, archivefile));
            progressBar.setPosition(100);
            repaint();

            // Get the Resources
            copyStatus.setText(getString("a4"));
            progressBar.setPosition(0);
            // This stores the applet's own properties, fetched with loadAppletResources, which are
            // separate from the installer strings that initLocale loaded.
            installFile(appletResourcesURL, propertiesFile);
            progressBar.setPosition(100);

            // Get help files
	    copyStatus.setText(getString("a5"));
            progressBar.setPosition(0);
            installZipFile(helpfilesURL, helpDir);
            // installZipFile calls exit(1) and returns normally when it cannot create the help
            // directory, so this check keeps run from also reporting success.
            if (!helpDir.exists()) {
                return;
            }
            progressBar.setPosition(100);

            exit(0);
        } catch (IOException e) {
            // An I/O failure in any step reports code 4.
            System.out.println("install IOException error:"+e);
            e.printStackTrace();
            exit(4);
        }
    }



    /************
     **
     ** Utility methods
     **
     ************/

    // Install a single URL's contents into a single pathname.
    void installFile(String in, File out) throws IOException {
        // Streams the whole response into out, moving the bar by bytes received against the
        // Content-Length.
        System.out.println("Copying output of " + in + " to " +
                           out.getAbsolutePath());

        URL url = new URL(getCodeBase(), in);
        URLConnection conn = url.openConnection();

	if ( isMacOs ) {
            System.out.println("(Installer - installFile) set cookie header  - " + cookiename);
            
            // On a Mac the session travels as a cookie named by the cookiename parameter.
            conn.setRequestProperty("Cookie", cookiename + "=" + iPSsessionId);
        }

        InputStream is = new BufferedInputStream(
            conn.getInputStream());
        OutputStream os;
        // If the output file cannot be opened, the input stream is closed before the exception
        // propagates.
        try {
            os = new BufferedOutputStream(
                new FileOutputStream(out));
        } catch (IOException ex) {
            is.close();
            throw ex;
        }
        int total = conn.getContentLength(), count = 0;

        try {
            byte[] buf = new byte[4*1024];
            int bytesRead;

            while ((bytesRead = is.read(buf)) != -1) {
                count += bytesRead;
                // getContentLength is -1 when unknown, and then the bar stays still; with 40960
                // total, after 8192 bytes it shows 20.
                if (total > 0) {
                    progressBar.setPosition((count * 100) / total);
                }
                os.write(buf, 0, bytesRead);
            }
        } finally {
            is.close();
            os.close();
        }
    }

    // Install a zipfile from a URL.
    void installZipFile(String in, File targetDir) throws IOException {
        // Unpacks a zip stream from the URL into targetDir, creating directories from directory
        // entries.
        System.out.println("Copying zipfile output of " + in + " to " +
                           targetDir.getAbsolutePath());

        URL url = new URL(getCodeBase(), in);
        URLConnection conn = url.openConnection();

	if ( isMacOs ) {
            System.out.println("(Installer - installZipFile) set cookieheader  - " + cookiename);
            
            conn.setRequestProperty("Cookie", cookiename + "=" + iPSsessionId);
	    
        }	 	

        // ProgressInputStream moves the bar by compressed bytes read from the connection, giving
        // progress over the whole download.
        ZipInputStream zippedIS = new ZipInputStream(new BufferedInputStream(
            new ProgressInputStream(this, conn.getInputStream(),
                                    conn.getContentLength())));

        try {
        // Make sure we can make the target
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            exit(1);
            return;
        }

        // Loop through the files in the zip
        ZipEntry e;
        while ((e = zippedIS.getNextEntry()) != null) {
            OutputStream os;

            File outFile = new File(targetDir, e.getName());
            // Canonical paths resolve ".." and links, so an entry such as ../x that would land
            // outside targetDir is rejected, and run turns the IOException into exit code 4.
            if (!isWithinDirectory(targetDir, outFile)) {
                throw new IOException("Zip entry outside target directory: "
                                      + e.getName());
            }

            if (!e.isDirectory()) {

                // Open the output file
                os = new BufferedOutputStream(new FileOutputStream(outFile));
                try {

                // Copy data from the input stream to the output file
                int total = (int)e.getSize(), count = 0;
                byte[] buf = new byte[4*1024];
                int bytesRead;
                while ((bytesRead = zippedIS.read(buf)) != -1) {
                    count += bytesRead;
                    // Per-entry progress is used only when the connection gave no length, so it
                    // does not compete with ProgressInputStream; getSize is -1 when the entry size
                    // is unknown.
                    if (total > 0 && conn.getContentLength() <= 0) {
                        progressBar.setPosition((count * 100) / total);
                    }                
                    os.write(buf, 0, bytesRead);
                }
                } finally {
                    // Close the file
                    os.close();
                }
            }
            // Else the entry is a directory
            else {
                // A file entry needs its parent directory to exist already, made here by an
                // earlier directory entry, or else FileOutputStream throws.
                outFile.mkdirs();
            }
            zippedIS.closeEntry();
        } // while (entries in zip)
        } finally {
            zippedIS.close();
        }
    }

    // Tell whether a file lies within a directory, after resolving the paths.
    private static boolean isWithinDirectory(File dir, File file)
        throws IOException {
        // The separator is appended before the prefix test so that /t/help2/x is not counted as
        // inside /t/help.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator)
            ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /*************************************************************
     ** Methods to set resources, and get data from resources
     *************************************************************/

    void initLocale() {
	// Fetches the installer strings from resourcesURL into the static bundle and builds the locale
	// from them.
	try {
	    URL resourceURL = new URL(getCodeBase(), resourcesURL);
	    URLConnection uc = resourceURL.openConnection();

	    if ( isMacOs ) {
                System.out.println("(Installer - initLocale) setting cookie header - " + cookiename);
            
                uc.setRequestProperty("Cookie", cookiename + "=" + iPSsessionId);
	    
            }	

	    InputStream is = uc.getInputStream();
	    try {
		resources = new PropertyResourceBundle(is);
	    } finally {
		is.close();
	    }
	    Enumeration e = resources.getKeys();
	    while (e.hasMoreElements()) {
		String key = (String) e.nextElement();
                resources.getString(key);
	    }
            if (resources == null) {
                System.out.println("Installer: Resource null");
            }
	    // The lang, country and variant keys must exist in the bundle, because a missing key
	    // throws MissingResourceException, which this method does not catch.
	    locale = new Locale(getString("lang"), getString("country"),
				getString("variant"));
	} catch (IOException e) {
            resources = null;
	    System.out.println("Cannot read resources URL: " + e);
	}
    }

    /**
     * Returns "" when no bundle is loaded; a missing key is rethrown with the key appended to the
     * message.
     */
    public static String getString(String key) {
	try {
            if (resources == null) {
                return "";
            } else {
                return resources.getString(key);
            }
	} catch (MissingResourceException e) {
	    throw new MissingResourceException(e.getMessage()+": "+key,
					       "NetMail", key);
	}
    }

    public static String getString(String key, Object args[]) {
	// Formats the keyed pattern with args, so a pattern "{0} files" with args {3} gives "3 files".
	MessageFormat formatter = new MessageFormat(getString(key), locale);
	formatter.setLocale(locale);

	return formatter.format(args, new StringBuffer(), null).toString();
    }

    void exit(int code) {
	// For example, success gives nsid=abc&appletdone=yes&code=0&startfile= followed by the
	// URL-encoded file URL of netmail.html.
	String options = "nsid=" + sessionId + "&appletdone=yes" +
	    "&code=" + code +
	    ((startfile != null)
	     ? "&startfile=" + URLEncoder.encode(fileURL + startfile.getAbsolutePath())
	     : "");
	showDocument(options, "_self");
    }

    void showDocument(String options, String target) {
        try {
            URL url = new URL(getCodeBase(),
                              servletURL + "?" + options);
            getAppletContext().showDocument(url, target);
        }
        catch (MalformedURLException e) {
        }
    }


    /* ******** Inner classes ******** */

    static class ProgressInputStream
        extends FilterInputStream {

        /**
         * The owning Installer gives access to its progressBar, which is updated on every read.
         */
        private Installer installer;

        int length;   // Total length of stream
        int bytesRead; // Bytes read so far

        /**
         * length comes from getContentLength; at -1 or 0 no progress is shown.
         */
        ProgressInputStream(Installer installer, InputStream is, int length) {
            super(is);

            this.installer = installer;
            this.installer = installer;
            this.length = length;
        }

        public int read()
            throws IOException {
            int read = super.read();
            if (read != -1 && length > 0) {
                bytesRead++;
                installer.progressBar.setPosition((bytesRead * 100) / length);
            }

            return read;
        }

        public int read(byte []b, int off, int len)
            throws IOException {
            int read = super.read(b, off, len);

            // With length 1000, after 250 bytes have been read the bar is set to 25.
            if (read > 0 && length > 0) {
                bytesRead += read;
                installer.progressBar.setPosition((bytesRead * 100) / length);
            }

            return read;
        }
    }



    /* ******** Instance fields ******** */
    Button nextButton;
    Button backButton;
    Button cancelButton;
    Label copyStatus;
    Progress progressBar;
    Thread thread;

    String fileURL = "file://";
    boolean isMacOs = false;
    String cookiename = "";
    String iPSsessionId = "";


    /* ******** static variables ******** */
    static ResourceBundle resources = null;
    static Locale locale = Locale.US;
    static int jvmVersion = 1;	     // For access rights
    static {
        if (System.getProperty("java.version").charAt(0) > '1')
            jvmVersion = 2;
        if (System.getProperty("java.version").charAt(2) > '2')
            jvmVersion = 2;
    }

}
