package com.sonyericsson.newsreader;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for feed documents. The flags of the store select whether
 * a batch file, an OPML file or an RSS/Atom feed is parsed.
 */
public final class FeedXmlHandler extends DefaultHandler {
	/**
	 * The store's inBatch, loading and readingOutlines flags are read on every callback, in that
	 * order of priority. Its titles, entries, items, feedItems and pending vectors receive the
	 * parsed results, so the flags must be set before parsing starts.
	 */
	private FeedParser store;
	private boolean inImage;
	private boolean inItem;
	private String currentTag;
	private boolean readingText;
	private String textValue;
	/**
	 * These are matched against qName by exact string equality, so prefixed names such as
	 * "dc:date" only match when the document uses that exact prefix.
	 */
	private Vector channelTags;		// Main tags to look for when parsing XML
	private Vector itemTags;		// Tags indicating new item
	private Vector currentItem;		// Temporary structure to hold all the
									// information of a feed item
	private boolean inBatchFeed;		// Indicates if currently inside a feed of a batch file
	private Vector currentBatchFeed;	// Holds all the data of a feed

	private String currentBatchField;// Store data during handling of batch file
	/**
	 * Starts at zero and is only ever increased, once per folder outline, so each folder gets its
	 * own number; reset puts it back to zero.
	 */
	public int	groupCount;			// Folders so far; each takes the count as its group
	private Vector openGroups;		// Group numbers of the outlines still open
	/**
	 * Gives each OpmlEntry built from an OPML outline a consecutive index, in document order, across
	 * folders and feeds alike.
	 */
	public int	itemIndex;			// Indicates index of item being handled
	
	/**
	 * Constructor.
	 * @param store - The target which the handler performs callbacks to
	 * once the entity is parsed and ready for insertion or storage.
	 */
	public FeedXmlHandler(FeedParser store) {
		super();
		this.store = store;
		this.inImage = false;
		this.inItem = false;
		this.readingText = false;
		this.inBatchFeed = false;
		currentTag = "";
		textValue = "";
		currentBatchField = "";
		this.openGroups = new Vector();
		this.channelTags = new Vector();
		this.channelTags.addElement("title");
		this.channelTags.addElement("link");
		this.channelTags.addElement("description");
		this.channelTags.addElement("info");
		this.channelTags.addElement("language");
		this.channelTags.addElement("dc:language");
		this.channelTags.addElement("feed");	// Atom
		this.channelTags.addElement("lastBuildDate");
		this.channelTags.addElement("dc:date");	// RDF
		this.channelTags.addElement("modified");	// Atom
		this.channelTags.addElement("copyright");
		this.channelTags.addElement("dc:rights");	// RDF
		this.itemTags = new Vector();
		this.itemTags.addElement("title");
		this.itemTags.addElement("link");
		this.itemTags.addElement("description");
		this.itemTags.addElement("content"); // Atom
		this.itemTags.addElement("pubDate");
		this.itemTags.addElement("dc:date");
		this.itemTags.addElement("modified");	// Atom
	}
	
	/**
	 * Resets all flags and XML specific values, could be used when
	 * reusing an instance for faster parsing.
	 */
	public final void reset() {
		// Clears the parsing state and the OPML counters but keeps the tag lists. The store's
		// collected vectors are not emptied.
		this.inImage = false;
		this.inItem = false;
		this.readingText = false;
		this.inBatchFeed = false;
		currentTag = "";
		textValue = "";
		currentBatchField = "";
		groupCount = 0;
		itemIndex = 0;
		openGroups.removeAllElements();
	}
	
