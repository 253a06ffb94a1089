/*
 * Checks the import list built from OPML outlines: which rows show, how marking a folder or a feed
 * spreads to related rows, how marked feeds are added, sorted or refused at the feed limit, and
 * the notices for a missing file or an unreachable catalog. Tests reach the list through
 * openImport and its Options through options, then read the visible rows with rows, which tags
 * each OpmlEntry with + for checked and ~ for partial. writeOpml and feed build OPML files in the
 * phone's folder, so a test fixes exactly which outlines are read.
 */
package com.sonyericsson.newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class ImportTest {
    /**
     * Opening part of a titles list as toString prints it; tests append the rest and the closing
     * bracket.
     */
    static final String FEEDS = "[Local News, Science Digest, Tech Log, ";

    /** Options > Import (main menu entry 4). */
    static Phone openImport(Phone phone) throws Exception {
        // Options, four downs, then Select.
        return phone.command(phone.screen.cmdMenu).key(-2, -2, -2, -2, -5);
    }

    /** An entry of the import list's Options: 0 add, 1 sort, 2 mark all, 3 unmark all, 4 help. */
    static Phone options(Phone phone, int entry) throws Exception {
        return phone.menu(entry);
    }

    /** The visible import rows: title, then + marked, ~ partly marked. */
    static String rows(Phone phone) {
        List<String> rows = new ArrayList<String>();
        for (Object row : phone.screen.visibleRows) {
            OpmlEntry entry = (OpmlEntry) row;
            // partial is tested first, so a row that is both partial and checked shows ~.
            rows.add(entry.title + (entry.partial ? "~" : entry.checked ? "+" : ""));
        }
        return rows.toString();
    }

    static String notice(Phone phone) throws Exception {
        java.lang.reflect.Field field = FeedListScreen.class.getDeclaredField("textLines");
        field.setAccessible(true);
        return String.join(" ", (Vector<String>) field.get(phone.screen));
    }

    static void writeOpml(Path file, String body) throws Exception {
        Files.createDirectories(file.getParent());
        // Wraps the outlines in a minimal OPML document and writes it as UTF-8.
        Files.write(file, ("<?xml version=\"1.0\"?><opml version=\"1.0\"><body>" + body + "</body></opml>").getBytes("UTF-8"));
    }

    static String feed(String title) {
        // The URL uses the title's length, so Zulu maps to /4.xml and titles of equal length share
        // a URL.
        return "<outline text=\"" + title + "\" xmlUrl=\"http://" + Phone.host + "/" + title.length() + ".xml\"/>";
    }

    @Test
    public void importAddsTheMarkedNewFeedsAndSkipsPresentOnes() throws Exception {
        Phone phone = openImport(new Phone().start());
        assertEquals("[Tech Log, Book Reviews, World]", rows(phone));
        phone.key(-2, -5, -2, -5);
        // Selecting the World folder marks it and shows its two feeds, also marked, beneath it.
        assertEquals("[Tech Log, Book Reviews+, World+, World Report+, Science Digest+]", rows(phone));
        // Entry 0 adds; Science Digest is already in the list, so only Book Reviews and World
        // Report are added.
        options(phone, 0);
        assertEquals(FEEDS + "Book Reviews, World Report, More feeds]", phone.titles().toString());
        // Ten files: five feeds with a .feed and an .image each.
        assertEquals(10, phone.stored().size());
        // World Report, the fifth feed, is stored as 5.feed together with its URL.
        assertTrue(phone.read("storage/5.feed").contains(Phone.host + "/world.xml"));
    }

    @Test
    public void moreFeedsLoadsTheCatalogIntoTheImportListOrShowsItsNotice() throws Exception {
        Phone phone = new Phone().start();
        // The last feed row is the catalog entry.
        phone.screen.feedCursor = phone.screen.feeds.size() - 1;
        phone.key(-5);
        assertTrue(Phone.requests.contains("GET /catalog.opml"));
        assertEquals("[Tech Log, News, Culture]", rows(phone));
        phone.key(-2, -5);
        options(phone, 0);
        assertEquals(FEEDS + "World Report, More feeds]", phone.titles().toString());

        // Bound and closed at once, so the catalog port refuses connections.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        phone.midlet.opmlUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/catalog.opml";
        phone.screen.feedCursor = phone.screen.feeds.size() - 1;
        phone.key(-5);
        // An unreachable catalog is reported as Invalid URL, not with the connection notice that
        // feed loads give.
        assertEquals("Invalid URL", notice(phone));
    }

    @Test
    public void backWithMarkedRowsAsksAndYesAddsWhileNoLeaves() throws Exception {
        Phone phone = openImport(new Phone().start());
        // Marks Book Reviews, then Back; paint lays the prompt out into textLines before it is
        // read.
        phone.key(-2, -5, -11).paint();
        assertEquals("Do you want to add the marked items?", notice(phone));
        // No leaves without adding anything.
        phone.command(phone.screen.cmdNo);
        assertEquals(FEEDS + "More feeds]", phone.titles().toString());
        // Yes adds the marked feed before leaving.
        openImport(phone).key(-2, -5, -11).command(phone.screen.cmdYes);
        assertEquals(FEEDS + "Book Reviews, More feeds]", phone.titles().toString());
        openImport(phone).key(-11);
        // With nothing marked, Back leaves at once, to state 1, the feed list.
        assertEquals(1, phone.screen.state);
    }

    @Test
    public void theFeedLimitStopsAddingWithItsNoticeOnBothWaysOfAdding() throws Exception {
        for (int way = 0; way < 2; way++) {
            Phone phone = new Phone();
            Path settings = phone.file("properties.xml");
            // The value written as 20 in properties.xml is set to 4, so after the three starting
            // feeds only one more fits.
            Files.write(settings, phone.read("properties.xml").replace(">20<", ">4<").getBytes("UTF-8"));
            // Marks Book Reviews and the World folder with its feeds, more than the single free
            // place.
            openImport(phone.start()).key(-2, -5, -2, -5);
            if (way == 0) {
                options(phone, 0);
            } else {
                // serviceRepaints lays out the Back prompt before Yes is sent.
                phone.key(-11).screen.serviceRepaints();
                phone.command(phone.screen.cmdYes);
            }
            // 14 is the notice state; Book Reviews, the fourth feed, was added before the limit
            // stopped the rest.
            assertEquals(14, phone.screen.state);
            assertEquals("Maximum number of feeds reached", notice(phone));
            assertEquals(FEEDS + "Book Reviews, More feeds]", phone.titles().toString());
        }
    }

    @Test
    public void aMissingFeedsOpmlGivesItsNoticeAndAMemoryStickFileOffersImportFrom() throws Exception {
        Phone phone = new Phone().start();
        // Removing the default file makes Import show the missing-file notice.
        Files.delete(phone.file("other/feeds.opml"));
        openImport(phone);
        assertEquals("File /other/feeds.opml does not exist", notice(phone));

        phone.key(-5);
        // A file in the MemoryStick folder turns main menu entry 4 into Import from.
        writeOpml(phone.root.resolve("MemoryStick/other/feeds.opml"), feed("Stick Feed"));
        phone.command(phone.screen.cmdMenu).key(-2, -2, -2, -2);
        assertEquals("Import from", phone.screen.mainMenu.elementAt(4));
        // Select, down, Select reads the stick's file into the list.
        phone.key(-5, -2, -5);
        assertEquals("[Stick Feed]", rows(phone));
    }

    @Test
    public void outlinesBecomeRowsWithGroupNumbersAlsoAfterTheAmpersandRetry() throws Exception {
        Phone phone = new Phone().start();
        String body = feed("Alone") + "<outline text=\"One\">" + feed("A1") + feed("A2") + "</outline>"
                + "<outline text=\"Two\">" + feed("B1") + "</outline>" + feed("Last");
        // Each row shows id, title, group and kind: ids follow document order, folders number
        // groups from 1, and a feed outside any folder is group 0 and standalone.
        String expected = "[0 Alone 0 feed alone, 1 One 1 folder, 2 A1 1 feed, 3 A2 1 feed, 4 Two 2 folder, 5 B1 2 feed,"
                + " 6 Last 0 feed alone]";
        // The second pass puts a bare & in a title, which is not valid XML; after the retry the
        // rows must come out the same.
        for (String amp : new String[] {"", " & Co"}) {
            writeOpml(phone.file("other/feeds.opml"), body.replace("Alone", "Alone" + amp));
            openImport(phone);
            List<String> rows = new ArrayList<String>();
            for (Object row : phone.screen.allRows) {
                OpmlEntry entry = (OpmlEntry) row;
                // Folders carry no URL; feeds carry a URL on the test host.
                assertTrue(entry.isGroup ? entry.url == null : entry.url.startsWith("http://" + Phone.host + "/"));
                rows.add(entry.id + " " + entry.title + " " + entry.group + (entry.isGroup ? " folder" : " feed")
                        + (entry.standalone ? " alone" : ""));
            }
            assertEquals(expected.replace("Alone", "Alone" + amp), rows.toString());
            // Back between passes, so the next openImport reads the rewritten file.
            phone.key(-11);
        }
    }

    @Test
    public void markingAFolderMarksItsFeedsAndAFeedShowsItsFolderFullyOrPartlyMarked() throws Exception {
        Phone phone = openImport(new Phone().start());
        // Adding with nothing marked leaves state 4; Back returns to the list, and Select marks
        // Tech Log.
        options(phone, 0);
        assertEquals(4, phone.screen.state);
        phone.key(-11, -5);
        assertEquals("[Tech Log+, Book Reviews, World]", rows(phone));
        phone.key(-2, -2, -5, -2, -5);
        // Selecting World marks it and its feeds; unmarking World Report then leaves the folder
        // partly marked.
        assertEquals("[Tech Log+, Book Reviews, World~, World Report, Science Digest+]", rows(phone));
        phone.key(-2, -5);
        assertEquals("[Tech Log+, Book Reviews, World, World Report, Science Digest]", rows(phone));
        phone.key(-1, -5);
        assertEquals("[Tech Log+, Book Reviews, World~, World Report+, Science Digest]", rows(phone));
        phone.key(-2, -5);
        assertEquals("[Tech Log+, Book Reviews, World+, World Report+, Science Digest+]", rows(phone));
        phone.key(-1, -1, -5);
        // Selecting a fully marked folder unmarks it and hides its feeds again.
        assertEquals("[Tech Log+, Book Reviews, World]", rows(phone));
        // Entry 2 marks every row and shows the folders' feeds; entry 3 unmarks all and hides
        // them.
        options(phone, 2);
        assertEquals("[Tech Log+, Book Reviews+, World+, World Report+, Science Digest+]", rows(phone));
        options(phone, 3);
        assertEquals("[Tech Log, Book Reviews, World]", rows(phone));
    }

    @Test
    public void sortOrdersAllRowsByTitleAscendingOrDescending() throws Exception {
        Phone phone = new Phone().start();
        // Mixed case and a duplicate Delta check that the order matches Collections.sort, in which
        // every capital sorts before any lower-case letter, as in Zulu before alpha.
        List<String> titles = Arrays.asList("kappa", "Delta", "alpha", "Omega", "beta", "Delta", "Zulu", "gamma", "Beta");
        StringBuilder body = new StringBuilder();
        for (String title : titles) {
            body.append(feed(title));
        }
        writeOpml(phone.file("other/feeds.opml"), body.toString());
        List<String> sorted = new ArrayList<String>(titles);
        Collections.sort(sorted);
        openImport(phone);
        // Sort asks for a direction: its first choice is ascending, its second descending.
        options(phone, 1).key(-5);
        assertEquals(sorted.toString(), rows(phone));
        options(phone, 1).key(-2, -5);
        Collections.reverse(sorted);
        assertEquals(sorted.toString(), rows(phone));
    }
}
