package com.sonyericsson.newsreader;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses downloaded feed and feed-list bytes with one reused SAX parser and handler, and turns the
 * results into channels on the host and in the store. The public fields are shared with the
 * handler, which receives this object in the constructor.
 */
public final class FeedParser {

    private FeedListScreen host;
    private FeedLoader store;
    private SAXParser parser;
    private FeedXmlHandler handler;
    public Vector entries;
    public Vector titles;
    public Vector feedItems;
    public String imageUrl;
    public Vector items;
    public boolean readingOutlines;
    public boolean loading;
    // Batch items
    public boolean inBatch;
    public Vector pending;


    private static final String[][] ENTITY_TABLE = {
    // Body entity | Numeric entity | Replacement
    { "&auml;",       "&#228;",    "ä"},
    { "&Auml;",       "&#196;",    "Ä"},
    { "&Aring;",      "&#197;",    "Å"},
    { "&aring;",      "&#229;",    "å"},
    { "&aelig;",      "&#230;",    "æ"},
    { "&AElig;",      "&#198;",    "Æ"},
    { "&agrave;",     "&#224;",    "à"},
    { "&Agrave;",     "&#192;",    "À"},
    { "&aacute;",     "&#225;",    "á"},
    { "&Aacute;",     "&#193;",    "Á"},
    { "&egrave;",     "&#232;",    "è"},
    { "&Egrave;",     "&#200;",    "È"},
    { "&eacute;",     "&#233;",    "é"},
    { "&Eacute;",     "&#201;",    "É"},
    { "&euml;",       "&#235;",    "ë"},
    { "&Euml;",       "&#203;",    "Ë"},
    { "&igrave;",     "&#236;",    "ì"},
    { "&Igrave;",     "&#204;",    "Ì"},
    { "&iacute;",     "&#237;",    "í"},
    { "&Iacute;",     "&#205;",    "Í"},
    { "&ograve;",     "&#242;",    "ò"},
    { "&Ograve;",     "&#210;",    "Ò"},
    { "&oacute;",     "&#243;",    "ó"},
    { "&Oacute;",     "&#211;",    "Ó"},
    { "&ouml;",       "&#246;",    "ö"},
    { "&Ouml;",       "&#214;",    "Ö"},
    { "&oslash;",     "&#248;",    "ø"},
    { "&Oslash;",     "&#216;",    "Ø"},
    { "&szlig;",      "&#223;",    "ß"},
    { "&uuml;",       "&#252;", "ü"},
    { "&Uuml;",       "&#220;", "Ü"},
    { "&ndash;",      "&#8211;", "-"},
    { "&mdash;",      "&#8212;", "-"},
    { "&lsquo;",      "&#8216;", "‘"},
    { "&rsquo;",      "&#8217;", "’"},
    { "&ldquo;",      "&#8220;", "“"},
    { "&rdquo;",      "&#8221;", "”"},
    { "&circ;",       "&#710;",    "ˆ"},
    { "&tilde;",      "&#732;",    "˜"},
    { "&iquest;",     "&#191;", "¿"},
    { "&iexcl;",      "&#161;", "¡"},
    { "&trade;",      "&#8482;", "™"},
    { "&reg;",        "&#174;", "®"},
    { "&copy;",       "&#169;", "©"},
    { "&middot;",     "&#183;", "·"},
    { "&micro;",      "&#181;", "µ"},
    { "&acute;",      "&#180;", "´"},
    { "—",            "—",    "-"},
    { "∶",            "∶",    ":"} };

    private static final String[][] TAG_REPLACEMENTS = {
    // Tag to convert | Replacement
    { "P",                "_NR_NEWLINE_"},
    { "BR",               "_NR_NEWLINE_"} };

