/*
 * Stands in for the authentication helper daemons that the login modules Radius, SafeWord,
 * SecurID, SKey and Unix (auth.module.*) talk to on this machine, and for the S/Key key
 * generator "create_skeys" that /SKeyGeneration runs.
 *
 * A module first talks to the helper's config port (listen port, session timeout, max sessions;
 * SafeWord and SecurID also each domain and whether it uses them), then logs a user in on the
 * listen port, one login per connection. The module reads each message of the helper with one
 * raw read of up to 254 characters, so every message goes out as one 254-byte ISO-8859-1 record
 * padded with blanks; the module answers each prompt with one line.
 *
 * The real helpers ask a RADIUS server, the SafeWord and SecurID servers, the S/Key key file and
 * the Unix password database. These check the user's answers against a users file of their own,
 * "users" beside this file (-Dauthhelpers.users names another). SafeWord and SecurID are sign-in
 * services and get a plain stand-in: SafeWord's challenge is the user's password; SecurID's
 * passcode is the password in the file, and the file puts a user in new-PIN mode (the passcode
 * is then the new PIN followed by that password) or next-passcode mode. S/Key is real:
 * "create_skeys <count> <pin> <user>" (installed as <ips.basedir>/SUNWips/bin/create_skeys) makes
 * a hash chain of one-time passwords (RFC 2289 with MD5, shown in hex), keeps its end in the key
 * file /etc/opt/SUNWips/skeykeys and prints the passwords; the helper takes each one once.
 * The Unix helper listens on its port 7946 from the start (NetFile's NfsFile logs in there
 * without configuring it); the others open their listen port when configured.
 *
 * Run: java authhelpers.AuthHelpers          (the helpers, until killed)
 *      java authhelpers.AuthHelpers create_skeys <count> <pin> <user>
 */
package authhelpers;

import com.meltatra.portalserver.util.SystemProperties;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;

public class AuthHelpers {

    static final String KEYS = "/etc/opt/SUNWips/skeykeys";
    private static final Map<Integer, ServerSocket> listening = new HashMap<>();
    /** "<service> <domain>" of the domains configured to use SafeWord or SecurID. */
    private static final Set<String> enabled = Collections.synchronizedSet(new HashSet<>());
    /** SecurID users' PINs set at login. */
    private static final Map<String, String> newPins = new Hashtable<>();
    private static boolean started;

