/*
 * JUnit tests for reading feed items: the article view, Information, deleting items, the item
 * picker and opening an item's link. Each test starts a fresh Phone, opens a feed with open(),
 * steps through keys, commands and menu entries, then checks screen fields and the feed file under
 * storage/. Private screen fields are read by reflection through get. Read states in a stored file
 * are pulled out by states.
 */
package com.sonyericsson.newsreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Reading: the article, Information, item delete, the item picker and the item's link. */
public class ReadingTest {
    /**
     * Key codes as the host passes them to keyPressed; Phone.menu uses -2 and -5 the same way.
     */
    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -11, CLEAR = -8;
    /**
     * Values of screen.state the tests compare against.
     */
    static final int FEEDS = 1, ITEMS = 2, ARTICLE = 3, MENU = 4, ITEM_MENU = 9, INFO = 11, TEXT = 13;

    /**
     * Looks only at fields declared on the object's own class; an inherited field throws
     * NoSuchFieldException.
     */
    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Thin wrappers so steps read as key(phone, ...); each returns the phone once any load has
     * settled.
     */
    static Phone onPhone(Phone phone, Runnable step) throws Exception {
        return phone.onEventThread(step);
    }

    static Phone paint(Phone phone) throws Exception {
        return phone.paint();
    }

    static Phone key(Phone phone, int... codes) throws Exception {
        return phone.key(codes);
    }

    static Phone command(Phone phone, Command command) throws Exception {
        return phone.command(command);
    }

    /**
     * Moves the cursor down row times and selects the feed, which downloads it, then goes back and
     * opens it again at once (the download opens the list on the loader's thread, racing the event
     * thread's paints for the screen's current feed); returns its item titles.
     */
    static List<String> open(Phone phone, int row) throws Exception {
        for (int i = 0; i < row; i++) {
            key(phone, DOWN);
        }
        key(phone, SELECT);
        command(phone, phone.screen.cmdBack);
        key(phone, SELECT);
        // Checks that the second Select reached the item list before the titles are read.
        assertEquals(ITEMS, phone.screen.state);
        return itemTitles(phone);
    }

    static List<String> itemTitles(Phone phone) {
        List<String> titles = new java.util.ArrayList<String>();
        for (Object row : phone.screen.items) {
            // Each item row is a Vector: element 0 is the title, element 2 the body and element 4
            // the read state, as the tests below use them.
            titles.add((String) ((Vector) row).elementAt(0));
        }
        return titles;
    }

    /** Opens the menu and selects its entry at the given index. */
    static void menu(Phone phone, int entry) throws Exception {
        phone.menu(entry);
    }

    static String[] states(String feedFile) {
        List<String> found = new java.util.ArrayList<String>();
        // Keeps only parts that are exactly "Read" or "Unread", in file order, e.g.
        // "x:;:Read:;:y:;:Unread" gives {"Read", "Unread"}.
        for (String part : feedFile.split(":;:")) {
            if (part.equals("Read") || part.equals("Unread")) {
                found.add(part);
            }
        }
        return found.toArray(new String[0]);
    }

    @Test
    public void readItemWrapsScrollsMovesMarksReadAndShowsHelp() throws Exception {
        Phone phone = new Phone().start();
        assertEquals(Arrays.asList("Comet seen from the north", "Bees count to four"), open(phone, 1));
        StringBuilder text = new StringBuilder();
        // Thirty words, "word0" to "word29", so the body wraps past one page.
        for (int i = 0; i < 30; i++) {
            text.append("word").append(i).append(' ');
        }
        ((Vector) phone.screen.items.elementAt(0)).setElementAt(text.toString().trim(), 2);
        paint(key(phone, SELECT));
        assertEquals(ARTICLE, phone.screen.state);
        String[] lines = (String[]) get(phone.screen, "bodyLines");
        assertTrue(lines.length > phone.screen.bodyRowsPerPage);
        // Joining the lines with single spaces rebuilds the text, so wrapping drops only the
        // spaces at line breaks.
        assertEquals(text.toString().trim(), String.join(" ", lines));
        // Scroll 0, then 1, then 2, then back to 1.
        key(phone, DOWN, DOWN, UP);
        assertEquals(1, get(phone.screen, "bodyScroll"));
        // A blank body falls back to the title.
        ((Vector) phone.screen.items.elementAt(1)).setElementAt(" ", 2);
        paint(key(phone, RIGHT));
        assertEquals(1, phone.screen.itemCursor);
        assertEquals("Bees count to four", String.join(" ", (String[]) get(phone.screen, "bodyLines")));
        // Science Digest is stored as 2.feed; moving right marked the second item read and saved
        // both states.
        assertArrayEquals(new String[] {"Read", "Read"}, states(phone.read("storage/2.feed")));
        key(phone, LEFT);
        assertEquals(0, phone.screen.itemCursor);

        paint(command(phone, phone.screen.cmdHelp));
        assertEquals(TEXT, phone.screen.state);
        assertTrue(((Vector) get(phone.screen, "textLines")).elementAt(0).toString().startsWith("The News Reader"));
        key(phone, BACK);
        assertEquals(ARTICLE, phone.screen.state);
        key(phone, BACK);
        assertEquals(ITEMS, phone.screen.state);

        // A second phone on the same root reads the saved file back, and the second item is still
        // Read.
        Phone again = new Phone(phone).start();
        Vector items = again.feed("Science Digest").items;
        assertEquals("Read", ((Vector) items.elementAt(1)).elementAt(4));
    }

