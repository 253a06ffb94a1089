/*
 * Runs the news reader MIDlet inside MicroEmulator in the test JVM, with no window, a temp
 * directory as its file system and a local HTTP server that serves the files under stubs/. A new
 * phone makes sure the shared server is running, then copies src/main/javaapp into a fresh root
 * and rewrites the shipped host in .xml and .opml files to the server's real address. The copy
 * constructor reuses that root, so a second start sees what the first one stored. start() builds
 * the emulator context, maps the file system to the root, starts the MIDlet and waits for its
 * start-up threads. Tests drive the screen through onEventThread, via key, command, menu and
 * paint, each of which waits for loads to settle; they inspect results through titles, feed,
 * stored and read.
 */
package com.sonyericsson.newsreader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a phone in MicroEmulator, in process and with no window, whose file system holds
 * the shipped javaapp/ files, and the stand-in feeds of stubs/ served on 127.0.0.1.
 */
public class Phone {
    /**
     * The host:port text the shipped and stub files carry; fixHost swaps every occurrence for the
     * running server's address so the MIDlet's requests reach this process.
     */
    static final String SHIPPED_HOST = "127.0.0.1:18765";
    /**
     * Shared by every Phone in the JVM; null until serveStubs first runs, and never stopped or
     * replaced afterwards.
     */
    static HttpServer server;
    static String host;
    /**
     * Each request as "METHOD /path", e.g. "GET /science/comet.html"; handler threads append under
     * the list's own lock, and entries from all phones accumulate.
     */
    static final List<String> requests = new ArrayList<String>();
    /**
     * URLs the MIDlet passed to platformRequest, in order; static, so a test that checks it clears
     * it first.
     */
    static final List<String> opened = new ArrayList<String>();

    /**
     * Temp directory whose javaapp subfolder is what the MIDlet sees as its files.
     */
    final Path root;
    /**
     * Both set by start() and null before it.
     */
    NR_NewsReader midlet;
    FeedListScreen screen;

    /** A new phone: a fresh file system with the shipped files. */
    Phone() throws Exception {
        // Must run before the copy: fixHost needs host, and with a null host String.replace would
        // throw NullPointerException.
        serveStubs();
        root = Files.createTempDirectory("phone");
        copy(Paths.get("src/main/javaapp"), root.resolve("javaapp"));
    }

    /** The same phone again, as after switching it off and on. */
    Phone(Phone before) {
        // No copy is made, so stored feeds and edited files carry over; midlet and screen stay
        // null until start().
        root = before.root;
    }