    public static void main(String[] args) throws Exception {
        if (args.length == 4 && args[0].equals("create_skeys")) {
            createSkeys(Integer.parseInt(args[1]), args[2], args[3], System.out);
            return;
        }
        start();
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Opens the config ports (and Unix's listen port) and installs create_skeys; once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) return;
        listen(8944, "Radius", true);
        listen(8945, "SafeWord", true);
        listen(8943, "SecurID", true);
        listen(8947, "SKey", true);
        listen(8946, "Unix", true);
        listen(7946, "Unix", false);
        Path bin = Paths.get(SystemProperties.get("ips.basedir", "/opt"), "SUNWips", "bin");
        Files.createDirectories(bin);
        Path script = bin.resolve("create_skeys");
        String classes = Paths.get(AuthHelpers.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Files.write(script, ("#!/bin/sh\n# S/Key one-time passwords: create_skeys <count> <pin> <user> (stand-in, authhelpers)\nexec '"
            + System.getProperty("java.home") + "/bin/java' -cp '" + classes + "' authhelpers.AuthHelpers create_skeys \"$@\"\n").getBytes("UTF-8"));
        script.toFile().setExecutable(true, false);
        started = true;
    }

    static synchronized void listen(int port, String service, boolean config) throws IOException {
        if (listening.containsKey(port)) return;
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listening.put(port, ss);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> serve(s, service, config));
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException e) {
            }
        }, service + " helper " + port);
        t.setDaemon(true);
        t.start();
    }

    static void serve(Socket s, String service, boolean config) {
        try (Socket sock = s) {
            sock.setSoTimeout(300000);
            Conversation c = new Conversation(sock);
            if (config) configure(c, service);
            else if (service.equals("Radius")) radius(c);
            else if (service.equals("SafeWord")) safeWord(c);
            else if (service.equals("SecurID")) securId(c);
            else if (service.equals("SKey")) sKey(c);
            else unix(c);
        } catch (IOException | RuntimeException e) {
            // the module went away or answered nonsense: the connection ends
        }
    }

    static void configure(Conversation c, String service) throws IOException {
        String name = service.equals("SKey") ? "S/Key" : service;
        int port = Integer.parseInt(c.ask("Enter " + name + " Helper Listen Port:"));
        Integer.parseInt(c.ask("Enter " + name + " Helper Session Timeout:"));
        Integer.parseInt(c.ask("Enter " + name + " Helper Max Sessions:"));
        if (service.equals("SafeWord") || service.equals("SecurID")) {
            int server = 0;
            do {
                String domain = domain(c.ask("Enter Webtop DomainName:"));
                boolean on = c.ask("This domain have " + service + " enabled (y/n):").equals("y");
                if (on && service.equals("SafeWord")) {
                    for (String p : new String[] {"Logging Level", "SafeWord Servername", "SafeWord Server Port",
                            "SafeWord System", "Log Path"}) {
                        c.ask("Enter SafeWord Helper " + p + ":");
                    }
                } else if (on) {
                    c.ask("Enter Config Path for Server #" + server + ":");
                    c.ask("Enter User Config Path for Server #" + server + ":");
                }
                if (on) enabled.add(service + " " + domain);
                else enabled.remove(service + " " + domain);
                server++;
            } while (c.ask("More " + service + " Servers (y/n):").equals("y"));
        }
        listen(port, service, false);
        c.say("get_config_info: do" + service + " configured successfully");
    }

    static void unix(Conversation c) throws IOException {
        String user = c.ask("Enter Unix login:");
        String pass = c.ask("Enter password:");
        c.say(password(user, pass) ? "Authentication passed" : "Authentication failed");
    }

    static void radius(Conversation c) throws IOException {
        String user = c.ask("Enter Radius login:");
        String pass = c.ask("Enter password:");
        String server = c.ask("Enter server 1:");
        c.ask("Enter server 2:");
        String secret = c.ask("Enter shared secret:");
        c.ask("Enter server port:");
        boolean ok = server.length() > 0 && secret.length() > 0 && password(user, pass);
        c.say(ok ? "Authentication passed" : "Access denied");
    }

    static void safeWord(Conversation c) throws IOException {
        String user = c.ask("Enter m_UserID: ");
        String domain = domain(c.ask("Enter Webtop DomainName: "));
        if (!enabled.contains("SafeWord " + domain) || user(user) == null) {
            c.say("Authentication complete, user failed " + user);
            return;
        }
        c.say("ChallengeText = password of " + user);
        String answer = c.ask("InputPrompt = Enter your password:");
        c.say("Authentication complete, user " + (password(user, answer) ? "passed " : "failed ") + user);
    }

    static void securId(Conversation c) throws IOException {
        String user = c.ask("Enter Securid login:");
        String domain = domain(c.ask("Enter Webtop DomainName"));
        String passcode = c.ask("Enter passcode:");
        String[] u = user(user);
        String pin = newPins.get(user);
        if (u == null || !enabled.contains("SecurID " + domain)
                || !passcode.equals(pin == null ? u[1] : pin + u[1])) {
            c.say("Access denied");
        } else if (pin == null && u.length > 2 && u[2].equals("securid=newpin")) {
            if (!c.ask("New PIN required; continue? (y/n): ").equals("y")) {
                c.say("Access denied");
                return;
            }
            String newPin = c.ask("Enter new PIN, containing 4 to 8 digits:");
            if (!newPin.matches("[0-9]{4,8}")) {
                c.say("PIN must have between 4 and 8 digits");
                return;
            }
            newPins.put(user, newPin);
            c.say("Wait for the code on your token to change, then connect again with the new PIN");
        } else if (u.length > 2 && u[2].startsWith("securid=next:")) {
            String next = c.ask("Enter next PASSCODE:");
            c.say(next.equals(u[2].substring(13)) ? "Authentication passed" : "Access denied");
        } else {
            c.say("Authentication passed");
        }
    }

    static void sKey(Conversation c) throws IOException {
        String uuid = c.ask("Enter S/Key UUID:");
        String pin = c.ask("Enter PIN:");
        String[] k = key(uuid);
        if (k == null || !k[2].equals(hex(digest("SHA-256", (k[3] + ":" + pin).getBytes("UTF-8"))))
                || Integer.parseInt(k[4]) < 1) {
            c.say("Authentication failed");
            return;
        }
        int n = Integer.parseInt(k[4]) - 1;
        String otp = c.ask("Enter Passphrase number " + n + ":");
        if (useKey(uuid, n, otp)) {
            c.say("Authentication successful for UUID " + uuid + " with one-time password " + n
                + ", Unix UserID '" + k[1] + "'");
        } else {
            c.say("Authentication unsuccessful for UUID " + uuid);
        }
    }

    /** The users file's line of a user: name, password[, option]; null if none. */
    static String[] user(String name) throws IOException {
        Path file = Paths.get(System.getProperty("authhelpers.users", "stubs/src/main/java/authhelpers/users"));
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && !f[0].startsWith("#") && f[0].equals(name)) return f;
        }
        return null;
    }

    static boolean password(String name, String pass) throws IOException {
        String[] u = user(name);
        return u != null && u[1].equals(pass);
    }

    static String domain(String name) {
        return name.startsWith("/") ? name.substring(1) : name;
    }

    // ---- S/Key: x0 = fold(MD5(seed + secret)), x(i+1) = fold(MD5(x(i))); the key file keeps
    // "uuid user sha256(seed:pin) seed n x(n)", and the helper asks for x(n-1).

    static synchronized void createSkeys(int count, String pin, String user, PrintStream out) throws IOException {
        SecureRandom random = new SecureRandom();
        String seed = "ke" + (1000 + random.nextInt(9000));
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        byte[][] chain = new byte[count + 1][];
        chain[0] = fold(digest("MD5", concat(seed.getBytes("US-ASCII"), secret)));
        for (int i = 1; i <= count; i++) chain[i] = fold(digest("MD5", chain[i - 1]));
        putKey(user, user + " " + user + " " + hex(digest("SHA-256", (seed + ":" + pin).getBytes("UTF-8")))
            + " " + seed + " " + count + " " + hex(chain[count]));
        out.println("S/Key one-time passwords of " + user + " (seed " + seed + "), to use from the top:");
        for (int i = count - 1; i >= 0; i--) {
            String h = hex(chain[i]);
            out.println(String.format("%4d: %s %s %s %s", i, h.substring(0, 4), h.substring(4, 8),
                h.substring(8, 12), h.substring(12)));
        }
    }

    /** Takes the one-time password n of a uuid if it is the one before the kept one. */
    static synchronized boolean useKey(String uuid, int n, String otp) throws IOException {
        String[] k = key(uuid);
        String typed = otp.replaceAll("\\s", "").toUpperCase();
        if (k == null || Integer.parseInt(k[4]) != n + 1 || !typed.matches("[0-9A-F]{16}")) return false;
        byte[] x = new byte[8];
        for (int i = 0; i < 8; i++) x[i] = (byte) Integer.parseInt(typed.substring(2 * i, 2 * i + 2), 16);
        if (!hex(fold(digest("MD5", x))).equals(k[5])) return false;
        putKey(uuid, k[0] + " " + k[1] + " " + k[2] + " " + k[3] + " " + n + " " + typed);
        return true;
    }

    static String[] key(String uuid) throws IOException {
        Path file = Paths.get(KEYS);
        if (!Files.exists(file)) return null;
        for (String line : Files.readAllLines(file)) {
            String[] f = line.split(" ");
            if (f.length == 6 && f[0].equals(uuid)) return f;
        }
        return null;
    }

    static void putKey(String uuid, String record) throws IOException {
        Path file = Paths.get(KEYS);
        List<String> lines = new ArrayList<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) if (!line.startsWith(uuid + " ")) lines.add(line);
        }
        lines.add(record);
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(file.getParent(), "skeykeys", ".tmp");
        Files.write(tmp, lines);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static byte[] fold(byte[] md) {
        byte[] x = new byte[8];
        for (int i = 0; i < 8; i++) x[i] = (byte) (md[i] ^ md[i + 8]);
        return x;
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    /** One login or configuration dialogue with a module. */
    static class Conversation {
        private final BufferedReader in;
        private final OutputStream out;

        Conversation(Socket s) throws IOException {
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            out = s.getOutputStream();
        }

        /** One message: a 254-byte record, what the module takes in one read. */
        void say(String message) throws IOException {
            byte[] b = Arrays.copyOf(message.getBytes("ISO-8859-1"), 254);
            Arrays.fill(b, message.length(), 254, (byte) ' ');
            out.write(b);
            out.flush();
        }

        /** A prompt and the module's one-line answer. */
        String ask(String prompt) throws IOException {
            say(prompt);
            String line = in.readLine();
            if (line == null) throw new EOFException(prompt);
            return line.trim();
        }
    }
}
