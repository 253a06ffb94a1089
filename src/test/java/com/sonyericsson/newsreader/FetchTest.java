/*
 * Drives a started Phone through keys and commands to check how feeds are downloaded, stored and
 * opened, how the Update entries pick their URLs, how Stop and the message deadline end a load,
 * and which notice each failure shows. Each test starts a fresh Phone, clears Phone.requests
 * before the step it measures, and then compares the recorded request lines, screen.state, the
 * feed titles and the files under storage. The parser tests call FeedParser and FeedChannel
 * directly through parse, which sets screen.busy around parseFeed and builds a channel from the
 * parser's titles and feedItems. addUrl, get, notice and the Silent server are shared helpers.
 */
package com.sonyericsson.newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Issue 3: opening, updating and adding feeds over HTTP, Stop, the deadline and the error notices. */
public class FetchTest {
    /**
     * Values compared with screen.state: 1 is the feed list and 14 the notice panel, the same
     * numbers ImportTest checks as literals.
     */
    static final int FEEDS = 1, NOTICE = 14;
    /**
     * Titles of a fresh Phone in list order; the last row opens the catalog, as ImportTest shows
     * by selecting the last row.
     */
    static final List<String> FIRST = Arrays.asList("Local News", "Science Digest", "Tech Log", "More feeds");

    @Test
    public void openingAFeedWithNoItemsDownloadsStoresAndOpensIt() throws Exception {
        Phone phone = new Phone().start();
        // Requests made while starting are dropped, so the checks below see only what the Select
        // key caused.
        Phone.requests.clear();
        // Key -5 is Select (ManageFeedsTest names it SELECT); the cursor starts on Local News,
        // which has no items, so Select downloads it first.
        phone.key(-5);
        assertEquals(FeedListScreen.STATE_ITEMS, phone.screen.state);
        assertTrue(Phone.requests.contains("GET /rss2.xml"));
        assertEquals(3, phone.screen.items.size());
        // Each item is a Vector: slot 0 holds the title and slot 2 the description text, with its
        // line breaks written as the _NR_NEWLINE_ marker.
        Vector first = (Vector) phone.screen.items.elementAt(0);
        assertEquals("Bridge reopens after repairs", first.elementAt(0));
        assertEquals("_NR_NEWLINE_The old bridge is open again._NR_NEWLINE_Traffic & buses use it from Monday; the works"
                + " took six months and cost less than planned, the council said on Friday.", first.elementAt(2));
        // The downloaded feed is saved as storage/1.feed, the file of the first feed.
        assertTrue(phone.read("storage/1.feed").contains("Traffic & buses use it from Monday"));
        assertEquals(FIRST, phone.titles());

        // Back on the list the feed opens at once, with no new download.
        phone.key(-11);
        Phone.requests.clear();
        phone.key(-5);
        assertEquals(FeedListScreen.STATE_ITEMS, phone.screen.state);
        // An empty request list shows that the stored items were reused.
        assertEquals(new ArrayList<String>(), Phone.requests);
    }

    @Test
    public void updateSelectedFetchesTheFeedUnderTheCursorAndUpdateAllEveryFeed() throws Exception {
        Phone phone = new Phone().start();
        Phone.requests.clear();
        // Down to Science Digest, then Options, down to the second menu entry and Select twice;
        // only the feed under the cursor is fetched, with a POST and then a GET for its URL.
        phone.key(-2).command(phone.screen.cmdMenu).key(-2, -5, -5);
        assertEquals(Arrays.asList("POST /rdf.xml", "GET /rdf.xml"), Phone.requests);
        assertEquals(2, phone.feed("Science Digest").items.size());

        phone.key(-11);
        Phone.requests.clear();
        // Same menu entry, second choice of its submenu: all three feeds are fetched, and
        // containsAll is used because their order is not checked.
        phone.command(phone.screen.cmdMenu).key(-2, -5, -2, -5);
        assertTrue(Phone.requests.containsAll(Arrays.asList("GET /rss2.xml", "GET /rdf.xml", "GET /atom.xml")));
        // The overlay counted "(n/m)" up to 3 of 3.
        assertEquals(3, phone.screen.fetchedCount);
        assertEquals(3, phone.screen.urlsToFetch.size());
        assertEquals(FIRST, phone.titles());
        // Update all leaves the cursor on the first row and the list order unchanged.
        assertEquals(0, phone.screen.feedCursor);
        assertEquals(2, phone.feed("Tech Log").items.size());
    }

