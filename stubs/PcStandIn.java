// STAND-IN, not the real thing. This file is
//  1. a plain stand-in for the PC's remote server (the program on the PC that the phone remote
//     controls: the media player, the audio player and the slide show), and
//  2. a small replacement for the web services the app calls (PIN look-up over HTTPS, lyrics and
//     run log over HTTP), served by the same process on 127.0.0.1.
// It was written only from the app's own code (RemoteCommand, RemoteCommunicator, AsyncSocket,
// PairingController, SearchTray, BinaryDownloader, FileBrowsingDialog, the parser handlers,
// AuthKeyConverter, AudioLyricControl, StatisticLogger and the controllers' onCommandReceived).
// Nothing is canned: every answer comes from the request, this program's state and a real folder.
//
// Run (JDK 17, single-file source launch, headless):
//   java stubs/PcStandIn.java [--media DIR] [--name NAME] [--port N] [--code NNNN]
//        [--pin NNNNNNNNN] [--missing app1,app2] [--web-port N] [--tls-port N] [--tls-keystore FILE]
// Listens on 127.0.0.1:port (TCP: COMM, FILE, BROW), on 224.1.1.2:53599 joined on the loopback
// interface (discovery), on 127.0.0.1:web-port (HTTP) and on 127.0.0.1:tls-port (HTTPS, with the
// key in the PKCS12 file --tls-keystore, password "standin", which stubs/run.sh makes). Defaults:
// --media stubs/media, --name Test-PC, --port 8888, --code and --pin random, --missing none,
// --web-port 80, --tls-port 443.
// Prints "pairing code: NNNN", "PIN: NNNNNNNNN", then "ready" once every listener is up; then one
// line per message ("recv: ...", "send: ...") and per action the PC would take ("PC: ...") or the
// web side took ("WEB: ..."). Nothing is ever powered off.
//
// Media folder (default stubs/media): files are told apart by extension (video: avi mp4 mkv wmv
// mov mpg; audio: mp3 wav ogg flac wma m4a; slides: ppt pptx pps odp). A media file's length in
// seconds is the number after "length=" in its first bytes (else size / 16000); a slide file's
// slides are its non-empty text lines. Lyrics for a song: a text file beside it with the same base
// name, .lrc or .txt, lines "[mm:ss.xx] text" or "milliseconds<TAB>text". Album art: an image
// beside the song (same base name, or folder.jpg / cover.jpg), else one is drawn.
// Data file stubs/pins.txt (beside this file): extra PINs for the web look-up, "PIN IP PORT".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the PC side of the remote as one process, with all of its state in static fields.
 * main checks the options, records a current file and position for each of the three apps, and
 * starts the listeners: a loopback TCP socket whose first four bytes choose COMM, FILE or BROW,
 * the multicast discovery reply, the HTTP and HTTPS servers, and a one-second clock. Each COMM
 * connection has a reader thread, which splits messages on '|' and passes them to handle while
 * holding LOCK, and a writer thread, which empties the connection's queue. handle refuses every
 * command but login until that connection has logged in. tick also holds LOCK; it advances each
 * playing app by one second, steps to the next file at the end, and sends the new state to every
 * logged-in connection in that app's mode. The web side finds a song's lyrics by its MD5 or
 * media-relative path, and answers a PIN look-up from --pin or from pins.txt.
 */
public class PcStandIn {
    // Wire strings the app's code uses (SearchTray, RemoteCommand.GomApp): kept as they are.
    static final String GROUP = "224.1.1.2", QUERY = "WhereIsGomtray";
    static final int DISCOVERY_PORT = 53599, NETFINDER_ID = 0x12341234, VERSION = 10000;
    static final Set<String> VIDEO = Set.of("avi", "mp4", "mkv", "wmv", "mov", "mpg", "mpeg", "flv", "m4v", "webm", "ts");
    static final Set<String> AUDIO = Set.of("mp3", "wav", "ogg", "flac", "wma", "m4a", "aac");
    static final Set<String> SLIDES = Set.of("ppt", "pptx", "pps", "ppsx", "odp");
    static final String PLAYER = "gomplayer", AUDIO_APP = "gomaudio", SLIDESHOW = "powerpoint";
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();

    static Path media, temp, stubsDir;
    static String name = "Test-PC", code, pin, pcId;
    static int port = 8888, webPort = 80, tlsPort = 443, fileCounter;
    static Path tlsKeystore;
    static final Set<String> missing = ConcurrentHashMap.newKeySet();
    static final Map<String, Long> devices = new ConcurrentHashMap<>(); // device id -> last login/disconnect (ms)
    static final List<Conn> conns = new CopyOnWriteArrayList<>();
    static final Map<String, App> apps = new LinkedHashMap<>();
    static String lastListed = "C:\\"; // "." in a BROW request: the last folder listed ("" = drive list)
    // PC-wide state changed by the plain commands
    static int volume = 50, pointerX = 960, pointerY = 540, aspect;
    static boolean muted, hidden, fullscreen, captions = true, shuffle;
    static String repeat = "off";
    static double speed = 1.0, captionOffset;
    static String timerAction;
    static ScheduledFuture<?> timerTask;
    static final String[] ASPECTS = {"original", "16:9", "4:3", "2.35:1", "stretch"};
    static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();