    @Test
    public void aSaveThatFailsShowsItsNotice() throws Exception {
        Phone phone = new Phone().start();
        open(phone, 0);
        // A directory with the feed file's name makes the save that follows the delete fail.
        Files.delete(phone.file("storage/1.feed"));
        Files.createDirectory(phone.file("storage/1.feed"));
        key(phone, CLEAR);
        command(phone, phone.screen.cmdYes);
        // After Clear and Yes the failed save leaves the screen in the notice state checked on the
        // next line.
        assertEquals(14, phone.screen.state);
        assertEquals("Memory full, unable to store News feed", String.join(" ", (Vector<String>) get(phone.screen, "textLines")));
    }

    @Test
    public void informationShowsTheFeedBoxAndTheItemBox() throws Exception {
        Phone phone = new Phone().start();
        // Two rows down is Tech Log; menu entry 5 opens its Information box.
        key(phone, DOWN, DOWN);
        menu(phone, 5);
        paint(phone);
        assertEquals(INFO, phone.screen.state);
        assertEquals(Arrays.asList("Title", "Tech Log", "Link", "Not available", "Date", "Not available", "Copyright", "Not available"),
                get(phone.screen, "textLines"));
        key(phone, BACK, BACK);
        assertEquals(FEEDS, phone.screen.state);

        open(phone, 0);
        menu(phone, 2);
        paint(phone);
        assertEquals(INFO, phone.screen.state);
        Vector lines = (Vector) get(phone.screen, "textLines");
        String box = String.join(" ", lines);
        assertTrue(box, box.startsWith("Title New phone firmware released Link http://"));
        // Spaces are stripped because the URL and date may wrap and are joined back with spaces.
        assertTrue(box, box.replace(" ", "").endsWith("/tech/firmware.htmlDate2026-12-12T08:00:00Z"));
    }

    @Test
    public void deleteItemsByClearKeyListMenuAndArticleMenu() throws Exception {
        Phone phone = new Phone().start();
        open(phone, 0);
        // Clear asks for confirmation first; No leaves all three items in place.
        paint(key(phone, CLEAR));
        assertEquals(ITEM_MENU, phone.screen.state);
        command(phone, phone.screen.cmdNo);
        assertEquals(3, phone.screen.items.size());
        key(phone, CLEAR);
        command(phone, phone.screen.cmdYes);
        // Yes removes the first item and rewrites the stored feed without it.
        assertEquals(Arrays.asList("Market moves to the square", "Library extends opening hours"), itemTitles(phone));
        assertFalse(phone.read("storage/1.feed").contains("Bridge"));

        menu(phone, 1);
        key(phone, SELECT);
        assertEquals(Arrays.asList("Library extends opening hours"), itemTitles(phone));
        assertFalse(phone.read("storage/1.feed").contains("Market"));

        // Select opens the article, and menu entry 1 there removes its item and returns to the
        // feed list.
        key(phone, SELECT);
        menu(phone, 1);
        assertEquals(FEEDS, phone.screen.state);
        assertEquals(0, phone.feed("Local News").items.size());
        assertFalse(phone.read("storage/1.feed").contains("Library"));
        command(phone, phone.screen.cmdMenu);
        assertEquals(MENU, phone.screen.state);
        key(phone, BACK);

        // On Science Digest, entry 1 followed by Down and Select ends with the feed empty and its
        // file without either item.
        open(phone, 1);
        menu(phone, 1);
        key(phone, DOWN, SELECT);
        assertEquals(FEEDS, phone.screen.state);
        assertEquals(0, phone.feed("Science Digest").items.size());
        assertFalse(phone.read("storage/2.feed").contains("newFeedItem:Comet"));
    }