    @Test
    public void stopEndsALoadAndTheDeadlineGivesUpWithItsNotice() throws Exception {
        Phone phone = new Phone().start();
        // Silent accepts connections but never writes, so a fetch from it hangs until the sockets
        // are released or the load is stopped.
        try (Silent server = new Silent()) {
            // Update all, stopped while the first feed's site does not answer.
            ((FeedChannel) phone.screen.feeds.elementAt(0)).source = "http://127.0.0.1:" + server.getLocalPort() + "/slow.xml";
            phone.command(phone.screen.cmdMenu).key(-2, -5, -2);
            // Press and release go straight to the screen, so the call returns while the load is
            // still waiting; busy is true once the server has the call.
            phone.screen.keyPressed(-5);
            phone.screen.keyReleased(-5);
            server.waitForCall();
            assertTrue(phone.screen.busy);
            // Stop is sent with the screen itself as the displayable and clears busy at once,
            // before the server lets go.
            phone.screen.commandAction(phone.screen.cmdStop, phone.screen);
            assertFalse(phone.screen.busy);
            // Closing the held sockets lets the stopped connection end before waitIdle and the
            // checks that nothing changed.
            server.release();
            phone.waitIdle();
            assertEquals(FIRST, phone.titles());
            assertEquals(FEEDS, phone.screen.state);
            // Six files: each of the three starting feeds has a .feed and an .image file, as
            // ManageFeedsTest lists them.
            assertEquals(6, phone.stored().size());

            // A feed added after Stop is selected: the stopped load leaves no flag behind.
            addUrl(phone, "http://" + Phone.host + "/world.xml");
            phone.waitIdle();
            // Cursor 3 is the new fourth row, World Report, which sits before More feeds.
            assertEquals(3, phone.screen.feedCursor);

            addUrl(phone, "http://127.0.0.1:" + server.getLocalPort() + "/slow.xml");
            server.waitForCall();
            // Backdating messageDeadline makes the hanging load give up at once; the loop then
            // polls for up to 5 seconds for the notice state.
            phone.screen.messageDeadline = System.currentTimeMillis() - 1;
            long end = System.currentTimeMillis() + 5000;
            while (phone.screen.state != NOTICE && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("Unable to establish connection", notice(phone));
            assertFalse(phone.screen.busy);
            server.release();
            phone.waitIdle();
            // Continue dismisses the notice; the URL that timed out added no row.
            phone.command(phone.screen.cmdContinue);
            assertEquals(FEEDS, phone.screen.state);
            assertEquals(Arrays.asList("Local News", "Science Digest", "Tech Log", "World Report", "More feeds"), phone.titles());
        }
    }

    @Test
    public void addingAUrlSavesTheFeedBeforeMoreFeedsAndSelectsIt() throws Exception {
        Phone phone = new Phone().start();
        addUrl(phone, "http://" + Phone.host + "/world.xml");
        phone.waitIdle();
        assertEquals(Arrays.asList("Local News", "Science Digest", "Tech Log", "World Report", "More feeds"), phone.titles());
        // Cursor 3 is the added feed; it is stored under the next free number, 4, after the three
        // starting feeds.
        assertEquals(3, phone.screen.feedCursor);
        assertTrue(phone.read("storage/4.feed").contains("Talks resume on river treaty"));

        // An unchanged or empty box is answered with a notice, and OK returns to the list.
        for (String url : new String[] { "http://", "" }) {
            addUrl(phone, url);
            phone.waitIdle();
            assertEquals(NOTICE, phone.screen.state);
            phone.command(phone.screen.cmdContinue);
            assertEquals(FEEDS, phone.screen.state);
            assertEquals(5, phone.titles().size());
        }
        // A new Phone started on this one's files reads the same titles back, so the added feed
        // was saved.
        assertEquals(phone.titles(), new Phone(phone).start().titles());
    }

    @Test
    public void eachFailureShowsItsNoticeAndOkReturnsToTheList() throws Exception {
        Phone phone = new Phone().start();
        int closed;
        // The port is bound and closed at once, so a later connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Each case pairs a URL with its notice: a refused port, a page that is no feed, and a
        // path named missing.xml, which gives the connection notice rather than the format one.
        String[][] cases = {
            { "http://127.0.0.1:" + closed + "/x.xml", "Unable to establish connection" },
            { "http://" + Phone.host + "/notafeed.html", "Unable to add feed XML wrong format" },
            { "http://" + Phone.host + "/missing.xml", "Unable to establish connection" } };
        for (String[] c : cases) {
            addUrl(phone, c[0]);
            phone.waitIdle();
            assertEquals(c[0], NOTICE, phone.screen.state);
            assertEquals(c[0], c[1], notice(phone));
            // A failed fetch leaves no deadline that would time out the next load at once.
            assertEquals(0L, phone.screen.messageDeadline);
            phone.command(phone.screen.cmdContinue);
            assertEquals(FEEDS, phone.screen.state);
            assertEquals(FIRST, phone.titles());
            // A failed add stores nothing.
            assertEquals(6, phone.stored().size());
        }
        // Opening a feed whose site is gone shows the notice too.
        ((FeedChannel) phone.screen.feeds.elementAt(0)).source = "http://127.0.0.1:" + closed + "/x.xml";
        // Local News has no items yet, so Select tries to download it from the closed port.
        phone.key(-5);
        assertEquals("Unable to establish connection", notice(phone));
        phone.command(phone.screen.cmdContinue);
        assertEquals(FEEDS, phone.screen.state);
    }

    @Test
    public void rssRdfAndAtomFieldsMapToTheChannelAndItsItems() throws Exception {
        Phone phone = new Phone().start();
        FeedParser parser = parser(phone);
        FeedChannel rss = parse(phone, parser, stub("rss2.xml"));
        // fields lists title, link, description, date and rights in that order.
        assertEquals(Arrays.asList("Local News", "http://127.0.0.1:18765/", "News from around town",
                "Sat, 12 Dec 2026 09:00:00 GMT", "Local News stand-in"), fields(rss));
        // An item is title, link, description, date and read state; a newly parsed item starts as
        // Unread.
        assertEquals(Arrays.asList("Market moves to the square", "http://127.0.0.1:18765/market.html",
                "The weekly market moves to the main square._NR_NEWLINE_Stalls open at 7 and close at 14 every Saturday.",
                "Fri, 11 Dec 2026 10:30:00 GMT", "Unread"), rss.items.elementAt(1));

        FeedChannel rdf = parse(phone, parser, stub("rdf.xml"));
        assertEquals(Arrays.asList("Science Digest", "http://127.0.0.1:18765/science/", "Short notes from the labs",
                "2026-12-12T07:00:00Z", "Science Digest stand-in"), fields(rdf));
        assertEquals(Arrays.asList("Comet seen from the north", "http://127.0.0.1:18765/science/comet.html",
                "A faint comet can be seen low in the northern sky before dawn this week.", "2026-12-12T06:00:00Z", "Unread"),
                rdf.items.elementAt(0));

        // Atom: links come from href, only rel="alternate" counts; info and content are the texts.
        FeedChannel atom = parse(phone, parser, ("<feed version=\"0.3\"><title>T</title><link rel=\"self\" href=\"s\"/>"
                + "<link rel=\"alternate\" href=\"a\"/><modified>m</modified><info>i</info><copyright>c</copyright>"
                + "<entry><title>E</title><link rel=\"related\" href=\"r\"/><link rel=\"alternate\" href=\"e\"/>"
                + "<modified>d</modified><content>x &amp;lt;b&amp;gt;y</content></entry><entry><title>F</title></entry>"
                + "<entry><title>G</title><link href=\"g\"/></entry></feed>")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("T", "a", "i", "m", "c"), fields(atom));
        // The doubly escaped <b> decodes to a tag in cleanText and is dropped, which leaves x y.
        assertEquals(Arrays.asList("E", "e", "x y", "d", "Unread"), atom.items.elementAt(0));
        // A field an entry lacks is a single space, not null or empty.
        assertEquals(Arrays.asList("F", " ", " ", " ", "Unread"), atom.items.elementAt(1));
        // A link with href and no rel is the alternate one.
        assertEquals(Arrays.asList("G", "g", " ", " ", "Unread"), atom.items.elementAt(2));
    }

    @Test
    public void cleanTextDecodesEntitiesAndTagsAndCollapsesWhitespace() throws Exception {
        FeedParser parser = parser(new Phone().start());
        // CDATA wrappers are removed and a <br> inside one becomes the _NR_NEWLINE_ marker.
        assertEquals("a _NR_NEWLINE_b c", parser.cleanText("<![CDATA[a]]> <![CDATA[<br>b]]> c"));
        // Named, numeric and doubly escaped entities all decode; &#8211; becomes a plain hyphen.
        assertEquals("\u00e4 \u00c4 \u00e9 \u00fc - \u00a9", parser.cleanText("&auml; &#196; &eacute; &amp;uuml; &#8211; &copy;"));
        // <p> and <BR> become the marker whatever their case, while other tags such as <b> are
        // dropped.
        assertEquals("one_NR_NEWLINE_two_NR_NEWLINE_three bold", parser.cleanText("one<p>two<BR>three <b>bold</b>"));
        // Escaped tags are decoded first and then stripped together with their attributes.
        assertEquals("x y", parser.cleanText("&lt;p&gt;x &lt;span class=\"a\"&gt;y&lt;/span&gt;"));
        // Runs of spaces, line breaks and &nbsp; collapse to one space, and both ends are trimmed.
        assertEquals("a b c", parser.cleanText("  a\n\n b\r\n   c &nbsp; "));
    }

    @Test
    public void parseFeedRetriesAsUtf8AndRejectsWhatIsNoFeed() throws Exception {
        Phone phone = new Phone().start();
        FeedParser parser = parser(phone);
        FeedChannel retried = parse(phone, parser, ("\n<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<rss version=\"2.0\"><channel><title>Retried</title></channel></rss>").getBytes(StandardCharsets.UTF_8));
        // The newline before the XML declaration does not stop the title from being read.
        assertEquals("Retried", retried.title);
        // A parse that fails partway is retried from no titles or items.
        retried = parse(phone, parser, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Partly</title><item><title>A</title></item><item><title>B\u00e9</title></item></channel></rss>")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Two items, not four: the retried parse began from empty lists.
        assertEquals(Arrays.asList("Partly", 2), Arrays.asList(retried.title, retried.items.size()));
        // A batch that fails to parse leaves the next feed parse a feed parse.
        try {
            // The batch text is cut off after one title, so parseBatch throws.
            parser.parseBatch("<feeds><feed><title>A</title>".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (Exception e) {
            // This runs inside the catch: a plain feed parse right after the failed batch must
            // still yield the stub's channel title.
            assertEquals("Local News", parse(phone, parser, stub("rss2.xml")).title);
        }
        // Each case pairs bytes with the exception message expected: a plain HTML page is a format
        // error, while a page with that server text is reported as connectionError.
        for (String[] c : new String[][] { { "<html><body>No feed</body></html>", "xml wrong format" },
                { "<html>Couldn't reach the indicated web server.</html>", "connectionError" } }) {
            try {
                parse(phone, parser, c[0].getBytes(StandardCharsets.UTF_8));
                fail(c[0]);
            } catch (Exception e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void aChannelReadsBackFromItsBytesWithItsReadState() throws Exception {
        Phone phone = new Phone().start();
        FeedChannel channel = parse(phone, parser(phone), stub("rss2.xml"));
        // id and source do not come from the feed text, so they check what toBytes itself writes
        // and the byte constructor reads.
        channel.id = 7;
        ((Vector) channel.items.elementAt(1)).setElementAt("Read", 4);
        FeedChannel back = new FeedChannel(channel.toBytes());
        assertEquals(fields(channel), fields(back));
        assertEquals(Arrays.asList(channel.enabled, channel.deletable, 7, "http://127.0.0.1:18765/rss2.xml"),
                Arrays.asList(back.enabled, back.deletable, back.id, back.source));
        // Item Vectors compare element by element, so every field of every item must survive.
        assertEquals(channel.items, back.items);
        assertEquals("Read", ((Vector) back.items.elementAt(1)).elementAt(4));
        assertEquals("Unread", ((Vector) back.items.elementAt(2)).elementAt(4));
    }

    /**
     * Options > Add, the URL typed into the box, then Add on the event thread, as the phone runs
     * commands; does not wait for the load.
     */
    static void addUrl(Phone phone, String url) throws Exception {
        // Options, down twice to the third entry, then Select, which brings up the urlBox.
        phone.command(phone.screen.cmdMenu).key(-2, -2, -5);
        // urlBox is a private field of the screen, so it is read through reflection.
        TextBox box = (TextBox) get(phone.screen, "urlBox");
        box.setString(url);
        Display display = Display.getDisplay(phone.midlet);
        // Waits up to about 2 seconds (100 × 20 ms) for the box to be on screen before the command
        // is sent.
        for (int i = 0; i < 100 && display.getCurrent() != box; i++) {
            Thread.sleep(20);
        }
        boolean[] done = new boolean[1];
        // callSerially runs the command on the display's event thread; the array lets the lambda
        // report that it has run.
        display.callSerially(() -> {
            phone.screen.commandAction(phone.screen.cmdAddUrl, box);
            done[0] = true;
        });
        // Also waits up to about 2 seconds, but only for commandAction to return, not for the
        // fetch.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static String notice(Phone phone) throws Exception {
        // textLines holds the notice wrapped into lines; joining them with spaces gives the
        // sentence back.
        return String.join(" ", (Vector<String>) get(phone.screen, "textLines"));
    }

    static FeedParser parser(Phone phone) throws Exception {
        // A new parser on the screen and its loader, used by the parser tests.
        return new FeedParser(phone.screen, phone.screen.loader);
    }

    /** Parses the bytes as a load would and builds the channel from what the handler collected. */
    static FeedChannel parse(Phone phone, FeedParser parser, byte[] bytes) throws Exception {
        // busy is set for the parse, as during a load, and cleared in finally even when parseFeed
        // throws, so a rejected feed does not leave the screen busy.
        phone.screen.busy = true;
        try {
            parser.parseFeed(bytes);
        } finally {
            phone.screen.busy = false;
        }
        // The source URL and the two flags are fixed here whatever the bytes held.
        return new FeedChannel(parser.titles, parser.feedItems, "http://127.0.0.1:18765/rss2.xml", false, true);
    }

    static byte[] stub(String name) throws Exception {
        // Stub files are read from the stubs folder relative to the working directory.
        return Files.readAllBytes(Paths.get("stubs", name));
    }

    static List<Object> fields(FeedChannel c) {
        return Arrays.asList(c.title, c.link, c.description, c.date, c.rights);
    }

    /** A server that takes connections and never answers, until released. */
    static class Silent extends ServerSocket {
        /**
         * Accepted sockets are kept open so each client keeps waiting; the list is locked because
         * the accept thread adds to it while the test reads it.
         */
        final List<Socket> calls = new ArrayList<Socket>();

        Silent() throws Exception {
            // Port 0 takes any free port; tests learn it from getLocalPort.
            super(0);
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        // accept blocks until a client connects; closing the server socket makes
                        // it throw, which ends the loop.
                        Socket s = accept();
                        synchronized (calls) {
                            calls.add(s);
                        }
                    }
                } catch (Exception closed) {
                    // released
                }
            });
            // A daemon thread does not keep the JVM alive after the tests.
            thread.setDaemon(true);
            thread.start();
        }

        void waitForCall() throws Exception {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                synchronized (calls) {
                    if (!calls.isEmpty()) {
                        // After the first accepted call it pauses 300 ms before returning.
                        Thread.sleep(300);
                        return;
                    }
                }
                Thread.sleep(20);
            }
            // Fails the test if no connection arrived within 5 seconds.
            fail("no call");
        }

        void release() throws Exception {
            synchronized (calls) {
                for (Socket s : calls) {
                    // Closing each held socket ends that client's wait; the server socket stays
                    // open for later calls until the try-with-resources block closes it.
                    s.close();
                }
                calls.clear();
            }
        }
    }
}
