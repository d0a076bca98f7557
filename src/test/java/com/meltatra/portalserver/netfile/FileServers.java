/*
 * Starts the hosts that the NetFile tests reach, once per JVM. Two FTP servers are built with
 * Apache FtpServer, the second with its own greeting and directory listing. An SMTP server from
 * GreenMail is kept in a static field so tests can read the mail it received, and an SMB server is
 * run by a shell script. start is synchronized and guarded by a flag, so any test class may call
 * it; a shutdown hook stops the script's server. main runs the same set on its own.
 */
package com.meltatra.portalserver.netfile;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResource;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The hosts NetFile reaches in tests and runs, on loopback: an FTP server on 127.0.0.1:21
 * (host "localhost", user ftpuser / ftp-secret), a NetWare FTP server on 127.0.0.2:21 (its
 * greeting and listings as NetWare writes them; user nwuser / nw-secret), a Windows host on
 * 127.0.0.3 (smbd, started by smbserver.sh beside this file: share "files", user smbuser /
 * smb-secret) and an SMTP server on 127.0.0.1:25. Their files are below /tmp/netfile-hosts.
 */
public class FileServers {
    /**
     * Each FTP user's home is the subdirectory named after the user.
     */
    public static final File ROOT = new File("/tmp/netfile-hosts");
    /**
     * Public so tests can fetch the messages it received.
     */
    public static GreenMail smtp;
    private static boolean started;

    public static synchronized void start() throws Exception {
        // started is set last, so if any server fails to start, a later call runs start again.
        if (started) return;
        ftp("127.0.0.1", "ftpuser", "ftp-secret", false).start();
        ftp("127.0.0.2", "nwuser", "nw-secret", true).start();
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        smb("start");
        // The script's server runs outside the JVM, so the hook stops it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> smb("stop")));
        started = true;
    }

    static void smb(String arg) {
        // A relative path, so the JVM must run from the project root.
        String script = "src/test/java/com/meltatra/portalserver/netfile/smbserver.sh";
        try {
            // inheritIO sends the script's output to the test output; a non-zero exit becomes an
            // exception.
            if (new ProcessBuilder("bash", script, arg).inheritIO().start().waitFor() != 0)
                throw new IllegalStateException(script + " " + arg + " failed");
        } catch (Exception e) {
            // Every failure, the one thrown just above included, is wrapped again as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    static FtpServer ftp(String address, String user, String password, boolean netware) throws Exception {
        File home = new File(ROOT, user);
        // The home directory must exist before the user logs in to it.
        home.mkdirs();
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress(address);
        lf.setPort(21);
        sf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(home.getPath());
        // WritePermission allows uploading, deleting and making folders.
        u.setAuthorities(List.of(new WritePermission()));
        // The user manager holds the one user saved next.
        UserManager um = new PropertiesUserManagerFactory().createUserManager();
        um.save(u);
        sf.setUserManager(um);
        if (netware) {
            MessageResource messages = new MessageResourceFactory().createMessageResource();
            // Wraps the default messages and changes only the 220 greeting without sub-code; every
            // other reply and the languages come from the default resource.
            sf.setMessageResource(new MessageResource() {
                public List<String> getAvailableLanguages() { return messages.getAvailableLanguages(); }
                public Map<String, String> getMessages(String l) { return messages.getMessages(l); }
                public String getMessage(int code, String sub, String l) {
                    return code == 220 && sub == null ? "NetWare FTP Server ready" : messages.getMessage(code, sub, l);
                }
            });
            // Installs the ftplet that answers LIST itself.
            sf.setFtplets(Map.of("netware", new NetWareList()));
        }
        // Only created here; the caller starts it.
        return sf.createServer();
    }

    /** LIST as NetWare answers it: a "total" line, then "d [RWCEAFMS] owner size Mon dd hh:mm name". */
    static class NetWareList extends DefaultFtplet {
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
            // Only LIST is intercepted; every other command gets the server's default handling.
            if (!request.getCommand().equalsIgnoreCase("LIST")) return FtpletResult.DEFAULT;
            // The total is always 0, and lines end in CRLF. A file of 18 bytes gives "-", the
            // rights in brackets, the owner left-aligned in 10 columns, 18 right-aligned in 10, a
            // fixed date and time, and the name.
            StringBuilder list = new StringBuilder("total 0\r\n");
            for (org.apache.ftpserver.ftplet.FtpFile f : session.getFileSystemView().getWorkingDirectory().listFiles())
                list.append(String.format("%s [RWCEAFMS] %-10s %10d Jan 01 12:00 %s\r\n",
                        f.isDirectory() ? "d" : "-", f.getOwnerName(), f.getSize(), f.getName()));
            try {
                // The reply order of a LIST: 150, the data transfer, close of the data connection,
                // then 226.
                session.write(new DefaultFtpReply(150, "Opening data connection"));
                session.getDataConnection().openConnection().transferToClient(session, list.toString());
                session.getDataConnection().closeDataConnection();
                session.write(new DefaultFtpReply(226, "Transfer complete"));
            } catch (Exception e) {
                throw new FtpException(e);
            }
            // SKIP keeps the server from running its own LIST after this answer.
            return FtpletResult.SKIP;
        }
    }

    /** Runs the servers until killed (README). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("FTP localhost:21, NetWare FTP 127.0.0.2:21, SMB 127.0.0.3, SMTP 127.0.0.1:25; files in " + ROOT);
        // Joins its own thread, which never ends, so the servers run until the process is killed.
        Thread.currentThread().join();
    }
}