    @Test
    public void itemPickerMarksReadUnreadAndDeletesMarked() throws Exception {
        Phone phone = new Phone().start();
        open(phone, 1);
        menu(phone, 0);
        // Menu entry 0 then Select enters the item picker, where Mark toggles the item under the
        // cursor.
        paint(key(phone, SELECT));
        assertEquals(FeedListScreen.STATE_ITEM_SELECT, phone.screen.state);
        menu(phone, 0);
        paint(phone);
        assertEquals(MENU, phone.screen.state);
        key(phone, BACK);
        command(phone, phone.screen.cmdMark);
        menu(phone, 0);
        assertEquals(ITEMS, phone.screen.state);
        // Only the marked first item was saved as Read.
        assertArrayEquals(new String[] {"Read", "Unread"}, states(phone.read("storage/2.feed")));

        menu(phone, 0);
        key(phone, DOWN, SELECT);
        menu(phone, 1);
        assertArrayEquals(new String[] {"Unread", "Unread"}, states(phone.read("storage/2.feed")));

        menu(phone, 0);
        key(phone, SELECT);
        menu(phone, 3);
        // Entry 3 checks every item and entry 4 clears them all.
        assertTrue(phone.screen.itemChecked[0] && phone.screen.itemChecked[1]);
        menu(phone, 4);
        assertFalse(phone.screen.itemChecked[0] || phone.screen.itemChecked[1]);
        menu(phone, 5);
        assertEquals(INFO, phone.screen.state);
        key(phone, BACK, BACK);
        menu(phone, 6);
        assertEquals(TEXT, phone.screen.state);
        key(phone, BACK, BACK);
        key(phone, DOWN);
        // The second item is marked, so entry 2 deletes only "Bees count to four".
        command(phone, phone.screen.cmdMark);
        menu(phone, 2);
        assertEquals(Arrays.asList("Comet seen from the north"), itemTitles(phone));
        assertFalse(phone.read("storage/2.feed").contains("Bees"));
    }

    @Test
    public void readAllOpensTheArticleAndTheLink() throws Exception {
        Phone phone = new Phone().start();
        // The list is static and shared, so earlier tests may have filled it.
        Phone.opened.clear();
        open(phone, 1);
        menu(phone, 3);
        assertEquals(ARTICLE, phone.screen.state);
        // The link carries Phone.host because fixHost rewrote the stub feed that held it.
        assertEquals(Arrays.asList("http://" + Phone.host + "/science/comet.html"), Phone.opened);
        key(phone, RIGHT);
        menu(phone, 3);
        assertEquals("http://" + Phone.host + "/science/bees.html", Phone.opened.get(1));
    }

    @Test
    public void wrapTextModes() throws Exception {
        // The phone is started only so that an emulated device backs Font.getFont.
        new Phone().start();
        Font font = Font.getFont(0, 0, 0);
        // A line as wide as ten "m" characters in the default font.
        int width = font.stringWidth("mmmmmmmmmm");
        String words = "one two three four five six seven eight nine ten eleven twelve";
        String[] lines = FeedNavigator.wrapText(words, width, font);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
        }
        assertEquals(words, String.join(" ", lines));

        // The marker ends a line; the text after it starts the next.
        assertArrayEquals(new String[] {"a b c d", "e f g h"}, FeedNavigator.wrapText("a b c d_NR_NEWLINE_e f g h", width, font));
        // A word wider than a line is cut into pieces that fit.
        lines = FeedNavigator.wrapText("a b c d e f ABCDEFGHIJKLMNOPQRSTUVWXYZ g", width, font);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
            joined.append(line);
        }
        assertEquals("abcdefABCDEFGHIJKLMNOPQRSTUVWXYZg", joined.toString().replace(" ", ""));
        // The rest of a cut word stays when the next word does not fit beside it.
        lines = FeedNavigator.wrapText("a b c d e f ABCDEFGHIJKLMNOPQRSTUVWXYZ mmmmmmmmm g", width, font);
        assertEquals("abcdefABCDEFGHIJKLMNOPQRSTUVWXYZmmmmmmmmmg", String.join("", lines).replace(" ", ""));

        // Few spaces: wrapped per character, markers dropped, no space added between pieces.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_NR_NEWLINE_abcdefghijklmnopqrstuvwxyz";
        lines = FeedNavigator.wrapText(chars, width, font);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= width);
        }
        assertEquals(chars.replace("_NR_NEWLINE_", ""), String.join("", lines));
    }

    /**
     * Reopening an already read item must not save again, while reading an unread one rewrites the
     * whole file.
     */
    @Test
    public void readStateIsSavedOnlyWhenItChanges() throws Exception {
        Phone phone = new Phone().start();
        open(phone, 1);
        key(phone, SELECT, BACK);
        assertArrayEquals(new String[] {"Read", "Unread"}, states(phone.read("storage/2.feed")));
        // Overwriting the file with a marker shows whether the next Select writes to it.
        Files.write(phone.file("storage/2.feed"), "untouched".getBytes());
        key(phone, SELECT);
        assertEquals("untouched", phone.read("storage/2.feed"));
        key(phone, RIGHT);
        assertArrayEquals(new String[] {"Read", "Read"}, states(phone.read("storage/2.feed")));
        // The rewrite after moving right comes from memory, so the marker is gone and both items
        // parse back.
        assertEquals(2, new FeedChannel(Files.readAllBytes(phone.file("storage/2.feed"))).items.size());
    }
}
