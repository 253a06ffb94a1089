/*
 * Checks deleting feeds one at a time and all at once, the picker that marks feeds for update or
 * deletion, Back on the feed list as the exit key, and how stored files are numbered and read
 * back. Named key codes and thin wrappers over Phone keep the key sequences readable. panel paints
 * before reading, so the wrapped prompt text exists, and destroyed reads the field named destroyed
 * declared on MIDlet through reflection.
 */
package com.sonyericsson.newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Deleting feeds, Delete all, the feed picker and exit (issue 5). */
public class ManageFeedsTest {
    static final int SELECT = -5, UP = -1, DOWN = -2, BACK = -11, CLEAR = -8;

    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int state(String name) throws Exception {
        // Reads a static constant of FeedListScreen by name; the null owner works because the
        // field is static.
        return (Integer) get(FeedListScreen.class, null, name);
    }

    static void key(Phone phone, int... codes) throws Exception {
        phone.key(codes);
    }

    static void command(Phone phone, Command command) throws Exception {
        phone.command(command);
    }

    /** Options, then the main menu entry at index, then Select. */
    static void menu(Phone phone, int index) throws Exception {
        phone.menu(index);
    }

    /** The text of the prompt or notice on screen, its wrapped lines joined by spaces. */
    static String panel(Phone phone) throws Exception {
        phone.paint();
        StringBuilder text = new StringBuilder();
        // Each line is trimmed so wrap padding does not double the spaces between lines.
        for (Object line : (java.util.Vector<?>) get(FeedListScreen.class, phone.screen, "textLines")) {
            text.append(text.length() == 0 ? "" : " ").append(((String) line).trim());
        }
        return text.toString();
    }

    static boolean destroyed(Phone phone) throws Exception {
        return (Boolean) get(MIDlet.class, phone.midlet, "destroyed");
    }

    @Test
    public void clearKeyOrDeleteSelectedRemovesADeletableFeedWithItsFiles() throws Exception {
        Phone phone = new Phone().start();
        // Entry 3 opens the delete choices; Select takes the first, which on Local News gives a
        // notice because that feed cannot be deleted.
        menu(phone, 3);
        key(phone, SELECT);
        assertEquals(state("STATE_NOTICE"), phone.screen.state);
        assertEquals("Unable to delete feed", panel(phone));
        command(phone, phone.screen.cmdContinue);
        assertEquals(Arrays.asList("Local News", "Science Digest", "Tech Log", "More feeds"), phone.titles());

        // Clear on Science Digest asks first; Select confirms the delete.
        key(phone, DOWN, CLEAR);
        assertEquals("Delete selected feed?", panel(phone));
        key(phone, SELECT);
        assertEquals(state("STATE_FEEDS"), phone.screen.state);
        assertEquals(Arrays.asList("Local News", "Tech Log", "More feeds"), phone.titles());
        // Feed 2's files are gone, and the other feeds keep their numbers.
        assertEquals(Arrays.asList("1.feed", "1.image", "3.feed", "3.image"), phone.stored());
        // images keeps one entry for each remaining feed.
        assertEquals(2, phone.screen.images.size());

        menu(phone, 3);
        key(phone, SELECT);
        assertEquals(Arrays.asList("Local News", "More feeds"), phone.titles());
        assertEquals(Arrays.asList("1.feed", "1.image"), phone.stored());
        assertEquals(1, phone.screen.images.size());

        // Up to Local News, then Clear and Select, which shows the notice.
        key(phone, UP, CLEAR, SELECT);
        assertEquals("Unable to delete feed", panel(phone));
        command(phone, phone.screen.cmdContinue);
        // Clear on the More feeds row does nothing.
        key(phone, DOWN, CLEAR);
        assertEquals(state("STATE_FEEDS"), phone.screen.state);
        assertEquals(Arrays.asList("Local News", "More feeds"), phone.titles());
        assertEquals(Arrays.asList("1.feed", "1.image"), phone.stored());

        // A feed whose logo is not in yet is deleted too.
        phone = new Phone().start();
        // Removing the third image leaves images shorter than feeds; deleting Tech Log must still
        // work.
        phone.screen.images.removeElementAt(2);
        key(phone, DOWN, DOWN);
        menu(phone, 3);
        key(phone, SELECT);
        assertEquals(Arrays.asList("Local News", "Science Digest", "More feeds"), phone.titles());
        assertEquals(Arrays.asList("1.feed", "1.image", "2.feed", "2.image"), phone.stored());
    }

    @Test
    public void deleteAllRemovesEveryDeletableFeedAndKeepsTheOthers() throws Exception {
        Phone phone = new Phone().start();
        key(phone, DOWN, DOWN);
        menu(phone, 3);
        // The second choice is Delete all; Local News cannot be deleted and stays.
        key(phone, DOWN, SELECT);
        assertEquals(Arrays.asList("Local News", "More feeds"), phone.titles());
        assertEquals(Arrays.asList("1.feed", "1.image"), phone.stored());
        assertEquals(1, phone.screen.images.size());
        assertEquals(1, phone.screen.feedCursor);
        assertEquals(1, phone.screen.feedScroll);
        assertEquals(state("STATE_FEEDS"), phone.screen.state);
    }