	/**
	 * Collects tag names and attributes into the store, depending on
	 * its parsing mode.
	 */
	public final void startElement(String namespaceURI,
			String localName,
			String qName,
			Attributes atts) throws SAXException {
		// Handling of Batchfile
		if (store.inBatch) {
			// In batch feed
			if (inBatchFeed) {
				// Only these four child elements of a batch feed are recorded; any other child is
				// ignored.
				if (qName.equals("title")) {
					readingText = true;
					currentBatchField = "title";
				}
				else if (qName.equals("url")) {
					readingText = true;
					currentBatchField = "url";
				}
				else if (qName.equals("image")) {
					readingText = true;
					currentBatchField = "image";
				}
				else if (qName.equals("deletable")) {
					readingText = true;
					currentBatchField = "deletable";
				}
			}
			// Waiting for the next feed
			else {
				// Begins collecting a new batch feed. Nested feed elements inside it are not
				// treated as new feeds while inBatchFeed is set.
				if (qName.equals("feed")) {
					currentBatchFeed = new Vector();
					inBatchFeed = true;
				}
			}
		}
		// Handling of OPML import
		else if (store.loading) {
			// startsWith also accepts element names that merely begin with "outline". Outlines
			// without xmlUrl (folders) are skipped, so titles and entries stay paired index for
			// index.
			if (qName.startsWith("outline") && atts.getValue("xmlUrl") != null) {
				store.titles.addElement(atts.getValue("text"));
				store.entries.addElement(atts.getValue("xmlUrl"));
			}
		}
		// Handling of OPML outlines
		else if (store.readingOutlines) {
				// Folders and feeds go into store.items in document order.
				handleOutline(qName, atts);
			}
		else {
			if (inImage) {
				if (qName.equals("url")) {
					readingText = true;
					currentTag = "imageURL";
				}
			}
			else if (inItem) {
				// Check if this tag is of any interest
				for (int i = 0; i < itemTags.size(); i++){
					if (qName.equals(itemTags.elementAt(i))) {
						readingText = true;
						currentTag = (String)itemTags.elementAt(i);
						
						// Handle special tags with extra attributes
						if (qName.equals("link")) {
							// Atom-style links carry their target in href and have no text
							// content. The text read is therefore turned off, and only a
							// rel="alternate" link, or one with href and no rel, is stored. A
							// link with neither keeps text reading on, as in RSS.
							if (atts.getValue("rel") != null || atts.getValue("href") != null) {
								if (atts.getValue("rel") == null || atts.getValue("rel").equals("alternate"))
									currentItem.addElement(currentTag + ":"
											+ atts.getValue("href"));
								readingText = false;
								currentTag = "";
							}
						}
						// Stops the scan at the first matching tag; the item tag list has no
						// duplicates, so no later entry could match anyway.
						return;
					}
				}
			}
			else {
				if (qName.equals("image")) {
					// An image given by attribute has no child url, so inImage is not set and a
					// later url tag is read as a channel tag.
					if (atts.getValue("rdf:resource") != null) {	// RSS 1.0
						store.imageUrl = atts.getValue("rdf:resource");
						return;
					} else if (atts.getValue("rdf:about") != null) { // RDF
						store.imageUrl = atts.getValue("rdf:about");
						return;
					}
					else {
						inImage = true;
					}
				}
				else if (qName.equals("item") || qName.equals("entry")) { // entry -- Atom
					currentItem = new Vector();
					inItem = true;
				}
				else {
					// Check if this tag is of any interest
					for (int i = 0; i < channelTags.size(); i++){
						if (qName.equals(channelTags.elementAt(i))) {
							readingText = true;
							currentTag = (String)channelTags.elementAt(i);

							// Handle special tags with extra attributes
							if ((qName.equals("link") && (atts.getValue("rel") != null || atts.getValue("href") != null))
									|| qName.equals("feed")) {
								if (qName.equals("link")) {
									if (atts.getValue("rel") == null || atts.getValue("rel").equals("alternate"))
										store.titles.addElement(currentTag + ":"
												+ atts.getValue("href"));
								} else if (atts.getValue("xml:lang") != null) { // feed -- Atom
									store.titles.addElement("language:"
											+ atts.getValue("xml:lang"));
								}
								readingText = false;
								currentTag = "";
							}
							return;
						}
					}	
				}
			}
		}
	}
	
	/**
	 * Will handle callback for parsing an outline tag of an OPML file.
	 */
	private void handleOutline(String qName, Attributes atts) {
		if (qName.startsWith("outline")) {
			// Outline without xmlUrl is a folder
			if (atts.getValue("xmlUrl") == null) {
				// groupCount is increased before the folder is built, so the first folder gets group
				// 1. Its standalone argument (groupCount == 0) is therefore false, while feeds outside
				// any folder get group 0 and true; a feed gets the group of the folder it is in.
				groupCount++;
				OpmlEntry tempItem = new OpmlEntry(itemIndex, atts.getValue("text"),
						null, groupCount, true,
						(groupCount == 0), false, false, false);
				store.items.addElement(tempItem);
				itemIndex++;
				openGroups.addElement(new Integer(groupCount));
			}
			// Outline with xmlUrl is a feed
			else if (atts.getValue("xmlUrl") != null) {
				int group = openGroups.isEmpty() ? 0 : ((Integer) openGroups.lastElement()).intValue();
				OpmlEntry tempItem = new OpmlEntry(itemIndex, atts.getValue("text"),
						atts.getValue("xmlUrl"), group, false,
						(group == 0), false, false, false);
				store.items.addElement(tempItem);
				itemIndex++;
				openGroups.addElement(new Integer(group));
			}
		}
	}
	
	public final void characters(char[] ch, int start, int length) {
		// The parser may split a text into several chunks, for example around an entity, so
		// the chunks are collected here and stored when the element ends.
		if (readingText)
			textValue += new String(ch, start, length);
	}

	private void storeText() {
    	// Stores the text collected since the tag opened; readingText is cleared here.
    	if (readingText) {
    		// Handle batchfile
    		if (store.inBatch) {
    			// Each field is stored as "name:value", for example "url:" followed by the text.
    			// Readers split on the first colon.
    			currentBatchFeed.addElement(currentBatchField + ":" + textValue);
    			readingText = false;
    		}
    		else {
    			// Clean the text
    			textValue = store.cleanText(textValue);
    			// Special conditions
    			if (currentTag.equals("imageURL"))
    				store.imageUrl = textValue;
    			if (inItem)
    				currentItem.addElement(currentTag + ":" + textValue);
    			else
    				store.titles.addElement(currentTag + ":" + textValue);
				readingText = false;
				currentTag = "";
    		}
    	}
    	textValue = "";
    }

	/**
	 * Callback routine which handles the termination of tags
	 */
	public final void endElement(String namespaceURI, String localName, String qName) {
		storeText();
		if (store.inBatch) {
			if (qName.equals("feed")) {
				// The whole field list of the feed is queued only when its closing tag arrives.
				// Fields are in the order they appeared and may be absent.
				store.pending.addElement(currentBatchFeed);
				inBatchFeed = false;
			}
		}
		else {		
			if (store.readingOutlines && !store.loading && qName.startsWith("outline"))
				openGroups.removeElementAt(openGroups.size() - 1);
			if (qName.equals("image"))
				inImage = false;
			else if (qName.equals("item") || qName.equals("entry")) { // entry -- Atom
				// An item or entry reaches store.feedItems only on its closing tag, even when it holds
				// no recognised fields.
				store.feedItems.addElement(currentItem);
				inItem = false;
			}
		}
	}
}