    /**
     * Synchronized with the null check so the server is created once per JVM, even if phones are
     * built from several threads.
     */
    static synchronized void serveStubs() throws Exception {
        if (server != null) {
            return;
        }
        // Port 0 asks the OS for a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + path);
            }
            // Resolved against the working directory, e.g. "/science/comet.html" gives
            // stubs/science/comet.html; a directory or missing path is answered with 404 and "Not
            // found".
            File file = new File("stubs", path);
            byte[] body = file.isFile() ? fixHost(Files.readAllBytes(file.toPath())) : "Not found".getBytes();
            // The declared length is body.length, which is computed after fixHost, so it matches
            // the bytes written.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Decodes as UTF-8, replaces every SHIPPED_HOST with host, and re-encodes as UTF-8.
     */
    static byte[] fixHost(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).replace(SHIPPED_HOST, host).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Recursive copy that keeps file names; only .xml and .opml files get the host rewritten, and
     * all other files are copied byte for byte.
     */
    static void copy(Path from, Path to) throws Exception {
        Files.createDirectories(to);
        try (java.util.stream.Stream<Path> files = Files.list(from)) {
            // The cast lets the directory stream feed a for-each loop; it is iterated once and
            // closed by the try.
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isDirectory(f)) {
                    copy(f, to.resolve(f.getFileName().toString()));
                } else {
                    byte[] bytes = Files.readAllBytes(f);
                    boolean text = f.toString().endsWith(".xml") || f.toString().endsWith(".opml");
                    Files.write(to.resolve(f.getFileName().toString()), text ? fixHost(bytes) : bytes);
                }
            }
        }
    }

    /**
     * Resolves under the phone's javaapp folder, e.g. file("storage/1.feed") gives
     * root/javaapp/storage/1.feed; existence is not checked.
     */
    Path file(String path) {
        return root.resolve("javaapp").resolve(path);
    }

    /** Starts NR_NewsReader as Common.startMidlet does and waits for the start-up load. */
    Phone start() throws Exception {
        // A minimal context with no UI: resources come from the test classpath, and
        // platformRequest only records the URL.
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                opened.add(url);
                return false;
            }
        };
        // The instance initializer sets the EMULATE attribute in the jad as the object is built,
        // before initParams runs.
        Common common = new Common(context) {
            {
                jad.getMainAttributes().put(new java.util.jar.Attributes.Name("EMULATE"), "true");
            }
        };
        List<String> params = new ArrayList<String>();
        // The system class loader matches how the test builds NR_NewsReader itself with new.
        params.add("--usesystemclassloader");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        Map<String, String> fs = new HashMap<String, String>();
        // fsRoot points the emulated file system at the temp root, so the MIDlet's file
        // connections read and write under it.
        fs.put("fsRoot", root.toString());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
        // Constructing the MIDlet and calling startApp need a MIDlet context on this thread; it is
        // cleared in finally so a failed start leaves none behind.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            midlet = new NR_NewsReader();
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        screen = midlet.screen;
        // The icon thread is awaited first; alive is false when the field is still null.
        while (alive("iconThread")) {
            Thread.sleep(20);
        }
        waitIdle();
        return this;
    }

    /** Waits until no loader thread runs and no load with the overlay is busy. */
    void waitIdle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // A load can show up as screen.busy, as a live loaderThread, or as FeedLoader.run on
            // some other thread; all three must be clear.
            if (!screen.busy && !loaderRunning() && !alive("loaderThread")) {
                return;
            }
            Thread.sleep(50);
        }
        // After 30 seconds the test fails instead of hanging.
        throw new AssertionError("the loader did not finish");
    }

    /**
     * Reads a private Thread field of the screen; an unknown name throws NoSuchFieldException, and
     * a null thread counts as not alive.
     */
    boolean alive(String field) throws Exception {
        java.lang.reflect.Field f = FeedListScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        Thread thread = (Thread) f.get(screen);
        return thread != null && thread.isAlive();
    }

    static boolean loaderRunning() {
        // Checks every live thread's stack for a FeedLoader.run frame, which also finds loader
        // runs not held in loaderThread.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(FeedLoader.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs an action on the emulator's event thread, where the host delivers keys, commands and
     * paints, so it does not race a paint; then waits for any load it started.
     */
    Phone onEventThread(Runnable action) throws Exception {
        // The event dispatcher is reached by reflection: the screen's display field, then that
        // object's eventDispatcher field.
        java.lang.reflect.Field f = FeedListScreen.class.getDeclaredField("display");
        f.setAccessible(true);
        Object display = f.get(screen);
        f = display.getClass().getDeclaredField("eventDispatcher");
        f.setAccessible(true);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Carries a RuntimeException from the dispatcher thread back to the test; other throwables
        // are not kept, but the finally block still releases the latch.
        RuntimeException[] failure = new RuntimeException[1];
        ((org.microemu.device.ui.EventDispatcher) f.get(display)).put(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        // Blocks with no timeout until the action has run.
        done.await();
        if (failure[0] != null) {
            throw failure[0];
        }
        // Any load the action started finishes before the caller continues.
        waitIdle();
        return this;
    }

    /** Presses and releases each key, as the host does. */
    Phone key(int... codes) throws Exception {
        for (int code : codes) {
            // Each key is a separate event, followed by its own wait for idle.
            onEventThread(() -> {
                screen.keyPressed(code);
                screen.keyReleased(code);
            });
        }
        return this;
    }

    /** Runs a soft-key command. */
    Phone command(javax.microedition.lcdui.Command command) throws Exception {
        return onEventThread(() -> screen.commandAction(command, screen));
    }

    /** Options, then the menu entry at the given index, then Select. */
    Phone menu(int entry) throws Exception {
        // Entries count from 0: menu(2) presses -2 (DOWN in ReadingTest) twice, then -5 (SELECT);
        // menu(0) selects the first entry.
        command(screen.cmdMenu);
        for (int i = 0; i < entry; i++) {
            key(-2);
        }
        return key(-5);
    }

    /** Paints the screen once, as the host does after repaint. */
    Phone paint() throws Exception {
        // Paints onto an off-screen image the size of the screen, so layout fields such as wrapped
        // lines are computed.
        return onEventThread(() -> screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics()));
    }

    /** The titles of the feed list, the "More feeds" entry included. */
    List<String> titles() {
        // Every element of feeds is cast to FeedChannel, including the final "More feeds" entry.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < screen.feeds.size(); i++) {
            titles.add(((FeedChannel) screen.feeds.elementAt(i)).title);
        }
        return titles;
    }

    /**
     * Returns the first feed whose title matches exactly, or null if none does.
     */
    FeedChannel feed(String title) {
        for (int i = 0; i < screen.feeds.size(); i++) {
            FeedChannel feed = (FeedChannel) screen.feeds.elementAt(i);
            if (feed.title.equals(title)) {
                return feed;
            }
        }
        return null;
    }

    /** The names of the stored files, sorted. */
    List<String> stored() throws Exception {
        List<String> names = new ArrayList<String>();
        // listFiles returns null when storage is missing, which yields an empty list; the names
        // are sorted because listFiles gives no fixed order.
        File[] files = file("storage").toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                names.add(f.getName());
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path)), StandardCharsets.UTF_8);
    }
}
