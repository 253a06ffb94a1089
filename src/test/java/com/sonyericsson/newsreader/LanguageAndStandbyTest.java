/*
 * Checks language choice and the standby ticker: the first-run picker for an unknown locale,
 * switching from the menu, the micro_locale saved in properties.xml, how FeedNavigator picks a
 * translation column, and getTranslation past the end of its strings. NewsData.languageStrings is
 * static and shared, so restoreStrings puts back the vector held when the test object was built,
 * after every test that replaces it.
 */
package com.sonyericsson.newsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LanguageAndStandbyTest {
    /**
     * Captured when the test object is built, before any test swaps in its own vector.
     */
    private final Vector strings = NewsData.languageStrings;

    @After
    public void restoreStrings() {
        NewsData.languageStrings = strings;
    }

    /** A fresh phone whose properties.xml names micro_locale as given. */
    private static Phone phoneWithLocale(String locale) throws Exception {
        Phone phone = new Phone();
        // Only the locale text changes, and the file is rewritten before start so the phone reads
        // the new value.
        String properties = phone.read("properties.xml").replace("<micro_locale>en-UK<", "<micro_locale>" + locale + "<");
        Files.write(phone.file("properties.xml"), properties.getBytes(StandardCharsets.UTF_8));
        return phone;
    }

    private static Phone openMenuEntry(Phone phone, int entry) throws Exception {
        return phone.menu(entry);
    }

    @Test
    public void firstRunPickerSwitchesEverythingAndIsRemembered() throws Exception {
        // xx-XX matches no known locale, so setup is not done and the picker shows.
        Phone phone = phoneWithLocale("xx-XX").start().paint();
        assertFalse(phone.screen.setupDone);
        // This key path ends on Spanish and selects it.
        phone.key(-2, -2, -1, -2, -5);
        assertTrue(phone.screen.setupDone);
        assertEquals("Selecc.", phone.screen.cmdOpen.getLabel());
        assertEquals("Opciones", phone.screen.cmdMenu.getLabel());
        assertEquals(Arrays.asList("Local News", "Science Digest", "Tech Log", "M\u00e1s bases info."), phone.titles());
        assertTrue(phone.read("properties.xml").contains("<micro_locale>es-ES</micro_locale>"));
        phone.command(phone.screen.cmdMenu);
        assertEquals("Idioma", phone.screen.mainMenu.elementAt(7));

        // A new phone on the same files starts in Spanish without the picker.
        Phone again = new Phone(phone).start();
        assertTrue(again.screen.setupDone);
        assertEquals("Selecc.", again.screen.cmdOpen.getLabel());
        assertEquals("M\u00e1s bases info.", again.titles().get(3));

        Phone leaving = phoneWithLocale("xx-XX").start().paint();
        // Back on the picker leaves the application instead of choosing a language.
        leaving.command(leaving.screen.cmdBack);
        assertNotSame(leaving.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void languageFromTheMenuSwitchesStringsAndSavesOnlyTheLocale() throws Exception {
        Phone phone = new Phone();
        String before = phone.read("properties.xml");
        phone.start();
        // Entry 7 is Language; three downs and Select pick French.
        openMenuEntry(phone, 7).key(-2, -2, -2, -5);
        assertEquals("S\u00e9lection", phone.screen.cmdOpen.getLabel());
        assertEquals("Autres flux", phone.titles().get(3));
        assertEquals("Autres flux", phone.screen.lastTitle);
        // The file is unchanged apart from the locale.
        assertEquals(before.replace("<micro_locale>en-UK<", "<micro_locale>fr-FR<"), phone.read("properties.xml"));
    }

    @Test
    public void standbyTickerRunsAcrossFeedsWithItems() throws Exception {
        Phone phone = new Phone().start();
        openMenuEntry(phone, 8);
        // While no feed has items, entry 8 does not start the ticker.
        assertFalse("greyed while no feed has items", phone.screen.state == FeedListScreen.STATE_TICKER);
        // Back, open Local News and Science Digest so both get items, then return up to the first
        // row.
        phone.command(phone.screen.cmdBack).key(-5, -11, -2, -5, -11, -1);
        openMenuEntry(phone, 8);
        assertEquals(FeedListScreen.STATE_TICKER, phone.screen.state);
        // Each paint moves the ticker on; up to 20000 paints are allowed for it to reach the
        // second feed.
        for (int i = 0; i < 20000 && phone.screen.feedCursor == 0; i++) {
            phone.paint();
        }
        assertEquals(1, phone.screen.feedCursor);
        phone.key(-5);
        assertEquals(FeedListScreen.STATE_ITEMS, phone.screen.state);
        // Select on the ticker opens the feed it shows, with the very same items vector.
        assertSame(phone.feed("Science Digest").items, phone.screen.items);

        phone.key(-11);
        // Down leaves the ticker for the feed list.
        openMenuEntry(phone, 8).key(-2);
        assertEquals(1, phone.screen.state); // STATE_FEEDS, the feed list
    }

    @Test
    public void navigatorPicksTheColumnOfTheCodeOrFallsBackToTheFirst() throws Exception {
        Phone phone = new Phone().start();
        phone.midlet.microLocale = "de-DE";
        // Building a FeedNavigator picks the strings column for microLocale and sets setupDone
        // when a column matches.
        new FeedNavigator(phone.screen, phone.midlet);
        assertEquals("W\u00e4hlen", NewsData.getTranslation(1));
        assertTrue(phone.screen.setupDone);

        phone.midlet.microLocale = "pt-BR";
        new FeedNavigator(phone.screen, phone.midlet);
        // pt-BR has no column, so the first column's strings are used and setup stays undone.
        assertEquals("Select", NewsData.getTranslation(1));
        assertFalse(phone.screen.setupDone);
    }

    @Test
    public void translationPastTheEndGivesNoLang() {
        // Index 2 is past the end of a two-element vector.
        NewsData.languageStrings = new Vector(Arrays.asList("a", "b"));
        assertEquals("b", NewsData.getTranslation(1));
        assertEquals("NO LANG", NewsData.getTranslation(2));
        NewsData.languageStrings = new Vector();
        assertEquals("NO LANG", NewsData.getTranslation(0));
    }

    @Test
    public void aShorterLocaleIsPaddedWithSpaces() throws Exception {
        Phone phone = phoneWithLocale("en-UK-long").start();
        String before = phone.read("properties.xml");
        phone.midlet.microLocale = "de-DE";
        phone.midlet.saveMicroLocale();
        // en-UK-long has ten characters and de-DE five, so five spaces are added at the end and
        // the file keeps its length.
        assertEquals(before.replace("en-UK-long", "de-DE") + "     ", phone.read("properties.xml"));
    }
}