    // ------------------------------------------------------------------ start
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String src = System.getProperty("jdk.launcher.sourcefile");
        stubsDir = src != null ? Paths.get(src).toAbsolutePath().getParent() : Paths.get("stubs").toAbsolutePath();
        String mediaArg = null;
        for (int i = 0; i < args.length; i++) {
            String o = args[i], v = i + 1 < args.length ? args[++i] : die("missing value after " + o);
            switch (o) {
                case "--media": mediaArg = v; break;
                case "--name": name = v; break;
                case "--port": port = Integer.parseInt(v); break;
                case "--code": code = v; break;
                case "--pin": pin = v; break;
                case "--web-port": webPort = Integer.parseInt(v); break;
                case "--tls-port": tlsPort = Integer.parseInt(v); break;
                case "--tls-keystore": tlsKeystore = Paths.get(v); break;
                case "--missing": for (String a : v.split(",")) if (!a.isBlank()) missing.add(a.trim()); break;
                default: die("unknown option " + o + " (options: --media --name --port --code --pin --missing --web-port --tls-port --tls-keystore)");
            }
        }
        media = (mediaArg != null ? Paths.get(mediaArg) : Files.isDirectory(stubsDir.resolve("media"))
                ? stubsDir.resolve("media") : Paths.get("stubs/media")).toAbsolutePath().normalize();
        if (!Files.isDirectory(media)) die("media folder not found: " + media);
        if (tlsKeystore == null) die("--tls-keystore is needed for the HTTPS look-up");
        if (code == null) code = String.format("%04d", RND.nextInt(10000));
        if (pin == null) pin = String.format("%09d", RND.nextInt(1_000_000_000));
        if (!code.matches("\\d{4}")) die("--code needs 4 digits");
        if (!pin.matches("\\d{9}")) die("--pin needs 9 digits");
        pcId = UUID.nameUUIDFromBytes(("pc:" + name).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
        temp = Files.createTempDirectory("pc-standin-");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { deleteTree(temp); log("stopped"); }));
        for (String a : new String[]{PLAYER, AUDIO_APP, SLIDESHOW}) {
            App app = new App(a);
            List<List<Path>> lists = app.lists();
            app.cur = lists.isEmpty() || lists.get(0).isEmpty() ? null : lists.get(0).get(0);
            app.pos = a.equals(SLIDESHOW) ? 1 : 0;
            apps.put(a, app);
        }
        log("pairing code: " + code);
        log("PIN: " + pin);
        ServerSocket server = new ServerSocket(); // COMM, FILE and BROW on loopback only
        server.setReuseAddress(true);
        try { server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port)); } catch (IOException e) { die("cannot listen on port " + port + ": " + e.getMessage()); }
        thread("accept", () -> { while (true) { Socket s = server.accept(); thread("conn", () -> serve(s)); } });
        startDiscovery();
        startWeb();
        clock.scheduleAtFixedRate(PcStandIn::tick, 1, 1, TimeUnit.SECONDS);
        log("PC stand-in \"" + name + "\" id " + pcId + " port " + port + " web 127.0.0.1:" + webPort + " https 127.0.0.1:" + tlsPort
                + " media " + media + " missing " + (missing.isEmpty() ? "none" : String.join(",", missing)));
        log("ready");
    }

    static String die(String msg) { System.err.println("PcStandIn: " + msg); System.out.println("FAILED: " + msg); System.exit(2); return null; }

    static void log(String s) { synchronized (System.out) { System.out.println(s); System.out.flush(); } }

    static void pc(String s) { log("PC: " + s); }

    interface Body { void run() throws Exception; }

    static void thread(String n, Body b) {
        Thread t = new Thread(() -> { try { b.run(); } catch (Exception e) { if (!(e instanceof EOFException || e instanceof SocketException)) log("error in " + n + ": " + e); } }, n);
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ media folder
    static String ext(Path p) { String n = p.getFileName().toString(); int i = n.lastIndexOf('.'); return i < 0 ? "" : n.substring(i + 1).toLowerCase(); }

    static String base(Path p) { String n = p.getFileName().toString(); int i = n.lastIndexOf('.'); return i <= 0 ? n : n.substring(0, i); }

    static String kindTag(Path p) {
        String e = ext(p);
        return VIDEO.contains(e) ? "videofile" : AUDIO.contains(e) ? "audiofile" : SLIDES.contains(e) ? "pptfile" : "file";
    }

    static boolean visible(Path p) { return !p.getFileName().toString().startsWith("."); }

    static List<Path> scan(Set<String> exts) {
        try (Stream<Path> s = Files.walk(media)) {
            return s.filter(Files::isRegularFile).filter(p -> !media.relativize(p).toString().matches("(.*/)?\\..*"))
                    .filter(p -> exts.contains(ext(p))).sorted(Comparator.comparing((Path p) -> p.getParent().equals(media) ? "" : media.relativize(p.getParent()).toString())
                            .thenComparing(p -> p.getFileName().toString().toLowerCase())).collect(Collectors.toList());
        } catch (IOException e) { return new ArrayList<>(); }
    }

    static String head(Path p) {
        try (InputStream in = Files.newInputStream(p)) { return new String(in.readNBytes(4096), StandardCharsets.ISO_8859_1); } catch (IOException e) { return ""; }
    }

    static int seconds(Path p) {
        Matcher m = Pattern.compile("length=(\\d+)").matcher(head(p));
        if (m.find()) return Integer.parseInt(m.group(1));
        try { return (int) Math.max(1, Files.size(p) / 16000); } catch (IOException e) { return 1; }
    }

    static List<String> slides(Path p) {
        List<String> l = Arrays.stream(head(p).split("\r?\n")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        return l.isEmpty() ? List.of(p.getFileName().toString()) : l;
    }

    /** A file or folder of the media folder as the PC names it: drive C: is the media folder. */
    static String win(Path p) {
        String rel = media.relativize(p).toString().replace('/', '\\');
        return "C:\\" + rel + (Files.isDirectory(p) && !rel.isEmpty() ? "\\" : "");
    }

    /** "C:", "C:\", "c:\extra\clip.mp4", "C:/extra" -> a path inside the media folder, else null. */
    static Path fromWin(String s) {
        s = s.trim();
        if (!s.matches("(?i)c:([\\\\/].*)?")) return null;
        Path p = media;
        for (String part : s.substring(2).split("[\\\\/]+")) if (!part.isEmpty()) p = p.resolve(part);
        p = p.normalize();
        return p.startsWith(media) && Files.exists(p) ? p : null;
    }

    /** A path the app got from this PC: a C: path, or a file this PC wrote into its temp folder. */
    static Path resolve(String s) {
        Path p = fromWin(s);
        if (p != null) return p;
        try { p = Paths.get(s).toAbsolutePath().normalize(); } catch (InvalidPathException e) { return null; }
        return (p.startsWith(temp) || p.startsWith(media)) && Files.exists(p) ? p : null;
    }

    static String md5(Path p) {
        try { return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p)))); }
        catch (Exception e) { return ""; }
    }

    static String time(int s) { return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String unxml(String s) { return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"); }

    static void deleteTree(Path p) {
        try (Stream<Path> s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); } catch (IOException ignored) { }
    }

    // ------------------------------------------------------------------ the apps on the PC
    static class App {
        final String id;
        Path cur;
        String play = "stop";
        int pos; // seconds; for the slide show: the slide number (1-based)

        App(String id) { this.id = id; }

        boolean slides() { return id.equals(SLIDESHOW); }


        /** Player: its video files; audio: one list per folder holding songs; slide show: its slide files. */
        List<List<Path>> lists() {
            if (id.equals(PLAYER)) return List.of(scan(VIDEO));
            if (slides()) return List.of(scan(SLIDES));
            Map<Path, List<Path>> groups = new LinkedHashMap<>();
            for (Path p : scan(AUDIO)) groups.computeIfAbsent(p.getParent(), k -> new ArrayList<>()).add(p);
            return groups.isEmpty() ? List.of(List.of()) : new ArrayList<>(groups.values());
        }

        int[] index() {
            List<List<Path>> l = lists();
            for (int i = 0; i < l.size(); i++) { int j = l.get(i).indexOf(cur); if (j >= 0) return new int[]{i, j}; }
            return null;
        }

        int total() { return cur == null ? 0 : slides() ? PcStandIn.slides(cur).size() : seconds(cur); }

        String file() { return cur == null ? "" : cur.getFileName().toString(); }

        String state() {
            List<String> p = new ArrayList<>(List.of(file(), play, "" + total(), "" + pos));
            int[] ix = index();
            if (id.equals(AUDIO_APP) && ix != null) { p.add("" + ix[0]); p.add("" + ix[1]); }
            return msg("state", id, p.toArray(new String[0]));
        }
    }

    static String enc(String s) { return s.replace("&", "&&").replace("|", "&vert").replace(",", "&comma"); }

    static String dec(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            if (s.startsWith("&&", i)) { b.append('&'); i += 2; }
            else if (s.startsWith("&comma", i)) { b.append(','); i += 6; }
            else if (s.startsWith("&vert", i)) { b.append('|'); i += 5; }
            else b.append(s.charAt(i++));
        }
        return b.toString();
    }

    static String msg(String cmd, String app, String... params) {
        StringBuilder b = new StringBuilder(cmd).append(',').append(app);
        for (String p : params) b.append(',').append(enc(p));
        return b.toString();
    }

    static void toMode(String app, String m) { for (Conn c : conns) if (c.loggedIn && app.equals(c.mode)) c.send(m); }

    // ------------------------------------------------------------------ connections
    static void serve(Socket s) throws Exception {
        InputStream in = new BufferedInputStream(s.getInputStream());
        s.setSoTimeout(30000);
        String kind = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
        s.setSoTimeout(0);
        String who = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        try {
            switch (kind) {
                case "COMM": new Conn(s, who).run(in); break;
                case "FILE": sendFile(s, in); break;
                case "BROW": browse(s, in); break;
                default: pc("connection from " + who + " with unknown header '" + kind + "': closed");
            }
        } finally { s.close(); }
    }

    static class Conn {
        final Socket s;
        final String who;
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        volatile boolean loggedIn, open = true;
        String device = "", mode = "";

        Conn(Socket s, String who) { this.s = s; this.who = who; }

        void send(String m) { out.add(m); }

        void run(InputStream in) throws Exception {
            conns.add(this);
            pc("remote connected from " + who);
            thread("writer", () -> {
                OutputStream o = s.getOutputStream();
                while (open) {
                    String m = out.poll(200, TimeUnit.MILLISECONDS);
                    if (m == null) continue;
                    o.write((m + "|").getBytes(StandardCharsets.UTF_8));
                    o.flush();
                    log("send: " + m);
                }
            });
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                for (int b; (b = in.read()) >= 0; ) {
                    if (b != '|') { buf.write(b); continue; }
                    String m = buf.toString(StandardCharsets.UTF_8);
                    buf.reset();
                    if (m.isEmpty()) continue;
                    log("recv: " + m);
                    synchronized (LOCK) { handle(this, m); }
                }
            } finally {
                open = false;
                conns.remove(this);
                if (loggedIn) devices.put(device, System.currentTimeMillis());
                pc("remote disconnected from " + who + (loggedIn ? " (device " + device + ")" : ""));
            }
        }
    }

    static boolean recent(String device) {
        for (Conn c : conns) if (c.loggedIn && c.device.equals(device)) return true;
        Long t = devices.get(device);
        return t != null && System.currentTimeMillis() - t < 5 * 60 * 1000;
    }

    // ------------------------------------------------------------------ commands
    static void handle(Conn c, String m) {
        String[] t = m.split(",", -1);
        String cmd = t[0], app = t.length > 1 ? t[1] : "";
        List<String> p = new ArrayList<>();
        for (int i = 2; i < t.length; i++) p.add(dec(t[i]));
        String p0 = p.isEmpty() ? null : p.get(0);
        if (cmd.equals("login")) { login(c, app, p); return; }
        if (!c.loggedIn) { pc(cmd + " before login from " + c.who + ": no authorization"); c.send(msg("login", app, "no authorization")); return; }
        // PC-wide commands: they do not need the app
        switch (cmd) {
            case "power_off": pc("power off the PC (stand-in: not done)"); return;
            case "sleep": pc("put the PC to sleep (stand-in: not done)"); return;
            case "reboot": pc("reboot the PC (stand-in: not done)"); return;
            case "timer": timer(p); return;
            case "monitor": pc("switch the display output (monitor)"); return;
            case "widi": pc("toggle the wireless display"); return;
            case "mouse_move": mouseMove(p); return;
            case "mouse_wheel": pc("scroll the mouse wheel by " + p0); return;
            case "mouse_click": pc("mouse click" + ("1".equals(p0) ? " left" : "") + ("1".equals(p.size() > 1 ? p.get(1) : null) ? " right" : "") + " at (" + pointerX + "," + pointerY + ")"); return;
            default:
        }
        App a = apps.get(app);
        if (a == null) { pc(cmd + " for unknown app '" + app + "': ignored"); return; }
        if (cmd.equals("install")) {
            pc(missing.remove(app) ? "install " + app + ": installed" : "install " + app + ": already installed");
            return;
        }
        if (missing.contains(app)) {
            if (cmd.equals("changemode")) c.mode = app;
            if (cmd.equals("run")) c.send(msg("run", app, "not installed"));
            pc(app + " is not installed on this PC: " + cmd + (cmd.equals("run") ? " answered not installed" : " ignored"));
            return;
        }
        int total = a.total();
        switch (cmd) {
            case "changemode":
                c.mode = app;
                pc("switch to " + app + " (bring its window to the front)");
                if (!a.slides()) c.send(a.state()); // the slide show's controller reads no state
                return;
            case "run":
                if (p0 == null || p0.isEmpty()) { pc("start " + app); c.send(msg("run", app, "ok")); return; }
                Path f = resolve(p0);
                if (f == null || !Files.isRegularFile(f)) { pc("open " + p0 + " in " + app + ": no such file, not available"); c.send(msg("run", app, "not available")); return; }
                c.send(msg("run", app, "ok"));
                a.cur = f;
                a.pos = a.slides() ? 1 : 0;
                a.play = a.slides() ? "stop" : "play";
                pc("open " + win(f) + " in " + app + (a.slides() ? "" : " and play it"));
                songStarted(a);
                break;
            case "play": case "pause":
                if (a.cur == null) { pc(app + ": nothing to play"); return; }
                boolean wasStopped = a.play.equals("stop");
                if (cmd.equals("pause") && !a.play.equals("play")) { pc(app + ": pause: not playing"); return; }
                a.play = a.play.equals("play") || cmd.equals("pause") ? "pause" : "play";
                pc(app + ": " + a.play + " " + a.file() + " at " + a.pos + " s");
                if (wasStopped && a.play.equals("play")) songStarted(a);
                break;
            case "stop":
                a.play = "stop";
                a.pos = a.slides() ? a.pos : 0;
                pc(app + ": stop " + a.file());
                break;
            case "prev": case "next":
                if (a.slides()) {
                    a.pos = Math.max(1, Math.min(total, a.pos + (cmd.equals("next") ? 1 : -1)));
                    pc(app + ": go to slide " + a.pos + " of " + total + " of " + a.file());
                } else step(a, cmd.equals("next") ? 1 : -1, false);
                break;
            case "rewind": case "fast_forward":
                a.pos = Math.max(0, Math.min(total, a.pos + (cmd.equals("rewind") ? -10 : 10)));
                pc(app + ": " + cmd.replace('_', ' ') + " to " + a.pos + " s of " + a.file());
                break;
            case "setpos":
                try { a.pos = Math.max(a.slides() ? 1 : 0, Math.min(total, Integer.parseInt(p0))); } catch (Exception e) { pc(app + ": setpos with bad position " + p0); return; }
                pc(app + ": " + (a.slides() ? "go to slide " : "seek to ") + a.pos + " of " + a.file());
                break;
            case "play_a_song_in_list":
                List<List<Path>> l = a.lists();
                int li = num(p0), si = num(p.size() > 1 ? p.get(1) : null);
                if (li < 0 || li >= l.size() || si < 0 || si >= l.get(li).size()) { pc(app + ": no song " + si + " in list " + li); return; }
                a.cur = l.get(li).get(si);
                a.pos = 0;
                a.play = "play";
                pc(app + ": play song " + si + " of list " + li + ": " + win(a.cur));
                songStarted(a);
                break;
            case "slideshow": case "slideshow_now":
                if (a.cur == null) { pc(app + ": no slide file open"); return; }
                if (cmd.equals("slideshow")) a.pos = 1;
                a.play = "play";
                pc(app + ": start the slide show of " + a.file() + " at slide " + a.pos + " of " + total);
                break;
            case "esc":
                if (a.slides() && a.play.equals("play")) { a.play = "stop"; pc(app + ": end the slide show at slide " + a.pos); break; }
                pc(app + ": press Esc");
                return;
            case "capture":
                Path shot = frame(a, "snapshot");
                pc(app + ": capture the frame of " + a.file() + (a.slides() ? " at slide " + a.pos : " at " + time(a.pos)) + " into " + shot);
                c.send(msg("capture", app, shot.toString()));
                return;
            case "playlist":
                Path pl = writePlaylist(a);
                c.send(msg("playlist", app, pl.toString()));
                return;
            case "albumart":
                Path art = albumArt(a);
                pc(app + ": album art of " + a.file() + ": " + art);
                c.send(msg("albumart", app, art.startsWith(media) ? win(art) : art.toString()));
                if (app.equals(AUDIO_APP) && a.cur != null) c.send(lyricSync(a.cur));
                return;
            case "set_shuffle":
                shuffle = p0 != null ? p0.equals("on") : !shuffle;
                pc(app + ": shuffle " + (shuffle ? "on" : "off"));
                c.send(msg("shuffle_repeat", app, shuffle ? "on" : "off", repeat));
                return;
            case "set_repeat":
                repeat = p0 != null ? p0 : repeat.equals("off") ? "all" : repeat.equals("all") ? "song" : "off";
                pc(app + ": repeat " + repeat);
                c.send(msg("shuffle_repeat", app, shuffle ? "on" : "off", repeat));
                return;
            case "shuffle_repeat":
                c.send(msg("shuffle_repeat", app, shuffle ? "on" : "off", repeat));
                return;
            default:
                plain(a, cmd, p);
                return;
        }
        if (a.slides()) return;
        toMode(app, a.state());
        if (!c.mode.equals(app)) c.send(a.state());
    }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return -1; } }

    static void login(Conn c, String app, List<String> p) {
        String device = p.size() > 1 ? p.get(1) : "", given = p.size() > 2 ? p.get(2) : null, answer;
        if (num(p.isEmpty() ? "" : p.get(0)) < VERSION) answer = "update required";
        else if (given == null) answer = devices.containsKey(device) ? "ok" : "authorization required";
        else if (given.equals("****")) answer = recent(device) ? "ok" : "authorization required";
        else answer = given.equals(code) ? "ok" : "authorization failed";
        pc("login from device " + device + (given == null ? " without code" : given.equals("****") ? " with ****" : " with code " + given) + ": " + answer);
        if (answer.equals("ok")) {
            c.loggedIn = true;
            c.device = device;
            devices.put(device, System.currentTimeMillis());
            c.send(msg("login", app, "ok", pcId, name, "enableFileBrowsing=1"));
        } else c.send(msg("login", app, answer));
    }

    /** The commands that only make the PC press a key or change a setting. */
    static void plain(App a, String cmd, List<String> p) {
        String what;
        switch (cmd) {
            case "up": case "down": case "left": case "right": what = "press the arrow key " + cmd; break;
            case "enter": what = "press Enter"; break;
            case "open": what = "show the open-file dialog"; break;
            case "mute": muted = !muted; what = "mute " + (muted ? "on" : "off"); break;
            case "hide": hidden = !hidden; what = (hidden ? "hide" : "show") + " the player window"; break;
            case "fullscreen": fullscreen = !fullscreen; what = "full screen " + (fullscreen ? "on" : "off"); break;
            case "aspect_ratio": aspect = (aspect + 1) % ASPECTS.length; what = "aspect ratio " + ASPECTS[aspect]; break;
            case "caption": captions = !captions; what = "captions " + (captions ? "on" : "off"); break;
            case "caption_sync_forward": case "caption_sync_backward":
                captionOffset += cmd.endsWith("forward") ? 0.5 : -0.5;
                what = String.format(Locale.ROOT, "caption sync %+.1f s", captionOffset); break;
            case "speed_up": case "speed_down": case "speed_normal":
                speed = cmd.equals("speed_normal") ? 1.0 : Math.max(0.2, Math.min(4.0, speed + (cmd.equals("speed_up") ? 0.1 : -0.1)));
                what = String.format(Locale.ROOT, "playback speed %.1fx", speed); break;
            case "volume_up": case "volume_down":
                volume = Math.max(0, Math.min(100, volume + (cmd.equals("volume_up") ? 5 : -5)));
                what = "volume " + volume; break;
            case "gomtv": what = "open the online TV window"; break;
            case "focus": what = "bring the window to the front"; break;
            default: what = cmd + (p.isEmpty() ? "" : " " + String.join(" ", p)) + ": no action";
        }
        pc(a.id + ": " + what);
    }

    static void mouseMove(List<String> p) {
        try {
            pointerX = Math.max(0, Math.min(1919, pointerX + Math.round(Float.parseFloat(p.get(0)))));
            pointerY = Math.max(0, Math.min(1079, pointerY + Math.round(Float.parseFloat(p.get(1)))));
            pc("move the mouse pointer by (" + p.get(0) + "," + p.get(1) + ") to (" + pointerX + "," + pointerY + ")");
        } catch (Exception e) { pc("mouse_move with bad parameters " + p); }
    }

    static void timer(List<String> p) {
        int delay = p.isEmpty() ? 0 : num(p.get(0));
        String action = p.size() > 1 ? p.get(1) : "notset";
        if (timerTask != null) timerTask.cancel(false);
        timerTask = null;
        if (action.equals("notset") || delay <= 0) { pc("power timer cancelled"); return; }
        timerAction = action;
        pc("power timer: " + action + " in " + delay + " s");
        timerTask = clock.schedule(() -> pc("power timer fired: " + timerAction + " the PC (stand-in: not done)"), delay, TimeUnit.SECONDS);
    }

    /** prev/next or the end of a song/film. */
    static void step(App a, int dir, boolean ended) {
        List<Path> list = List.of();
        for (List<Path> l : a.lists()) if (l.contains(a.cur)) list = l;
        if (list.isEmpty()) list = a.lists().get(0);
        if (list.isEmpty()) { a.play = "stop"; a.pos = 0; return; }
        int i = list.indexOf(a.cur), n = list.size();
        String old = a.file();
        if (ended && a.id.equals(AUDIO_APP) && repeat.equals("song")) { a.pos = 0; songStarted(a); return; }
        int next;
        if (a.id.equals(AUDIO_APP) && shuffle && dir > 0 && n > 1) { do next = RND.nextInt(n); while (next == i); }
        else next = i + dir;
        if (next >= n || next < 0) {
            boolean wrap = !ended || (a.id.equals(AUDIO_APP) && repeat.equals("all"));
            if (!wrap) { a.play = "stop"; a.pos = 0; pc(a.id + ": end of " + old + ", end of the list: stopped"); return; }
            next = (next + n) % n;
        }
        a.cur = list.get(next);
        a.pos = 0;
        pc(a.id + ": " + (ended ? "end of " + old + ", next" : dir > 0 ? "next" : "previous") + ": " + a.file());
        if (a.play.equals("play")) songStarted(a);
    }

    static void songStarted(App a) {
        if (!a.id.equals(AUDIO_APP) || a.cur == null) return;
        pc(a.id + ": now playing " + win(a.cur));
        toMode(AUDIO_APP, lyricSync(a.cur));
    }

    /** lyric_sync,gomaudio,hkey,file_key,file name,key,album,y,sub_key: hkey = MD5 of the song's bytes,
     *  file_key = its path in the media folder, sub_key = its size; the lyrics stand-in looks them up. */
    static String lyricSync(Path song) {
        String album = song.getParent().getFileName().toString();
        String year = "" + Instant.ofEpochMilli(song.toFile().lastModified()).atZone(ZoneId.systemDefault()).getYear();
        return msg("lyric_sync", AUDIO_APP, md5(song), media.relativize(song).toString(), song.getFileName().toString(),
                base(song), album, year, "" + song.toFile().length());
    }

    static void tick() {
        synchronized (LOCK) {
            for (App a : apps.values()) {
                if (a.slides() || !a.play.equals("play") || missing.contains(a.id)) continue;
                if (++a.pos >= a.total()) step(a, 1, true);
                toMode(a.id, a.state());
            }
        }
    }

    // ------------------------------------------------------------------ files the PC writes
    static synchronized Path newTemp(String prefix, String name, String ext) {
        // the time keeps a name from coming back after a restart, the counter within one second
        return temp.resolve(String.format("%s-%tY%<tm%<td-%<tH%<tM%<tS-%03d-%s.%s", prefix, new Date(), ++fileCounter, name.replaceAll("[^A-Za-z0-9._-]", "_"), ext));
    }

    /** A plain picture of the current "frame": file name, time, state and a progress bar. */
    static Path frame(App a, String prefix) {
        int total = a.total();
        String title = a.cur == null ? "(no file)" : a.file();
        String line = a.slides() ? "slide " + a.pos + " / " + total + (a.cur == null ? "" : ": " + PcStandIn.slides(a.cur).get(Math.max(0, Math.min(total, a.pos) - 1)))
                : time(a.pos) + " / " + time(total) + "  " + a.play;
        Path out = newTemp(prefix, base(a.cur == null ? Paths.get("none") : a.cur) + "-" + a.pos, "jpg");
        String label = a.id.equals(PLAYER) ? "media player" : a.id.equals(AUDIO_APP) ? "audio player" : "slide show";
        draw(640, 360, title, new String[]{line, label + " on " + name}, total == 0 ? 0 : (double) a.pos / total, out);
        return out;
    }

    static void draw(int w, int h, String title, String[] lines, double progress, Path out) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((title.hashCode() & 0xffff) / 65535f, 0.5f, 0.45f);
        g.setPaint(new GradientPaint(0, 0, c, w, h, Color.BLACK));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(20, h - 40, w - 40, 12);
        g.setColor(Color.ORANGE);
        g.fillRect(20, h - 40, (int) ((w - 40) * Math.max(0, Math.min(1, progress))), 12);
        try { // text needs fonts; a machine without any still gets the picture
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(14, w / 20)));
            g.drawString(title, 20, h / 3);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(11, w / 32)));
            for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 20, h / 3 + (i + 1) * Math.max(16, w / 22));
        } catch (Throwable ignored) { }
        g.dispose();
        try { ImageIO.write(img, "jpg", out.toFile()); } catch (IOException e) { pc("could not write " + out + ": " + e); }
    }

    /** The playlists as PlaylistGroupParserHandler reads them, UTF-16 with a byte order mark. */
    static Path writePlaylist(App a) {
        List<List<Path>> lists = apps.get(AUDIO_APP).lists();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-16\"?>\n<playlistgroup>\n");
        int songs = 0;
        for (List<Path> l : lists) {
            String group = l.isEmpty() ? media.getFileName().toString() : l.get(0).getParent().getFileName().toString();
            x.append("<playlist name=\"").append(xml(group)).append("\" select=\"").append(l.indexOf(apps.get(AUDIO_APP).cur)).append("\">\n");
            for (Path s : l) {
                int d = seconds(s);
                x.append("<entry><display>").append(xml(base(s))).append("</display><ref href=\"").append(xml(win(s)))
                        .append("\"/><duration value=\"").append(d / 60).append(':').append(String.format("%02d", d % 60)).append("\"/></entry>\n");
                songs++;
            }
            x.append("</playlist>\n");
        }
        x.append("</playlistgroup>\n");
        Path out = newTemp("playlist", "audio", "xml");
        try { Files.write(out, x.toString().getBytes(StandardCharsets.UTF_16)); } catch (IOException e) { pc("could not write " + out); }
        pc(a.id + ": write the playlist (" + lists.size() + " lists, " + songs + " songs) to " + out);
        return out;
    }

    static Path albumArt(App a) {
        if (a.cur != null) {
            Path dir = a.cur.getParent();
            for (String n : new String[]{base(a.cur) + ".jpg", base(a.cur) + ".jpeg", base(a.cur) + ".png", "folder.jpg", "cover.jpg", "cover.png"})
                if (Files.isRegularFile(dir.resolve(n))) return dir.resolve(n);
        }
        Path out = newTemp("albumart", a.cur == null ? "none" : base(a.cur), "jpg");
        draw(300, 300, a.cur == null ? "(no song)" : base(a.cur), new String[]{a.cur == null ? "" : a.cur.getParent().getFileName().toString()}, 0, out);
        return out;
    }

    // ------------------------------------------------------------------ FILE and BROW
    static void sendFile(Socket s, InputStream in) throws IOException {
        byte[] len = in.readNBytes(4);
        int n = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
        String req = n < 0 || n > 65536 ? "" : new String(in.readNBytes(n), StandardCharsets.UTF_8);
        Path f = resolve(req);
        byte[] data = f != null && Files.isRegularFile(f) ? Files.readAllBytes(f) : new byte[0];
        pc(f == null ? "send file " + req + ": not found, sent size 0" : "send file " + req + " (" + data.length + " bytes)");
        ByteBuffer out = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putLong(data.length).put(data); // 8 bytes: the size as int64 LE (the app reads the first 4)
        OutputStream o = s.getOutputStream();
        o.write(out.array());
        o.flush();
        s.shutdownOutput();
        s.setSoTimeout(5000);
        try { while (in.read() >= 0) { } } catch (IOException ignored) { } // let the app close first
    }

    static void browse(Socket s, InputStream in) throws IOException {
        pc("file browsing connected from " + s.getInetAddress().getHostAddress());
        StringBuilder buf = new StringBuilder();
        byte[] b = new byte[4096];
        Pattern root = Pattern.compile("<rootfolder>(.*?)</rootfolder>|<rootfolder\\s*/>", Pattern.DOTALL);
        try {
            for (int n; (n = in.read(b)) >= 0; ) {
                buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
                int end;
                while ((end = buf.indexOf("</filelistrequest>")) >= 0) {
                    String req = buf.substring(0, end);
                    buf.delete(0, end + "</filelistrequest>".length());
                    log("recv: " + req + "</filelistrequest>");
                    Matcher m = root.matcher(req);
                    byte[] answer = listing(m.find() && m.group(1) != null ? unxml(m.group(1)) : "");
                    OutputStream o = s.getOutputStream();
                    o.write(answer); // one write: the app takes a 1 ms pause in the data as the end of the answer
                    o.flush();
                }
            }
        } finally { pc("file browsing disconnected from " + s.getInetAddress().getHostAddress()); }
    }

    /** FileListParserHandler's XML for a BROW request, UTF-8, ended by one NUL byte. */
    static byte[] listing(String req) {
        String shown, error = "0";
        StringBuilder items = new StringBuilder();
        synchronized (LOCK) {
            String path = req.trim().equals(".") ? lastListed : req.trim();
            Path dir = path.isEmpty() ? null : fromWin(path);
            if (path.isEmpty()) {
                shown = "";
                items.append("<drive>C:</drive>");
                lastListed = "";
            } else if (dir == null || !Files.isDirectory(dir)) {
                shown = path;
                error = "1";
            } else {
                shown = win(dir);
                lastListed = shown;
                items.append("<folder>..</folder>");
                try (Stream<Path> st = Files.list(dir)) {
                    List<Path> all = st.filter(PcStandIn::visible).sorted(Comparator.comparing((Path p) -> !Files.isDirectory(p))
                            .thenComparing(p -> p.getFileName().toString().toLowerCase())).collect(Collectors.toList());
                    for (Path p : all) {
                        String tag = Files.isDirectory(p) ? "folder" : kindTag(p);
                        items.append('<').append(tag).append('>').append(xml(p.getFileName().toString())).append("</").append(tag).append('>');
                    }
                } catch (IOException e) { error = "2"; }
            }
        }
        String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><filelistresult><errorcode>" + error + "</errorcode><rootfolder>"
                + xml(shown) + "</rootfolder><filelist>" + items + "</filelist></filelistresult>";
        int count = items.toString().split("</").length - 1;
        pc(error.equals("0") ? "list " + (shown.isEmpty() ? "the drives" : "folder " + shown) + " for file browsing (" + count + " entries)"
                : "list folder '" + req + "' for file browsing: not found (errorcode " + error + ")");
        log("send: " + x);
        byte[] body = x.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(body, body.length + 1);
    }

    // ------------------------------------------------------------------ discovery
    static void startDiscovery() throws IOException {
        NetworkInterface lo = NetworkInterface.getByName("lo");
        if (lo == null) lo = NetworkInterface.networkInterfaces().filter(i -> { try { return i.isLoopback(); } catch (SocketException e) { return false; } }).findFirst().orElse(null);
        MulticastSocket ms = new MulticastSocket(DISCOVERY_PORT);
        InetAddress group = InetAddress.getByName(GROUP);
        try {
            ms.joinGroup(new InetSocketAddress(group, DISCOVERY_PORT), lo);
            ms.setNetworkInterface(lo); // replies leave only through loopback
            ms.setTimeToLive(1);
        } catch (IOException e) {
            die("cannot join " + GROUP + " on the loopback interface (" + e.getMessage() + "); as root: ip link set lo multicast on; ip route replace 224.1.1.2/32 dev lo src 127.0.0.1");
        }
        thread("discovery", () -> {
            byte[] buf = new byte[1024];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                ms.receive(in);
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1);
                if (!text.startsWith(QUERY)) continue; // our own replies come back here too
                byte[] nm = name.getBytes(StandardCharsets.UTF_8);
                ByteBuffer r = ByteBuffer.allocate(24 + nm.length + 1).order(ByteOrder.LITTLE_ENDIAN);
                // id, length (whole packet), type, port, reserved, name length counting the trailing NUL
                r.putInt(NETFINDER_ID).putInt(24 + nm.length + 1).putInt(1).putInt(port).putInt(0).putInt(nm.length + 1).put(nm).put((byte) 0);
                ms.send(new DatagramPacket(r.array(), r.capacity(), group, DISCOVERY_PORT));
                pc("discovery query from " + in.getAddress().getHostAddress() + ":" + in.getPort() + ": answered \"" + name + "\" port " + port + " to " + GROUP + ":" + DISCOVERY_PORT);
            }
        });
    }

    // ------------------------------------------------------------------ the web stand-in
    static void startWeb() {
        HttpServer http = null;
        try { http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), webPort), 16); }
        catch (IOException e) { die("web stand-in cannot listen on 127.0.0.1:" + webPort + ": " + e.getMessage()); }
        http.createContext("/cgi-bin/lyrics.cgi", x -> web(x, () -> lyrics(form(x))));
        http.createContext("/appLog/appLog", x -> web(x, () -> { log("WEB: run log " + x.getRequestURI().getRawQuery()); return reply("text/plain", "OK".getBytes()); }));
        http.createContext("/cgi-bin/remote_log.cgi", x -> web(x, () -> { log("WEB: local run log " + x.getRequestURI().getRawQuery()); return reply("text/plain", "OK".getBytes()); }));
        http.createContext("/", x -> web(x, () -> { log("WEB: " + x.getRequestMethod() + " " + x.getRequestURI() + ": not found"); return null; }));
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        // The PIN look-up is served over HTTPS only.
        HttpsServer https = null;
        try (InputStream key = Files.newInputStream(tlsKeystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(key, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), tlsPort), 16);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) { die("web stand-in cannot serve HTTPS on 127.0.0.1:" + tlsPort + " with " + tlsKeystore + ": " + e); }
        https.createContext("/api", x -> web(x, () -> pinLookup(form(x), x)));
        https.createContext("/", x -> web(x, () -> { log("WEB: https " + x.getRequestMethod() + " " + x.getRequestURI() + ": not found"); return null; }));
        https.setExecutor(Executors.newFixedThreadPool(2));
        https.start();
    }

    interface Page { Object[] make() throws Exception; }

    static Object[] reply(String type, byte[] body) { return new Object[]{type, body}; }

    static void web(HttpExchange x, Page page) throws IOException {
        try {
            Object[] r = page.make();
            if (r == null) { x.sendResponseHeaders(404, -1); return; }
            byte[] body = (byte[]) r[1];
            x.getResponseHeaders().set("Content-Type", (String) r[0]);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        } catch (Exception e) {
            log("WEB: error " + e);
            x.sendResponseHeaders(500, -1);
        } finally { x.close(); }
    }

    static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String q = x.getRequestURI().getRawQuery(), body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((q == null ? "" : q) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** AuthKeyConverter: resultcode 0 with pcip, pcremoteip, pcremoteport for a known PIN. */
    static Object[] pinLookup(Map<String, String> f, HttpExchange x) throws IOException {
        String key = f.getOrDefault("pairingkey", ""), ip = null, guid = pcId, rc;
        int p = port;
        if (!"getpairingkey".equals(f.get("cmd"))) rc = "9";
        else {
            if (key.equals(pin)) ip = "127.0.0.1";
            Path pins = stubsDir.resolve("pins.txt");
            if (ip == null && Files.isRegularFile(pins))
                for (String line : Files.readAllLines(pins)) {
                    String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
                    if (t.length >= 3 && t[0].equals(key)) { ip = t[1]; p = Integer.parseInt(t[2]); guid = "PINS-" + t[0]; break; }
                }
            rc = ip == null ? "1" : "0";
        }
        StringBuilder r = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><resultcode>" + rc + "</resultcode>");
        if (ip != null) r.append("<pcguid>").append(guid).append("</pcguid><pcip>").append(ip).append("</pcip><pcremoteip>").append(ip)
                .append("</pcremoteip><pcremoteport>").append(p).append("</pcremoteport><mobileip>").append(x.getRemoteAddress().getAddress().getHostAddress())
                .append("</mobileip><lastupdate>").append(System.currentTimeMillis() / 1000).append("</lastupdate>");
        r.append("</result>");
        log("WEB: PIN look-up cmd=" + f.get("cmd") + " pairingkey=" + key + " lang=" + f.get("lang") + ": resultcode " + rc + (ip == null ? "" : " pcip " + ip + " port " + p));
        return reply("text/xml; charset=UTF-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** AudioLyricControl: the song the keys name, its lyrics text as <sync start="ms">, EUC-KR. */
    static Object[] lyrics(Map<String, String> f) throws IOException {
        String hkey = f.getOrDefault("hkey", ""), fileKey = f.getOrDefault("file_key", "");
        Path song = null;
        if (!hkey.isEmpty()) for (Path s : scan(AUDIO)) if (md5(s).equalsIgnoreCase(hkey)) { song = s; break; }
        if (song == null && !fileKey.isEmpty()) {
            Path q = media.resolve(fileKey).normalize();
            if (q.startsWith(media) && Files.isRegularFile(q)) song = q;
        }
        TreeMap<Integer, List<String>> lines = new TreeMap<>();
        Path text = null;
        if (song != null) for (String e : new String[]{".lrc", ".txt"}) {
            Path t = song.resolveSibling(base(song) + e);
            if (Files.isRegularFile(t)) { text = t; break; }
        }
        if (text != null) {
            Pattern lrc = Pattern.compile("^\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]\\s*(.*)$"), tab = Pattern.compile("^(\\d+)\\t(.*)$");
            for (String l : new String(Files.readAllBytes(text), charsetOf(text)).split("\r?\n")) {
                Matcher m = lrc.matcher(l.replace("\uFEFF", "")), n = tab.matcher(l);
                if (m.matches()) {
                    String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                    lines.computeIfAbsent(Integer.parseInt(m.group(1)) * 60000 + Integer.parseInt(m.group(2)) * 1000 + Integer.parseInt(frac), k -> new ArrayList<>()).add(m.group(4).trim());
                } else if (n.matches()) lines.computeIfAbsent(Integer.parseInt(n.group(1)), k -> new ArrayList<>()).add(n.group(2).trim());
            }
        }
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"EUC-KR\"?><lyric>");
        int count = 0;
        for (Map.Entry<Integer, List<String>> e : lines.entrySet())
            for (String l : e.getValue()) if (!l.isEmpty()) { x.append("<sync start=\"").append(e.getKey()).append("\">").append(xml(l)).append("</sync>"); count++; }
        x.append("</lyric>");
        log("WEB: lyrics hkey=" + hkey + " file_key=" + fileKey + " sub_key=" + f.get("sub_key") + ": "
                + (song == null ? "no such song" : media.relativize(song) + (text == null ? ", no lyrics text" : ", " + count + " lines from " + text.getFileName()))
                + (count == 0 ? " (empty lyric)" : ""));
        return reply("text/xml; charset=EUC-KR", x.toString().getBytes(Charset.forName("EUC-KR")));
    }

    static Charset charsetOf(Path p) throws IOException {
        byte[] b = Files.readAllBytes(p);
        try { StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)); return StandardCharsets.UTF_8; }
        catch (java.nio.charset.CharacterCodingException e) { return Charset.forName("EUC-KR"); }
    }
}