    @Test
    public void feedPickerUpdatesAndDeletesOnlyTheMarkedFeeds() throws Exception {
        Phone phone = new Phone().start();
        key(phone, UP);
        menu(phone, 0);
        key(phone, SELECT);
        assertEquals(state("STATE_FEED_SELECT"), phone.screen.state);
        assertEquals("the picker starts on the last real feed", 2, phone.screen.feedCursor);
        // Down from Tech Log wraps to Local News past More feeds, so Local News and Science Digest
        // get marked, and the final double Select marks and then unmarks Tech Log.
        key(phone, DOWN, SELECT, DOWN, SELECT, DOWN, SELECT, SELECT);
        assertTrue(phone.feed("Local News").selected);
        assertTrue(phone.feed("Science Digest").selected);
        assertFalse(phone.feed("Tech Log").selected);
        // Cleared under its lock, since loads add to the list from another thread.
        synchronized (Phone.requests) {
            Phone.requests.clear();
        }
        command(phone, phone.screen.cmdMenu);
        key(phone, SELECT);
        // Only the two marked feeds are fetched, in list order, each with a POST then a GET.
        assertEquals(Arrays.asList("POST /rss2.xml", "GET /rss2.xml", "POST /rdf.xml", "GET /rdf.xml"), Phone.requests);
        assertTrue(phone.feed("Tech Log").items.isEmpty());
        assertFalse(phone.feed("Science Digest").items.isEmpty());

        menu(phone, 0);
        key(phone, DOWN, SELECT);
        assertTrue(phone.feed("Tech Log").selected);
        command(phone, phone.screen.cmdMenu);
        // The second Options entry deletes the marked feeds; Local News cannot be deleted and
        // stays.
        key(phone, DOWN, SELECT);
        assertEquals(Arrays.asList("Local News", "More feeds"), phone.titles());
        assertEquals(Arrays.asList("1.feed", "1.image"), phone.stored());
        assertEquals(1, phone.screen.images.size());
        assertEquals(0, phone.screen.feedCursor);

        menu(phone, 0);
        key(phone, SELECT);
        command(phone, phone.screen.cmdMenu);
        // Options entry 2 marks every feed and entry 3 unmarks them; entry 4 opens the info
        // screen.
        key(phone, DOWN, DOWN, SELECT);
        assertTrue(phone.feed("Local News").selected);
        command(phone, phone.screen.cmdMenu);
        key(phone, DOWN, DOWN, DOWN, SELECT);
        assertFalse(phone.feed("Local News").selected);
        command(phone, phone.screen.cmdMenu);
        key(phone, DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(state("STATE_INFO"), phone.screen.state);
        // Back from the info screen, then the next Options entry opens the text view.
        key(phone, BACK, DOWN, SELECT);
        assertEquals(state("STATE_TEXT_VIEW"), phone.screen.state);
    }

    @Test
    public void backReleasedOnTheFeedListExitsUnlessItsPressBroughtTheListUpOrALoadRuns() throws Exception {
        Phone phone = new Phone().start();
        // The three calls run back to back on the event thread, so Select's download is still
        // running when Back arrives.
        phone.onEventThread(() -> {
            phone.screen.keyPressed(SELECT); // starts a download; back stops it and only arms exit
            phone.screen.keyPressed(BACK);
            phone.screen.keyReleased(BACK);
        });
        assertFalse(destroyed(phone));
        command(phone, phone.screen.cmdMenu);
        // This Back closes the Options menu; because its press brought the list up, its release
        // does not exit.
        key(phone, BACK);
        assertEquals(state("STATE_FEEDS"), phone.screen.state);
        assertFalse(destroyed(phone));
        key(phone, BACK);
        // A Back pressed and released on the list exits the application.
        assertTrue(destroyed(phone));
    }

    @Test
    public void storedFilesAreNumberedReadInNumericOrderAndADamagedFeedIsSkipped() throws Exception {
        Phone phone = new Phone().start();
        // The next index is one past the highest stored number, 3.
        assertEquals(4, phone.screen.loader.nextFeedIndex());
        // Renaming feed 1 to 10 checks numeric order: 10 is read after 3, though as text 10 would
        // come before 3.
        Files.move(phone.file("storage/1.feed"), phone.file("storage/10.feed"));
        Files.move(phone.file("storage/1.image"), phone.file("storage/10.image"));
        // The damaged 2.feed is skipped on reading, and the other feeds still load.
        Files.write(phone.file("storage/2.feed"), "damaged".getBytes());
        Phone again = new Phone(phone).start();
        assertEquals(Arrays.asList("Tech Log", "Local News", "More feeds"), again.titles());
        assertEquals(2, again.screen.images.size());
        // 11 is one past the highest number, now 10.
        assertEquals(11, again.screen.loader.nextFeedIndex());
        // Local News stays undeletable after its file is renumbered.
        assertFalse(again.feed("Local News").deletable);
        assertTrue(again.feed("Tech Log").deletable);
    }
}
