/*
 * Start-up tests: the first start stores the predefined feeds, each with an image file, and a
 * second Phone on the same root reads them back; a bare ampersand in the predefined list is still
 * read, and a missing image gives the placeholder.
 */
package com.sonyericsson.newsreader;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartStoresThePredefinedFeedsAndTheNextStartReadsThemBack() throws Exception {
        Phone phone = new Phone().start();
        assertEquals(Arrays.asList("Local News", "Science Digest", "Tech Log", "More feeds"), phone.titles());
        assertEquals(Arrays.asList("1.feed", "1.image", "2.feed", "2.image", "3.feed", "3.image"), phone.stored());

        Phone again = new Phone(phone).start();
        assertEquals(Arrays.asList("Local News", "Science Digest", "Tech Log", "More feeds"), again.titles());
        assertEquals(3, again.screen.images.size());
    }

    @Test
    public void aPredefinedListWithABareAmpersandIsReadOnceAndAMissingLogoGivesThePlaceholder() throws Exception {
        Phone phone = new Phone();
        // The list is edited before start(), so the first start parses "Tech & Log"; six stored
        // files mean three feeds, each with a .feed and an .image file.
        Files.write(phone.file("preDefined.xml"), phone.read("preDefined.xml").replace("Tech Log", "Tech & Log").getBytes("UTF-8"));
        assertEquals(Arrays.asList("Local News", "Science Digest", "Tech & Log", "More feeds"), phone.start().titles());
        assertEquals(6, phone.stored().size());
        assertEquals("No image", new String(new FeedLoader(phone.screen, phone.midlet).readStoredFile("images/none")));
    }
}
