/*
 * Reads settings from properties.xml into public fields at construction, picking the device or
 * emulator path from the EMULATE application property, then builds the feed list screen that
 * startApp shows. An anonymous SAX handler maps each element's trimmed text onto a field by tag
 * name. saveMicroLocale rewrites only the micro_locale element of the same file in place, padding
 * with spaces when the new text is shorter. The lifecycle callbacks track the paused flag and show
 * the screen, and exitApp ends the MIDlet.
 */
package com.sonyericsson.newsreader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NR_NewsReader extends MIDlet {
    private Display display;
    public FeedListScreen screen;
    
    // Properties
    public  String  microLocale;
    public	boolean	started;
    public	boolean	paused;
	/**
	 * These fields are filled by loadProperties; any element absent from the file leaves its field
	 * at the Java default (null, 0 or false).
	 */
	public	String	languageSet;
	public	String	defaultPath;
	public	String	storagePath;
	public	String	opmlPath;
	public	String	opmlPathMemStick1;
	public	String	opmlPathMemStick2;
	public	String	opmlUrl;
	public	String	userAgent;
	public	String	acceptLanguage;
	public	int	feedLimit;
	public	boolean userSetLang;
	public	boolean userSetStandby;
	
    public NR_NewsReader() {
        display = Display.getDisplay(this);
        
        // The EMULATE attribute must be present in the descriptor; only the exact value "true"
        // selects the emulator path.
        if(getAppProperty("EMULATE").compareTo("true") == 0)
			EmulationConfig.emulate = true;
		else
			EmulationConfig.emulate = false;
		
		// Any exception while reading or parsing makes loadProperties return silently, so fields
		// set before the failure keep their values and the rest keep defaults.
		loadProperties();
		
		System.out.println("--------------------");
		System.out.println("PROPERTIES.XML");
		
		System.out.println(" languageSet:       " + languageSet);
		System.out.println(" feedLimit:         " + feedLimit);
		System.out.println(" defaultPath:       " + defaultPath);
		System.out.println(" storagePath:       " + storagePath);
		System.out.println(" opmlPath:          " + opmlPath);
		System.out.println(" opmlPathMemStick1: " + opmlPathMemStick1);
		System.out.println(" opmlPathMemStick2: " + opmlPathMemStick2);
		System.out.println(" userAgent:         " + userAgent);
		System.out.println(" acceptLanguage:    " + acceptLanguage);
		System.out.println(" microLocale:       " + microLocale);
		System.out.println(" opmlUrl:           " + opmlUrl);
		System.out.println(" user_set_lang:     " + userSetLang);
		System.out.println(" user_set_standby:  " + userSetStandby);
		
		System.out.println("--------------------");			
		
		started = false;

		screen = new FeedListScreen(display, this);
    }

    private void loadProperties() {
		String properties;
		// saveMicroLocale builds the same two paths, so a change here must be made there too.
		properties = "file:///javaapp:/rss/properties.xml";
		
		if(EmulationConfig.emulate)
			properties = "file:///javaapp/properties.xml";

		SAXParserFactory factory;
		DefaultHandler xHandler;

		try {
			factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			// The instance initializer runs when the handler is created, so tags and text are
			// ready before parsing starts.
			xHandler = new DefaultHandler() {
				private Stack tags;
				private StringBuffer text;
				//Outer instance reference
				private NR_NewsReader owner;
				{
					owner = NR_NewsReader.this;
					tags = new Stack();
					text = new StringBuffer();
				}

				public final void startElement(String ns, String lname, String qname,
						Attributes attrs) throws SAXException {
					
					// No endElement override exists, so names are never popped and peek always
					// returns the most recently opened element.
					tags.push(qname);
					text.setLength(0);
				}

				public final void characters(char[] ch, int st, int len)
						throws SAXException {

					String tName;
					// Each call assigns the whole text joined so far, so the last call for an
					// element sets the field to the complete value; whitespace-only text is
					// skipped.
					String content = text.append(ch, st, len).toString().trim();
					
					if (content.length() > 0) {
						// SAX may split one text node across several characters() calls; the
						// chunks are joined since the element opened, so the whole text is kept.
						tName = (String) tags.peek();

						if (tName.equals("default_path")) {
							owner.defaultPath = content;
						}
						else if (tName.equals("storage_path")) {
							owner. storagePath = content;
						}
						else if (tName.equals("accept_language")) {
							owner. acceptLanguage = content;
						}
						else if (tName.equals("user_agent")) {
							owner. userAgent = content;
						}
						else if (tName.equals("opml_path")) {
							owner. opmlPath = content;
						}
						else if (tName.equals("opml_path_mem_stick_1")) {
							owner. opmlPathMemStick1 = content;
						}
						else if (tName.equals("opml_path_mem_stick_2")) {
							owner. opmlPathMemStick2 = content;
						}
						else if (tName.equals("feed_limit")) {
							// A non-numeric value throws NumberFormatException, which ends the
							// whole parse in loadProperties; "20" gives 20.
							owner.feedLimit = Integer.parseInt( content );
						}
						else if (tName.equals("language_set")) {
							owner.languageSet = content;
						}
						else if (tName.equals("app_store")) {
							// ignored
						}
						else if (tName.equals("micro_locale")) {
							owner.microLocale = content;
						}
						else if (tName.equals("opml_url")) {
							owner.opmlUrl = content;
						}
						else if (tName.equals("user_set_lang")) {
							// Case-insensitive: "TRUE" or "True" gives true, any other text gives
							// false.
							if(content.toLowerCase().equals("true"))
								owner.userSetLang = true;
							else
								owner.userSetLang = false;
						}
						else if (tName.equals("user_set_standby")) {
							if(content.toLowerCase().equals("true"))
								owner.userSetStandby = true;
							else
								owner.userSetStandby = false;
						}
					}
				}
			};

			FileConnection fconn = (FileConnection)Connector.open(properties);
			InputStream is = fconn.openInputStream();
			
			saxParser.parse(is, xHandler);
			is.close();
			fconn.close();
		} catch (Exception e) {
			return;
		}
	}
    
    public final void	saveMicroLocale(){
    	String  properties;
    	FileConnection fconn;
    	
    	properties = "file:///javaapp:/rss/properties.xml";
    	if(EmulationConfig.emulate)
    		properties = "file:///javaapp/properties.xml";

    	// If reading fails, bytes stays empty, replaceElement then throws, and the method returns
    	// without writing.
    	byte[] bytes = new byte[0];
    	
		try{
			fconn = (FileConnection)Connector.open(properties);
			bytes = new byte[(int)fconn.fileSize()];
			
			InputStream is = fconn.openInputStream();
			new DataInputStream(is).readFully(bytes);
			is.close();
			fconn.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	
    	String content = new String(bytes);
    	try {
    		content = replaceElement( "micro_locale", microLocale, content );
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		return;
    	}
    	
    	try {
    		
    		fconn = (FileConnection)Connector.open(properties);
    		
    		bytes = content.getBytes();
    		
    		long bytes_available = fconn.availableSize();
    		long fsize = fconn.fileSize();
    		
    		// When free space is not larger than the new content, nothing is written and the file
    		// is left unchanged.
    		if(bytes_available > bytes.length){
    			OutputStream os = fconn.openOutputStream();
        		os.write( bytes );
        		
        		// pad with spaces over the remainder of the old, longer content
        		if( fsize > bytes.length ){
        			// For example, a 500-byte file and 497 bytes of new content give 3 trailing
        			// spaces, so the file keeps its 500-byte length.
        			int rest = (int)(fsize - bytes.length);
        			
        			bytes = " ".getBytes();
        			
        			while(rest > 0){
        				os.write( bytes );
        				rest -= bytes.length;
        			}
        		}
        		
        		os.close();
    		}
    		
    		fconn.close();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	
	}

	public final void startApp() {
		paused = false;
		// Runs on first start and on each resume after pauseApp, showing the same screen instance
		// each time.
		display.setCurrent(screen);
    }

    /**
     * Open URL using registered platform handler, e.g. Browser.
     * @param url to open
     */
     public final void openUrl(String url)
     {
     	try {
     		// Any failure, such as no handler for the URL, is swallowed, so the call then has no
     		// visible effect.
     		platformRequest(url);
     	} catch (Exception e) {
     		// ignored
     	}
     }

    public final void pauseApp() {
    	paused = true;
    }

    public final void destroyApp(boolean unconditional) {
    	
    }

    public final void exitApp() {
        this.notifyDestroyed();
    }
    
    
    /**
     * Replaces the text between the first start tag and the first end tag of the element with
     * data, inserted as given. For "<a><micro_locale>en</micro_locale></a>" and "sv": pos is 3 +
     * 14 = 17, the end tag is at 19, giving "<a><micro_locale>sv</micro_locale></a>". If a tag is
     * missing, substring throws.
     */
    private static String replaceElement( String tag, String data, String strXML ) {
		String tagStart;
		String tagEnd;
		int len;
		int pos;
		
		tagStart = "<" + tag + ">";
		tagEnd = "</" + tag + ">";
		
		len = tagStart.length();
		
		pos = strXML.indexOf( tagStart );
		pos += len;
		
		// len is reused here to hold the end tag's index, not a length.
		len = strXML.indexOf( tagEnd );
		
		String strNew = strXML.substring(0, pos ) + data + strXML.substring( len, strXML.length() );
		
		return strNew;
	}

}
