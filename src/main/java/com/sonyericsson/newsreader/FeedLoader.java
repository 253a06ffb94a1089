package com.sonyericsson.newsreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Handles all input/output, feed downloading, and feed storage
 */
public final class FeedLoader implements Runnable
{
	// -- Various state flags
	public boolean loaded = false;
	public boolean showDownloadOpml = false;

	// -- Canvas and NewsReader instances
	public FeedListScreen canvas;
	private NR_NewsReader reader;
	
	// -- Parser and HTTP I/O objects
	private FeedParser parser;
	private HttpConnection httpConnection;
	private InputStream inputStream;
	private ByteArrayOutputStream buffer;
	
	// -- Buffer for downloaded content
	private byte[] data;
	
	// -- Feed URL to fetch
	private String url;
	
	// -- Fallback label shown for image data
	private String noImageText;
	
	// -- Queue of URLs to process
	private Vector pendingUrls;
	
	// -- HTTP response metadata
	private int responseCode;
	public boolean offline;
	public boolean restart;
	
	// -- Serialized feed and image byte buffers
	private byte[] feedBytes;
	private byte[] imageBytes;
	
	// -- Feed containers
	private FeedChannel feed;
	private FeedChannel pendingFeed;
	
	// -- File I/O objects
	private FileConnection fileConnection;
	private InputStream fileInput;
	private OutputStream fileOutput;
	private Enumeration fileList;
	
	// -- Requested operation flags
	public boolean saveFeed;
	public boolean deleteFeed;
	public boolean saveFeedFileOnly;
	public boolean deleteAll;
	public boolean downloadOpml;
	
	// -- Feed deletion state
	private int feedIndex;
	public int deleteIndex;
	public Vector deleteIndices;
	
	// -- HTTP redirect target
	private String location;
	public boolean failed;
	public boolean streamClosed = false;
	
	// -- Held while the feed list is changed
	private boolean locked;
	
	// -------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------
	
	public FeedLoader(FeedListScreen canvas, NR_NewsReader reader)
	{
		this.canvas = canvas;
		this.reader = reader;
		
		try
		{
			this.parser = new FeedParser(canvas, this);
		}
		catch(Exception e)
		{
			// Parser initialization failure is ignored here
		}
		
		noImageText = "No image";
		offline = false;
		restart = false;
		saveFeed = false;
		deleteFeed = false;
		saveFeedFileOnly = false;
		deleteAll = false;
		failed = false;
	}
	