    // Constructor
    public FeedParser(FeedListScreen hostContext, FeedLoader feedStore)throws Exception {
        store = feedStore;
        host = hostContext;
        loading = false;
        readingOutlines = false;
        inBatch = false;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            try {
                // External entities are switched off where the parser allows it. A parser that
                // rejects these features is still used, with its own defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(Exception _unsupported) {
                // parser does not support these features
            }
            parser = factory.newSAXParser();
        }
        catch(Exception _err) {
            throw new Exception("Couldn't initialize SAXParser: "+_err);
        }
        handler = new FeedXmlHandler(this);
    }

    // determine format type and execute parse
    public final void parseFeed(byte[] downloaded)throws Exception {
        // Lowers this thread to priority 3 for the parse.
        Thread.currentThread().setPriority(3);
        imageUrl = "";
        loading = false;
        readingOutlines = false;
        titles = new Vector();
        feedItems = new Vector();

        // Throws before any parsing if no known root marker appears anywhere in the bytes.
        checkFormat(downloaded);

        try {
            handler.reset();
            // The busy checks before and after the parse let a cancelled load return
            // early. When that happens, no channel is added or updated.
            if(host.busy == false) {
                return;
            }
            parser.parse(new ByteArrayInputStream(downloaded), handler);
            if(host.busy == false) {
                return;
            }
        }
        catch(Exception _e) {
            _e.printStackTrace();
            // This compares the exact class name. Subclasses of IOException take the re-encoding
            // retry below instead of being marked as a lost connection.
            if(_e.getClass().getName().equals("java.io.IOException")) {
                host.fetchingOne = false;
                host.fetchingMany = false;
                host.noConnection = true;
                store.failed = true;
                return;
            }
            else {
                int end;
                String bodyString = new String(downloaded);
                String localDec = "<?xml";
                String code = "UTF-8";
                String piece1;
                String piece2;
                bodyString = bodyString.trim();
                // drop anything before the XML declaration
                for(int i = 0; i < bodyString.length(); i++) {
                    if(bodyString.startsWith(localDec, i)) {
                        bodyString = bodyString.substring(i, bodyString.length());
                        break;
                    }
                }
                // force the declared encoding to UTF-8
                for(int j = 0; j < bodyString.length(); j++) {
                    if(bodyString.startsWith("encoding=", j)) {
                        // Skips the 10 characters of encoding=" so the value starts at end. For
                        // example, encoding="ISO-8859-1" becomes encoding="UTF-8". Only the first
                        // encoding= is changed, and only when the quote that opened it closes it.
                        end = j+10;
                        for(int k = end; k < bodyString.length(); k++) {
                            if(bodyString.charAt(k) == bodyString.charAt(j+9)) {
                                piece1 = bodyString.substring(0, end);
                                piece2 = bodyString.substring(k, bodyString.length());
                                bodyString = piece1+code+piece2;
                                break;
                            }
                        }
                        break;
                    }
                }
                // Re-encodes the text as UTF-8 so the bytes match the declaration just rewritten.
                // The retry starts from no titles or items. An exception from this second parse
                // reaches the caller.
                downloaded = bodyString.getBytes("UTF-8");
                titles.setSize(0);
                feedItems.setSize(0);
                handler.reset();
                parser.parse(new ByteArrayInputStream(downloaded), handler);
            }
        }
        // Runs after the retry path as well, so the channel is built from whatever titles and
        // items the handler collected; a lost connection returned above.
        addOrUpdateFeed(titles, feedItems);
    }

    // add each title/url pair as a channel if it is new
    public final void addPairs(Vector itemList) {
        for(int i = 0; i < itemList.size(); i++) {
            Vector tempInfo = (Vector)itemList.elementAt(i);
            try {
                // Each element must be a Vector holding the title at index 0 and the url at index
                // 1. A failing pair is printed and skipped, so the rest are still added.
                addFeedIfNew((String)tempInfo.elementAt(0), (String)tempInfo.elementAt(1));
            }
            catch(Exception _error) {
                _error.printStackTrace();
            }
        }
    }

    // parse a feed list, retrying with escaped '&' characters on failure
    public final void parseEscaped(byte[] body)throws Exception {
        // A null body means nothing was downloaded. It is reported only when the host asks for
        // connect errors.
        if(body == null) {
            if(host.busy) {
                throw new Exception("Couldn't open socket");
            }
            return;
        }

        readingOutlines = true;
        loading = false;
        titles = new Vector();
        entries = new Vector();
        // Reuses the existing vector if there is one. The hand-off below sets it to null,
        // so the list given to the host is never cleared here.
        if(items == null) {
            items = new Vector();
        }
        else {
            items.setSize(0);
        }

        try {
            checkFormat(body);
            handler.reset();
            if(host.busy == false) {
                return;
            }
            parser.parse(new ByteArrayInputStream(body), handler);
            if(host.busy == false) {
                return;
            }
            // The host keeps this vector as its feed list. Dropping the reference forces a fresh
            // vector on the next call.
            host.allRows = items;
            items = null;
            host.rebuildVisibleRows();
        }
        catch(Exception _e) {
            if("connectionError".equals(_e.getMessage())) {
                throw _e;
            }
            String bodyString = new String(body);
            String search = "&";
            String bodyStart;
            String bodyEnd;

            // Escapes every '&', including ones that already start entities. For example, "&lt;"
            // becomes "&amp;lt;". The i++ steps past the inserted text so the same '&' is not
            // matched again.
            for(int i = 0; i < bodyString.length(); i++) {
                if(bodyString.startsWith(search, i)) {
                    bodyStart = bodyString.substring(0, i);
                    bodyEnd = bodyString.substring(i+1, bodyString.length());
                    bodyString = bodyStart+"&amp;"+bodyEnd;
                    i++;
                }
            }
            if(host.busy == false) {
                return;
            }
            // The retry parse starts from no rows and hands its items to the host as above.
            items.setSize(0);
            handler.reset();
            parser.parse(new ByteArrayInputStream(bodyString.getBytes()), handler);
            if(host.busy == false) {
                return;
            }
            host.allRows = items;
            items = null;
            host.rebuildVisibleRows();
        }
    }

    // parse a batch of channels and add each one
    public final void parseBatch(byte[] body)throws Exception {
        pending = new Vector();
        // While inBatch is true, the handler is expected to fill pending. It is cleared when the
        // batch ends, also when a parse throws.
        inBatch = true;

        try {
            handler.reset();
            parser.parse(new ByteArrayInputStream(body), handler);
        }
        catch(Exception _e) {
            String bodyString = new String(body);
            String search = "&";
            String bodyStart;
            String bodyEnd;

            for(int i = 0; i < bodyString.length(); i++) {
                if(bodyString.startsWith(search, i)) {
                    bodyStart = bodyString.substring(0, i);
                    bodyEnd = bodyString.substring(i + 1, bodyString.length());
                    bodyString = bodyStart + "&amp;" + bodyEnd;
                    i++;
                }
            }
            // The retry starts from no entries.
            pending.setSize(0);
            handler.reset();
            parser.parse(new ByteArrayInputStream(bodyString.getBytes()), handler);
        }
        finally {
            inBatch = false;
        }

        for(int i = 0; i < pending.size(); i++) {
            // Each pending element is a Vector of "name:value" strings, handled by addBatchFeed.
            addBatchFeed((Vector)pending.elementAt(i));
            // Repaints after every added channel so the screen fills in as the batch is processed.
            if(host.isShown()) {
                host.repaint();
            }
        }
    }

    // make sure the body looks like a supported feed format
    private static void checkFormat(final byte[] bytes)throws Exception {
        Thread.currentThread().setPriority(3);
        String bodyString = new String(bytes);
        boolean fail = true;
        // Looks for a known root marker at any position, not only at the start. For example,
        // "<rss" inside a comment also passes.
        for(int i = 0; i < bodyString.length(); i++) {

            if(bodyString.startsWith("<rss", i)) {
                fail = false;
                break;
            } else if(bodyString.startsWith("<rdf", i)) {
                fail = false;
                break;
            } else if(bodyString.startsWith("<feed version=", i)) {
                fail = false;
                break;
            } else if(bodyString.startsWith("<opml version=", i)) {
                fail = false;
                break;
            }
        }

        if(fail) {
            // A page with this server text is reported as a connection error instead of a format
            // error.
            if(bodyString.indexOf("Couldn't reach the indicated web server.") != -1) {
                throw new Exception("connectionError");
            }
            else {
                throw new Exception("xml wrong format");
            }
        }
    }

    /*
     * Main text cleanup hub: strips CDATA wrappers, decodes entities
     * and tags, and collapses whitespace.
     * @param sequence : the string to be processed.
     * @return the result of multiple replacements
     * to the requested text sequence.
     */
    public final String cleanText(String sequence) {
        Thread.currentThread().setPriority(3);
        // CDATA wrappers are stripped first so the text inside them also goes through entity and
        // tag decoding.
        sequence = decodeEntities(stripCdata(sequence));
        sequence = normalizeSpace(sequence);
        return sequence.trim();
    }

    // convert HTML entities into text
    private String decodeEntities(String _sequence) {

        int begin, end;

        for(int x = 0; x < _sequence.length(); x++) {
            if(_sequence.startsWith("&amp;", x)) {
                // Decoding &amp; first means double-escaped input such as "&amp;auml;" ends up as
                // "ä" in the next loop.
                _sequence = _sequence.substring(0, x)+"&"+_sequence.substring(x+5, _sequence.length());
            }
        }

        // Entity list replacement, iterates
        // through ENTITY_TABLE's rows (arrays)
        for(int i = 0; i < _sequence.length(); i++) {
            // After a replacement, the later rows are still checked at the same position against
            // the changed text.
            for(int j = 0; j < ENTITY_TABLE.length; j++) {
                if(_sequence.startsWith(ENTITY_TABLE[j][0], i)) {
                    _sequence = _sequence.substring(0, i) + ENTITY_TABLE[j][2] + _sequence.substring(i+ENTITY_TABLE[j][0].length(),  _sequence.length());
                }
                else if(_sequence.startsWith(ENTITY_TABLE[j][1], i)) {
                    _sequence = _sequence.substring(0, i) + ENTITY_TABLE[j][2] + _sequence.substring(i+ENTITY_TABLE[j][1].length(),  _sequence.length());
                }
            }
        }

        // Swap tags for replacements and remove all other tags
        for(int x = 0; x < _sequence.length(); x++) {
            // A tag may open with "<" or "&lt;". At each position, "&gt;" is checked before ">". A
            // tag with no closing marker is left as it is.
            if(_sequence.startsWith("&lt;", x) || _sequence.startsWith("<", x)) {
                int temp;
                begin = x;
                end = x;
                for(int y = end; y < _sequence.length(); y++) {
                    if(_sequence.startsWith("&gt;", y)) {
                        temp = y+4;
                        // For "&lt;p&gt;", the name passed on is "lt;p&gt". It matches no row, so
                        // the tag is removed rather than turned into a newline.
                        String repTag = tagReplacement(_sequence.substring(begin+1, temp-1));
                        _sequence = _sequence.substring(0, begin)+repTag+_sequence.substring(temp, _sequence.length());
                        // Setting x to -1 makes the loop rescan from index 0 after every change.
                        x = -1;
                        break;
                    }
                    else if(_sequence.startsWith(">", y)) {
                        temp = y+1;
                        // For "<br>", the name is "br", which matches BR and becomes the newline
                        // marker. "<br/>" gives "br/", which matches nothing and is dropped.
                        String repTag = tagReplacement(_sequence.substring(begin+1, temp-1));
                        _sequence = _sequence.substring(0, begin)+repTag+_sequence.substring(temp, _sequence.length());
                        x = -1;
                        break;
                    }
                }
            }
        }

        // remove leftover entities shorter than ten characters
        for(int i = 0; i < _sequence.length(); i++) {
            if(_sequence.startsWith("&", i)) {
                begin = i;
                end = i;
                for(int j = end; j < _sequence.length(); j++) {
                    if(_sequence.startsWith(";", j)) {
                        end = j+1;
                        // Only spans of under 10 characters, counting '&' and ';', are removed.
                        // For example, "&nbsp;" (6) is dropped, while a bare '&' far from any ';'
                        // is kept. The i-- rechecks the same position.
                        if((end - begin) < 10) {
                            _sequence = _sequence.substring(0, begin)+_sequence.substring(end, _sequence.length());
                            i--;
                        }
                        break;
                    }
                }
            }
        }

        return _sequence;
    }

    // remove CDATA wrappers, keeping their text
    private static String stripCdata(String _sequence) {

        for(int x = 0; x < _sequence.length(); x++) {
            if(_sequence.startsWith("<![CDATA[", x)) {
                // Removes the 9-character opener. If no "]]>" follows, only the opener is removed.
                _sequence = _sequence.substring(0, x)+_sequence.substring(x+9, _sequence.length());
                for(int y = x ; y < _sequence.length(); y++) {
                    if(_sequence.startsWith("]]>", y)) {
                        _sequence = _sequence.substring(0, y)+_sequence.substring(y+3, _sequence.length());
                        // Setting x to 0 restarts the scan. The loop increment then moves it to 1
                        // before the next check.
                        x = 0;
                        break;
                    }
                }
            }
        }
        return _sequence;
    }

    // turn line breaks into spaces and collapse repeated spaces
    private static String normalizeSpace(String _sequence) {

        for(int x = 0; x < _sequence.length(); x++) {
            if(_sequence.startsWith("\n", x) || _sequence.startsWith("\r", x)) {
                _sequence = _sequence.substring(0, x) + " " + _sequence.substring(x+1, _sequence.length());
                // Every change restarts the scan, so line breaks and runs of spaces end up as
                // single spaces.
                x = 0;
            }
            else if(_sequence.startsWith("  ", x)) {
                _sequence = _sequence.substring(0, x) + _sequence.substring(x+1, _sequence.length());
                x = 0;
            }
        }

        return _sequence;
    }

    // replace HTML line break and paragraph tags, drop any other tag
    private static String tagReplacement(String _tag) {
        // The match ignores case and surrounding spaces. Anything not in TAG_REPLACEMENTS maps to
        // "".
        _tag = _tag.toUpperCase().trim();

        for (int i = 0; i < TAG_REPLACEMENTS.length; i++) {
            if (TAG_REPLACEMENTS[i][0].equals(_tag)) {
                return TAG_REPLACEMENTS[i][1];
            }
        }

        return "";
    }

    // add a feed of the batch file and store it
    private void addBatchFeed(Vector feed) throws Exception {
        byte[] imageBytes = null;
        String itemTitle = "";
        String source = "";
        String imageName = "";
        boolean deletable = true;

        for(int i = 0; i < feed.size(); i++) {
            String fullString = (String)feed.elementAt(i);
            int pos = fullString.indexOf(":");
            String name = fullString.substring(0, pos);
            String value = fullString.substring(pos+1, fullString.length());
            if(name.equals("title")) {
                itemTitle = value;
            }
            else if(name.equals("url")) {
                source = value;
            }
            else if(name.equals("deletable")) {
                if(value.equals("false")) {
                    // Only the exact value "false" marks the channel as not deletable. Any other
                    // value keeps the default.
                    deletable = false;
                }
            }
            else if(name.equals("image")) {
                imageName = value;
            }
        }

        // load a default image if this entry has none
        imageBytes = store.readStoredFile(imageName);
        // An empty stored image is replaced by placeholder bytes, so the same bytes go to the
        // store and to the host.
        if(imageBytes.length < 1) {
            String errImg = "No image";
            imageBytes = errImg.getBytes();
        }

        FeedChannel newChannel = new FeedChannel(itemTitle, source, true, deletable);

        // increase index
        newChannel.id = store.nextFeedIndex();

        // save the new channel
        store.saveFeedAndImage(newChannel, imageBytes, newChannel.id);

        // load new channel
        int newIndex = host.addFeed(newChannel);
        host.setImage(imageBytes, newIndex);
    }

    // add a channel unless one with the same source already exists
    private void addFeedIfNew(String _title, String _source)throws Exception {
        Thread.currentThread().setPriority(3);

        FeedChannel newChannel;
        boolean found = false;
        String errorText = "No image";
        byte[] iconBytes = errorText.getBytes();

        newChannel = new FeedChannel(_title, _source, false, true);

        // This is a match on source only, so a different title with the same url still counts as
        // existing.
        for(int i = 0; i < host.feeds.size(); i++) {
            if(((FeedChannel)host.feeds.elementAt(i)).source.equals(_source)) {
                found = true;
            }
        }

        if(found == false) {
            // only completes if existing
            // items count is less than max limit,
            // otherwise flags the max limit status
            if(host.feeds.size() < host.feedLimit) {

                newChannel.id = store.nextFeedIndex();
                store.saveFeedAndImage(newChannel, iconBytes, newChannel.id);

                int newIndex = host.addFeed(newChannel);
                host.setImage(iconBytes, newIndex);
            }
            else {
                host.limitReached = true;
                host.showNotice();
            }
        }
    }

    // add or update stored element
    private void addOrUpdateFeed(Vector _header, Vector _items)throws Exception {
        Thread.currentThread().setPriority(3);

        FeedChannel newChannel;
        byte[] newBytes = null;
        boolean exists = false;

        // Downloads from imageUrl, which parseFeed resets to "" and the handler may fill during the
        // parse.
        newBytes = store.downloadBytes(imageUrl);
        newChannel = new FeedChannel(_header, _items, store.getUrl(), false, true);

        // Find and replace existing version
        for(int i = 0; i < host.feeds.size(); i++) {
            String current = ((FeedChannel)host.feeds.elementAt(i)).source;
            if(current.equals(store.getUrl())) {
                // Reuses the old storage index so the save overwrites that entry instead of taking
                // a new index.
                int oldId = ((FeedChannel)host.feeds.elementAt(i)).id;

                // store new replacement
                newChannel.id = oldId;
                newChannel.enabled = false;
                // Copies the deletable state from the old channel, while enabled is always reset to
                // false here.
                newChannel.deletable = ((FeedChannel)host.feeds.elementAt(i)).deletable;
                store.saveFeedAndImage(newChannel, newBytes, oldId);

                // replace the channel and its bytes in the host
                host.setFeed(newChannel, i);
                host.setImage(newBytes, i);

                exists = true;
                break;
            }
        }

        // store new version
        if(exists == false) {
            // A channel from a new url always gets a new storage index, with no check against
            // feedLimit.
            newChannel.id = store.nextFeedIndex();
            store.saveFeedAndImage(newChannel, newBytes, newChannel.id);

            int newIndex = host.addFeed(newChannel);
            host.setImage(newBytes, newIndex);
        }

        if(host.isShown()) {
            host.repaint();
        }
    }
}