	/**
	 * Dispatches the currently requested IO operation.
	 */
	public synchronized void run()
	{
		// Run the loader thread just below normal priority.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
		
		try
		{
			Thread.sleep(250);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		streamClosed = false;
		
		// On restart, restore the stored feeds.
		if(restart)
		{
			try
			{
				// A throw here when the reader has already started sends the restore to the
				// predefined feed list instead of the cache.
				if(reader.started)
				{
					Thread.sleep(200);
					throw new Exception("Restart 101");
				}
				
				loadStoredFeeds();
				addEmptyFeed();
				canvas.repaint();
			}
			catch(Exception e)
			{
				try
				{
					// Fall back to the predefined feed list.
					parser.parseBatch(readPreDefined());
					addEmptyFeed();
					canvas.repaint();
				}
				catch(Exception ex)
				{
					try
					{
						// Retry once before giving up on restart preloading.
						parser.parseBatch(readPreDefined());
						addEmptyFeed();
						canvas.repaint();
					}
					catch(Exception laste)
					{
					}
				}
			}
		}
		else if(canvas.importing)
		{
			// Starting an import drops any queued feed URLs.
			pendingUrls = new Vector();
			
			try
			{
				if(!canvas.busy)
				{
					return;
				}
				
				parser.parseEscaped(readOpmlFile(canvas.importFromCursor));
				
				if(!canvas.busy)
				{
					return;
				}
				
				loaded = true;
				
				if(!canvas.commandsReady)
				{
					canvas.clearCommands();
					canvas.addCommand(canvas.cmdOpen);
					canvas.addCommand(canvas.cmdMenu);
				}
			}
			catch(Exception e)
			{
				// OPML import errors map directly to user-visible states.
				e.printStackTrace();
				
				if("memoryFullError".equals(e.getMessage()))
				{
					canvas.memoryFull = true;
				}
				
				if("UnableToReadOpmlFile".equals(e.getMessage()))
				{
					canvas.opmlMissing = true;
				}
				
				canvas.showNotice();
			}
			
			canvas.importing = false;
		}
		else if(downloadOpml)
		{
			try
			{
				if(!canvas.busy)
				{
					return;
				}
				
				parser.parseEscaped(readOnlineOpml());
				System.out.println("IOConnection.run() - downloadOOnlineDirectory - getOnlineOPMLFile() - setting showDownloadOPML = true");
				
				if(!canvas.busy)
				{
					return;
				}
				
				showDownloadOpml = true;
			}
			catch(Exception e)
			{
				// Translate common transport failures into user-visible flags.
				e.printStackTrace();
				
				if("memoryFullError".equals(e.getMessage()))
				{
					canvas.memoryFull = true;
					canvas.showNotice();
				}
				else if("Couldn't open socket".equals(e.getMessage()))
				{
					canvas.invalidUrl = true;
					canvas.showNotice();
				}
				else if(e.getClass().getName().equals("javax.microedition.io.ConnectionNotFoundException"))
				{
					canvas.clearCommands();
					canvas.addCommand(canvas.cmdOpen);
					canvas.addCommand(canvas.cmdMenu);
				}
				else
				{
					canvas.showNotice();
				}
			}
			
			downloadOpml = false;
		}
		else if(saveFeed)
		{
			try
			{
				saveFeedAndImage(pendingFeed, imageBytes, feedIndex);
			}
			catch(Exception e)
			{
				canvas.memoryFull = true;
				canvas.showNotice();
			}
			finally
			{
				saveFeed = false;
			}
		}
		else if(deleteFeed)
		{
			try
			{
				if(deleteIndices != null)
				{
					for(int i = 0; i < deleteIndices.size(); i++)
					{
						deleteFeedFiles(((Integer) deleteIndices.elementAt(i)).intValue());
					}
					
					// Clearing the list makes the next delete request fall back to deleteIndex.
					deleteIndices = null;
				}
				else
				{
					deleteFeedFiles(deleteIndex);
				}
			}
			catch(Exception e)
			{
				System.err.println("Error while running nr_deleteFeed(): ");
				e.printStackTrace();
			}
			finally
			{
				deleteFeed = false;
			}
			
			canvas.repaint();
		}
		else if(deleteAll)
		{
			try
			{
				deleteAllFeeds();
				// An empty list makes the cursor -1. The check below resets cursor and scroll to
				// 0.
				canvas.feedCursor = canvas.feeds.size() - 1;
				
				if(canvas.feedCursor >= canvas.feedRowsPerPage - 1)
				{
					canvas.feedScroll = canvas.feedRowsPerPage - 1;
				}
				else
				{
					canvas.feedScroll = canvas.feedCursor;
				}
				
				// This covers the empty list, where feedCursor is -1.
				if(canvas.feedCursor < 0 || canvas.feedScroll < 0)
				{
					canvas.feedCursor = 0;
					canvas.feedScroll = 0;
				}
				
				if(canvas.feeds.size() == 0)
				{
					canvas.introShown = false;
				}
				else
				{
					canvas.clearCommands();
					canvas.addCommand(canvas.cmdOpen);
					canvas.addCommand(canvas.cmdMenu);
				}
			}
			catch(Exception e)
			{
				// Flag the storage failure for the UI.
				canvas.deleteFailed = true;
				canvas.showNotice();
			}
			finally
			{
				deleteAll = false;
			}
			
			canvas.repaint();
		}
		else if(saveFeedFileOnly)
		{
			try
			{
				writeFeedFile(pendingFeed, feedIndex);
			}
			catch(Exception e)
			{
				canvas.memoryFull = true;
				canvas.showNotice();
			}
			finally
			{
				saveFeedFileOnly = false;
			}
		}
		else
		{
			if(pendingUrls != null && pendingUrls.size() != 0)
			{
				// Download and parse each queued feed sequentially.
				for(int i = 0; i < pendingUrls.size(); i++)
				{
					// Each URL gets a fresh 90 s deadline (90000 ms). The finally block below
					// clears it again.
					canvas.messageDeadline = System.currentTimeMillis() + 90000L;
					
					if(!canvas.busy)
					{
						break;
					}
					
					url = (String) pendingUrls.elementAt(i);
					// The count is 1-based for display, so the first URL shows as 1.
					canvas.fetchedCount = i + 1;
					canvas.currentTitle = (String) pendingUrls.elementAt(i);
					canvas.progress = 0;
					
					try
					{
						if(!canvas.busy)
						{
							return;
						}
						
						// The "More feeds" placeholder is taken off so a new feed lands before it.
						removeEmptyLastFeed();
						fetchFeed();
						
						if(!canvas.busy)
						{
							return;
						}
					}
					catch(Exception e)
					{
						offline = false;
						streamClosed = false;
						
						if(canvas.busy)
						{
							failed = true;
						}
						
						// A closed stream counts as a cancel. It clears the failure and skips the
						// end-of-queue notice and command reset.
						if("Stream closed".equals(e.getMessage()))
						{
							streamClosed = true;
							failed = false;
						}
						else if(e.getClass().getName().equals("javax.microedition.io.ConnectionNotFoundException"))
						{
							failed = false;
							offline = true;
							showDownloadOpml = false;
							loaded = false;
						}
						else if("Couldn't open socket".equals(e.getMessage()) || "".equals(e.getMessage()))
						{
							canvas.invalidUrl = true;
						}
						else if("connectionError".equals(e.getMessage()))
						{
							canvas.noConnection = true;
						}
						else if("memoryFullError".equals(e.getMessage()))
						{
							canvas.memoryFull = true;
						}
						else if("xmlError".equals(e.getMessage()))
						{
							canvas.xmlWrongFormat = true;
						}
						
						// Only a failure on the last queued URL survives to the notice below. With
						// 3 URLs, a failure at i = 1 is cleared because 1 < 2, while a failure at
						// i = 2 stays set. A single-URL queue always keeps its failure.
						if(pendingUrls.size() > 1 && i < pendingUrls.size() - 1)
						{
							failed = false;
						}
					}
					finally
					{
						// The placeholder removed before the fetch is put back whether or not the
						// fetch succeeded.
						addEmptyFeed();
						// A failed fetch leaves no deadline behind for the next load.
						canvas.messageDeadline = 0L;
					}
				}
				
				if(canvas.busy && !streamClosed)
				{
					if(failed)
					{
						offline = false;
						canvas.showNotice();
						failed = false;
					}
					else
					{
					if(canvas.fetchingOne)
					{
						offline = true;
						canvas.fetchingOne = false;
					}
					else if(canvas.fetchingMany)
					{
						canvas.feedCursor = 0;
						canvas.feedScroll = 0;
						canvas.fetchingMany = false;
					}
					else if(canvas.addingUrl)
					{
						// The last element is the "More feeds" placeholder, so size - 2 selects
						// the newest real feed. With 5 entries the cursor becomes 3.
						canvas.feedCursor = canvas.feeds.size() - 2;
						
						// Scroll is capped one below the page height. With 6 rows per page, cursor
						// 8 scrolls to 5 and cursor 3 scrolls to 3.
						if(canvas.feedCursor >= canvas.feedRowsPerPage - 1)
						{
							canvas.feedScroll = canvas.feedRowsPerPage - 1;
						}
						else
						{
							canvas.feedScroll = canvas.feedCursor;
						}
						
						canvas.addingUrl = false;
					}
					
					canvas.clearCommands();
					canvas.addCommand(canvas.cmdOpen);
					canvas.addCommand(canvas.cmdMenu);
					}
				}
			}
			
			canvas.repaint();
		}
		
		// These flags are cleared whichever branch ran, so a stale request never carries into the
		// next run.
		saveFeed = false;
		deleteFeed = false;
		
		// The item view opens after a successful single fetch, or after
		// ConnectionNotFoundException on any fetch.
		if(offline && !streamClosed)
		{
			canvas.state = FeedListScreen.STATE_ITEMS;
			canvas.itemScroll = 0;
			canvas.refreshItems();
			offline = false;
		}
		
		if(showDownloadOpml || loaded)
		{
			canvas.rowScroll = 0;
			canvas.rowCursor = 0;
			canvas.state = FeedListScreen.STATE_IMPORT;
			canvas.clearCommands();
			canvas.addMarkCommand();
			canvas.addCommand(canvas.cmdMenu);
			showDownloadOpml = false;
			loaded = false;
			canvas.repaint();
		}
		
		if(streamClosed)
		{
			streamClosed = false;
		}
		else if(!restart)
		{
			canvas.busy = false;
			streamClosed = false;
		}
		
		canvas.addingUrl = false;
		
		if(!restart)
		{
			// Busy is cleared after every run except a restart. A restart leaves it for the
			// restore path to finish.
			canvas.busy = false;
		}
		
		// The restart flag is reset only after the busy checks above have read it.
		restart = false;
		closeStreams();
	}
	
	// -------------------------------------------------------------------------
	// Internal Methods
	// -------------------------------------------------------------------------
	
	/**
	 * Downloads a feed, follows redirects manually, and forwards the bytes to the parser.
	 */
	private void fetchFeed() throws Exception
	{
		int cursor = 0;
		int count = 0;
		buffer = new ByteArrayOutputStream();
		
		try
		{
			// Start with a default POST request so reader-specific headers can be applied.
			httpConnection = (HttpConnection) Connector.open(url);
			
			try
			{
				if(canvas.busy)
				{
					httpConnection = configureRequest(httpConnection);
				}
				else
				{
					return;
				}
			}
			catch(Exception e)
			{
				// ignore preparation failures here
			}
			
			Thread.sleep(250);
			// Reading the response code sends the POST with the reader headers. Its only use is to
			// pick the redirect target, because the connection is reopened as a plain GET either
			// way.
			responseCode = httpConnection.getResponseCode();
			
			// Follow a small set of common redirect response codes manually.
			if(responseCode == 301 || responseCode == 302 || responseCode == 307)
			{
				location = httpConnection.getHeaderField("Location");
				httpConnection.close();
				httpConnection = (HttpConnection) Connector.open(location);
				httpConnection.setRequestMethod("GET");
			}
			else
			{
				// Otherwise reopen the original URL as a GET request.
				httpConnection.close();
				httpConnection = (HttpConnection) Connector.open(url);
				httpConnection.setRequestMethod("GET");
			}
			
			String domain = httpConnection.getHost();
			
			if(httpConnection.getResponseCode() != 200 && 
				httpConnection.getHeaderField("Location") != null && domain != null)
			{
				// Relative redirects are resolved against the host.
				location = "http://" + domain;
				location = location + httpConnection.getHeaderField("Location");
				httpConnection.close();
				httpConnection = (HttpConnection) Connector.open(location);
				httpConnection.setRequestMethod("GET");
			}
			
			if(canvas.busy)
			{
				inputStream = httpConnection.openInputStream();
			}
			else
			{
				return;
			}
		}
		catch(Exception e)
		{
			// Preserve a few useful exception classes for UI-level error mapping.
			if(e.getClass().getName().equals("javax.microedition.io.ConnectionNotFoundException"))
			{
				throw e;
			}
			else if("Couldn't open socket".equals(e.getMessage()) || "".equals(e.getMessage()))
			{
				throw e;
			}
			else
			{
				throw new Exception("connectionError");
			}
		}
		
		// Copy the downloaded stream into memory before parsing starts.
		if(!canvas.busy)
		{
			return;
		}
		
		while((cursor = inputStream.read()) != -1)
		{
			buffer.write(cursor);
			
			// Check for cancellation after every 10240 bytes.
			if(++count != 10240)
			{
				continue;
			}
			
			count = 0;
			
			if(!canvas.busy)
			{
				break;
			}
		}
		
		inputStream.close();
		httpConnection.close();
		
		// On a cancel, the partial download is dropped without being parsed.
		if(!canvas.busy)
		{
			return;
		}
		
		data = buffer.toByteArray();
		canvas.messageDeadline = 0L;
		
		if(canvas.busy)
		{
			try
			{
				// Parsing happens after the full payload has been collected.
				parser.parseFeed(data);
			}
			catch(Exception e)
			{
				// The parser's own "connectionError" is kept. Any other parse failure reaches
				// run() as "xmlError".
				if("connectionError".equals(e.getMessage()))
				{
					throw new Exception("connectionError");
				}
				else
				{
					throw new Exception("xmlError");
				}
			}
		}
		
		data = null;
	}
	
	/**
	 * Switches the request to POST and applies the reader's identity and locale headers.
	 */
	private HttpConnection configureRequest(HttpConnection connection) throws Exception
	{
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent", reader.userAgent);
		connection.setRequestProperty("Accept-Language", reader.acceptLanguage);
		return connection;
	}
	
	/**
	 * Downloads a generic resource into a byte array.
	 */
	public final byte[] downloadBytes(String url) throws Exception
	{
		try
		{
			int cursor = 0;
			buffer = new ByteArrayOutputStream();
			httpConnection = (HttpConnection) Connector.open(url);
			inputStream = httpConnection.openInputStream();
			
			// Stream the response into a buffer instead of requiring a known content length.
			while((cursor = inputStream.read()) != -1)
			{
				buffer.write(cursor);
			}
			
			inputStream.close();
			httpConnection.close();
			data = buffer.toByteArray();
			
			// Oversized payloads are rejected with a text placeholder.
			if(data.length > 10000)
			{
				data = noImageText.getBytes();
			}
		}
		catch(Exception e)
		{
			data = noImageText.getBytes();
		}
		
		return data;
	}
	
	/**
	 * Reads cached feed and image files from the configured storage path.
	 */
	private void loadStoredFeeds() throws Exception
	{
		int count = 0;
		String name = null;
		String skipped = null;
		buffer = new ByteArrayOutputStream();
		canvas.feeds = new Vector();
		canvas.images = new Vector();
		
		try
		{
			int cursor = 0;
			fileConnection = (FileConnection) Connector.open(reader.storagePath);
			
			if(!fileConnection.exists())
			{
				throw new Exception("Storage path does not exist");
			}
			
			fileList = fileConnection.list("*", true);
			fileConnection.close();
			// Sorting by numeric prefix puts each N.feed next to its N.image. Feed and image
			// vectors are filled in the same order, so they stay index-parallel.
			fileList = sortFileNames(fileList);
			
			// Read cached images and feeds back into the live collections.
			while(fileList.hasMoreElements() && count < reader.feedLimit)
			{
				name = (String) fileList.nextElement();
				buffer = new ByteArrayOutputStream();
				fileConnection = (FileConnection) Connector.open(reader.storagePath + name);
				fileInput = fileConnection.openInputStream();
				
				while((cursor = fileInput.read()) != -1)
				{
					buffer.write(cursor);
				}
				
				fileInput.close();
				byte[] bytes = buffer.toByteArray();
				
				try
				{
					// Cached image files are registered directly; feed files are parsed.
					if(name.endsWith("image") && !name.equals(skipped))
					{
						canvas.addImage(bytes);
					}
					else if(name.endsWith("feed"))
					{
						feed = new FeedChannel(bytes);
						canvas.addFeed(feed);
						
						if(canvas.isShown())
						{
							canvas.repaint();
						}
						
						count++;
					}
				}
				catch(Exception e)
				{
					// A broken cache entry should not abort the rest of the startup restore.
					e.printStackTrace();
					
					// Its logo goes too, read before or after it, so images stays parallel to feeds.
					if(canvas.images.size() > canvas.feeds.size())
					{
						canvas.images.removeElementAt(canvas.images.size() - 1);
					}
					
					// The matching image is skipped only if it is listed after the broken feed. An
					// image listed before it was already dropped above.
					skipped = name.substring(0, name.indexOf(".")) + ".image";
				}
				
				fileConnection.close();
			}
		}
		catch(Exception e)
		{
			// Surface startup cache corruption as a single restore failure.
			e.printStackTrace();
			throw new Exception("Unable to read all images/feeds");
		}
		finally
		{
			fileConnection.close();
			
			if(fileInput != null)
			{
				fileInput.close();
			}
		}
	}
	
	/**
	 * Finds the next id that can be used for a stored feed/image pair.
	 */
	public final int nextFeedIndex()
	{
		String name = null;
		int index = 0;
		// The result is one more than the largest numeric prefix present, so 3.feed, 3.image and
		// 7.feed give 8. A new or empty directory gives 1. Any file with a non-numeric prefix
		// throws and leaves 0.
		int best = 0;
		
		try
		{
			fileConnection = (FileConnection) Connector.open(reader.storagePath);
			
			if(!fileConnection.exists())
			{
				fileConnection.mkdir();
				index = 1;
			}
			else
			{
				fileList = fileConnection.list("*", true);
				
				while(fileList.hasMoreElements())
				{
					name = (String) fileList.nextElement();
					int dot = name.indexOf(".");
					int number = Integer.parseInt(name.substring(0, dot));
					
					if(number > best)
					{
						best = number;
					}
				}
				
				index = best + 1;
			}
			
			fileConnection.close();
		}
		catch(Exception e)
		{
			// leave index equal to zero, will overwrite #0.feed and #0.image
		}
		
		return index;
	}
	
	/**
	 * Sorts cached file names by their numeric prefix.
	 */
	private static Enumeration sortFileNames(Enumeration list)
	{
		Vector sortedList = new Vector();
		Vector listClone = new Vector();
		
		while(list.hasMoreElements())
		{
			listClone.addElement(list.nextElement());
		}
		
		// Names without a dot are dropped. A non-numeric prefix throws NumberFormatException out
		// of this method. Equal prefixes keep their arrival order because the comparison is
		// strict. For example, "10.feed", "2.image", "2.feed" sorts to "2.image", "2.feed",
		// "10.feed".
		while(listClone.size() > 0)
		{
			String a = (String) listClone.elementAt(0);
			listClone.removeElementAt(0);
			String namea = null;
			String nameb = null;
			int ia = 0;
			int ib = 0;
			int index = a.indexOf(".");
			
			// Files are expected to be named like "<number>.feed" or "<number>.image".
			if(index != -1)
			{
				namea = a.substring(0, index);
				ia = Integer.parseInt(namea);
				boolean inserted = false;
				
				for(int i = 0; i < sortedList.size(); i++)
				{
					String b = (String) sortedList.elementAt(i);
					index = b.indexOf(".");
					
					if(index != -1)
					{
						nameb = b.substring(0, index);
						ib = Integer.parseInt(nameb);
						
						// Entries are sorted in ascending numeric order here.
						if(ib > ia)
						{
							sortedList.insertElementAt(a, i);
							inserted = true;
							break;
						}
					}
				}
				
				if(!inserted)
				{
					sortedList.addElement(a);
				}
			}
		}
		
		return sortedList.elements();
	}
	
	/**
	 * Loads the OPML directory from the configured URL or local file.
	 */
	private byte[] readOnlineOpml() throws Exception
	{
		boolean remote = false;
		
		try
		{
			buffer = new ByteArrayOutputStream();
			int cursor = 0;
			
			// Accept either a remote URL or a local OPML path as the configured source.
			if(reader.opmlUrl.startsWith("http://"))
			{
				remote = true;
				httpConnection = (HttpConnection) Connector.open(reader.opmlUrl);
				inputStream = httpConnection.openInputStream();
			}
			else
			{
				fileConnection = (FileConnection) Connector.open(reader.opmlUrl);
				inputStream = fileConnection.openInputStream();
			}
			
			while((cursor = inputStream.read()) != -1)
			{
				buffer.write(cursor);
			}
			
			if(remote)
			{
				httpConnection.close();
			}
			
			data = buffer.toByteArray();
		}
		catch(Exception e)
		{
			// Nothing was read; parseEscaped reports the missing body.
			data = null;
			
			// Differentiate remote OPML failures from local file read failures.
			if(remote)
			{
				if(e.getClass().getName().equals("javax.microedition.io.ConnectionNotFoundException"))
				{
					throw e;
				}
				else
				{
					System.err.println("Error while downloading online OPML Feed:");
					System.err.println(e);
					showDownloadOpml = false;
					
					if(canvas.busy)
					{
						throw new Exception("Couldn't open socket");
					}
				}
			}
			else
			{
				System.err.println("Error while loading local OPML Feed:");
				System.err.println(e);
			}
		}
		
		return data;
	}
	
	/**
	 * Reads the feeds.opml file from the phone or memory stick location.
	 */
	private byte[] readOpmlFile(int index) throws Exception
	{
		String source;
		int cursor = 0;
		
		// Index 0 selects the phone path. Any other index selects a memory stick, chosen by
		// opmlOnCard1.
		if(index == 0)
		{
			source = reader.opmlPath + "feeds.opml";
		}
		else if(canvas.opmlOnCard1)
		{
			source = reader.opmlPathMemStick1 + "feeds.opml";
		}
		else
		{
			source = reader.opmlPathMemStick2 + "feeds.opml";
		}
		
		buffer = new ByteArrayOutputStream();
		
		try
		{
			fileConnection = (FileConnection) Connector.open(source);
			
			if(!fileConnection.exists())
			{
				canvas.showNotice();
				throw new Exception("UnableToReadOpmlFile");
			}
			
			fileInput = fileConnection.openInputStream();
			
			// Copy the OPML file into memory for parsing.
			while((cursor = fileInput.read()) != -1)
			{
				buffer.write(cursor);
			}
			
			fileInput.close();
			return buffer.toByteArray();
		}
		catch(Exception e)
		{
			// Every failure, including a missing file, reaches run() as "UnableToReadOpmlFile",
			// which sets opmlMissing.
			canvas.showNotice();
			throw new Exception("UnableToReadOpmlFile");
		}
	}
	
	/**
	 * Reads an application resource such as a bundled image or XML file.
	 */
	public final byte[] readStoredFile(String filePath) throws Exception
	{
		int cursor = 0;
		buffer = new ByteArrayOutputStream();
		byte[] bytes;
		
		try
		{
			fileConnection = (FileConnection) Connector.open(reader.defaultPath + filePath);
			
			if(fileConnection.exists())
			{
				fileInput = fileConnection.openInputStream();
				
				while((cursor = fileInput.read()) != -1)
				{
					buffer.write(cursor);
				}
				
				fileInput.close();
				bytes = buffer.toByteArray();
			}
			else
			{
				bytes = noImageText.getBytes();
			}
		}
		finally
		{
			if(fileInput != null)
			{
				fileInput.close();
			}
			
			fileConnection.close();
		}
		
		return bytes;
	}
	
	/**
	 * Reads the bundled predefined feed list used by the restart fallback path.
	 */
	private byte[] readPreDefined() throws Exception
	{
		int cursor = 0;
		buffer = new ByteArrayOutputStream();
		
		try
		{
			fileConnection = (FileConnection) Connector.open(reader.defaultPath + "preDefined.xml");
			
			if(!fileConnection.exists())
			{
				throw new Exception("Predefined file does not exist");
			}
			
			fileInput = fileConnection.openInputStream();
			
			while((cursor = fileInput.read()) != -1)
			{
				buffer.write(cursor);
			}
			
			fileInput.close();
			return buffer.toByteArray();
		}
		finally
		{
			if(fileInput != null)
			{
				fileInput.close();
			}
			
			fileConnection.close();
		}
	}
	
	/**
	 * Rewrites only the cached feed file for an already stored feed.
	 */
	private void writeFeedFile(FeedChannel feed, int index) throws Exception
	{
		try
		{
			feedBytes = feed.toBytes();
			fileConnection = (FileConnection) Connector.open(reader.storagePath + index + ".feed");
			
			// Only an existing feed file is rewritten. If the file is missing, nothing is written
			// and no error is raised.
			if(fileConnection.exists())
			{
				fileConnection.truncate(0);
				fileOutput = fileConnection.openOutputStream();
				fileOutput.write(feedBytes);
				fileOutput.close();
			}
		}
		finally
		{
			fileConnection.close();
		}
	}
	
	/**
	 * Persists both the serialized feed and its cached image representation.
	 */
	public final void saveFeedAndImage(FeedChannel feed, byte[] image, int index) throws Exception
	{
		fileConnection = (FileConnection) Connector.open(reader.storagePath);
		
		if(!fileConnection.exists())
		{
			fileConnection.mkdir();
		}
		
		feedBytes = feed.toBytes();
		
		// Refuse the write if the device does not have enough space for this feed pair.
		if(fileConnection.availableSize() < (feedBytes.length + image.length))
		{
			fileConnection.close();
			throw new Exception("memoryFullError");
		}
		
		fileConnection.close();
		fileConnection = (FileConnection) Connector.open(reader.storagePath + index + ".feed");
		
		// Serialized feed data and image data are stored in parallel files.
		if(!fileConnection.exists())
		{
			fileConnection.create();
			fileOutput = fileConnection.openOutputStream();
			fileOutput.write(feedBytes);
			fileOutput.close();
		}
		else
		{
			// Truncating first keeps a shorter payload from leaving old trailing bytes in the
			// file.
			fileConnection.truncate(0);
			fileOutput = fileConnection.openOutputStream();
			fileOutput.write(feedBytes);
			fileOutput.close();
		}
		
		fileConnection.close();
		fileConnection = (FileConnection) Connector.open(reader.storagePath + index + ".image");
		
		if(!fileConnection.exists())
		{
			fileConnection.create();
			fileOutput = fileConnection.openOutputStream();
			fileOutput.write(image);
			fileOutput.close();
			fileConnection.close();
			return;
		}
		else if(image.length > 0)
		{
			fileConnection.truncate(0);
			fileOutput = fileConnection.openOutputStream();
			fileOutput.write(image);
		}
		
		fileOutput.close();
		fileConnection.close();
	}
	
	/**
	 * Deletes one stored feed/image pair or the entire storage directory contents.
	 */
	private void deleteFeedFiles(int index) throws Exception
	{
		// Index -1 deletes every file under the storage path and rethrows on failure. Any other
		// index deletes that one pair and only logs failures.
		if(index != -1)
		{
			try
			{
				// Remove both serialized feed metadata and the cached image file.
				fileConnection = (FileConnection) Connector.open(reader.storagePath + index + ".feed");
				
				if(fileConnection.exists())
				{
					fileConnection.delete();
				}
				
				fileConnection.close();
				fileConnection = (FileConnection) Connector.open(reader.storagePath + index + ".image");
				
				if(fileConnection.exists())
				{
					fileConnection.delete();
				}
				
				fileConnection.close();
			}
			catch(Exception e)
			{
				// Single-feed delete failures are logged but still unwind cleanly.
				e.printStackTrace();
			}
			finally
			{
				if(fileConnection.isOpen())
				{
					fileConnection.close();
				}
				
				fileConnection = null;
			}
			
			return;
		}
		else if(index == -1)
		{
			try
			{
				// Index -1 means "delete every stored file under the storage path".
				fileConnection = (FileConnection) Connector.open(reader.storagePath);
				
				if(fileConnection.exists())
				{
					fileList = fileConnection.list("*", true);
					fileConnection.close();
					
					while(fileList.hasMoreElements())
					{
						String name = (String) fileList.nextElement();
						fileConnection = (FileConnection) Connector.open(reader.storagePath + name);
						
						if(fileConnection.exists())
						{
							fileConnection.delete();
						}
						
						fileConnection.close();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new Exception("Unable to delete all files: " + e);
			}
			finally
			{
				fileConnection.close();
			}
			
			return;
		}
	}
	
	/**
	 * Deletes every deletable feed and its files.
	 */
	private void deleteAllFeeds() throws Exception
	{
		int id = 0;
		
		// Delete from the end backwards so shifting array indices do not corrupt later deletions.
		for(int i = canvas.feeds.size() - 1; i >= 0; i--)
		{
			feed = (FeedChannel) canvas.feeds.elementAt(i);
			id = feed.id;
			
			// Feeds that are not deletable are kept along with their files.
			if(feed.deletable)
			{
				try
				{
					fileConnection = (FileConnection) Connector.open(reader.storagePath + id + ".feed");
					
					if(fileConnection.exists())
					{
						fileConnection.delete();
					}
					
					fileConnection.close();
					fileConnection = (FileConnection) Connector.open(reader.storagePath + id + ".image");
					
					if(fileConnection.exists())
					{
						fileConnection.delete();
					}
					
					fileConnection.close();
					canvas.feeds.removeElementAt(i);
					canvas.images.removeElementAt(i);
					canvas.repaint();
				}
				catch(Exception e)
				{
					System.err.println("ERROR (emulation bug): Could not delete feed: " + feed.title);
				}
			}
		}
		
		canvas.repaint();
	}
	
	/**
	 * Waits until no other thread holds the feed list, then holds it.
	 */
	public final synchronized void lock()
	{
		// run() is synchronized on this same object, so a caller of lock() also waits while a run
		// is in progress. Interrupts are ignored and the loop checks the flag again.
		while(locked)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
			}
		}
		
		locked = true;
	}
	
	/**
	 * Releases the feed list and wakes the threads waiting for it.
	 */
	public final synchronized void unlock()
	{
		locked = false;
		notifyAll();
	}
	
	/**
	 * Stores a feed/image pair to be saved on the loader thread.
	 */
	public final void setPendingSave(FeedChannel feed, byte[] image, int index)
	{
		pendingFeed = feed;
		imageBytes = image;
		feedIndex = index;
	}
	
	/**
	 * Stores a feed for delayed file-only persistence.
	 */
	public final void setPendingFeed(FeedChannel feed, int index)
	{
		pendingFeed = feed;
		feedIndex = index;
	}
	
	/**
	 * Stores the queue of remote feed URLs that the loader should process.
	 */
	public final void setPendingUrls(Vector urls)
	{
		pendingUrls = urls;
	}
	
	/**
	 * Returns the most recently requested feed URL for debugging or loading UI state.
	 */
	public final String getUrl()
	{
		// Before any fetch has set a URL, this returns the fallback text.
		return url != null ? url : "No valid URL";
	}
	
	/**
	 * Closes all HTTP and file resources owned by the loader.
	 */
	public final void closeStreams()
	{
		try
		{
			if(httpConnection != null)
			{
				httpConnection.close();
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			if(inputStream != null)
			{
				inputStream.close();
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			if(buffer != null)
			{
				buffer.close();
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			if(fileConnection != null)
			{
				fileConnection.close();
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			if(fileInput != null)
			{
				fileInput.close();
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			if(fileOutput != null)
			{
				fileOutput.close();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Adds the given feeds through the parser and ends the active load.
	 */
	public final void loadOpml(Vector feeds)
	{
		// The placeholder is removed before adding and appended after, so it stays last.
		removeEmptyLastFeed();
		parser.addPairs(feeds);
		addEmptyFeed();
		canvas.busy = false;
		canvas.hideNotify();
	}
	
	/**
	 * Removes the trailing empty placeholder feed, if present.
	 */
	public final void removeEmptyLastFeed()
	{
		FeedChannel temp = null;
		
		if(canvas.feeds.size() > 0 && canvas.feeds.elementAt(canvas.feeds.size() - 1) != null)
		{
			temp = (FeedChannel) canvas.feeds.elementAt(canvas.feeds.size() - 1);
			
			// The placeholder is recognized by its blank source.
			if(temp.source.trim().equals(""))
			{
				canvas.feeds.removeElementAt(canvas.feeds.size() - 1);
			}
		}
	}
	
	/**
	 * Appends an empty placeholder feed unless the last feed is already empty.
	 */
	public final void addEmptyFeed()
	{
		FeedChannel temp = null;
		
		// An empty list gets no placeholder.
		if(canvas.feeds.size() <= 0 || canvas.feeds.elementAt(canvas.feeds.size() - 1) == null)
		{
			return;
		}
		
		temp = (FeedChannel) canvas.feeds.elementAt(canvas.feeds.size() - 1);
		
		if(!temp.source.trim().equals(""))
		{
			temp = new FeedChannel(canvas.lastTitle, "", false, false);
			canvas.feeds.addElement(temp);
		}
	}
	
	/**
	 * Checks whether a filesystem path currently exists.
	 */
	public static boolean fileExists(String href)
	{
		boolean exists = false;

		try
		{
			// Only IOException is caught here. It is reported as false.
			FileConnection connection = (FileConnection) Connector.open(href);

			if(connection.exists())
			{
				exists = true;
			}

			connection.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return exists;
	}
}
