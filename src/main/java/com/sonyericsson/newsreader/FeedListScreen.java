/*
 * Runs the reader's whole canvas UI as a state machine. The int state picks what paint draws and
 * how keyPressed and commandAction react, while prevState records the screen that a menu, prompt,
 * info box or notice was opened over, so paint can draw it underneath and Back can return to it.
 * Keys mostly turn into commandAction calls, which change state, swap soft keys through
 * clearCommands and the add helpers, and start background work by setting flags on a FeedLoader
 * and running it on a new Thread. Public methods such as addFeed, setFeed, addImage, setImage and
 * showNotice let other objects update the shared feeds and images vectors, which are indexed in
 * step, and raise notices. A Timer started by showNotify and stopped by hideNotify calls tick to
 * drive marquees, the loading overlay and its timeout, and the ticker runs on its own 50 ms
 * schedule.
 */
package com.sonyericsson.newsreader;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

// The main UI of the reader. Handles all screens, input, loading and menus.
public final class FeedListScreen extends GameCanvas implements CommandListener {
    // Screen states.
    private static int STATE_FEEDS = 1;
    /**
     * State values are compared with == against state and prevState, so each must stay distinct.
     */
    public static int STATE_ITEMS = 2;
    /**
     * STATE_ITEM_TEXT is the article view drawn by paintItemText; its keys page through the body
     * or step to the neighbouring item.
     */
    private static int STATE_ITEM_TEXT = 3;
    /**
     * STATE_MENU draws a popup over the screen in prevState. Which menu appears, and which cursor
     * applies (mainCursor, importCursor or itemsMenuCursor), is chosen from prevState in paint,
     * keyPressed and commandAction alike.
     */
    private static int STATE_MENU = 4;
    /**
     * STATE_UPDATE, STATE_DELETE, STATE_MARK, STATE_SORT, STATE_IMPORT_FROM and STATE_LANGUAGE are
     * submenus drawn by drawSubMenu beside a shaded main or import menu, and Back from each of
     * them returns to STATE_MENU.
     */
    private static int STATE_UPDATE = 5;
    /**
     * In STATE_URL_INPUT the display shows urlBox rather than the canvas; its two commands are
     * added to the TextBox, and clearCommands removes them again.
     */
    private static int STATE_URL_INPUT = 6;
    private static int STATE_DELETE = 8;
    /**
     * STATE_DELETE_PROMPT is the delete prompt with Yes and No commands. Key code -8 opens it
     * from the feed list, the item list or the article.
     */
    private static int STATE_DELETE_PROMPT = 9;
    /**
     * STATE_IMPORT_FROM is reached only when checkOpml finds feeds.opml on a root; otherwise main
     * menu entry 4 starts the import at once.
     */
    private static int STATE_IMPORT_FROM = 10;
    /**
     * STATE_INFO shows textLines built by buildFeedInfo or buildItemInfo in a box of eight lines
     * that scrolls line by line.
     */
    private static int STATE_INFO = 11;
    private static int STATE_LANGUAGE = 12;
    /**
     * STATE_TEXT_VIEW shows textLines from wrapTextView. With no feeds, paintFeeds also uses this
     * state for the intro help.
     */
    private static int STATE_TEXT_VIEW = 13;
    /**
     * STATE_NOTICE shows the text built by showNotice until Continue is chosen.
     */
    private static int STATE_NOTICE = 14;
    /**
     * STATE_IMPORT is the import list of OPML rows. STATE_ADD_PROMPT is the prompt shown over it
     * before importing on back.
     */
    public static int STATE_IMPORT = 15;
    public static int STATE_SORT = 16;
    public static int STATE_ADD_PROMPT = 17;
    /**
     * STATE_TICKER is the full-screen ticker, driven by its own 50 ms timer.
     */
    public static int STATE_TICKER = 18;
    /**
     * STATE_MARK offers clearing or setting every mark before entering STATE_FEED_SELECT or
     * STATE_ITEM_SELECT.
     */
    public static int STATE_MARK = 19;
    // Picker states
    public static int STATE_FEED_SELECT = 20;
    /**
     * In both picker states the list is drawn inside an inset frame with check boxes, and cmdMark
     * or cmdUnmark flips the row under the cursor.
     */
    public static int STATE_ITEM_SELECT = 21;
    /**
     * Feed title scrolled through the loading overlay; null leaves the overlay without a title.
     */
    public String currentTitle;
    public String textAddMarked;
    /**
     * Import list rows as shown: standalone entries, group headers, and the children of expanded
     * groups. It holds the same OpmlEntry objects as allRows, so a check made through one list
     * shows in the other, and rebuildVisibleRows regenerates it after each change.
     */
    public Vector visibleRows = new Vector();
    /**
     * Every OPML entry of the import list, in the order the last sort left; rowCursor indexes
     * visibleRows, not this list.
     */
    public Vector allRows = new Vector();
    /**
     * Scratch keys for prepareSort. sortIndices holds, as strings, the allRows position of each
     * title and is permuted together with it.
     */
    Vector sortTitles = new Vector();
    Vector sortIndices = new Vector();
    /**
     * Localized name of the final feed entry; paintFeeds draws that entry only when its title
     * equals this string.
     */
    public String lastTitle;
    /**
     * Width in pixels of the moving fill in paintProgress, cycling from 0 to 63 by one per paint.
     */
    public int progress = 0;
    /**
     * A row of identical translucent ARGB pixels that drawRGB blends over an inactive menu. With
     * scanlength 0 every row of the rectangle reuses the same entries, so 256 entries cover any
     * height for widths up to 256.
     */
    private int[] dialogShade = new int[256];
    /**
     * Same trick as dialogShade, for the 6-pixel-wide scroll bar track.
     */
    private int[] scrollShade = new int[256];
    public NR_NewsReader midlet;
    /**
     * Working reference reassigned by most handlers and by the paintFeeds loop, so after a repaint
     * it holds the last feed drawn; handlers that need the feed under the cursor fetch it from
     * feeds again first.
     */
    private FeedChannel currentFeed;
    /**
     * One Runnable that successive threads run in turn: callers set its flags and pending data,
     * then start a new Thread on it. Several paths first replace it with a freshly created
     * FeedLoader.
     */
    public FeedLoader loader;
    /**
     * Used here for setLanguage; wrapText is called statically on FeedNavigator.
     */
    private FeedNavigator navigator;
    private Thread loaderThread;
    private Thread iconThread;
    // Timers for marquee scrolling titles.
    private Timer scrollTimer;
    /**
     * Task of scrollTimer. showNotify starts a timer only while scrollTimer is null, and
     * hideNotify cancels and clears both.
     */
    private TimerTask scrollTask;
    private Display display;
    private TextBox urlBox;
    /**
     * Maximum number of real feeds. Comparisons use feeds.size() - 1, because the last entry of
     * feeds opens the feed download rather than being a feed of its own.
     */
    public int feedLimit;
    // Buttons/commands for user actions.
    public Command cmdOpen;
    public Command cmdOpenUrl;
    public Command cmdAddUrl;
    public Command cmdBack;
    public Command cmdYes;
    public Command cmdNo;
    public Command cmdStop;
    public Command cmdMenu;
    public Command cmdContinue;
    public Command cmdHelp;
    public Command cmdImport;
    public Command cmdBackInput;
    /**
     * Command with a blank label, added ahead of Stop or Back while loading and in the text boxes.
     */
    public Command cmdSpacer;
    public Command cmdMark;
    public Command cmdUnmark;
    /**
     * FeedChannel entries of the feed list; the last element is the entry that starts the OPML
     * download. setFeed can leave null gaps, which paintFeeds skips.
     */
    public Vector feeds;
    /**
     * Item rows of the open feed, the same Vector object as currentFeed.items. Each row is a
     * Vector: 0 title, 1 link, 2 text, 3 date, 4 "Unread" or "Read"; a single space marks an empty
     * field.
     */
    public Vector items;
    /**
     * One flag per item row, recreated with items.size() entries when a select mode starts.
     * deleteCheckedItems and the mark loops index it together with items, so its length must match
     * the item count.
     */
    public boolean[] itemChecked;
    /**
     * Header logo per feed, indexed like feeds. Removing a feed also removes the same index here,
     * and setImage pads the vector with placeholderImage.
     */
    public Vector images;
    private Vector row;
    /**
     * Line buffer shared by the info box, text view, notice and prompts. Each builder replaces it,
     * so the box on screen draws whatever was built last.
     */
    private Vector textLines;
    public Vector mainMenu;
    public Vector updateMenu;
    public Vector deleteMenu;
    /**
     * Entries 0 mark, 1 delete, 2 item info, 3 open link, matched by itemsMenuCursor in
     * commandAction.
     */
    public Vector itemsMenu;
    /**
     * Entries 0 import checked rows, 1 sort, 2 check all, 3 uncheck all, 4 help text, matched by
     * importCursor.
     */
    public Vector importMenu;
    public Vector sortMenu;
    public Vector importFromMenu;
    public Vector languageMenu;
    /**
     * Entry 0 clears all marks and entry 1 sets them all, before a select mode opens.
     */
    public Vector markMenu;
    /**
     * Entries 0 update marked feeds, 1 delete marked feeds, 2 mark all, 3 unmark all, 4 feed info,
     * 5 help; read with mainCursor.
     */
    public Vector feedMarkMenu;
    /**
     * Entries 0 mark checked items read, 1 mark them unread, 2 delete them, 3 mark all, 4 unmark
     * all, 5 feed info, 6 help; read with mainCursor.
     */
    public Vector itemMarkMenu;
    public String msgDeleteFailed;
    public String msgUpdateFailed;
    public String msgUpdateAllFailed;
    public String msgAddFailed;
    public String msgImportFailed;
    public String msgUpdating;
    public String msgAdding;
    public String msgLoading;
    public String msgNotAvailable;
    public String labelTitle;
    public String labelLink;
    public String labelDate;
    public String labelRights;
    public String labelSource;
    public String textHelp;
    public String textImportHelp;
    public String textDeleteFeed;
    public String textDeleteItem;
    public String msgLimitReached;
    public String msgMemoryFull;
    public String msgInvalidUrl;
    public String msgNoConnection;
    public String msgXmlWrongFormat;
    public String msgOpmlMissing;
    private int screenHeight;
    private int screenWidth;
    public Image placeholderImage;
    public Image bgTile;
    public Image panelTile;
    public Image highlightImage;
    public Image topEdgeTile;
    public Image topLeftCap;
    public Image topRightCap;
    public Image headerTile;
    public Image headerLeft;
    public Image headerRight;
    public Image readIcon;
    public Image unreadIcon;
    public Image expandedIcon;
    public Image collapsedIcon;
    public Image onlineIcon;
    public Image checkedIcon;
    public Image partialIcon;
    public Image checkBoxIcon;
    public Image opmlFeedsIcon;
    /**
     * Empty array passed to setPendingSave with each item save.
     */
    private byte[] noBytes;
    /**
     * True while a load runs: paintFeeds draws the loading overlay, hideNotify keeps the timer
     * alive, tick checks messageDeadline, and many keys are ignored.
     */
    public boolean busy;
    /**
     * Two-step exit guard that keyReleased reads in the feed list. Transitions back to the list
     * clear it, so releasing the key that returned there only re-arms it, and a later back press
     * exits.
     */
    private boolean exitArmed;
    /**
     * addingUrl, fetchingOne, fetchingMany and importing say which load is running; they pick the
     * overlay message and, in showNotice, the failure text.
     */
    public boolean addingUrl;
    public boolean fetchingOne;
    public boolean fetchingMany;
    public boolean importing;
    /**
     * Keeps the overlay drawn and the timer alive like busy; Stop and the timeout clear it.
     */
    public boolean showingNotice;
    /**
     * limitReached, memoryFull, invalidUrl, noConnection, xmlWrongFormat and opmlMissing are
     * one-shot notice flags; showNotice turns them into text and clears each one it uses.
     */
    public boolean limitReached;
    public boolean memoryFull;
    public boolean invalidUrl;
    public boolean noConnection;
    /**
     * Number of URLs done, shown as fetchedCount/urlsToFetch.size() in the overlay.
     */
    public int fetchedCount;
    /**
     * Time in System.currentTimeMillis units after which tick treats a running load as timed out;
     * 0 means no deadline is set.
     */
    public long messageDeadline;
    public boolean opmlMissing;
    /**
     * Index into feeds of the highlighted feed; the ticker also advances it as it moves from feed
     * to feed.
     */
    public int feedCursor;
    /**
     * Index into items of the highlighted item; in the ticker it follows bodyScroll.
     */
    public int itemCursor;
    /**
     * Shared by the main menu and both mark menus, since only one of them is open at a time;
     * cmdMenu resets it to 0.
     */
    private int mainCursor;
    private int itemsMenuCursor;
    private int importCursor;
    private int updateCursor;
    private int deleteCursor;
    public int importFromCursor;
    private int sortCursor;
    private int markCursor;
    /**
     * Middle y of the selected row as returned by drawMenu; submenus hang from it, and drawSubMenu
     * may pull it up so the submenu fits.
     */
    private int menuY;
    private int languageCursor;
    /**
     * Index into visibleRows of the highlighted import row; rowScroll is the page row it is drawn
     * on.
     */
    public int rowCursor;
    public int rowScroll;
    private int bodyFontHeight;
    private int fontHeight;
    private Font boldFont;
    private Font smallBoldFont;
    private Font plainFont;
    /**
     * Rows per page and row heights come from computeLayout; the Small variants fit the inset
     * frame of the select modes.
     */
    public int feedRowsPerPage;
    public int itemRowsPerPage;
    public int bodyRowsPerPage;
    public int menuRowsPerPage;
    public int feedRowsPerPageSmall;
    public int itemRowsPerPageSmall;
    public int feedRowHeight;
    public int itemRowHeight;
    public int bodyRowHeight;
    public int menuRowHeight;
    public int feedRowHeightSmall;
    public int itemRowHeightSmall;
    /**
     * Steps between 50 and 175 by 5 on each idle paint, turning at each end as pulseUp flips.
     */
    private int pulseLevel;
    private boolean pulseUp;
    public int state;
    /**
     * Screen beneath a menu, prompt, info box or notice; set when one opens and read both to draw
     * the background and to return.
     */
    public int prevState;
    private int lastKey = 0;
    /**
     * Sources queued for the current fetch and handed to loader.setPendingUrls; its size is also
     * the total in the overlay count.
     */
    public Vector urlsToFetch;
    private String feedTitle;
    private String itemTitle;
    private String itemText;
    /**
     * Wrapped article text from openItem; bodyLineCount is its length.
     */
    private String[] bodyLines;
    /**
     * Scratch result of the latest wrapText call.
     */
    private String[] wrapLines;
    private String itemLink;
    private int unreadCount;
    /**
     * Page row that holds the highlight, not the first feed shown; the first feed drawn is
     * feedCursor - feedScroll. itemScroll, menuScroll and rowScroll work the same way for their
     * lists.
     */
    public int feedScroll;
    public int itemScroll;
    public int menuScroll;
    /**
     * First article line on screen; the ticker reuses it as the index of the item whose title was
     * appended last.
     */
    private int bodyScroll;
    private int infoScroll;
    private int textScroll;
    private int bodyLineCount;
    private int infoLineCount;
    private int textLineCount;
    /**
     * Shared x offset of every marquee: header logo or caption, feed and item titles, the loading
     * overlay and the ticker. tick lowers it by 2 outside the ticker, and each painter resets it
     * when its text has run past.
     */
    public int scrollOffset;
    /**
     * Offset of the ticker's feed title when it is wider than the screen; scrollStep, plus or
     * minus 0.5, is added on each paint.
     */
    private double scrollX;
    private double scrollStep;
    /**
     * Bold width of feedTitle, measured by refreshItems; above screenWidth - 34 the item list
     * header scrolls.
     */
    private int titleWidth;
    public boolean deleteFailed;
    public boolean xmlWrongFormat;
    /**
     * Set once the intro commands and help text have been prepared for an empty feed list;
     * clearing it makes paintFeeds prepare them again.
     */
    public boolean introShown;
    /**
     * Ticker text: item titles joined by scrollSeparator, with characters dropped from the front
     * once they leave the screen.
     */
    private String scrollText;
    /**
     * True when some feed has items; it enables the ticker and its menu entry.
     */
    private boolean scrolling;
    private String scrollSeparator;
    /**
     * feedCursor at the last refreshItems, so the header marquee restarts only when a different
     * feed opens.
     */
    private int lastFeedCursor;
    private boolean longPress = false;
    /**
     * False while the first-run language picker is shown; paintFeeds then draws the picker instead
     * of the feeds, and Back exits.
     */
    public boolean setupDone;
    /**
     * Result of the latest checkOpml; opmlOnCard1 tells which of the two roots held the file.
     */
    private boolean hasCardOpml;
    public boolean opmlOnCard1;
    public boolean commandsReady;
    public Vector categoryEntries;

    /**
     * Creates commands, fonts and layout, starts the icon loader and the loader thread, then loads
     * the strings and menus for the current language. createCommands reads NewsData itself, so it
     * does not depend on loadStrings, which runs last.
     */
    public FeedListScreen(Display display, NR_NewsReader midlet) {
        super(false);
        // Raises the calling thread to priority 8 on Java's scale of 1 to 10.
        Thread.currentThread().setPriority(8);
        this.display = display;
        this.midlet = midlet;
        feedLimit = midlet.feedLimit;
        loader = new FeedLoader(this, midlet);
        navigator = new FeedNavigator(this, midlet);
        // When the language was not set by the user there is no picker to show, so setup counts as
        // done.
        if (!midlet.userSetLang) {
            setupDone = true;
        }
        initCommands();
        setCommandListener(this);
        feeds = new Vector();
        images = new Vector();
        rowCursor = 0;
        feedCursor = 0;
        itemCursor = 0;
        mainCursor = 0;
        itemsMenuCursor = 0;
        importCursor = 0;
        updateCursor = 0;
        deleteCursor = 0;
        importFromCursor = 0;
        markCursor = 0;
        menuScroll = 0;
        // Screen size is read once; computeLayout and all drawing assume it stays the same.
        screenHeight = getHeight();
        screenWidth = getWidth();
        exitArmed = true;
        deleteFailed = false;
        xmlWrongFormat = false;
        // Font.getFont(face, style, size): system face, bold style, medium size; the second font
        // uses size 8, SIZE_SMALL, and the third plain style.
        boldFont = Font.getFont(0, 1, 0);
        smallBoldFont = Font.getFont(0, 1, 8);
        plainFont = Font.getFont(0, 0, 0);
        // Needs the fonts and screen height set just above.
        computeLayout();
        pulseLevel = 50;
        pulseUp = false;
        feedScroll = 0;
        bodyLineCount = 0;
        infoLineCount = 0;
        scrollOffset = 0;
        titleWidth = 0;
        addingUrl = false;
        fetchingOne = false;
        fetchingMany = false;
        showingNotice = true;
        importing = false;
        limitReached = false;
        memoryFull = false;
        invalidUrl = false;
        fetchedCount = 0;
        introShown = false;
        opmlMissing = false;
        scrollText = "";
        // Run of spaces placed between titles in the ticker text; the ticker's open handler
        // searches for it to find where the first title ends.
        scrollSeparator = "                 ";
        // -1 matches no feed index, so the first refreshItems restarts the header marquee.
        lastFeedCursor = -1;
        scrollOffset = 0;
        scrollX = 0.0;
        // The ticker's wide feed title starts moving left at half a pixel per paint.
        scrollStep = -0.5;
        startIconLoader();
        busy = false;
        showingNotice = false;
        // Brings both images within scaleImage's bound of 1000 by 30; scaleImage reads their size,
        // so both must already be loaded here.
        placeholderImage = scaleImage(placeholderImage);
        opmlFeedsIcon = scaleImage(opmlFeedsIcon);
        urlsToFetch = new Vector();
        // TextBox title " ", no initial text, at most 200 characters, constraint 4, TextField.URL.
        urlBox = new TextBox(" ", null, 200, 4);
        urlBox.setCommandListener(this);
        urlBox.setString("http://");
        state = STATE_FEEDS;
        prevState = state;
        addCommand(cmdOpen);
        addCommand(cmdMenu);
        // The loader's restart flag is set before its first thread starts.
        loader.restart = true;
        loaderThread = new Thread(loader);
        loaderThread.start();
        // Fills both shade rows with one ARGB value each; drawRGB with processAlpha true blends
        // them over what is beneath.
        for (int i = 0; i < dialogShade.length; i++) {
            dialogShade[i] = 570425344;
        }
        for (int i = 0; i < scrollShade.length; i++) {
            scrollShade[i] = 1140850688;
        }
        // Strings and menus read NewsData, so they are built here for the current language. The
        // language handlers call the same three methods again after switching.
        loadStrings();
        buildMainMenu();
        buildMenus();
    }

    // Calculates row heights and rows per page from the font heights.
    private void computeLayout() {
        bodyFontHeight = plainFont.getHeight();
        fontHeight = boldFont.getHeight();
        // Starting gaps between rows: a quarter of the bold line height and a seventh of the plain
        // one; fitRowHeight may widen them.
        int boldGap = fontHeight / 4;
        int plainGap = bodyFontHeight / 7;
        // Each area is the screen height less the space above the first row and below the last: 48
        // for feeds, 38 for items, 37 for article text, 8 for menus, matching the y where the
        // painters start their rows.
        int feedArea = screenHeight - 48;
        // For example, a 320-pixel screen gives a 272-pixel feed area; with a 20-pixel bold font
        // the starting row is 25, fitRowHeight returns 27, and 10 rows fit.
        feedRowHeight = fitRowHeight(feedArea, fontHeight, boldGap);
        feedRowsPerPage = feedArea / feedRowHeight;
        int itemArea = screenHeight - 38;
        itemRowHeight = fitRowHeight(itemArea, fontHeight, boldGap);
        itemRowsPerPage = itemArea / itemRowHeight;
        int bodyArea = screenHeight - 37;
        bodyRowHeight = fitRowHeight(bodyArea, bodyFontHeight, plainGap);
        bodyRowsPerPage = bodyArea / bodyRowHeight;
        int menuArea = screenHeight - 8;
        menuRowHeight = fitRowHeight(menuArea, fontHeight, boldGap);
        menuRowsPerPage = menuArea / menuRowHeight;
        // The Small areas also subtract the select frame's 3-pixel top inset and 5-pixel bottom
        // inset.
        int feedAreaSmall = screenHeight - 48 - 3 - 5;
        feedRowHeightSmall = fitRowHeight(feedAreaSmall, fontHeight, boldGap);
        feedRowsPerPageSmall = feedAreaSmall / feedRowHeightSmall;
        int itemAreaSmall = screenHeight - 38 - 3 - 5;
        itemRowHeightSmall = fitRowHeight(itemAreaSmall, fontHeight, boldGap);
        itemRowsPerPageSmall = itemAreaSmall / itemRowHeightSmall;
    }

    // Grows the gap until the area is filled by rows with little space left over.
    private static int fitRowHeight(int area, int lineHeight, int gap) {
        double rowHeight = lineHeight + gap;
        double rows;
        for (double fraction = (rows = area / rowHeight) - (int) rows; fraction > 0.22;
                fraction = (rows = area / rowHeight) - (int) rows) {
            gap++;
            rowHeight = lineHeight + gap;
        }
        // The result is truncated to int; callers divide their area by it to get rows per page.
        return (int) rowHeight;
    }

    /**
     * Creates only the commands that are still null.
     */
    private void initCommands() {
        createCommands(false);
    }

    /**
     * With recreate false only missing commands are made; with true every command is replaced by a
     * new object labelled in the current NewsData language, so callers must first remove the old
     * ones from the screen.
     */
    private void createCommands(boolean recreate) {
        if (cmdMark == null || recreate) {
            // Command(label, type, priority): type 8 is Command.ITEM, priority 1.
            cmdMark = new Command(NewsData.getTranslation(47), 8, 1);
        }
        if (cmdUnmark == null || recreate) {
            cmdUnmark = new Command(NewsData.getTranslation(48), 8, 1);
        }
        if (cmdOpen == null || recreate) {
            cmdOpen = new Command(NewsData.getTranslation(1), 8, 1);
        }
        if (cmdOpenUrl == null || recreate) {
            cmdOpenUrl = new Command(NewsData.getTranslation(17), 8, 1);
        }
        if (cmdMenu == null || recreate) {
            cmdMenu = new Command(NewsData.getTranslation(2), 8, 1);
        }
        if (cmdBack == null || recreate) {
            cmdBack = new Command(NewsData.getTranslation(3), 8, 1);
        }
        if (cmdStop == null || recreate) {
            cmdStop = new Command(NewsData.getTranslation(6), 8, 1);
        }
        if (cmdAddUrl == null || recreate) {
            // Type 4, Command.OK, the confirm command of the URL box.
            cmdAddUrl = new Command(NewsData.getTranslation(9), 4, 1);
        }
        if (cmdYes == null || recreate) {
            cmdYes = new Command(NewsData.getTranslation(4), 8, 1);
        }
        if (cmdNo == null || recreate) {
            cmdNo = new Command(NewsData.getTranslation(5), 8, 1);
        }
        if (cmdContinue == null || recreate) {
            cmdContinue = new Command(NewsData.getTranslation(8), 8, 1);
        }
        if (cmdHelp == null || recreate) {
            cmdHelp = new Command(NewsData.getTranslation(7), 8, 1);
        }
        // The import label depends on whether feeds.opml exists on either root. checkOpml also
        // updates hasCardOpml as it checks.
        if (cmdImport == null || recreate) {
            if (checkOpml()) {
                cmdImport = new Command(NewsData.getTranslation(66), 8, 1);
            } else {
                cmdImport = new Command(NewsData.getTranslation(13), 8, 1);
            }
        }
        if (cmdBackInput == null || recreate) {
            // Type 2, Command.BACK: the same label as cmdBack but a separate object, used on
            // urlBox only.
            cmdBackInput = new Command(NewsData.getTranslation(3), 2, 1);
        }
        if (cmdSpacer == null || recreate) {
            cmdSpacer = new Command(" ", 8, 1);
        }
    }

    /**
     * Caches localized strings in fields. Call it again after NewsData switches language, or the old
     * strings stay.
     */
    private void loadStrings() {
        msgUpdating = NewsData.getTranslation(24);
        msgAdding = NewsData.getTranslation(25);
        msgLoading = NewsData.getTranslation(26);
        msgNotAvailable = NewsData.getTranslation(27);
        labelTitle = NewsData.getTranslation(28);
        labelLink = NewsData.getTranslation(29);
        labelDate = NewsData.getTranslation(30);
        labelRights = NewsData.getTranslation(31);
        textDeleteFeed = NewsData.getTranslation(33);
        textDeleteItem = NewsData.getTranslation(34);
        msgDeleteFailed = NewsData.getTranslation(35);
        msgUpdateFailed = NewsData.getTranslation(36);
        msgUpdateAllFailed = NewsData.getTranslation(37);
        msgAddFailed = NewsData.getTranslation(38);
        msgImportFailed = NewsData.getTranslation(39);
        msgLimitReached = NewsData.getTranslation(40);
        msgMemoryFull = NewsData.getTranslation(41);
        msgInvalidUrl = NewsData.getTranslation(42);
        msgNoConnection = NewsData.getTranslation(43);
        msgXmlWrongFormat = NewsData.getTranslation(44);
        msgOpmlMissing = NewsData.getTranslation(65);
        textHelp = NewsData.getTranslation(45);
        textImportHelp = NewsData.getTranslation(53);
        textAddMarked = NewsData.getTranslation(52);
        lastTitle = NewsData.getTranslation(62);
    }

    /**
     * Rebuilds every submenu from the current language; entry order must stay in step with the
     * cursor checks in commandAction, keyPressed and the paint methods.
     */
    private void buildMenus() {
        itemsMenu = new Vector();
        itemsMenu.addElement(NewsData.getTranslation(47));
        itemsMenu.addElement(NewsData.getTranslation(12));
        itemsMenu.addElement(NewsData.getTranslation(14));
        itemsMenu.addElement(NewsData.getTranslation(17));
        // Entry 0 updates the feed under the cursor, entry 1 every feed except the last entry.
        updateMenu = new Vector();
        updateMenu.addElement(NewsData.getTranslation(18));
        updateMenu.addElement(NewsData.getTranslation(19));
        // Entry 0 deletes the current feed or item, entry 1 every feed or every item of the open
        // feed.
        deleteMenu = new Vector();
        deleteMenu.addElement(NewsData.getTranslation(20));
        deleteMenu.addElement(NewsData.getTranslation(21));
        // Two source choices picked with importFromCursor; the choice stays in that public field,
        // and the direct import path sets it to 0.
        importFromMenu = new Vector();
        importFromMenu.addElement(NewsData.getTranslation(22));
        importFromMenu.addElement(NewsData.getTranslation(23));
        importMenu = new Vector();
        importMenu.addElement(NewsData.getTranslation(63));
        importMenu.addElement(NewsData.getTranslation(49));
        importMenu.addElement(NewsData.getTranslation(54));
        importMenu.addElement(NewsData.getTranslation(55));
        importMenu.addElement(NewsData.getTranslation(7));
        // Entry 0 sorts ascending, entry 1 descending, through applySort.
        sortMenu = new Vector();
        sortMenu.addElement(NewsData.getTranslation(50));
        sortMenu.addElement(NewsData.getTranslation(51));
        markMenu = new Vector();
        markMenu.addElement(NewsData.getTranslation(57));
        markMenu.addElement(NewsData.getTranslation(54));
        feedMarkMenu = new Vector();
        feedMarkMenu.addElement(NewsData.getTranslation(58));
        feedMarkMenu.addElement(NewsData.getTranslation(59));
        feedMarkMenu.addElement(NewsData.getTranslation(54));
        feedMarkMenu.addElement(NewsData.getTranslation(55));
        feedMarkMenu.addElement(NewsData.getTranslation(14));
        feedMarkMenu.addElement(NewsData.getTranslation(7));
        itemMarkMenu = new Vector();
        itemMarkMenu.addElement(NewsData.getTranslation(60));
        itemMarkMenu.addElement(NewsData.getTranslation(61));
        itemMarkMenu.addElement(NewsData.getTranslation(59));
        itemMarkMenu.addElement(NewsData.getTranslation(54));
        itemMarkMenu.addElement(NewsData.getTranslation(55));
        itemMarkMenu.addElement(NewsData.getTranslation(14));
        itemMarkMenu.addElement(NewsData.getTranslation(7));
        languageMenu = new Vector();
        // languageCursor indexes both this list and NewsData.translations[0], which navigator.setLanguage
        // receives, so the two arrays must match in length and order.
        String[] languages = NewsData.translations[46];
        for (int i = 0; i < languages.length; i++) {
            languageMenu.addElement(languages[i]);
        }
    }

    /**
     * Rebuilt each time the menu opens, because its entries depend on checkOpml,
     * midlet.userSetLang and midlet.userSetStandby. Layout: 0 mark, 1 update, 2 add URL, 3
     * delete, 4 import, 5 feed info, 6 textHelp. The language entry follows when
     * userSetLang is set, then the ticker when userSetStandby is set.
     */
    private void buildMainMenu() {
        mainMenu = new Vector();
        mainMenu.addElement(NewsData.getTranslation(47));
        mainMenu.addElement(NewsData.getTranslation(10));
        mainMenu.addElement(NewsData.getTranslation(9));
        mainMenu.addElement(NewsData.getTranslation(12));
        // checkOpml also refreshes hasCardOpml, which paintMainMenu and keyPressed read to decide
        // whether entry 4 opens a submenu.
        if (checkOpml()) {
            mainMenu.addElement(NewsData.getTranslation(66));
        } else {
            mainMenu.addElement(NewsData.getTranslation(13));
        }
        mainMenu.addElement(NewsData.getTranslation(14));
        mainMenu.addElement(NewsData.getTranslation(7));
        if (midlet.userSetLang) {
            mainMenu.addElement(NewsData.getTranslation(15));
        }
        if (midlet.userSetStandby) {
            mainMenu.addElement(NewsData.getTranslation(56));
        }
    }

    /**
     * Runs an IconLoader on a thread of its own; the constructor does not wait for it.
     */
    private void startIconLoader() {
        IconLoader iconLoader = new IconLoader(this);
        iconThread = new Thread(iconLoader);
        iconThread.start();
    }

    /**
     * Removes the item under itemCursor and saves its feed on a new loader thread. If the removed
     * item was the last one, the cursor and its page row move up one: deleting item 4 of 5 leaves
     * 4 items, and itemCursor 4 becomes 3.
     */
    private void deleteCurrentItem() {
        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
        noBytes = new byte[0];
        // items and currentFeed.items are the same Vector after refreshItems, so the list on
        // screen shrinks as well.
        currentFeed.items.removeElementAt(itemCursor);
        feeds.setElementAt(currentFeed, feedCursor);
        if (itemCursor == currentFeed.items.size()) {
            if (itemCursor > 0) {
                itemCursor--;
            }
            if (itemScroll > 0) {
                itemScroll--;
            }
        }
        // refreshItems also switches to STATE_FEEDS if no item remains.
        refreshItems();
        // The flag and pending save are set before the thread starts running the loader.
        loader.saveFeed = true;
        loader.setPendingSave(currentFeed, noBytes, currentFeed.id);
        loaderThread = new Thread(loader);
        loaderThread.start();
    }

    /**
     * Removes every checked item, then saves the feed like deleteCurrentItem; the cursor returns
     * to the top of the list.
     */
    private void deleteCheckedItems() {
        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
        noBytes = new byte[0];
        // Walks from the end so each removal leaves the indices still to check unchanged. With
        // items 1 and 3 checked, removing 3 first keeps item 1 at index 1; going forward, the old
        // item 3 would have moved to index 2.
        for (int i = itemChecked.length - 1; i >= 0; i--) {
            if (itemChecked[i]) {
                currentFeed.items.removeElementAt(i);
            }
        }
        feeds.setElementAt(currentFeed, feedCursor);
        itemScroll = 0;
        itemCursor = 0;
        refreshItems();
        loader.saveFeed = true;
        loader.setPendingSave(currentFeed, noBytes, currentFeed.id);
        loaderThread = new Thread(loader);
        loaderThread.start();
    }

    // Timer callback: handles the loading timeout and advances the marquee.
    public final void tick() {
        // The time test only applies once a deadline was set. On timeout the no-connection notice is
        // shown, the fetch flags are cleared and the loader is stopped. showNotice runs before the
        // flags are cleared, but noConnection replaces its text entirely.
        if (busy && System.currentTimeMillis() > messageDeadline && messageDeadline != 0L) {
            noConnection = true;
            showNotice();
            addingUrl = false;
            showingNotice = false;
            fetchingOne = false;
            fetchingMany = false;
            busy = false;
            loader.closeStreams();
            loaderThread = null;
            messageDeadline = 0L;
        }
        // In the ticker, paintTicker moves scrollOffset itself, one pixel per paint.
        if (state != STATE_TICKER) {
            scrollOffset -= 2;
        }
        // commandAction skips its own repaint while a timer runs and relies on this one.
        repaint();
    }

    /**
     * Central dispatcher for soft keys, and for most keys through keyPressed. Each branch tests
     * the command, then state and often prevState, and ends by repainting unless a timer is
     * running.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == cmdBack) {
            if (state == STATE_FEEDS) {
                // Before setup, Back on the language picker leaves the application; after setup,
                // Back in the feed list does nothing here, and exiting is left to keyReleased.
                if (!setupDone) {
                    midlet.exitApp();
                    return;
                }
            } else if (state == STATE_ITEMS) {
                // Leaving the item list resets its cursor so the next feed opens at its first
                // item; exitArmed is cleared so releasing the key in the feed list does not exit.
                itemScroll = 0;
                itemCursor = 0;
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
                exitArmed = false;
                state = STATE_FEEDS;
            } else if (state == STATE_ITEM_TEXT) {
                refreshItems();
                state = STATE_ITEMS;
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
            } else if (state == STATE_MENU) {
                exitArmed = false;
                if (prevState == STATE_ITEM_TEXT) {
                    clearCommands();
                    addCommand(cmdHelp);
                    addCommand(cmdMenu);
                } else if (prevState == STATE_IMPORT) {
                    updateRowCommands(rowCursor);
                } else if (prevState == STATE_FEED_SELECT) {
                    clearCommands();
                    if (((FeedChannel) feeds.elementAt(feedCursor)).selected) {
                        addUnmarkCommand();
                    } else {
                        addMarkCommand();
                    }
                    addCommand(cmdMenu);
                    exitArmed = false;
                    state = STATE_FEED_SELECT;
                } else if (prevState == STATE_ITEM_SELECT) {
                    clearCommands();
                    if (itemChecked[itemCursor]) {
                        addUnmarkCommand();
                    } else {
                        addMarkCommand();
                    }
                    addCommand(cmdMenu);
                    exitArmed = false;
                    state = STATE_ITEM_SELECT;
                } else {
                    clearCommands();
                    addOpenCommand();
                    addCommand(cmdMenu);
                }
                // Applies after every branch above, returning to the screen beneath the menu.
                state = prevState;
            } else if (state == STATE_UPDATE) {
                state = STATE_MENU;
            } else if (state == STATE_URL_INPUT) {
                // With feeds, Back from the URL box returns to the main menu. Without feeds it
                // returns to the empty list and clears introShown, so paintFeeds rebuilds the
                // intro help and its Add URL and Import commands.
                if (feeds.size() != 0 && feeds != null) {
                    urlBox.removeCommand(cmdAddUrl);
                    urlBox.removeCommand(cmdBackInput);
                    state = STATE_MENU;
                    clearCommands();
                    display.setCurrent(this);
                    addOpenCommand();
                    addBackCommand();
                } else {
                    state = STATE_FEEDS;
                    introShown = false;
                    display.setCurrent(this);
                }
            } else if (state == STATE_DELETE) {
                state = STATE_MENU;
            } else if (state == STATE_IMPORT_FROM) {
                state = STATE_MENU;
            } else if (state == STATE_INFO) {
                clearCommands();
                addOpenCommand();
                addBackCommand();
                state = STATE_MENU;
            } else if (state == STATE_LANGUAGE) {
                state = STATE_MENU;
            } else if (state == STATE_TEXT_VIEW) {
                if (prevState == STATE_ITEM_TEXT) {
                    clearCommands();
                    addHelpCommand();
                    addCommand(cmdMenu);
                    state = STATE_ITEM_TEXT;
                } else {
                    clearCommands();
                    addOpenCommand();
                    addBackCommand();
                    state = STATE_MENU;
                }
            } else if (state == STATE_IMPORT) {
                itemScroll = 0;
                itemCursor = 0;
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
                exitArmed = false;
                state = STATE_FEEDS;
            } else if (state == STATE_SORT) {
                state = STATE_MENU;
            } else if (state == STATE_TICKER) {
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
                hideNotify();
                feedScroll = feedCursor;
                if (feedScroll > feedRowsPerPage - 1) {
                    feedScroll = feedRowsPerPage - 1;
                }
                itemCursor = 0;
                itemScroll = 0;
                exitArmed = false;
                state = STATE_FEEDS;
            } else if (state == STATE_MARK) {
                state = STATE_MENU;
            } else if (state == STATE_FEED_SELECT) {
                exitArmed = false;
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
                state = STATE_FEEDS;
            } else if (state == STATE_ITEM_SELECT) {
                exitArmed = false;
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
                state = STATE_ITEMS;
            }
        } else if (command == cmdOpen) {
            // In the feed list, the last entry starts the OPML download, a feed without items is
            // fetched first, and any other feed opens its item list.
            if (state == STATE_FEEDS) {
                if (setupDone) {
                    progress = 0;
                    if (feeds.size() > 0) {
                        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                        if (feedCursor == feeds.size() - 1) {
                            // Below the feed limit, a fresh loader with downloadOpml set runs on a
                            // new thread while the overlay shows msgLoading, re-read from
                            // NewsData.
                            if (feeds.size() - 1 < this.feedLimit) {
                                rowCursor = 0;
                                rowScroll = 0;
                                currentTitle = null;
                                msgLoading = NewsData.getTranslation(26);
                                busy = true;
                                clearCommands();
                                addCommand(cmdSpacer);
                                addStopCommand();
                                showNotify();
                                loader = new FeedLoader(this, midlet);
                                loader.downloadOpml = true;
                                loaderThread = new Thread(loader);
                                loaderThread.start();
                            } else {
                                limitReached = true;
                                showNotice();
                            }
                        } else if (currentFeed.items.size() < 1) {
                            currentTitle = currentFeed.title;
                            progress = 0;
                            urlsToFetch = new Vector();
                            urlsToFetch.addElement(currentFeed.source);
                            fetchingOne = true;
                            busy = true;
                            exitArmed = false;
                            clearCommands();
                            addCommand(cmdSpacer);
                            addStopCommand();
                            showNotify();
                            // The title is drawn at screenWidth / 2 + boxWidth / 2 + scrollOffset.
                            // Example: screenWidth 240 gives boxWidth 180 and scrollOffset -180,
                            // so the title starts at x 30, the left edge of the box. It is set
                            // after showNotify, whose timer start resets it.
                            scrollOffset = -(int) (screenWidth * 0.75);
                            loader = new FeedLoader(this, midlet);
                            loader.offline = true;
                            loader.setPendingUrls(urlsToFetch);
                            loaderThread = new Thread(loader);
                            loaderThread.start();
                        } else {
                            itemScroll = 0;
                            refreshItems();
                            state = STATE_ITEMS;
                        }
                    }
                } else {
                    // First-run language choice. clearCommands runs first, while the on-screen
                    // commands are still the old objects that createCommands(true) is about to
                    // replace. NewsData is switched before commands, strings and menus are rebuilt
                    // from it.
                    clearCommands();
                    navigator.setLanguage(NewsData.translations[0][languageCursor]);
                    midlet.saveMicroLocale();
                    createCommands(true);
                    loadStrings();
                    buildMainMenu();
                    buildMenus();
                    loader.lock();
                    loader.unlock();
                    addCommand(cmdOpen);
                    addCommand(cmdMenu);
                    state = STATE_FEEDS;
                    // "More feeds" still has the old language's name; paintFeeds draws it only as lastTitle.
                    ((FeedChannel) feeds.lastElement()).title = lastTitle;
                }
            } else if (state == STATE_ITEMS) {
                // The article is wrapped before it is marked read; both use itemCursor, so they
                // act on the same row.
                if (items.size() > 0) {
                    bodyScroll = 0;
                    openItem();
                    state = STATE_ITEM_TEXT;
                    markCurrentRead();
                }
            } else if (state == STATE_MENU) {
                // Main menu entries follow buildMainMenu's order; the meaning of entries 7 and 8
                // shifts with userSetLang.
                if (prevState == STATE_FEEDS) {
                    if (mainCursor == 0) {
                        state = STATE_MARK;
                        markCursor = 0;
                    } else if (mainCursor == 1) {
                        state = STATE_UPDATE;
                        updateCursor = 0;
                    } else if (mainCursor == 2) {
                        // Adding a URL works only below the feed limit; otherwise paintMainMenu
                        // greys the entry and choosing it does nothing.
                        if (feeds.size() - 1 < this.feedLimit) {
                            state = STATE_URL_INPUT;
                            clearCommands();
                            urlBox.addCommand(cmdAddUrl);
                            urlBox.addCommand(cmdBackInput);
                            display.setCurrent(urlBox);
                        }
                    } else if (mainCursor == 3) {
                        state = STATE_DELETE;
                        deleteCursor = 0;
                    } else if (mainCursor == 4) {
                        if (feeds.size() - 1 < this.feedLimit) {
                            // With feeds.opml on a root a submenu chooses the source; otherwise
                            // the import starts at once with importFromCursor 0.
                            if (checkOpml()) {
                                state = STATE_IMPORT_FROM;
                                clearCommands();
                                addCommand(cmdOpen);
                                addCommand(cmdBack);
                            } else {
                                importFromCursor = 0;
                                startImport();
                            }
                        }
                    } else if (mainCursor == 5) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        buildFeedInfo();
                        state = STATE_INFO;
                        infoScroll = 0;
                    } else if (mainCursor == 6) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        wrapTextView(textHelp);
                        state = STATE_TEXT_VIEW;
                        textScroll = 0;
                    } else if (mainCursor == 7) {
                        if (midlet.userSetLang) {
                            state = STATE_LANGUAGE;
                        } else {
                            // The ticker runs only if some feed has items. hideNotify stops the
                            // 200 ms timer and a 50 ms one replaces it; the ticker starts with
                            // empty text at the first item of the feed under the cursor.
                            scrolling = hasAnyItems();
                            if (scrolling) {
                                hideNotify();
                                scrollTimer = new Timer();
                                scrollTask = new TimerTask() {
                                    public final void run() {
                                        tick();
                                    }
                                };
                                scrollTimer.scheduleAtFixedRate(scrollTask, 0L, 50L);
                                currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                                items = currentFeed.items;
                                scrollText = "";
                                bodyScroll = 0;
                                itemCursor = 0;
                                state = STATE_TICKER;
                            }
                        }
                    } else if (mainCursor == 8) {
                        scrolling = hasAnyItems();
                        if (scrolling) {
                            hideNotify();
                            scrollTimer = new Timer();
                            scrollTask = new TimerTask() {
                                public final void run() {
                                    tick();
                                }
                            };
                            scrollTimer.scheduleAtFixedRate(scrollTask, 0L, 50L);
                            currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                            items = currentFeed.items;
                            scrollText = "";
                            bodyScroll = 0;
                            itemCursor = 0;
                            state = STATE_TICKER;
                        }
                    }
                } else if (prevState == STATE_IMPORT) {
                    if (importCursor == 0) {
                        // Import runs only when a visible row is checked. paintImportMenu greys
                        // entry 0 otherwise.
                        boolean anyChecked = false;
                        for (int i = 0; i < visibleRows.size(); i++) {
                            if (((OpmlEntry) visibleRows.elementAt(i)).checked) {
                                anyChecked = true;
                                break;
                            }
                        }
                        if (anyChecked) {
                            clearCommands();
                            addCommand(cmdOpen);
                            addCommand(cmdMenu);
                            state = STATE_FEEDS;
                            // Last, so a notice it shows (feed limit) stays on screen.
                            importSelected();
                        }
                    } else if (importCursor == 1) {
                        sortCursor = 0;
                        state = STATE_SORT;
                    } else if (importCursor == 2) {
                        for (int i = 0; i < allRows.size(); i++) {
                            OpmlEntry entry = (OpmlEntry) allRows.elementAt(i);
                            entry.checked = true;
                            entry.expanded = true;
                        }
                        for (int i = 0; i < visibleRows.size(); i++) {
                            OpmlEntry entry = (OpmlEntry) visibleRows.elementAt(i);
                            entry.checked = true;
                            entry.expanded = true;
                        }
                        rebuildVisibleRows();
                        updateRowCommands(rowCursor);
                        state = STATE_IMPORT;
                    } else if (importCursor == 3) {
                        for (int i = 0; i < allRows.size(); i++) {
                            OpmlEntry entry = (OpmlEntry) allRows.elementAt(i);
                            entry.checked = false;
                            entry.expanded = false;
                        }
                        for (int i = 0; i < visibleRows.size(); i++) {
                            OpmlEntry entry = (OpmlEntry) visibleRows.elementAt(i);
                            entry.checked = false;
                            entry.expanded = false;
                        }
                        rebuildVisibleRows();
                        rowCursor = 0;
                        rowScroll = 0;
                        updateRowCommands(rowCursor);
                        state = STATE_IMPORT;
                    } else if (importCursor == 4) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        wrapTextView(textImportHelp);
                        state = STATE_TEXT_VIEW;
                        textScroll = 0;
                    }
                } else if (prevState == STATE_FEED_SELECT) {
                    if (mainCursor == 0) {
                        boolean anySelected = false;
                        for (int i = 0; i < feeds.size(); i++) {
                            if (((FeedChannel) feeds.elementAt(i)).selected) {
                                anySelected = true;
                                break;
                            }
                        }
                        // Marked feeds are fetched like an update of all, the loop bound leaving
                        // out the last entry; the loader thread starts only if at least one source
                        // was collected.
                        if (anySelected) {
                            urlsToFetch = new Vector();
                            for (int i = 0; i < feeds.size() - 1; i++) {
                                currentFeed = (FeedChannel) feeds.elementAt(i);
                                if (currentFeed.selected) {
                                    urlsToFetch.addElement(currentFeed.source);
                                }
                            }
                            fetchingMany = true;
                            if (urlsToFetch.size() > 0) {
                                busy = true;
                                exitArmed = false;
                                clearCommands();
                                addCommand(cmdSpacer);
                                addStopCommand();
                                showNotify();
                                loader.setPendingUrls(urlsToFetch);
                                loaderThread = new Thread(loader);
                                loaderThread.start();
                            }
                            state = STATE_FEEDS;
                        }
                    } else if (mainCursor == 1) {
                        boolean anySelected = false;
                        for (int i = 0; i < feeds.size(); i++) {
                            if (((FeedChannel) feeds.elementAt(i)).selected) {
                                anySelected = true;
                                break;
                            }
                        }
                        // Deletes marked deletable feeds from the end, so earlier indices stay
                        // valid, removing the image at the same index. Their ids go to
                        // loader.deleteIndices for one background run, and the cursor returns to
                        // the top.
                        if (anySelected) {
                            boolean removed = false;
                            Vector removedIds = new Vector();
                            for (int i = feeds.size() - 1; i >= 0; i--) {
                                currentFeed = (FeedChannel) feeds.elementAt(i);
                                if (currentFeed.selected && currentFeed.deletable) {
                                    removed = true;
                                    feeds.removeElementAt(i);
                                    if (i < images.size()) {
                                        images.removeElementAt(i);
                                    }
                                    removedIds.addElement(new Integer(currentFeed.id));
                                }
                            }
                            clearCommands();
                            addOpenCommand();
                            addCommand(cmdMenu);
                            state = STATE_FEEDS;
                            if (removed) {
                                loader.deleteFeed = true;
                                loader.deleteIndices = removedIds;
                                loaderThread = new Thread(loader);
                                loaderThread.start();
                                feedCursor = 0;
                                feedScroll = 0;
                            }
                        }
                    } else if (mainCursor == 2) {
                        for (int i = 0; i < feeds.size(); i++) {
                            currentFeed = (FeedChannel) feeds.elementAt(i);
                            currentFeed.selected = true;
                        }
                        clearCommands();
                        addUnmarkCommand();
                        addCommand(cmdMenu);
                        state = STATE_FEED_SELECT;
                    } else if (mainCursor == 3) {
                        for (int i = 0; i < feeds.size(); i++) {
                            currentFeed = (FeedChannel) feeds.elementAt(i);
                            currentFeed.selected = false;
                        }
                        clearCommands();
                        addMarkCommand();
                        addCommand(cmdMenu);
                        state = STATE_FEED_SELECT;
                    } else if (mainCursor == 4) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        buildFeedInfo();
                        state = STATE_INFO;
                        infoScroll = 0;
                    } else if (mainCursor == 5) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        wrapTextView(textHelp);
                        state = STATE_TEXT_VIEW;
                        textScroll = 0;
                    }
                } else if (prevState == STATE_ITEM_SELECT) {
                    if (mainCursor == 0) {
                        boolean anyChecked = false;
                        for (int i = 0; i < itemChecked.length; i++) {
                            if (itemChecked[i]) {
                                anyChecked = true;
                                break;
                            }
                        }
                        if (anyChecked) {
                            markCheckedRead();
                            clearCommands();
                            addOpenCommand();
                            addCommand(cmdMenu);
                            state = STATE_ITEMS;
                        }
                    } else if (mainCursor == 1) {
                        boolean anyChecked = false;
                        for (int i = 0; i < itemChecked.length; i++) {
                            if (itemChecked[i]) {
                                anyChecked = true;
                                break;
                            }
                        }
                        if (anyChecked) {
                            markCheckedUnread();
                            clearCommands();
                            addOpenCommand();
                            addCommand(cmdMenu);
                            state = STATE_ITEMS;
                        }
                    } else if (mainCursor == 2) {
                        boolean anyChecked = false;
                        for (int i = 0; i < itemChecked.length; i++) {
                            if (itemChecked[i]) {
                                anyChecked = true;
                                break;
                            }
                        }
                        // An emptied feed returns to the feed list.
                        if (anyChecked) {
                            deleteCheckedItems();
                            if (currentFeed.items.size() == 0) {
                                state = STATE_FEEDS;
                            } else {
                                state = STATE_ITEMS;
                            }
                            clearCommands();
                            addOpenCommand();
                            addCommand(cmdMenu);
                        }
                    } else if (mainCursor == 3) {
                        for (int i = 0; i < itemChecked.length; i++) {
                            itemChecked[i] = true;
                        }
                        clearCommands();
                        addUnmarkCommand();
                        addCommand(cmdMenu);
                        state = STATE_ITEM_SELECT;
                    } else if (mainCursor == 4) {
                        for (int i = 0; i < itemChecked.length; i++) {
                            itemChecked[i] = false;
                        }
                        clearCommands();
                        addMarkCommand();
                        addCommand(cmdMenu);
                        state = STATE_ITEM_SELECT;
                    } else if (mainCursor == 5) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        buildFeedInfo();
                        state = STATE_INFO;
                        infoScroll = 0;
                    } else if (mainCursor == 6) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        wrapTextView(textHelp);
                        state = STATE_TEXT_VIEW;
                        textScroll = 0;
                    }
                } else if (prevState == STATE_ITEM_TEXT) {
                    // Mark from the article starts the item picker with only the current item
                    // checked.
                    if (itemsMenuCursor == 0) {
                        itemChecked = new boolean[items.size()];
                        for (int i = 0; i < itemChecked.length; i++) {
                            itemChecked[i] = false;
                        }
                        itemChecked[itemCursor] = true;
                        clearCommands();
                        addMarkCommand();
                        addCommand(cmdMenu);
                        state = STATE_ITEM_SELECT;
                    } else if (itemsMenuCursor == 1) {
                        deleteCurrentItem();
                        state = STATE_ITEMS;
                        if (currentFeed.items.size() == 0) {
                            state = STATE_FEEDS;
                        }
                        clearCommands();
                        addOpenCommand();
                        addCommand(cmdMenu);
                    } else if (itemsMenuCursor == 2) {
                        clearCommands();
                        addCommand(cmdSpacer);
                        addBackCommand();
                        buildItemInfo();
                        state = STATE_INFO;
                        infoScroll = 0;
                    } else if (itemsMenuCursor == 3) {
                        clearCommands();
                        addHelpCommand();
                        addCommand(cmdMenu);
                        textScroll = 0;
                        openItem();
                        markCurrentRead();
                        prevState = state;
                        state = STATE_ITEM_TEXT;
                        midlet.openUrl(itemLink);
                    }
                } else if (itemsMenuCursor == 0) {
                    state = STATE_MARK;
                    markCursor = 0;
                } else if (itemsMenuCursor == 1) {
                    if (prevState == STATE_ITEMS) {
                        state = STATE_DELETE;
                        deleteCursor = 0;
                    } else {
                        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                        noBytes = new byte[0];
                        currentFeed.items.removeElementAt(itemCursor);
                        feeds.setElementAt(currentFeed, feedCursor);
                        if (itemCursor > 0) {
                            itemCursor--;
                        }
                        if (itemScroll > 0) {
                            itemScroll--;
                        }
                        clearCommands();
                        addOpenCommand();
                        addCommand(cmdMenu);
                        if (currentFeed.items.size() == 0) {
                            state = STATE_FEEDS;
                        } else {
                            refreshItems();
                            state = STATE_ITEMS;
                        }
                        loader.saveFeed = true;
                        loader.setPendingSave(currentFeed, noBytes, currentFeed.id);
                        loaderThread = new Thread(loader);
                        loaderThread.start();
                    }
                } else if (itemsMenuCursor == 2) {
                    clearCommands();
                    addCommand(cmdSpacer);
                    addBackCommand();
                    buildItemInfo();
                    state = STATE_INFO;
                    infoScroll = 0;
                } else if (itemsMenuCursor == 3) {
                    clearCommands();
                    addHelpCommand();
                    addCommand(cmdMenu);
                    bodyScroll = 0;
                    openItem();
                    prevState = state;
                    markCurrentRead();
                    textScroll = 0;
                    state = STATE_ITEM_TEXT;
                    midlet.openUrl(itemLink);
                }
            } else if (state == STATE_UPDATE) {
                if (feeds.size() > 0) {
                    if (updateCursor == 0) {
                        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                        currentTitle = currentFeed.title;
                        urlsToFetch = new Vector();
                        urlsToFetch.addElement(currentFeed.source);
                        fetchingOne = true;
                    } else {
                        urlsToFetch = new Vector();
                        for (int i = 0; i < feeds.size() - 1; i++) {
                            currentFeed = (FeedChannel) feeds.elementAt(i);
                            urlsToFetch.addElement(currentFeed.source);
                        }
                        fetchingMany = true;
                    }
                    if (urlsToFetch.size() > 0) {
                        busy = true;
                        exitArmed = false;
                        clearCommands();
                        addCommand(cmdSpacer);
                        addStopCommand();
                        showNotify();
                        // The update runs on a freshly created FeedLoader that replaces loader.
                        loader = new FeedLoader(this, midlet);
                        loader.setPendingUrls(urlsToFetch);
                        loaderThread = new Thread(loader);
                        loaderThread.start();
                    }
                    state = STATE_FEEDS;
                }
            } else if (state == STATE_DELETE) {
                if (prevState == STATE_FEEDS) {
                    if (feeds.size() > 0) {
                        // The current feed is removed only if deletable; otherwise the
                        // delete-failed notice appears and the flag is cleared again.
                        if (deleteCursor == 0) {
                            currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                            if (currentFeed.deletable) {
                                feeds.removeElementAt(feedCursor);
                                if (feedCursor < images.size()) {
                                    images.removeElementAt(feedCursor);
                                }
                                // If the cursor now points past the end, the cursor and its page
                                // row move up one.
                                if (feedCursor == feeds.size()) {
                                    if (feedCursor > 0) {
                                        feedCursor--;
                                    }
                                    if (feedScroll > 0) {
                                        feedScroll--;
                                    }
                                }
                                state = STATE_FEEDS;
                                clearCommands();
                                addOpenCommand();
                                addCommand(cmdMenu);
                                // The loader receives the feed's id, not its index, since the
                                // indices have just shifted.
                                loader.deleteFeed = true;
                                loader.deleteIndex = currentFeed.id;
                                loaderThread = new Thread(loader);
                                loaderThread.start();
                            } else {
                                deleteFailed = true;
                                showNotice();
                                deleteFailed = false;
                            }
                        } else {
                            // Runs on the existing loader with deleteAll set.
                            loader.deleteAll = true;
                            showNotify();
                            state = STATE_FEEDS;
                            loaderThread = new Thread(loader);
                            loaderThread.start();
                        }
                    }
                } else if (prevState == STATE_ITEMS && items.size() > 0) {
                    if (deleteCursor == 0) {
                        deleteCurrentItem();
                        if (deleteFailed) {
                            showNotice();
                            deleteFailed = false;
                        } else {
                            if (currentFeed.items.size() == 0) {
                                state = STATE_FEEDS;
                            } else {
                                state = prevState;
                                if (prevState == STATE_ITEM_TEXT) {
                                    state = STATE_ITEMS;
                                }
                            }
                            clearCommands();
                            addOpenCommand();
                            addCommand(cmdMenu);
                        }
                    } else {
                        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                        noBytes = new byte[0];
                        currentFeed.items = new Vector();
                        feeds.setElementAt(currentFeed, feedCursor);
                        itemCursor = 0;
                        itemScroll = 0;
                        state = STATE_FEEDS;
                        clearCommands();
                        addOpenCommand();
                        addCommand(cmdMenu);
                        loader.saveFeed = true;
                        loader.setPendingSave(currentFeed, noBytes, currentFeed.id);
                        loaderThread = new Thread(loader);
                        loaderThread.start();
                    }
                }
            } else if (state == STATE_IMPORT_FROM) {
                // Starts the import from the chosen source and shows Mark and Menu for the import
                // list.
                startImport();
                clearCommands();
                addCommand(cmdMark);
                addCommand(cmdMenu);
            } else if (state == STATE_LANGUAGE) {
                // Same order as the first-run language choice: clear commands, switch NewsData, then
                // rebuild commands, strings and menus.
                try {
                    clearCommands();
                    navigator.setLanguage(NewsData.translations[0][languageCursor]);
                    midlet.saveMicroLocale();
                    createCommands(true);
                    loadStrings();
                    buildMainMenu();
                    buildMenus();
                    loader.lock();
                    loader.unlock();
                    addCommand(cmdOpen);
                    addCommand(cmdMenu);
                    state = STATE_FEEDS;
                    ((FeedChannel) feeds.lastElement()).title = lastTitle;
                } catch (Exception ex) {}
            } else if (state == STATE_SORT) {
                // prepareSort fills sortIndices in title order, and applySort rebuilds allRows
                // from it.
                prepareSort();
                if (sortCursor == 0) {
                    applySort(sortIndices, true);
                } else if (sortCursor == 1) {
                    applySort(sortIndices, false);
                }
                clearCommands();
                addMarkCommand();
                addCommand(cmdMenu);
                state = STATE_IMPORT;
            } else if (state == STATE_TICKER) {
                // Opens the item list of the feed the ticker reached. If the first title in
                // scrollText still reaches past the screen's middle, itemCursor steps back one to
                // that title; the highlight row is then itemCursor capped at the page's last row.
                hideNotify();
                int separatorAt;
                if (bodyScroll > 0 && (separatorAt = scrollText.indexOf(scrollSeparator)) != -1) {
                    String head = scrollText.substring(0, separatorAt);
                    if (boldFont.stringWidth(head) + scrollOffset > screenWidth / 2) {
                        itemCursor--;
                    }
                }
                itemScroll = itemCursor;
                if (itemScroll > itemRowsPerPage - 1) {
                    itemScroll = itemRowsPerPage - 1;
                }
                refreshItems();
                state = STATE_ITEMS;
            } else if (state == STATE_MARK) {
                if (prevState == STATE_FEEDS) {
                    clearCommands();
                    // The picker does not show the last entry, so a cursor on it moves to the feed
                    // above.
                    if (feedCursor >= feeds.size() - 1) {
                        feedCursor = feeds.size() - 2;
                        feedScroll--;
                    }
                    if (markCursor == 0) {
                        for (int i = 0; i < feeds.size(); i++) {
                            currentFeed = (FeedChannel) feeds.elementAt(i);
                            currentFeed.selected = false;
                        }
                        addMarkCommand();
                        state = STATE_FEED_SELECT;
                    } else if (markCursor == 1) {
                        for (int i = 0; i < feeds.size(); i++) {
                            currentFeed = (FeedChannel) feeds.elementAt(i);
                            currentFeed.selected = true;
                        }
                        addUnmarkCommand();
                        state = STATE_FEED_SELECT;
                    }
                    addCommand(cmdMenu);
                } else if (prevState == STATE_ITEMS) {
                    clearCommands();
                    // A new itemChecked array sized to items starts the item picker with every
                    // item clear or every item set.
                    itemChecked = new boolean[items.size()];
                    if (markCursor == 0) {
                        for (int i = 0; i < itemChecked.length; i++) {
                            itemChecked[i] = false;
                        }
                        addMarkCommand();
                        state = STATE_ITEM_SELECT;
                    } else if (markCursor == 1) {
                        for (int i = 0; i < itemChecked.length; i++) {
                            itemChecked[i] = true;
                        }
                        addUnmarkCommand();
                        state = STATE_ITEM_SELECT;
                    }
                    addCommand(cmdMenu);
                }
            }
        } else if (command == cmdMenu) {
            // buildMainMenu runs each time so the entries reflect the current OPML, language and
            // standby settings; the cursors reset so the menu opens on its first entry.
            buildMainMenu();
            prevState = state;
            mainCursor = 0;
            itemsMenuCursor = 0;
            importCursor = 0;
            // Decides whether paintMainMenu greys the ticker entry.
            scrolling = hasAnyItems();
            state = STATE_MENU;
            if (prevState == STATE_ITEM_TEXT) {
                clearCommands();
                addOpenCommand();
                addBackCommand();
            } else if (prevState == STATE_FEED_SELECT) {
                clearCommands();
                addOpenCommand();
                addBackCommand();
            } else {
                clearCommands();
                addOpenCommand();
                addBackCommand();
            }
        } else if (command == cmdStop) {
            // Stop abandons the running load: the flags are cleared, the loader's streams closed
            // and the thread reference dropped.
            busy = false;
            showingNotice = false;
            loader.offline = false;
            loader.streamClosed = true;
            fetchingOne = false;
            // As on a timeout, no fetch flag is left for the next load's overlay and notices.
            fetchingMany = false;
            addingUrl = false;
            loader.closeStreams();
            loaderThread = null;
            clearCommands();
            // Without feeds there is no list to open, so Add URL and Import are offered instead.
            if (feeds.size() != 0) {
                addOpenCommand();
                addCommand(cmdMenu);
            } else {
                addAddUrlCommand();
                addImportCommand();
            }
            repaint();
        } else if (command == cmdAddUrl) {
            // On the canvas cmdAddUrl opens the URL box; on the box it submits the typed address.
            if (display.getCurrent() == this) {
                state = STATE_URL_INPUT;
                clearCommands();
                urlBox.addCommand(cmdAddUrl);
                urlBox.addCommand(cmdBackInput);
                display.setCurrent(urlBox);
            } else {
                display.setCurrent(this);
                // The address goes to a fresh loader as a one-element list, with addingUrl
                // choosing the overlay text.
                urlsToFetch = new Vector();
                urlsToFetch.addElement(urlBox.getString());
                busy = true;
                progress = 0;
                showNotify();
                addingUrl = true;
                clearCommands();
                if (!urlBox.getString().equals("http://")) {
                    addCommand(cmdSpacer);
                    addStopCommand();
                }
                state = STATE_FEEDS;
                loader = new FeedLoader(this, midlet);
                loader.setPendingUrls(urlsToFetch);
                loaderThread = new Thread(loader);
                loaderThread.start();
            }
        } else if (command == cmdOpenUrl) {
            midlet.openUrl(itemLink);
        } else if (command == cmdYes) {
            // Yes on the delete prompt removes the current feed if it is deletable and sets
            // loader.deleteFeed; the thread starts in the shared code below.
            if (prevState == STATE_FEEDS) {
                currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                if (currentFeed.deletable) {
                    // images may lack an entry at this index; the exception is caught and only
                    // logged.
                    try {
                        feeds.removeElementAt(feedCursor);
                        images.removeElementAt(feedCursor);
                    } catch (Exception ex) {
                        System.err.println(feedCursor + " didnt have an image in vector to remove.");
                    }
                    if (feedCursor == feeds.size()) {
                        if (feedCursor > 0) {
                            feedCursor--;
                        }
                        if (feedScroll > 0) {
                            feedScroll--;
                        }
                    }
                    state = STATE_FEEDS;
                    loader.deleteFeed = true;
                    loader.deleteIndex = currentFeed.id;
                } else {
                    deleteFailed = true;
                }
            } else if (prevState == STATE_IMPORT) {
                // From the import prompt, Yes imports the checked rows and goes back.
                importSelected();
                // A notice it showed (feed limit) stays on screen.
                if (state == STATE_NOTICE) {
                    return;
                }
            } else {
                // Any other prompt deletes the current item; deleteCurrentItem starts its own
                // save.
                deleteCurrentItem();
            }
            // A feed that is not deletable only gets the delete-failed notice. Otherwise the
            // screen returns to its list, and a loader thread runs the delete prepared above;
            // deleteCurrentItem has started the item's save itself.
            if (deleteFailed) {
                showNotice();
                deleteFailed = false;
            } else {
                if (currentFeed.items.size() == 0) {
                    state = STATE_FEEDS;
                } else {
                    state = prevState;
                    if (prevState == STATE_ITEM_TEXT) {
                        state = STATE_ITEMS;
                    }
                }
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
                if (prevState == STATE_FEEDS || prevState == STATE_IMPORT) {
                    loaderThread = new Thread(loader);
                    loaderThread.start();
                }
            }
        } else if (command == cmdNo) {
            // No closes the prompt and returns to the screen beneath it, or to the feed list from
            // the import prompt.
            clearCommands();
            if (prevState == STATE_ITEM_TEXT) {
                addHelpCommand();
                addCommand(cmdMenu);
                state = prevState;
            } else if (prevState == STATE_IMPORT) {
                state = STATE_FEEDS;
                clearCommands();
                addOpenCommand();
                addCommand(cmdMenu);
            } else {
                addOpenCommand();
                addCommand(cmdMenu);
                state = prevState;
            }
        } else if (command == cmdContinue) {
            // Continue leaves a notice; Open and Menu come back only when there are feeds.
            // showNotice set prevState to STATE_FEEDS, so this normally lands on the feed list.
            introShown = false;
            clearCommands();
            if (feeds.size() > 0) {
                addOpenCommand();
                addCommand(cmdMenu);
            }
            if (prevState == STATE_IMPORT) {
                prevState = STATE_FEEDS;
            }
            state = prevState;
        } else if (command == cmdImport) {
            // Import from the intro screen runs the existing loader with importing set.
            importing = true;
            busy = true;
            clearCommands();
            addCommand(cmdSpacer);
            addStopCommand();
            state = STATE_FEEDS;
            loaderThread = new Thread(loader);
            loaderThread.start();
        } else if (command == cmdHelp) {
            clearCommands();
            addCommand(cmdSpacer);
            addBackCommand();
            wrapTextView(textHelp);
            // Back from this text view returns to the article.
            prevState = STATE_ITEM_TEXT;
            state = STATE_TEXT_VIEW;
            textScroll = 0;
        } else if (command == cmdBackInput) {
            commandAction(cmdBack, this);
        } else if (command == cmdMark) {
            // Mark and Unmark do the same flip; the state decides whether a feed, an item or an
            // import row changes.
            if (state == STATE_FEED_SELECT) {
                toggleFeedMark();
            } else if (state == STATE_ITEM_SELECT) {
                toggleItemMark();
            } else {
                toggleRow(rowCursor);
            }
        } else if (command == cmdUnmark) {
            if (state == STATE_FEED_SELECT) {
                toggleFeedMark();
            } else if (state == STATE_ITEM_SELECT) {
                toggleItemMark();
            } else {
                toggleRow(rowCursor);
            }
        }
        // While a timer runs, its tick repaints instead.
        if (scrollTimer == null) {
            repaint();
        }
    }

    /**
     * Draws the background, steps the idle pulse, then calls the painter for the state. Overlay
     * states draw the screen in prevState first and their popup on top.
     */
    public final void paint(Graphics graphics) {
        // bgTile is drawn once per column with anchor 20, TOP | LEFT.
        for (int x = 0; x < screenWidth; x++) {
            graphics.drawImage(bgTile, x, 0, 20);
        }
        // The pulse holds still while loading or while the midlet is paused.
        if (!busy && !midlet.paused) {
            if (pulseLevel < 176 && !pulseUp) {
                pulseLevel += 5;
                if (pulseLevel == 175) {
                    pulseUp = true;
                }
            } else if (pulseUp && pulseLevel > 49) {
                pulseLevel -= 5;
                if (pulseLevel == 50) {
                    pulseUp = false;
                }
            }
        }
        if (state == STATE_FEEDS) {
            paintFeeds(graphics);
            return;
        }
        if (state == STATE_ITEMS) {
            paintItems(graphics);
            return;
        }
        if (state == STATE_ITEM_TEXT) {
            paintItemText(graphics);
            return;
        }
        // Each branch draws bottom to top: the list, then the menu over it.
        if (state == STATE_MENU) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
                paintMainMenu(graphics);
                return;
            }
            if (prevState == STATE_ITEMS) {
                paintItems(graphics);
                paintItemsMenu(graphics);
                return;
            }
            if (prevState == STATE_IMPORT) {
                paintImportList(graphics);
                paintImportMenu(graphics);
                return;
            }
            if (prevState == STATE_FEED_SELECT) {
                paintFeeds(graphics);
                paintFeedMarkMenu(graphics);
                return;
            }
            if (prevState == STATE_ITEM_SELECT) {
                paintItems(graphics);
                paintItemMarkMenu(graphics);
                return;
            }
            // Any other prevState is taken to be the article.
            paintItemText(graphics);
            paintItemsMenu(graphics);
            return;
        }
        if (state == STATE_UPDATE) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
                paintMainMenu(graphics);
            } else if (prevState == STATE_ITEMS) {
                paintItems(graphics);
                paintMainMenu(graphics);
            } else if (prevState == STATE_FEED_SELECT) {
                paintFeeds(graphics);
                paintFeedMarkMenu(graphics);
            } else {
                paintItemText(graphics);
                paintMainMenu(graphics);
            }
            // The update submenu is drawn over whichever list and menu were drawn above.
            paintUpdateMenu(graphics);
            return;
        }
        if (state == STATE_DELETE) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
                paintMainMenu(graphics);
            } else if (prevState == STATE_ITEMS) {
                paintItems(graphics);
                paintItemsMenu(graphics);
            } else if (prevState == STATE_FEED_SELECT) {
                paintFeeds(graphics);
                paintFeedMarkMenu(graphics);
            } else {
                paintItemText(graphics);
            }
            paintDeleteMenu(graphics);
            return;
        }
        // The delete prompt appears over the feed list, the item list or, for any other prevState,
        // the article.
        if (state == STATE_DELETE_PROMPT) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
            } else if (prevState == STATE_ITEMS) {
                paintItems(graphics);
            } else {
                paintItemText(graphics);
            }
            paintDeletePrompt(graphics);
            return;
        }
        // Three layers: the feed list, the shaded main menu, then the source submenu.
        if (state == STATE_IMPORT_FROM) {
            paintFeeds(graphics);
            paintMainMenu(graphics);
            paintImportFromMenu(graphics);
            return;
        }
        if (state == STATE_INFO) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
            } else if (prevState == STATE_ITEMS) {
                paintItems(graphics);
            } else if (prevState == STATE_FEED_SELECT) {
                paintFeeds(graphics);
            } else if (prevState == STATE_ITEM_SELECT) {
                paintItems(graphics);
            } else {
                paintItemText(graphics);
            }
            paintInfo(graphics);
            return;
        }
        if (state == STATE_TEXT_VIEW) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
            } else if (prevState == STATE_ITEMS) {
                paintItems(graphics);
            } else if (prevState == STATE_IMPORT) {
                paintImportList(graphics);
            } else if (prevState == STATE_FEED_SELECT) {
                paintFeeds(graphics);
            } else if (prevState == STATE_ITEM_SELECT) {
                paintItems(graphics);
            } else {
                paintItemText(graphics);
            }
            paintTextView(graphics);
            return;
        }
        // showNotice sets prevState to STATE_FEEDS, so the feed list is what normally shows behind
        // a notice.
        if (state == STATE_NOTICE) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
            } else if (prevState == STATE_ITEMS) {
                paintItems(graphics);
            } else if (prevState == STATE_ITEM_TEXT) {
                paintItemText(graphics);
            } else {
                paintFeeds(graphics);
            }
            paintNotice(graphics);
            return;
        }
        if (state == STATE_IMPORT) {
            paintImportList(graphics);
            return;
        }
        if (state == STATE_SORT) {
            paintImportList(graphics);
            paintImportMenu(graphics);
            paintSortMenu(graphics);
            return;
        }
        if (state == STATE_ADD_PROMPT) {
            paintImportList(graphics);
            paintAddPrompt(graphics);
            return;
        }
        if (state == STATE_TICKER) {
            paintTicker(graphics);
            return;
        }
        if (state == STATE_MARK) {
            if (prevState == STATE_FEEDS) {
                paintFeeds(graphics);
                paintMainMenu(graphics);
            } else if (prevState == STATE_ITEMS) {
                paintItems(graphics);
                paintItemsMenu(graphics);
            }
            paintMarkMenu(graphics);
            return;
        }
        if (state == STATE_FEED_SELECT) {
            paintFeeds(graphics);
            return;
        }
        if (state == STATE_ITEM_SELECT) {
            paintItems(graphics);
            return;
        }
        if (state == STATE_LANGUAGE) {
            paintFeeds(graphics);
            paintMainMenu(graphics);
            paintLanguageMenu(graphics);
        }
    }

    // Rebuilds the visible import rows from all rows, expanding open groups.
    public final void rebuildVisibleRows() {
        // setSize(0) empties the Vector in place.
        if (visibleRows == null) {
            visibleRows = new Vector();
        } else {
            visibleRows.setSize(0);
        }
        // Children are added right after their expanded header, in allRows order. Rows that are
        // neither standalone nor headers appear only this way, so a child whose header is missing
        // or collapsed is not listed.
        for (int i = 0; i < allRows.size(); i++) {
            OpmlEntry entry;
            if ((entry = (OpmlEntry) allRows.elementAt(i)).standalone) {
                visibleRows.addElement(entry);
            } else if (entry.isGroup) {
                visibleRows.addElement(entry);
                if (entry.expanded) {
                    for (int j = 0; j < allRows.size(); j++) {
                        OpmlEntry child = (OpmlEntry) allRows.elementAt(j);
                        if (i != j && child.group == entry.group) {
                            visibleRows.addElement(child);
                        }
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Offers Unmark when the row at index is checked and Mark otherwise; an index past the end
     * leaves the commands unchanged.
     */
    private void updateRowCommands(int index) {
        if (visibleRows.size() > index) {
            if (((OpmlEntry) visibleRows.elementAt(index)).checked) {
                clearCommands();
                addUnmarkCommand();
                addCommand(cmdMenu);
                return;
            }
            clearCommands();
            addMarkCommand();
            addCommand(cmdMenu);
        }
    }

    /**
     * Draws the OPML import list inside the inset frame: check boxes, group arrows and titles,
     * with rowScroll as the highlight's page row.
     */
    private void paintImportList(Graphics graphics) {
        // While idle the import list needs no marquee timer.
        if (!busy && !showingNotice) {
            hideNotify();
        }
        // The frame is inset 4 pixels at the left, 3 at the top and 5 at the right and bottom.
        int width = screenWidth - 4 - 5;
        int height = screenHeight - 3 - 5;
        graphics.setColor(15268095);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(12303291);
        graphics.fillRect(7, 6, width, height);
        graphics.setColor(34986);
        graphics.drawRect(3, 2, width + 1, height + 1);
        graphics.setClip(4, 3, width, height);
        for (int x = 4; x < width + 4; x++) {
            graphics.drawImage(bgTile, x, 3, 20);
        }
        if (state == STATE_IMPORT) {
            menuScroll = 0;
        }
        graphics.setColor(-14392142);
        // The highlight bar sits on page row rowScroll.
        graphics.fillRect(8, 3 + menuRowHeight * rowScroll, width - 6 - 4 - 2, fontHeight);
        int shift;
        // shift makes rowCursor land on row rowScroll: with rowCursor 12 and rowScroll 3, shift is
        // -9, so row 12 is drawn on page row 3 and rows 0 to 8 fall above the clip. Otherwise no
        // shift applies.
        if (rowCursor > rowScroll) {
            shift = rowScroll - rowCursor;
        } else {
            shift = 0;
        }
        // Drawing stops once a shifted row would pass the page.
        for (int line = 0; line < visibleRows.size() && line + shift < menuRowsPerPage; line++) {
            if (rowCursor == line) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.setFont(boldFont);
            int y = 3 + menuRowHeight * (line + shift);
            OpmlEntry entry;
            String title = (entry = (OpmlEntry) visibleRows.elementAt(line)).title;
            // Standalone rows put the check box at the left edge; headers add an expand arrow
            // before the title; children are indented to x 27.
            if (entry.standalone) {
                int maxWidth = width - 4 - 28;
                if (boldFont.stringWidth(title) > maxWidth) {
                    while (boldFont.stringWidth(title + "..") > maxWidth) {
                        title = title.substring(0, title.length() - 1);
                    }
                    title = title.trim() + "..";
                }
                graphics.drawImage(checkBoxIcon, 10, y + fontHeight / 2 - 4, 20);
                graphics.drawString(title, 23, y, 20);
            } else if (entry.isGroup) {
                int maxWidth = width - 4 - 52;
                if (boldFont.stringWidth(title) > maxWidth) {
                    while (boldFont.stringWidth(title) > maxWidth) {
                        title = title.substring(0, title.length() - 1);
                    }
                    title = title.trim() + "..";
                }
                graphics.drawImage(checkBoxIcon, 10, y + fontHeight / 2 - 4, 20);
                if (entry.expanded) {
                    graphics.drawImage(expandedIcon, 23, y - 1, 20);
                } else {
                    graphics.drawImage(collapsedIcon, 23, y, 20);
                }
                graphics.drawString(title, 43, y, 20);
            } else if (entry.expanded) {
                int maxWidth = width - 4 - 52;
                if (boldFont.stringWidth(title) > maxWidth) {
                    while (boldFont.stringWidth(title) > maxWidth) {
                        title = title.substring(0, title.length() - 1);
                    }
                    title = title.trim() + "..";
                }
                graphics.drawImage(checkBoxIcon, 27, y + fontHeight / 2 - 4, 20);
                graphics.drawString(title, 43, y, 20);
            }
            // Children show only the check. Headers and standalone rows show the check, the
            // partial mark, or nothing, and a header with some but not all children checked shows
            // partialIcon.
            if (entry.checked) {
                if (!entry.standalone && !entry.isGroup) {
                    graphics.drawImage(checkedIcon, 28, y + fontHeight / 2 - 5, 20);
                } else if (!entry.partial) {
                    graphics.drawImage(checkedIcon, 11, y + fontHeight / 2 - 5, 20);
                } else {
                    graphics.drawImage(partialIcon, 11, y + fontHeight / 2 - 5, 20);
                }
            } else if (entry.partial) {
                graphics.drawImage(partialIcon, 11, y + fontHeight / 2 - 5, 20);
            }
        }
        drawScrollBar(visibleRows.size(), menuRowsPerPage, rowCursor, rowScroll, graphics, 4, 4 + width - 1, height - 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the feed list, or the language picker before setup, or the intro help when empty, then
     * the header logo or caption, and the loading overlay while busy or showing a notice.
     */
    private void paintFeeds(Graphics graphics) {
        if (!setupDone) {
            paintLanguageSetup(graphics);
            return;
        }
        // While showingNotice the list itself is not drawn, only the overlay below.
        if (!showingNotice) {
            if (feeds != null && feeds.size() > 0) {
                int left = 0;
                int top = 0;
                int width = this.screenWidth;
                int height = this.screenHeight;
                int rowHeight = this.feedRowHeight;
                // The list uses select style in the feed picker and in the menu, text view or info
                // box opened over it.
                boolean selecting = false;
                if (state == STATE_FEED_SELECT) {
                    selecting = true;
                } else if (prevState == STATE_FEED_SELECT) {
                    if (state == STATE_MENU) {
                        selecting = true;
                    } else if (state == STATE_TEXT_VIEW) {
                        selecting = true;
                    } else if (state == STATE_INFO) {
                        selecting = true;
                    }
                } else if (state == STATE_FEEDS) {
                    // Back in the plain list, the popup's scroll row is reset.
                    menuScroll = 0;
                }
                if (selecting) {
                    left = 4;
                    top = 3;
                    width = this.screenWidth - 4 - 5;
                    height = this.screenHeight - 3 - 5;
                    rowHeight = feedRowHeightSmall;
                    graphics.setColor(15268095);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(12303291);
                    graphics.fillRect(7, 6, width, height);
                    graphics.setColor(34986);
                    graphics.drawRect(3, 2, width + 1, height + 1);
                    graphics.setClip(4, 3, width, height);
                    for (int x = 4; x < width + 4; x++) {
                        graphics.drawImage(bgTile, x, 3, 20);
                    }
                }
                int textX = 4;
                if (selecting) {
                    textX = left + 14;
                }
                // The picker leaves out the last entry.
                int count = feeds.size();
                if (selecting) {
                    count = feeds.size() - 1;
                }
                int drawn = 0;
                for (int line = 0; line < count
                        && (selecting ? drawn != feedRowsPerPageSmall : drawn != feedRowsPerPage); line++) {
                    // Row line shows feeds[line + feedCursor - feedScroll]: with feedCursor 12 and
                    // feedScroll 3 the page starts at feed 9 and row 3 holds feed 12. Null gaps
                    // from setFeed are skipped without using a row.
                    if (line + feedCursor - feedScroll < count && feeds.elementAt(line + feedCursor - feedScroll) != null) {
                        currentFeed = (FeedChannel) feeds.elementAt(line + feedCursor - feedScroll);
                        unreadCount = 0;
                        feedTitle = currentFeed.title;
                        // Counts rows whose field 4 is "Unread" for the badge.
                        for (int k = 0; k < currentFeed.items.size(); k++) {
                            if (((String) ((Vector) currentFeed.items.elementAt(k)).elementAt(4)).equals("Unread")) {
                                unreadCount++;
                            }
                        }
                        // Room for the title: the screen less 17 pixels, or the frame less 28;
                        // when every feed fits on one page there is no scroll bar, so 5 more
                        // pixels are allowed.
                        int maxWidth = this.screenWidth - 17;
                        if (selecting) {
                            maxWidth = width - 28;
                        }
                        if (feeds.size() <= feedRowsPerPage) {
                            maxWidth += 5;
                        }
                        // Trims one character at a time until the title plus ".." and any badge
                        // fits, then trims trailing spaces and appends "..".
                        if (unreadCount == 0) {
                            if (boldFont.stringWidth(feedTitle) > maxWidth) {
                                while (boldFont.stringWidth(feedTitle + "..") > maxWidth) {
                                    feedTitle = feedTitle.substring(0, feedTitle.length() - 1);
                                }
                                feedTitle = feedTitle.trim() + "..";
                            }
                        } else {
                            String badge = "(" + unreadCount + ")";
                            if (boldFont.stringWidth(feedTitle + badge) > maxWidth) {
                                while (boldFont.stringWidth(feedTitle + ".." + badge) > maxWidth) {
                                    feedTitle = feedTitle.substring(0, feedTitle.length() - 1);
                                }
                                feedTitle = feedTitle.trim() + "..";
                            }
                        }
                        if (selecting) {
                            graphics.drawImage(checkBoxIcon, left + 4, 48 + rowHeight * line + this.fontHeight / 2 - 4 + top, 20);
                            if (currentFeed.selected) {
                                graphics.drawImage(checkedIcon, left + 5, 48 + rowHeight * line + this.fontHeight / 2 - 5 + top, 20);
                            }
                        }
                        // The highlighted row gets a coloured bar and white text.
                        if (line == feedScroll) {
                            graphics.setColor(-14392142);
                            graphics.fillRect(textX, top + 48 + rowHeight * line, maxWidth + 5, this.fontHeight);
                            graphics.setColor(255, 255, 255);
                        } else {
                            graphics.setColor(0, 0, 0);
                        }
                        graphics.setFont(boldFont);
                        // The last entry has no badge. It is drawn only when its title equals
                        // lastTitle, with onlineIcon at its left.
                        if (line + feedCursor - feedScroll != feeds.size() - 1) {
                            if (unreadCount > 0) {
                                graphics.drawString(feedTitle + " (" + unreadCount + ")", textX + 3, top + 48 + rowHeight * line, 20);
                            } else {
                                graphics.drawString(feedTitle, textX + 3, top + 48 + rowHeight * line, 20);
                            }
                        } else if (feedTitle.equals(this.lastTitle)) {
                            graphics.drawString(feedTitle, left + 27, top + 48 + rowHeight * line, 20);
                            graphics.drawImage(onlineIcon, left + 7, top + 48 + rowHeight * line, 20);
                        }
                        drawn++;
                    }
                }
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Header edge tiles from x 17 to screenWidth - 17, then the two end caps.
                for (int x = 17; x < this.screenWidth - 17; x++) {
                    graphics.drawImage(topEdgeTile, x, top + 3, 20);
                }
                graphics.drawImage(topLeftCap, 9, top + 3, 20);
                graphics.drawImage(topRightCap, this.screenWidth - 9, top + 3, 24);
                // With the cursor on the last entry, the header shows the NewsData.getTranslation(64) caption
                // instead of a logo. The caption is centred when it fits in screenWidth - 32, and
                // runs as a marquee otherwise.
                if (feedCursor == feeds.size() - 1) {
                    graphics.setClip(12, 0, this.screenWidth - 25, this.screenHeight);
                    String caption = NewsData.getTranslation(64);
                    if (!busy && (state == STATE_FEEDS || state == STATE_FEED_SELECT)) {
                        int captionY = 24 - this.fontHeight / 2;
                        if (boldFont.stringWidth(caption) < this.screenWidth - 32) {
                            graphics.drawString(caption, this.screenWidth / 2, captionY, 17);
                        } else {
                            showNotify();
                            int captionWidth = boldFont.stringWidth(caption);
                            // Caption copies repeat every captionWidth + 20 pixels, and once
                            // scrollOffset passes -2 × captionWidth it moves forward by exactly
                            // one period, so the picture does not jump. Example: width 300, offset
                            // -602 becomes -282.
                            if (scrollOffset < -2 * captionWidth) {
                                scrollOffset += captionWidth + 20;
                            }
                            int remaining = this.screenWidth - 26;
                            int copy = 0;
                            // Copies are drawn left to right until the remaining width is used up.
                            while (remaining > 0) {
                                int x = 20 + scrollOffset + copy * (captionWidth + 20);
                                graphics.drawString(caption, x, captionY, 20);
                                remaining -= x + captionWidth + 13;
                                copy++;
                            }
                        }
                    } else {
                        graphics.drawString(caption, this.screenWidth / 2, 16, 17);
                    }
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                graphics.setClip(12, 0, this.screenWidth - 25, this.screenHeight);
                // The header shows the feed's logo when images has one and the cursor is not on
                // the last entry; otherwise the placeholder, and nothing for the last entry.
                if (images.size() > feedCursor && feedCursor != feeds.size() - 1) {
                    Image image = (Image) images.elementAt(feedCursor);
                    if (!busy && (state == STATE_FEEDS || state == STATE_FEED_SELECT)) {
                        // A logo narrower than screenWidth - 32 is centred (anchor 3, HCENTER |
                        // VCENTER) and the timer stops; a wider one scrolls like the caption, with
                        // anchor 6, VCENTER | LEFT.
                        if (image.getWidth() < this.screenWidth - 32) {
                            hideNotify();
                            graphics.drawImage(image, this.screenWidth / 2, top + 24, 3);
                        } else {
                            showNotify();
                            int imageWidth = image.getWidth();
                            if (scrollOffset < -2 * imageWidth) {
                                scrollOffset += imageWidth + 20;
                            }
                            int remaining = this.screenWidth - 26;
                            int copy = 0;
                            while (remaining > 0) {
                                int x = 20 + scrollOffset + copy * (imageWidth + 20);
                                graphics.drawImage(image, x, top + 24, 6);
                                remaining -= x + imageWidth + 13;
                                copy++;
                            }
                        }
                    } else {
                        hideNotify();
                        graphics.drawImage(image, this.screenWidth / 2, top + 24, 3);
                    }
                } else if (feedCursor != feeds.size() - 1) {
                    graphics.drawImage(placeholderImage, this.screenWidth / 2, top + 24, 3);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (selecting) {
                    // In the picker the scroll bar counts every feed except the last entry.
                    drawScrollBar(feeds.size() - 1, feedRowsPerPageSmall, feedCursor, feedScroll, graphics, 48 + top + 1, width + left - 1, height - 48 - 3);
                } else {
                    drawScrollBar(feeds.size(), feedRowsPerPage, feedCursor, feedScroll, graphics, 48, this.screenWidth, this.screenHeight - 48 - 3);
                }
            } else if (state == STATE_TEXT_VIEW) {
                // With no feeds the text view state shows the intro; its first paint sets Add URL
                // and Import and wraps textHelp.
                if (!introShown) {
                    clearCommands();
                    addAddUrlCommand();
                    addImportCommand();
                    wrapTextView(textHelp);
                    introShown = true;
                }
                paintTextView(graphics);
            }
        }
        if (busy || showingNotice) {
            // Overlay box three quarters of the screen wide and 60% high: 180 by 192 on a 240 by
            // 320 screen.
            int boxWidth = (int) (this.screenWidth * 0.75);
            int boxHeight = (int) (this.screenHeight * 0.6);
            drawPanel(graphics, boxHeight, boxWidth);
            paintProgress(graphics);
            String message;
            // The message follows the running load; with several URLs the count done is appended,
            // such as "(2/5)".
            if (busy) {
                if (fetchingOne) {
                    if (urlsToFetch.size() == 1) {
                        message = this.msgUpdating;
                    } else {
                        message = this.msgUpdating + " (" + fetchedCount + "/" + urlsToFetch.size() + ")";
                    }
                } else if (fetchingMany) {
                    message = this.msgUpdating + " (" + fetchedCount + "/" + urlsToFetch.size() + ")";
                } else if (addingUrl) {
                    message = msgAdding;
                } else {
                    message = msgLoading;
                }
            } else {
                message = msgLoading;
            }
            graphics.clipRect(this.screenWidth / 2 - boxWidth / 2 + 1, this.screenHeight / 2 - boxHeight / 2, boxWidth - 2, boxHeight);
            graphics.setColor(0, 0, 0);
            graphics.setFont(smallBoldFont);
            int lineHeight = this.fontHeight;
            boolean wrapped = false;
            if (message != null) {
                // Messages longer than 12 characters and wider than 100 pixels are wrapped;
                // wrapped lines end one line above the middle, so they stack upward from there.
                if (message.length() > 12) {
                    if (boldFont.stringWidth(message) > 100) {
                        String[] lines;
                        if ((lines = FeedNavigator.wrapText(message, 100, boldFont)).length == 1) {
                            graphics.drawString(message, this.screenWidth / 2, this.screenHeight / 2 - lineHeight, 17);
                        } else {
                            wrapped = true;
                            for (int k = 0; k < lines.length; k++) {
                                graphics.drawString(lines[k], this.screenWidth / 2,
                                        this.screenHeight / 2 - lineHeight - (lines.length - k - 1) * lineHeight, 17);
                            }
                        }
                    } else {
                        graphics.drawString(message, this.screenWidth / 2, this.screenHeight / 2 - lineHeight, 17);
                    }
                } else {
                    graphics.drawString(message, this.screenWidth / 2, this.screenHeight / 2 - lineHeight, 17);
                }
            }
            // The title starts at the box's right edge plus scrollOffset, below a wrapped message
            // or above a single-line one.
            if (currentTitle != null) {
                if (wrapped) {
                    graphics.drawString(currentTitle, this.screenWidth / 2 + boxWidth / 2 + scrollOffset, this.screenHeight / 2 + lineHeight, 20);
                } else {
                    graphics.drawString(currentTitle, this.screenWidth / 2 + boxWidth / 2 + scrollOffset, this.screenHeight / 2 - 2 * lineHeight, 20);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Once the title has moved 100 pixels beyond its own width to the left, it starts
                // again from the right edge.
                if (scrollOffset < -(boldFont.stringWidth(currentTitle) + 100)) {
                    scrollOffset = 0;
                }
            }
        }
    }

    /**
     * Draws the item list with read or unread icons, in select style with check boxes in the item
     * picker and the popups over it, then the header with the feed title.
     */
    private void paintItems(Graphics graphics) {
        int left = 0;
        int top = 0;
        int width = this.screenWidth;
        int height = this.screenHeight;
        boolean selecting = false;
        if (state == STATE_ITEM_SELECT) {
            selecting = true;
        } else if (prevState == STATE_ITEM_SELECT) {
            if (state == STATE_MENU) {
                selecting = true;
            } else if (state == STATE_TEXT_VIEW) {
                selecting = true;
            } else if (state == STATE_INFO) {
                selecting = true;
            }
        } else if (state == STATE_ITEMS) {
            menuScroll = 0;
        }
        int titleY = 19 - fontHeight / 2;
        int rowHeight = this.itemRowHeight;
        int rowsPerPage = this.itemRowsPerPage;
        if (selecting) {
            left = 4;
            top = 3;
            width = this.screenWidth - 4 - 5;
            height = this.screenHeight - 3 - 5;
            titleY = 22 - fontHeight / 2;
            rowHeight = itemRowHeightSmall;
            rowsPerPage = itemRowsPerPageSmall;
            graphics.setColor(15268095);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(12303291);
            graphics.fillRect(7, 6, width, height);
            graphics.setColor(34986);
            graphics.drawRect(3, 2, width + 1, height + 1);
            graphics.setClip(4, 3, width, height);
            for (int x = 4; x < width + 4; x++) {
                graphics.drawImage(bgTile, x, 3, 20);
            }
        }
        int indent = 0;
        if (selecting) {
            indent = left + 10;
        }
        graphics.setColor(0, 0, 0);
        graphics.setFont(boldFont);
        // Nothing is drawn, not even the header, for a feed without items.
        if (items != null && items.size() > 0) {
            for (int line = 0; line < rowsPerPage; line++) {
                // As in paintFeeds, row line shows items[line + itemCursor - itemScroll], with the
                // highlight on row itemScroll.
                if (line + itemCursor - itemScroll < items.size()) {
                    if (line == itemScroll) {
                        graphics.setColor(-14392142);
                        // Without a scroll bar the highlight runs 6 pixels further right.
                        if (rowsPerPage >= items.size()) {
                            graphics.fillRect(4 + indent, top + 38 + rowHeight * line, width + left - (4 + indent) - 2, fontHeight);
                        } else {
                            graphics.fillRect(4 + indent, top + 38 + rowHeight * line, width + left - 6 - (4 + indent) - 2, fontHeight);
                        }
                        graphics.setColor(255, 255, 255);
                    } else {
                        graphics.setColor(0, 0, 0);
                    }
                    row = (Vector) items.elementAt(line + itemCursor - itemScroll);
                    itemTitle = (String) row.elementAt(0);
                    // A blank title is replaced by the first 50 characters of the item text.
                    if (itemTitle.trim().equals("")) {
                        itemTitle = (String) row.elementAt(2);
                        if (itemTitle.length() > 50) {
                            itemTitle = itemTitle.substring(0, 50);
                        }
                    }
                    int maxWidth = this.screenWidth - 25;
                    if (selecting) {
                        maxWidth = width - 36;
                    }
                    if (rowsPerPage >= items.size()) {
                        maxWidth += 5;
                    }
                    if (boldFont.stringWidth(itemTitle) > maxWidth) {
                        while (boldFont.stringWidth(itemTitle + "..") > maxWidth) {
                            itemTitle = itemTitle.substring(0, itemTitle.length() - 1);
                        }
                        itemTitle = itemTitle.trim() + "..";
                    }
                    if (selecting) {
                        graphics.drawImage(checkBoxIcon, left + 4, top + 43 + rowHeight * line, 20);
                        // itemChecked is read at the item's index, so in select mode it must cover
                        // every item.
                        if (itemChecked[line + itemCursor - itemScroll]) {
                            graphics.drawImage(checkedIcon, left + 5, top + 43 + rowHeight * line - 1, 20);
                        }
                    }
                    if (((String) row.elementAt(4)).equals("Unread")) {
                        graphics.drawImage(unreadIcon, indent + 7, top + 43 + rowHeight * line, 20);
                    } else {
                        graphics.drawImage(readIcon, indent + 7, top + 43 + rowHeight * line, 20);
                    }
                    graphics.setFont(boldFont);
                    graphics.drawString(itemTitle, indent + 17, top + 38 + rowHeight * line, 20);
                    graphics.setColor(0, 0, 0);
                }
            }
            if (selecting) {
                drawScrollBar(items.size(), itemRowsPerPageSmall, itemCursor, itemScroll, graphics, top + 38, width + left - 1, height - 38 - 3);
            } else {
                drawScrollBar(items.size(), this.itemRowsPerPage, itemCursor, itemScroll, graphics, top + 38, this.screenWidth, this.screenHeight - 38 - 3);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(0, 0, 0);
            for (int x = 17; x < this.screenWidth - 17; x++) {
                graphics.drawImage(headerTile, x, top + 3, 20);
            }
            graphics.drawImage(headerLeft, 10, top + 3, 20);
            graphics.drawImage(headerRight, this.screenWidth - 10, top + 3, 24);
            graphics.clipRect(13, 2, this.screenWidth - 26, 28);
            // A feedTitle wider than screenWidth - 34 scrolls from scrollOffset; once its right
            // end is left of x 17 it restarts at screenWidth - 12. Shorter titles are centred with
            // anchor 17, TOP | HCENTER.
            if (titleWidth > this.screenWidth - 34) {
                graphics.drawString(feedTitle, scrollOffset, titleY, 20);
                if (scrollOffset < (titleWidth - 17) * -1) {
                    scrollOffset = this.screenWidth - 12;
                }
            } else {
                graphics.drawString(feedTitle, this.screenWidth / 2, titleY, 17);
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    // Reloads the items of the current feed and the header title state.
    public final void refreshItems() {
        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
        items = currentFeed.items;
        // Rows whose title and text are both " " are dropped; i-- re-checks the row that moved
        // into the freed index.
        for (int i = 0; i < items.size(); i++) {
            Vector entry;
            String title = (String) (entry = (Vector) items.elementAt(i)).elementAt(0);
            String text = (String) entry.elementAt(2);
            if (title.equals(" ") && text.equals(" ")) {
                items.removeElementAt(i);
                i--;
            }
        }
        // An empty feed sends the view back to the feed list.
        if (items.size() == 0) {
            state = STATE_FEEDS;
            return;
        }
        // The marquee restarts at x 30 only for a different feed, so it keeps running while moving
        // within one feed.
        if (lastFeedCursor != feedCursor) {
            scrollOffset = 30;
        }
        feedTitle = currentFeed.title;
        titleWidth = boldFont.stringWidth(feedTitle);
        // itemLink follows the row under itemCursor for cmdOpenUrl.
        itemLink = (String) ((Vector) items.elementAt(itemCursor)).elementAt(1);
        lastFeedCursor = feedCursor;
        // A wide title needs the timer for its marquee; otherwise the timer is stopped.
        if (titleWidth > screenWidth - 34) {
            showNotify();
            return;
        }
        hideNotify();
    }

    /**
     * Draws the article: the header with the item title, arrows for neighbouring items, and the
     * visible page of bodyLines.
     */
    private void paintItemText(Graphics graphics) {
        for (int x = 17; x < screenWidth - 17; x++) {
            graphics.drawImage(headerTile, x, 3, 20);
        }
        if (items != null && items.size() > 0) {
            int rows = this.bodyRowsPerPage;
            int line = 0;
            // A short article draws only as many lines as it has.
            if (bodyLineCount < this.bodyRowsPerPage) {
                rows = bodyLineCount;
            }
            graphics.setColor(0, 0, 0);
            graphics.setFont(plainFont);
            for (int k = this.bodyScroll; k < rows + this.bodyScroll; k++) {
                graphics.drawString(bodyLines[k], 7, 37 + bodyRowHeight * line, 20);
                line++;
            }
            // The scroll bar gets bodyScroll as cursor and 0 as page row, so the thumb starts at
            // the first line shown.
            drawScrollBar(bodyLines.length, this.bodyRowsPerPage, this.bodyScroll, 0, graphics, 37, screenWidth, screenHeight - 37 - 2);
            graphics.drawImage(headerLeft, 10, 3, 20);
            graphics.drawImage(headerRight, screenWidth - 10, 3, 24);
            // A left arrow shows when an earlier item exists and a right arrow when a later one
            // does.
            if (itemCursor > 0) {
                drawColoredArrow(graphics, 8, 8, 7, 22, true, 3368601);
            }
            if (itemCursor < items.size() - 1) {
                drawColoredArrow(graphics, screenWidth - 8, 8, 7, 22, false, 3368601);
            }
            int titleY = 19 - fontHeight / 2;
            graphics.clipRect(13, 2, screenWidth - 26, 28);
            graphics.setColor(0, 0, 0);
            graphics.setFont(boldFont);
            if (boldFont.stringWidth(itemTitle) > screenWidth - 34) {
                graphics.drawString(itemTitle, scrollOffset, titleY, 20);
                if (scrollOffset < -(boldFont.stringWidth(itemTitle) - 17)) {
                    scrollOffset = screenWidth - 12;
                }
            } else {
                graphics.drawString(itemTitle, screenWidth / 2, titleY, 17);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // Prepares the selected item for the text view.
    private void openItem() {
        // Wraps at screenWidth - 14, leaving room at the right for the scroll bar.
        int wrapWidth = screenWidth - 14;
        row = (Vector) items.elementAt(itemCursor);
        itemLink = (String) row.elementAt(1);
        itemText = (String) row.elementAt(2);
        // A single space means no text, so the title serves as the body.
        if (itemText.equals(" ")) {
            itemText = (String) row.elementAt(0);
        }
        // If the text's one-line width is below bodyRowsPerPage lines of that width, it is taken
        // to fit one page without a scroll bar and is wrapped 7 pixels wider. Example: 240 wide
        // with 12 rows, text under 2712 pixels is wrapped at 233.
        if (plainFont.stringWidth(itemText) < bodyRowsPerPage * wrapWidth) {
            wrapWidth = screenWidth - 7;
        }
        bodyLines = FeedNavigator.wrapText(itemText, wrapWidth, plainFont);
        bodyLineCount = bodyLines.length;
        itemTitle = (String) row.elementAt(0);
        // A missing title takes up to 40 characters of the text plus "..".
        if (itemTitle.equals(" ")) {
            itemTitle = (String) row.elementAt(2);
            if (itemTitle.length() > 40) {
                itemTitle = itemTitle.substring(0, 40);
                itemTitle = itemTitle + "..";
            }
        }
        // If wrapping gives nothing or a blank first line, the bold title is wrapped as the body
        // instead.
        if (bodyLineCount == 0 || bodyLines[0].equals(" ")) {
            bodyLines = FeedNavigator.wrapText((String) row.elementAt(0), wrapWidth, boldFont);
            bodyLineCount = bodyLines.length;
        }
        clearCommands();
        addHelpCommand();
        addCommand(cmdMenu);
        // scrollOffset 30 starts the title marquee 30 pixels in from the left.
        if (boldFont.stringWidth(itemTitle) > screenWidth - 34) {
            showNotify();
            scrollOffset = 30;
            return;
        }
        hideNotify();
    }

    /**
     * Chooses which main menu entries carry an arrow (those opening submenus) and which are
     * greyed, then draws it and keeps the row position in menuY for the submenu.
     */
    private void paintMainMenu(Graphics graphics) {
        boolean active = true;
        int[] disabled = new int[0];
        int[] withArrow;
        // Arrows go on mark, update and delete, plus import when feeds.opml was found and language
        // when that entry exists.
        if (midlet.userSetLang) {
            if (hasCardOpml) {
                withArrow = new int[]{0, 1, 3, 4, 7};
            } else {
                withArrow = new int[]{0, 1, 3, 7};
            }
        } else if (hasCardOpml) {
            withArrow = new int[]{0, 1, 3, 4};
        } else {
            withArrow = new int[]{0, 1, 3};
        }
        // At the feed limit, Add URL (2) and Import (4) are greyed.
        if (feeds.size() - 1 >= feedLimit) {
            disabled = new int[]{2, 4};
        }
        // Without items the ticker entry is greyed: index 8 when the language entry precedes it, 7
        // otherwise.
        if (midlet.userSetStandby && !scrolling) {
            if (disabled.length > 0) {
                if (midlet.userSetLang) {
                    disabled = new int[]{2, 4, 8};
                } else {
                    disabled = new int[]{2, 4, 7};
                }
            } else if (midlet.userSetLang) {
                disabled = new int[]{8};
            } else {
                disabled = new int[]{7};
            }
        }
        // While a submenu is open the main menu is shaded.
        if (state == STATE_MARK || state == STATE_UPDATE || state == STATE_DELETE || state == STATE_LANGUAGE) {
            active = false;
        }
        menuY = drawMenu(graphics, mainMenu, mainCursor, disabled, active, withArrow);
    }

    /**
     * Sort carries an arrow; Import stays greyed until a visible row is checked.
     */
    private void paintImportMenu(Graphics graphics) {
        boolean active = true;
        int[] withArrow = {1};
        int[] disabled = {0};
        if (state == STATE_SORT) {
            active = false;
        }
        for (int i = 0; i < visibleRows.size(); i++) {
            if (((OpmlEntry) visibleRows.elementAt(i)).checked) {
                disabled = new int[0];
                break;
            }
        }
        menuY = drawMenu(graphics, importMenu, importCursor, disabled, active, withArrow);
    }

    private void paintItemsMenu(Graphics graphics) {
        boolean active = true;
        int[] withArrow = new int[0];
        int[] disabled = new int[0];
        // Only in the item list do Mark and Delete open submenus.
        if (prevState == STATE_ITEMS) {
            withArrow = new int[]{0, 1};
        }
        if (state == STATE_DELETE || state == STATE_MARK) {
            active = false;
        }
        menuY = drawMenu(graphics, itemsMenu, itemsMenuCursor, disabled, active, withArrow);
    }

    private void paintFeedMarkMenu(Graphics graphics) {
        boolean active = true;
        int[] withArrow = new int[0];
        int[] disabled = new int[0];
        if (state == STATE_UPDATE || state == STATE_DELETE) {
            active = false;
        }
        // Update and delete stay greyed until some feed is marked.
        boolean anySelected = false;
        for (int i = 0; i < feeds.size(); i++) {
            if (((FeedChannel) feeds.elementAt(i)).selected) {
                anySelected = true;
                break;
            }
        }
        if (!anySelected) {
            disabled = new int[]{0, 1};
        }
        menuY = drawMenu(graphics, feedMarkMenu, mainCursor, disabled, active, withArrow);
    }

    private void paintItemMarkMenu(Graphics graphics) {
        boolean active = true;
        int[] withArrow = new int[0];
        int[] disabled = new int[0];
        if (state == STATE_UPDATE || state == STATE_DELETE) {
            active = false;
        }
        // The three item actions stay greyed until some item is checked.
        boolean anyChecked = false;
        for (int i = 0; i < itemChecked.length; i++) {
            if (itemChecked[i]) {
                anyChecked = true;
                break;
            }
        }
        if (!anyChecked) {
            disabled = new int[]{0, 1, 2};
        }
        menuY = drawMenu(graphics, itemMarkMenu, mainCursor, disabled, active, withArrow);
    }

    private void paintUpdateMenu(Graphics graphics) {
        drawSubMenu(graphics, menuY, updateMenu, updateCursor);
    }

    private void paintLanguageMenu(Graphics graphics) {
        drawSubMenu(graphics, menuY, languageMenu, languageCursor);
    }

    // Language picker shown before the first setup is done.
    private void paintLanguageSetup(Graphics graphics) {
        hideNotify();
        // The picker's commands are set again on every paint.
        clearCommands();
        addCommand(cmdOpen);
        addCommand(cmdBack);
        // Rows are the bold height plus a ninth. Example: a 20-pixel font and 4 languages give
        // rows of 22, padding 11, and a box 4 × 22 + 11 + 11 = 110 high and 90 wide.
        int rowHeight = fontHeight + fontHeight / 9;
        int boxWidth = 90;
        if (90 > screenWidth) {
            boxWidth = screenWidth;
        }
        int padding = rowHeight / 2;
        int boxHeight = languageMenu.size() * rowHeight + rowHeight / 2 + padding;
        int boxX = screenWidth / 2 - boxWidth / 2;
        int boxY = screenHeight / 2 - boxHeight / 2;
        drawBox(graphics, boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(30, 30, 30);
        graphics.setFont(boldFont);
        for (int i = 0; i < languageMenu.size(); i++) {
            String language = (String) languageMenu.elementAt(i);
            int y = i * rowHeight + boxY + padding;
            if (i == languageCursor) {
                int scrollBarWidth = 0;
                if (languageMenu.size() > 5) {
                    scrollBarWidth = 6;
                }
                // The highlight image is clipped to the row, leaving 6 pixels for a scroll bar
                // when there are more than 5 languages.
                graphics.clipRect(boxX, y, boxWidth - 2 - scrollBarWidth, rowHeight - 2);
                graphics.drawImage(highlightImage, boxX + 2, y, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.setFont(boldFont);
            } else {
                graphics.setColor(30, 30, 30);
                graphics.setFont(boldFont);
            }
            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.drawString(language, screenWidth / 2, y, 17);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void paintSortMenu(Graphics graphics) {
        drawSubMenu(graphics, menuY, sortMenu, sortCursor);
    }

    private void paintDeleteMenu(Graphics graphics) {
        drawSubMenu(graphics, menuY, deleteMenu, deleteCursor);
    }

    /**
     * Same box as paintDeletePrompt: 118 px wide, wrapped at 110 px, with a blank line's height
     * above and below.
     */
    private void paintAddPrompt(Graphics graphics) {
        // The prompt text is wrapped at 110 pixels on every paint.
        wrapLines = FeedNavigator.wrapText(textAddMarked, 110, smallBoldFont);
        textLines = new Vector();
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        // Height is the line count plus two blank lines: 3 lines of a 16-pixel font make an
        // 80-pixel box, and the text starts one line below its top, less 2 pixels.
        int boxHeight = (2 + textLines.size()) * smallBoldFont.getHeight();
        drawPanel(graphics, boxHeight, 118);
        int x = screenWidth / 2 - 59 + 6;
        int y = screenHeight / 2 - boxHeight / 2 + 1 * smallBoldFont.getHeight() - 2;
        graphics.setFont(smallBoldFont);
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < textLines.size(); i++) {
            graphics.drawString((String) textLines.elementAt(i), x, y + smallBoldFont.getHeight() * i, 20);
        }
    }

    private void paintDeletePrompt(Graphics graphics) {
        String hint;
        // From the feed list the prompt asks about the feed, from anywhere else about the item.
        if (prevState == STATE_FEEDS) {
            hint = this.textDeleteFeed;
        } else {
            hint = textDeleteItem;
        }
        wrapLines = FeedNavigator.wrapText(hint, 110, smallBoldFont);
        textLines = new Vector();
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        int boxHeight = (2 + textLines.size()) * smallBoldFont.getHeight();
        drawPanel(graphics, boxHeight, 118);
        int x = screenWidth / 2 - 59 + 6;
        int y = screenHeight / 2 - boxHeight / 2 + 1 * smallBoldFont.getHeight() - 2;
        graphics.setFont(smallBoldFont);
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < textLines.size(); i++) {
            graphics.drawString((String) textLines.elementAt(i), x, y + smallBoldFont.getHeight() * i, 20);
        }
    }

    private void paintImportFromMenu(Graphics graphics) {
        drawSubMenu(graphics, menuY, importFromMenu, importFromCursor);
    }

    private void paintInfo(Graphics graphics) {
        // The box fits eight lines of the small bold font less 2 pixels each, plus 20: with a
        // 16-pixel font, 8 × 14 + 20 = 132.
        int boxHeight = 8 * (smallBoldFont.getHeight() - 2) + 20;
        int boxWidth = (int) (screenWidth * 0.8);
        drawPanel(graphics, boxHeight, boxWidth);
        graphics.setColor(30, 30, 30);
        graphics.setFont(smallBoldFont);
        int rows = 8;
        int line = 0;
        if (infoLineCount < 8) {
            rows = infoLineCount;
        }
        int x = 3 + (screenWidth / 2 - boxWidth / 2);
        int y = 8 + (screenHeight / 2 - boxHeight / 2);
        // Lines are read from infoScroll on; the bound check skips indices past textLines.
        for (int k = this.infoScroll; k < rows + this.infoScroll; k++) {
            if (k < textLines.size()) {
                String text;
                // Lines equal to one of the labels are drawn darker with a colon; a value line
                // that equals a label text gets the same style.
                if (!(text = (String) textLines.elementAt(k)).equals(labelTitle) && !text.equals(labelLink)
                        && !text.equals(labelDate) && !text.equals(labelRights) && !text.equals(labelSource)) {
                    graphics.setColor(80, 80, 80);
                } else {
                    graphics.setColor(30, 30, 30);
                    text = text + ":";
                }
                graphics.drawString(text, x, y + (smallBoldFont.getHeight() - 2) * line, 20);
                line++;
            }
        }
        graphics.setColor(255, 255, 255);
        // White triangles at the top and bottom show that more lines lie above or below.
        if (this.infoScroll > 0) {
            graphics.fillTriangle(screenWidth / 2 - 5, screenHeight / 2 - boxHeight / 2 + 7 + 1, screenWidth / 2 + 5,
                    screenHeight / 2 - boxHeight / 2 + 7 + 1, screenWidth / 2, screenHeight / 2 - boxHeight / 2 + 1);
        }
        if (this.infoScroll < infoLineCount - 8) {
            graphics.fillTriangle(screenWidth / 2 - 5, screenHeight / 2 + boxHeight / 2 - 7 - 1, screenWidth / 2 + 5,
                    screenHeight / 2 + boxHeight / 2 - 7 - 1, screenWidth / 2, screenHeight / 2 + boxHeight / 2 - 1);
        }
    }

    private void paintMarkMenu(Graphics graphics) {
        drawSubMenu(graphics, menuY, markMenu, markCursor);
    }

    /**
     * Fills textLines with each label followed by its wrapped value. Blank link, date and rights
     * show msgNotAvailable.
     */
    private void buildFeedInfo() {
        // Wrap width is the box width less 3, matching paintInfo's box at 80% of the screen.
        int wrapWidth = (int) (screenWidth * 0.8) - 3;
        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
        String title = currentFeed.title;
        String link = currentFeed.link;
        String date = currentFeed.date;
        String rights = currentFeed.rights;
        if (link.equals(" ")) {
            link = msgNotAvailable;
        }
        if (date.equals(" ")) {
            date = msgNotAvailable;
        }
        if (rights.equals(" ")) {
            rights = msgNotAvailable;
        }
        textLines = new Vector();
        textLines.addElement(labelTitle);
        wrapLines = FeedNavigator.wrapText(title, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        textLines.addElement(labelLink);
        wrapLines = FeedNavigator.wrapText(link, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        textLines.addElement(labelDate);
        wrapLines = FeedNavigator.wrapText(date, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        textLines.addElement(labelRights);
        wrapLines = FeedNavigator.wrapText(rights, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        infoLineCount = textLines.size();
    }

    private void buildItemInfo() {
        int wrapWidth = (int) (screenWidth * 0.8) - 3;
        // textLines briefly holds the item row itself; title, link and date are read from it
        // before it is replaced, and no rights entry is added.
        textLines = (Vector) items.elementAt(itemCursor);
        String title = (String) textLines.elementAt(0);
        String link = (String) textLines.elementAt(1);
        String date;
        if ((date = (String) textLines.elementAt(3)).equals(" ")) {
            date = msgNotAvailable;
        }
        textLines = new Vector();
        textLines.addElement(labelTitle);
        wrapLines = FeedNavigator.wrapText(title, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        textLines.addElement(labelLink);
        wrapLines = FeedNavigator.wrapText(link, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        textLines.addElement(labelDate);
        wrapLines = FeedNavigator.wrapText(date, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        infoLineCount = textLines.size();
    }

    /**
     * Same box as paintInfo; it relies on textLineCount matching textLines.size(), which
     * wrapTextView sets.
     */
    private void paintTextView(Graphics graphics) {
        int boxHeight = 8 * (smallBoldFont.getHeight() - 2) + 20;
        int boxWidth = (int) (screenWidth * 0.8);
        drawPanel(graphics, boxHeight, boxWidth);
        graphics.setColor(0, 0, 0);
        graphics.setFont(smallBoldFont);
        int rows = 8;
        int line = 0;
        if (textLineCount < 8) {
            rows = textLineCount;
        }
        int x = 3 + (screenWidth / 2 - boxWidth / 2);
        int y = 8 + (screenHeight / 2 - boxHeight / 2);
        for (int k = this.textScroll; k < rows + this.textScroll; k++) {
            graphics.drawString((String) textLines.elementAt(k), x, y + (smallBoldFont.getHeight() - 2) * line, 20);
            line++;
        }
        graphics.setColor(255, 255, 255);
        if (this.textScroll > 0) {
            graphics.fillTriangle(screenWidth / 2 - 5, screenHeight / 2 - boxHeight / 2 + 7 + 1, screenWidth / 2 + 5,
                    screenHeight / 2 - boxHeight / 2 + 7 + 1, screenWidth / 2, screenHeight / 2 - boxHeight / 2 + 1);
        }
        if (this.textScroll < textLineCount - 8) {
            graphics.fillTriangle(screenWidth / 2 - 5, screenHeight / 2 + boxHeight / 2 - 7 - 1, screenWidth / 2 + 5,
                    screenHeight / 2 + boxHeight / 2 - 7 - 1, screenWidth / 2, screenHeight / 2 + boxHeight / 2 - 1);
        }
    }

    private void wrapTextView(String text) {
        int wrapWidth = (int) (screenWidth * 0.8) - 3;
        textLines = new Vector();
        wrapLines = FeedNavigator.wrapText(text, wrapWidth, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        // paintTextView and the scroll keys read this count.
        textLineCount = textLines.size();
    }

    private void paintNotice(Graphics graphics) {
        // Draws the lines built by showNotice in a 118-pixel box, half a line below its top.
        int boxHeight = (2 + textLines.size()) * smallBoldFont.getHeight();
        drawPanel(graphics, boxHeight, 118);
        graphics.setColor(0, 0, 0);
        graphics.setFont(smallBoldFont);
        int x = screenWidth / 2 - 58 + 6;
        int y = screenHeight / 2 - boxHeight / 2 + smallBoldFont.getHeight() / 2;
        for (int i = 0; i < textLines.size(); i++) {
            graphics.drawString((String) textLines.elementAt(i), x, y + smallBoldFont.getHeight() * i, 20);
        }
    }

    // Builds the notice text from the pending flags and switches to the notice screen.
    public final void showNotice() {
        // Only the first matching flag picks the main message, in this order; with none set the
        // message is empty.
        String message = "";
        if (deleteFailed) {
            message = msgDeleteFailed;
        } else if (memoryFull) {
            message = msgMemoryFull;
            memoryFull = false;
        } else if (importing) {
            message = msgImportFailed;
        } else if (fetchingOne) {
            message = msgUpdateFailed;
        } else if (fetchingMany) {
            message = msgUpdateAllFailed;
        } else if (addingUrl) {
            message = msgAddFailed;
        } else if (opmlMissing) {
            message = msgOpmlMissing;
        }
        textLines = new Vector();
        wrapLines = FeedNavigator.wrapText(message, 110, smallBoldFont);
        for (int i = 0; i < wrapLines.length; i++) {
            textLines.addElement(wrapLines[i]);
        }
        // A second message is appended. noConnection and opmlMissing replace the first part
        // instead.
        if (limitReached) {
            wrapLines = FeedNavigator.wrapText(msgLimitReached, 110, smallBoldFont);
            for (int i = 0; i < wrapLines.length; i++) {
                textLines.addElement(wrapLines[i]);
            }
            limitReached = false;
        } else if (invalidUrl) {
            wrapLines = FeedNavigator.wrapText(msgInvalidUrl, 110, smallBoldFont);
            for (int i = 0; i < wrapLines.length; i++) {
                textLines.addElement(wrapLines[i]);
            }
            invalidUrl = false;
        } else if (noConnection) {
            textLines = new Vector();
            wrapLines = FeedNavigator.wrapText(msgNoConnection, 110, smallBoldFont);
            for (int i = 0; i < wrapLines.length; i++) {
                textLines.addElement(wrapLines[i]);
            }
            noConnection = false;
        } else if (xmlWrongFormat) {
            wrapLines = FeedNavigator.wrapText(msgXmlWrongFormat, 110, smallBoldFont);
            for (int i = 0; i < wrapLines.length; i++) {
                textLines.addElement(wrapLines[i]);
            }
            xmlWrongFormat = false;
        } else if (opmlMissing) {
            textLines = new Vector();
            wrapLines = FeedNavigator.wrapText(msgOpmlMissing, 110, smallBoldFont);
            for (int i = 0; i < wrapLines.length; i++) {
                textLines.addElement(wrapLines[i]);
            }
            opmlMissing = false;
        }
        // The notice offers only Continue, and prevState becomes STATE_FEEDS so Continue returns
        // to the feed list.
        clearCommands();
        addContinueCommand();
        prevState = STATE_FEEDS;
        state = STATE_NOTICE;
        exitArmed = false;
    }

    // Draws a centered panel of the given height and width.
    private void drawPanel(Graphics graphics, int height, int width) {
        // Centred on the screen.
        int x = screenWidth / 2 - width / 2;
        int y = screenHeight / 2 - height / 2;
        // One row of panelTile covers panels up to the tile's height; a taller one gets a second
        // row, so the tiles cover panels up to twice that height.
        boolean tall = false;
        if (height > panelTile.getHeight()) {
            tall = true;
        }
        graphics.setColor(16777215);
        graphics.clipRect(0, y, screenWidth, height);
        // Tiles go one column at a time from x + 1, inside a clip of the panel's rows, and a white
        // outline follows.
        for (int col = 1; col < width; col++) {
            graphics.drawImage(panelTile, col + x, y + 1, 20);
            if (tall) {
                graphics.drawImage(panelTile, col + x, y + 1 + panelTile.getHeight(), 20);
            }
        }
        graphics.drawRect(x, y, width, height - 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tiles panelTile across the box with height / tileHeight + 1 rows, then outlines it; a
     * 110-pixel box with 40-pixel tiles gets 3 rows.
     */
    private void drawBox(Graphics graphics, int x, int y, int width, int height) {
        int tileHeight = panelTile.getHeight();
        graphics.setColor(16777215);
        graphics.clipRect(x, y, width, height);
        int tiles = height / tileHeight;
        tiles++;
        for (int col = 1; col < width - 1; col++) {
            for (int t = 0; t < tiles; t++) {
                graphics.drawImage(panelTile, col + x, y + t * tileHeight, 20);
            }
        }
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws a right-aligned submenu starting at the given height.
    private void drawSubMenu(Graphics graphics, int top, Vector menu, int selected) {
        // Width is the widest label plus 5; rows are the bold height plus a seventh.
        int widest = widestIndex(menu);
        int width = boldFont.stringWidth((String) menu.elementAt(widest)) + 5;
        int rowHeight = fontHeight + fontHeight / 7;
        int menuHeight = rowHeight * menu.size();
        // A submenu that would pass the bottom moves up to end at the screen edge, and menuY moves
        // with it: top 300 with two 22-pixel rows on a 320 screen becomes 276.
        if (top + menuHeight > screenHeight) {
            top = screenHeight - menuHeight;
            this.menuY = top;
        }
        // Right-aligned 10 pixels from the screen edge.
        int x = screenWidth - width - 10;
        int padding = rowHeight / 6;
        int boxHeight = menuHeight - padding;
        // Rows are step = (menuHeight - padding) / count apart: two 22-pixel rows give padding 3
        // and step 41 / 2 = 20.
        int step = boxHeight / menu.size();
        drawBox(graphics, x, this.menuY, width + 3, boxHeight + 1);
        for (int i = 0; i < menu.size(); i++) {
            String label = (String) menu.elementAt(i);
            if (i == selected) {
                int y = i * step + top + padding / 2;
                graphics.setClip(x, 0, width, y + rowHeight - padding);
                graphics.drawImage(highlightImage, x + 3, y, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(30, 30, 30);
            }
            graphics.setFont(boldFont);
            graphics.drawString(label, x + 4, i * step + top + padding / 2, 20);
        }
    }

    // Draws a centered menu and returns the y of the selected row's middle.
    private int drawMenu(Graphics graphics, Vector menu, int selected, int[] disabled, boolean active, int[] withArrow) {
        // A menu on entry 0 puts the highlight on its first row.
        if (selected == 0) {
            menuScroll = 0;
        }
        // Margins are an eighth of the screen beyond 100 pixels: 240 by 320 gives 17 and 27.
        int marginX = (screenWidth - 100) / 8;
        int marginY = (screenHeight - 100) / 8;
        int visible;
        // At most 5 rows are visible; longer menus scroll and get a 6-pixel scroll bar.
        if ((visible = menu.size()) > 5) {
            visible = 5;
        }
        int rowHeight = fontHeight + fontHeight / 5;
        int widest = widestIndex(menu);
        int width = boldFont.stringWidth((String) menu.elementAt(widest)) + 8;
        // If the widest label carries an arrow, 10 pixels are added for it.
        for (int i = 0; i < withArrow.length; i++) {
            if (widest == withArrow[i]) {
                width += 10;
                break;
            }
        }
        if (menu.size() > 5) {
            width += 6;
        }
        int boxWidth;
        if ((boxWidth = width + marginX) > screenWidth) {
            boxWidth = screenWidth;
        }
        // Example: 5 rows of 24 plus 2 plus 27 make a 149-pixel box.
        int boxHeight = visible * rowHeight + 2 + marginY;
        int boxX = screenWidth / 2 - boxWidth / 2;
        int boxY = screenHeight / 2 - boxHeight / 2;
        drawBox(graphics, boxX, boxY, boxWidth, boxHeight);
        int selectedY = -1;
        // As in the lists, row line shows entry line + selected - menuScroll, and the highlight is
        // row menuScroll.
        for (int line = 0; line < menu.size(); line++) {
            if (line + selected - menuScroll < menu.size()) {
                String label = (String) menu.elementAt(line + selected - menuScroll);
                int y = line * rowHeight + boxY + 2 + marginY / 2;
                if (line == menuScroll) {
                    selectedY = y + rowHeight / 2;
                    int scrollBarWidth = 0;
                    if (menu.size() > 5) {
                        scrollBarWidth = 6;
                    }
                    graphics.setColor(-14392142);
                    graphics.fillRect(boxX + marginX / 2 + 2, y, boxWidth - marginX - 2 - scrollBarWidth, fontHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.setFont(boldFont);
                    // Greyed entries keep the highlight bar but use grey text.
                    for (int i = 0; i < disabled.length; i++) {
                        if (line + selected - menuScroll == disabled[i]) {
                            graphics.setColor(120, 120, 120);
                        }
                    }
                } else {
                    graphics.setColor(30, 30, 30);
                    graphics.setFont(boldFont);
                    for (int i = 0; i < disabled.length; i++) {
                        if (line + selected - menuScroll == disabled[i]) {
                            graphics.setColor(100, 100, 100);
                        }
                    }
                }
                graphics.setClip(boxX + marginX / 2, boxY + marginY / 2, boxWidth - marginX, boxHeight - marginY);
                graphics.drawString(label, boxX + 5 + marginX / 2, y, 20);
                int arrowWidth = fontHeight / 3;
                int arrowHeight = fontHeight / 2;
                for (int i = 0; i < withArrow.length; i++) {
                    if (line + selected - menuScroll == withArrow[i]) {
                        int arrowX = screenWidth / 2 + boxWidth / 2 - 9 - marginX / 2;
                        if (menu.size() > 5) {
                            arrowX -= 6;
                        }
                        drawArrow(graphics, arrowX, y + fontHeight / 2 - arrowHeight / 2, arrowWidth, arrowHeight, false);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        drawScrollBar(menu.size(), 5, selected, menuScroll, graphics, boxY + 1 + 1, boxX + boxWidth - 1, boxHeight - 2 - 2);
        // An inactive menu is dimmed by blending dialogShade over the whole box.
        if (!active) {
            graphics.drawRGB(dialogShade, 0, 0, boxX, boxY, boxWidth, boxHeight, true);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // -1 when the selected row was not drawn.
        return selectedY;
    }

    /**
     * White arrow for menu entries that open submenus.
     */
    private void drawArrow(Graphics graphics, int x, int y, int width, int height, boolean pointsLeft) {
        drawColoredArrow(graphics, x, y, width, height, pointsLeft, 16777215);
    }

    /**
     * Fills a triangle whose base runs from y to y + height at x, with its tip width pixels away:
     * left when pointsLeft, right otherwise.
     */
    private static void drawColoredArrow(Graphics graphics, int x, int y, int width, int height, boolean pointsLeft, int color) {
        if (pointsLeft) {
            int dx = -width;
            int half = height / 2;
            int full = height;
            graphics.setColor(color);
            graphics.fillTriangle(x, y, x + dx, y + half, x, y + full);
            return;
        }
        int dx = width;
        int half = height / 2;
        int full = height;
        graphics.setColor(color);
        graphics.fillTriangle(x, y, x + dx, y + half, x, y + full);
    }

    // Looks for feeds.opml on both roots and remembers where it was found.
    private boolean checkOpml() {
        // The first root is tried first, and a file there wins.
        if (FeedLoader.fileExists(midlet.opmlPathMemStick1 + "feeds.opml")) {
            hasCardOpml = true;
            opmlOnCard1 = true;
        } else if (FeedLoader.fileExists(midlet.opmlPathMemStick2 + "feeds.opml")) {
            hasCardOpml = true;
            opmlOnCard1 = false;
        } else {
            hasCardOpml = false;
        }
        return hasCardOpml;
    }

    /**
     * Returns the first label of greatest bold width, or -1 for an empty menu.
     */
    private int widestIndex(Vector menu) {
        int index = -1;
        String widest = "";
        for (int i = 0; i < menu.size(); i++) {
            String label = (String) menu.elementAt(i);
            if (boldFont.stringWidth(widest) < boldFont.stringWidth(label)) {
                widest = label;
                index = i;
            }
        }
        return index;
    }

    /**
     * Draws a 67 by 10 bar at the screen's middle; each paint widens the fill by one pixel up to
     * 63, then restarts at 0, so it moves as long as something repaints.
     */
    private void paintProgress(Graphics graphics) {
        int x = screenWidth / 2 - 33;
        int y = screenHeight / 2;
        if (progress < 63) {
            progress++;
        } else {
            progress = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(x, y, 67, 10);
        graphics.setColor(15464447);
        graphics.fillRect(x + 1, y + 1, 65, 8);
        graphics.setColor(15242);
        graphics.fillRect(x + 2, y + 2, progress, 6);
    }

    /**
     * Draws nothing when every row fits. Otherwise a shaded 6-pixel track at the right and a white
     * thumb spanning the visible rows, worked out in thousandths of the total.
     */
    private void drawScrollBar(int total, int visible, int cursor, int offset, Graphics graphics, int top, int right, int height) {
        if (total > visible) {
            graphics.drawRGB(scrollShade, 0, 0, right - 6, top, 6, height, true);
            int first;
            // cursor - offset is the first visible row.
            if ((first = cursor - offset) < 0) {
                first = 0;
            }
            // Example: total 20, visible 5, first 5, height 200 give start 250 and end 450
            // thousandths, so the thumb runs from y 50 to 90 below the top.
            int start = 1000 * first / total;
            int end = 1000 * (first + visible - 1) / total;
            // On the last page the thumb is pinned to the bottom: it starts at (total - visible +
            // 1) thousandths and ends at 1000, so 20 and 5 give 800 to 1000.
            if (first == total - visible) {
                start = 1000 * (total - (visible - 1)) / total;
                end = 1000;
            } else if (first > total - visible) {
                start = 1000 * (total - (visible - 1)) / total;
                end = 1000;
            }
            int startY = start * height / 1000;
            int endY;
            // The thumb is at least 3 pixels tall.
            if ((endY = end * height / 1000) - startY < 3) {
                endY = startY + 3;
            }
            graphics.setColor(255, 255, 255);
            graphics.fillRect(right - 6 + 1, top + 1 + startY, 4, endY - startY - 2);
        }
    }

    /**
     * Marks the item under itemCursor read and saves only when it was unread, so reopening a read
     * item starts no loader thread.
     */
    private void markCurrentRead() {
        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
        items = currentFeed.items;
        row = (Vector) items.elementAt(itemCursor);
        if (row.elementAt(4).equals("Unread")) {
            row.setElementAt("Read", 4);
            currentFeed.items.setElementAt(row, itemCursor);
            feeds.setElementAt(currentFeed, feedCursor);
            loader.saveFeedFileOnly = true;
            loader.setPendingFeed(currentFeed, currentFeed.id);
            loaderThread = new Thread(loader);
            loaderThread.start();
        }
    }

    /**
     * Marks every checked unread item read, then saves the feed once on a new loader thread.
     */
    private void markCheckedRead() {
        items = currentFeed.items;
        for (int i = 0; i < items.size(); i++) {
            if (itemChecked[i]) {
                row = (Vector) items.elementAt(i);
                if (row.elementAt(4).equals("Unread")) {
                    row.setElementAt("Read", 4);
                    currentFeed.items.setElementAt(row, i);
                }
            }
        }
        feeds.setElementAt(currentFeed, feedCursor);
        loader.saveFeedFileOnly = true;
        loader.setPendingFeed(currentFeed, currentFeed.id);
        loaderThread = new Thread(loader);
        loaderThread.start();
    }

    /**
     * Marks every checked read item unread, then saves the feed once on a new loader thread.
     */
    private void markCheckedUnread() {
        items = currentFeed.items;
        for (int i = 0; i < items.size(); i++) {
            if (itemChecked[i]) {
                row = (Vector) items.elementAt(i);
                if (row.elementAt(4).equals("Read")) {
                    row.setElementAt("Unread", 4);
                    currentFeed.items.setElementAt(row, i);
                }
            }
        }
        feeds.setElementAt(currentFeed, feedCursor);
        loader.saveFeedFileOnly = true;
        loader.setPendingFeed(currentFeed, currentFeed.id);
        loaderThread = new Thread(loader);
        loaderThread.start();
    }

    // News ticker: scrolls item titles of all feeds across the screen.
    private void paintTicker(Graphics graphics) {
        // Draws nothing unless some feed had items when the ticker started.
        if (!scrolling) {
            return;
        }
        // The feed logo sits above the middle, the feed title on the middle line (anchor 33,
        // BOTTOM | HCENTER), and the scrolling titles below on a band of header tiles.
        int middle = screenHeight / 2;
        int imageY = middle - (fontHeight + 6);
        int tickerY = middle + (fontHeight + 12);
        int tileY = tickerY + (headerTile.getHeight() - fontHeight) / 2;
        if (feeds.size() > feedCursor) {
            if (currentFeed == null) {
                currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                items = currentFeed.items;
            }
            if (items.size() > 0) {
                graphics.setFont(boldFont);
                if (images.size() > feedCursor) {
                    graphics.drawImage((Image) images.elementAt(feedCursor), screenWidth / 2, imageY, 33);
                }
                // A title wider than the screen swings: scrollX moves 0.5 per paint until its
                // right end meets the screen edge, then back to 0. Steps of 0.5 are exact in
                // double, so the scrollX == 0.0 test is reached.
                if (boldFont.stringWidth(currentFeed.title) > screenWidth) {
                    scrollX += scrollStep;
                    if (scrollStep < 0.0 && boldFont.stringWidth(currentFeed.title) + scrollX <= screenWidth) {
                        scrollStep *= -1.0;
                    } else if (scrollX == 0.0) {
                        scrollStep *= -1.0;
                    }
                    graphics.drawString(currentFeed.title, 0 + (int) scrollX, middle, 36);
                } else {
                    graphics.drawString(currentFeed.title, screenWidth / 2, middle, 33);
                }
                // On the first paint the text is the first title, entering from the right edge.
                if (scrollText.equals("")) {
                    row = (Vector) items.elementAt(bodyScroll);
                    itemTitle = (String) row.elementAt(0);
                    // A blank title is replaced by up to 50 characters of the text plus "..".
                    if (itemTitle.trim().equals("")) {
                        itemTitle = (String) row.elementAt(2);
                        if (itemTitle.length() > 50) {
                            itemTitle = itemTitle.substring(0, 50);
                            itemTitle = itemTitle + "..";
                        }
                    }
                    scrollText = scrollText + itemTitle;
                    bodyScroll = 0;
                    itemCursor = 0;
                    scrollOffset = screenWidth;
                }
                // One pixel per paint, about 20 pixels a second at the 50 ms tick.
                scrollOffset--;
                // When the text's right end reaches the right edge, the next title is appended
                // after the separator: the next item, or the first item of the next feed with
                // items, wrapping to feed 0.
                if (scrollOffset == screenWidth - boldFont.stringWidth(scrollText)) {
                    if (bodyScroll < items.size() - 1) {
                        bodyScroll++;
                        itemCursor++;
                    } else {
                        do {
                            if (feedCursor < feeds.size() - 1) {
                                feedCursor++;
                            } else {
                                feedCursor = 0;
                            }
                            currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                            items = currentFeed.items;
                        } while (items.size() <= 0);
                        bodyScroll = 0;
                        itemCursor = 0;
                    }
                    row = (Vector) items.elementAt(bodyScroll);
                    itemTitle = (String) row.elementAt(0);
                    if (itemTitle.trim().equals("")) {
                        itemTitle = (String) row.elementAt(2);
                        if (itemTitle.length() > 50) {
                            itemTitle = itemTitle.substring(0, 50);
                            itemTitle = itemTitle + "..";
                        }
                    }
                    scrollText = scrollText + scrollSeparator + itemTitle;
                    row = null;
                    // Characters that have left the screen are dropped from the front, each moving
                    // scrollOffset right by its width so the rest stays in place: offset -7 with a
                    // 5-pixel first character becomes -2.
                    while (scrollOffset < 0) {
                        scrollOffset += boldFont.stringWidth(scrollText.substring(0, 1));
                        scrollText = scrollText.substring(1);
                    }
                }
                for (int x = 0; x < screenWidth; x++) {
                    graphics.drawImage(headerTile, x, tileY, 36);
                }
                // Anchor 36 is BOTTOM | LEFT.
                graphics.drawString(scrollText, scrollOffset, tickerY, 36);
                return;
            }
            // When the current feed has no items, the ticker moves on to the next feed that has
            // some and draws nothing this time.
            do {
                if (feedCursor < feeds.size() - 1) {
                    feedCursor++;
                } else {
                    feedCursor = 0;
                }
                currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                items = currentFeed.items;
            } while (items.size() <= 0);
            bodyScroll = 0;
            itemCursor = 0;
            return;
        }
        // A feedCursor past the end of feeds is reset to 0.
        feedCursor = 0;
    }

    /**
     * Appends a logo for the next feed. Data reading "No image" in the default encoding, or data
     * that cannot be decoded, gives placeholderImage; other data is decoded and scaled.
     */
    public final void addImage(byte[] data) {
        Image image;
        if (new String(data).equals("No image")) {
            image = this.placeholderImage;
        } else {
            try {
                image = scaleImage(Image.createImage(data, 0, data.length));
            } catch (Exception ex) {
                image = null;
                ex.printStackTrace();
            }
        }
        if (image == null) {
            image = this.placeholderImage;
        }
        images.addElement(image);
    }

    public final void setImage(byte[] data, int index) {
        // Index -1 is ignored.
        if (index != -1) {
            Image image;
            if (new String(data).equals("No image")) {
                image = this.placeholderImage;
            } else {
                try {
                    image = scaleImage(Image.createImage(data, 0, data.length));
                } catch (Exception ex) {
                    image = null;
                    ex.printStackTrace();
                }
            }
            if (image == null) {
                image = this.placeholderImage;
            }
            // Pads with placeholderImage so the index exists and stays in step with feeds.
            while (images.size() < index + 1) {
                images.addElement(this.placeholderImage);
            }
            images.setElementAt(image, index);
        }
    }

    // Adds the feed unless one with the same url exists; returns its index or -1.
    public final int addFeed(FeedChannel feed) {
        int index = -1;
        boolean exists = false;
        // A feed whose source equals an existing one is not added; -1 is returned and a warning
        // printed.
        for (int i = 0; i < feeds.size(); i++) {
            FeedChannel other = (FeedChannel) feeds.elementAt(i);
            if (feed.source.equals(other.source)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            if (loader == null) {
                loader = new FeedLoader(this, midlet);
            }
            // The append happens between loader.lock and unlock, as in setFeed.
            loader.lock();
            feeds.addElement(feed);
            index = feeds.size() - 1;
            loader.unlock();
        } else {
            System.err.println("WARNING: Wouldn't add feed. Already existed.");
        }
        return index;
    }

    /**
     * Stores feed at index, padding feeds with null entries so the index exists; paintFeeds skips
     * those gaps.
     */
    public final void setFeed(FeedChannel feed, int index) {
        if (loader == null) {
            loader = new FeedLoader(this, midlet);
        }
        loader.lock();
        while (feeds.size() < index + 1) {
            feeds.addElement(null);
        }
        feeds.setElementAt(feed, index);
        loader.unlock();
    }

    // Scales an image down to at most 1000 pixels wide and 30 pixels high.
    private static Image scaleImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image result;
        // Images wider than 1000 keep their aspect ratio at 1000 wide unless that leaves them
        // taller than 30, in which case height 30 decides. Example: 1200 by 60 gives 1000 by 50,
        // too tall, so 600 by 30.
        if (width > 1000) {
            int newWidth = 1000;
            int newHeight;
            if ((newHeight = 1000 * height / width) > 30) {
                newHeight = 30;
                newWidth = 30 * width / height;
            }
            Image scaled = Image.createImage(newWidth, newHeight);
            Graphics graphics = scaled.getGraphics();
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    graphics.setClip(x, y, 1, 1);
                    // Nearest-pixel copy: the clip exposes one target pixel, and the source is
                    // offset so that source pixel (x × width / newWidth, y × height / newHeight)
                    // lands on it. Example: 60 by 45 scaled to 40 by 30, target (10, 10) gets
                    // source (15, 15).
                    graphics.drawImage(image, x - x * width / newWidth, y - y * height / newHeight, 20);
                }
            }
            // Image.createImage(Image) returns an immutable copy of the mutable buffer.
            result = Image.createImage(scaled);
        } else if (height > 30) {
            int newWidth = 30 * width / height;
            Image scaled = Image.createImage(newWidth, 30);
            Graphics graphics = scaled.getGraphics();
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < newWidth; x++) {
                    graphics.setClip(x, y, 1, 1);
                    graphics.drawImage(image, x - x * width / newWidth, y - y * height / 30, 20);
                }
            }
            result = Image.createImage(scaled);
        } else {
            // Images within both bounds are returned unchanged.
            result = image;
        }
        return result;
    }

    /**
     * Removes every command this class adds, from the canvas and from the URL box; removing a
     * command that is not present is ignored, so it can run in any state.
     */
    public final void clearCommands() {
        removeCommand(cmdOpen);
        removeCommand(cmdOpenUrl);
        removeCommand(cmdAddUrl);
        removeCommand(cmdBack);
        removeCommand(cmdYes);
        removeCommand(cmdNo);
        removeCommand(cmdStop);
        removeCommand(cmdMenu);
        removeCommand(cmdContinue);
        removeCommand(cmdHelp);
        removeCommand(cmdSpacer);
        removeCommand(cmdImport);
        removeCommand(cmdMark);
        removeCommand(cmdUnmark);
        urlBox.removeCommand(cmdAddUrl);
        urlBox.removeCommand(cmdBackInput);
    }

    /**
     * Only in the feed list, releasing -11 or 9541, the codes that act as back, exits when
     * exitArmed is set and nothing is loading or shown; otherwise it arms the exit for the next
     * release.
     */
    protected final void keyReleased(int keyCode) {
        if (state == STATE_FEEDS) {
            this.lastKey = keyCode;
            if (this.lastKey == -11 || this.lastKey == 9541) {
                if (exitArmed && !busy && !showingNotice) {
                    midlet.exitApp();
                } else {
                    exitArmed = true;
                }
            }
        }
        this.lastKey = 0;
    }

    /**
     * Maps key codes per state: -5 or 53 open or confirm, -1 or 50 move up, -2 or 56 move down, -3
     * or 52 step back (previous item, or out of a submenu), -4 or 54 step forward, -11 or 9541
     * back, -8 the delete prompt. Most branches call commandAction, so keys and soft keys share
     * one path.
     */
    protected final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        if (this.lastKey != -11) {
            longPress = false;
        }
        if (state == STATE_FEEDS) {
            this.lastKey = keyCode;
            // Open when idle; while loading, the same key stops the load.
            if (this.lastKey == -5 || this.lastKey == 53) {
                if (!busy) {
                    commandAction(cmdOpen, this);
                    return;
                }
                commandAction(cmdStop, this);
                return;
            }
            // The delete prompt is not offered on the last entry or while loading.
            if (this.lastKey == -8) {
                if (setupDone && feedCursor < feeds.size() - 1 && !busy) {
                    clearCommands();
                    addYesCommand();
                    addNoCommand();
                    prevState = state;
                    state = STATE_DELETE_PROMPT;
                }
            } else if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey != -1 && this.lastKey != 50) {
                    if (this.lastKey == -2 || this.lastKey == 56) {
                        if (setupDone) {
                            if (!busy) {
                                if (feeds != null && feeds.size() > 0) {
                                    // Down wraps from the last feed to the first.
                                    feedCursor = nextIndex(feedCursor, feeds.size() - 1);
                                    feedScroll = scrollDown(feedScroll, feedCursor, feeds.size(), feedRowsPerPage);
                                } else if (textScroll < textLineCount - 8 && textLineCount > 8) {
                                    textScroll++;
                                }
                                // Any move restarts the header marquee.
                                scrollOffset = 0;
                            }
                        } else {
                            languageCursor = nextIndex(languageCursor, languageMenu.size() - 1);
                        }
                    }
                } else if (setupDone) {
                    if (!busy) {
                        if (feeds != null && feeds.size() > 0) {
                            feedCursor = prevIndex(feedCursor, feeds.size() - 1);
                            feedScroll = scrollUp(feedScroll, feedCursor, feeds.size(), feedRowsPerPage);
                        } else if (textScroll > 0) {
                            textScroll--;
                        }
                        scrollOffset = 0;
                    }
                } else {
                    languageCursor = prevIndex(languageCursor, languageMenu.size() - 1);
                }
            } else if (!longPress) {
                if (!busy) {
                    exitArmed = true;
                }
                commandAction(cmdStop, this);
                return;
            }
            this.lastKey = 0;
        } else if (state == STATE_ITEMS) {
            this.lastKey = keyCode;
            if (this.lastKey == -5 || this.lastKey == 53) {
                commandAction(cmdOpen, this);
                return;
            }
            if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey == -8 && items.size() > 0) {
                    clearCommands();
                    addYesCommand();
                    addNoCommand();
                    prevState = state;
                    state = STATE_DELETE_PROMPT;
                } else if (this.lastKey != -1 && this.lastKey != 50) {
                    if (this.lastKey == -2 || this.lastKey == 56) {
                        itemCursor = nextIndex(itemCursor, items.size() - 1);
                        itemScroll = scrollDown(itemScroll, itemCursor, items.size(), itemRowsPerPage);
                        // refreshItems updates itemLink and the header marquee for the new row.
                        refreshItems();
                    }
                } else {
                    itemCursor = prevIndex(itemCursor, items.size() - 1);
                    itemScroll = scrollUp(itemScroll, itemCursor, items.size(), itemRowsPerPage);
                    refreshItems();
                }
            } else if (!longPress) {
                commandAction(cmdBack, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_ITEM_TEXT) {
            this.lastKey = keyCode;
            if (this.lastKey != -5 && this.lastKey != 53) {
                if (this.lastKey != -11 && this.lastKey != 9541) {
                    if (this.lastKey == -8) {
                        clearCommands();
                        addYesCommand();
                        addNoCommand();
                        prevState = state;
                        state = STATE_DELETE_PROMPT;
                    } else if (this.lastKey != -1 && this.lastKey != 50) {
                        if ((this.lastKey == -2 || this.lastKey == 56) && bodyScroll < bodyLineCount - bodyRowsPerPage
                                && bodyLineCount > bodyRowsPerPage) {
                            bodyScroll++;
                        }
                    } else if (bodyScroll > 0) {
                        bodyScroll--;
                    }
                } else if (!longPress) {
                    commandAction(cmdBack, this);
                }
            }
            // This test runs after the one above for every key: -3 or 52 opens the previous item
            // and -4 or 54 the next, marking it read, while itemScroll follows so the item list
            // shows the same row on return.
            if (this.lastKey != -3 && this.lastKey != 52) {
                if (this.lastKey == -4 || this.lastKey == 54) {
                    bodyScroll = 0;
                    if (itemCursor < items.size() - 1) {
                        itemCursor++;
                        markCurrentRead();
                        openItem();
                    }
                    if (itemScroll < itemRowsPerPage - 1 && itemScroll < itemCursor) {
                        itemScroll++;
                    }
                }
            } else {
                bodyScroll = 0;
                if (itemCursor > 0) {
                    itemCursor--;
                    markCurrentRead();
                    openItem();
                }
                if (itemScroll > 0) {
                    itemScroll--;
                }
            }
            this.lastKey = 0;
        } else if (state == STATE_MENU) {
            this.lastKey = keyCode;
            if (this.lastKey != -5 && this.lastKey != 53) {
                if (this.lastKey != -11 && this.lastKey != 9541) {
                    if (this.lastKey != -4 && this.lastKey != 54) {
                        if (this.lastKey != -1 && this.lastKey != 50) {
                            if (this.lastKey == -2 || this.lastKey == 56) {
                                if (prevState == STATE_FEEDS) {
                                    mainCursor = nextIndex(mainCursor, mainMenu.size() - 1);
                                    menuScroll = scrollDown(menuScroll, mainCursor, mainMenu.size(), 5);
                                } else if (prevState == STATE_IMPORT) {
                                    importCursor = nextIndex(importCursor, importMenu.size() - 1);
                                    menuScroll = scrollDown(menuScroll, importCursor, importMenu.size(), 5);
                                } else if (prevState == STATE_FEED_SELECT) {
                                    mainCursor = nextIndex(mainCursor, feedMarkMenu.size() - 1);
                                    menuScroll = scrollDown(menuScroll, mainCursor, feedMarkMenu.size(), 5);
                                } else if (prevState == STATE_ITEM_SELECT) {
                                    mainCursor = nextIndex(mainCursor, itemMarkMenu.size() - 1);
                                    menuScroll = scrollDown(menuScroll, mainCursor, itemMarkMenu.size(), 5);
                                } else {
                                    itemsMenuCursor = nextIndex(itemsMenuCursor, itemsMenu.size() - 1);
                                    menuScroll = scrollDown(menuScroll, itemsMenuCursor, itemsMenu.size(), 5);
                                }
                            }
                        } else if (prevState == STATE_FEEDS) {
                            mainCursor = prevIndex(mainCursor, mainMenu.size() - 1);
                            menuScroll = scrollUp(menuScroll, mainCursor, mainMenu.size(), 5);
                        } else if (prevState == STATE_IMPORT) {
                            importCursor = prevIndex(importCursor, importMenu.size() - 1);
                            menuScroll = scrollUp(menuScroll, importCursor, importMenu.size(), 5);
                        } else if (prevState == STATE_FEED_SELECT) {
                            mainCursor = prevIndex(mainCursor, feedMarkMenu.size() - 1);
                            menuScroll = scrollUp(menuScroll, mainCursor, feedMarkMenu.size(), 5);
                        } else if (prevState == STATE_ITEM_SELECT) {
                            mainCursor = prevIndex(mainCursor, itemMarkMenu.size() - 1);
                            menuScroll = scrollUp(menuScroll, mainCursor, itemMarkMenu.size(), 5);
                        } else {
                            itemsMenuCursor = prevIndex(itemsMenuCursor, itemsMenu.size() - 1);
                            menuScroll = scrollUp(menuScroll, itemsMenuCursor, itemsMenu.size(), 5);
                        }
                    } else if (!busy) {
                        if (prevState == STATE_FEEDS) {
                            if (hasCardOpml) {
                                if (mainCursor == 0 || mainCursor == 1 || mainCursor == 3 || mainCursor == 4) {
                                    commandAction(cmdOpen, this);
                                    return;
                                }
                                if (midlet.userSetLang && mainCursor == 7) {
                                    commandAction(cmdOpen, this);
                                    return;
                                }
                            } else {
                                if (mainCursor == 0 || mainCursor == 1 || mainCursor == 3) {
                                    commandAction(cmdOpen, this);
                                    return;
                                }
                                if (midlet.userSetLang && mainCursor == 7) {
                                    commandAction(cmdOpen, this);
                                    return;
                                }
                            }
                        } else if (prevState == STATE_ITEMS) {
                            if (itemsMenuCursor == 0 || itemsMenuCursor == 1) {
                                commandAction(cmdOpen, this);
                                return;
                            }
                        } else if (prevState == STATE_IMPORT && importCursor == 1) {
                            commandAction(cmdOpen, this);
                        }
                        return;
                    }
                } else if (!longPress) {
                    commandAction(cmdBack, this);
                    return;
                }
            } else if (!busy) {
                commandAction(cmdOpen, this);
                return;
            }
            this.lastKey = 0;
        } else if (state == STATE_UPDATE) {
            this.lastKey = keyCode;
            if (this.lastKey != -5 && this.lastKey != 53) {
                if (this.lastKey != -11 && this.lastKey != 9541) {
                    // In a submenu the step-back key returns to the menu.
                    if (this.lastKey == -3 || this.lastKey == 52) {
                        commandAction(cmdBack, this);
                        return;
                    }
                } else if (!longPress) {
                    commandAction(cmdBack, this);
                }
            } else if (!busy) {
                commandAction(cmdOpen, this);
                return;
            }
            if (this.lastKey != -1 && this.lastKey != 50) {
                if (this.lastKey == -2 || this.lastKey == 56) {
                    updateCursor = nextIndex(updateCursor, updateMenu.size() - 1);
                }
            } else {
                updateCursor = prevIndex(updateCursor, updateMenu.size() - 1);
            }
            this.lastKey = 0;
        } else if (state == STATE_DELETE) {
            this.lastKey = keyCode;
            // Here only -5 confirms; 53 does nothing.
            if (this.lastKey == -5) {
                if (!busy) {
                    commandAction(cmdOpen, this);
                    return;
                }
            } else if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey == -3 || this.lastKey == 52) {
                    commandAction(cmdBack, this);
                    return;
                }
                if (this.lastKey != -1 && this.lastKey != 50) {
                    if (this.lastKey == -2 || this.lastKey == 56) {
                        deleteCursor = nextIndex(deleteCursor, deleteMenu.size() - 1);
                    }
                } else {
                    deleteCursor = prevIndex(deleteCursor, deleteMenu.size() - 1);
                }
            } else if (!longPress) {
                commandAction(cmdBack, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_DELETE_PROMPT) {
            this.lastKey = keyCode;
            // Confirm answers Yes and back answers No.
            if (this.lastKey == -5 || this.lastKey == 53) {
                commandAction(cmdYes, this);
                return;
            }
            if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey == -3 || this.lastKey == 52) {
                    commandAction(cmdBack, this);
                    return;
                }
            } else if (!longPress) {
                commandAction(cmdNo, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_IMPORT_FROM) {
            this.lastKey = keyCode;
            if (this.lastKey == -5) {
                if (!busy) {
                    commandAction(cmdOpen, this);
                    return;
                }
            } else if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey == -3 || this.lastKey == 52) {
                    commandAction(cmdBack, this);
                    return;
                }
            } else if (!longPress) {
                commandAction(cmdBack, this);
            }
            if (this.lastKey != -1 && this.lastKey != 50) {
                if (this.lastKey == -2 || this.lastKey == 56) {
                    importFromCursor = nextIndex(importFromCursor, importFromMenu.size() - 1);
                }
            } else {
                importFromCursor = prevIndex(importFromCursor, importFromMenu.size() - 1);
            }
            this.lastKey = 0;
        } else if (state == STATE_INFO) {
            this.lastKey = keyCode;
            // Confirm or back closes the info box; up and down move the eight-line window one
            // line.
            if (this.lastKey == -5 || this.lastKey == 53) {
                commandAction(cmdBack, this);
                return;
            }
            if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey != -1 && this.lastKey != 50) {
                    if ((this.lastKey == -2 || this.lastKey == 56) && infoScroll < infoLineCount - 8 && infoLineCount > 8) {
                        infoScroll++;
                    }
                } else if (infoScroll > 0) {
                    infoScroll--;
                }
            } else if (!longPress) {
                commandAction(cmdBack, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_TEXT_VIEW) {
            this.lastKey = keyCode;
            if (this.lastKey == -5 || this.lastKey == 53) {
                commandAction(cmdBack, this);
                return;
            }
            if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey != -1 && this.lastKey != 50) {
                    if ((this.lastKey == -2 || this.lastKey == 56) && textScroll < textLineCount - 8 && textLineCount > 8) {
                        textScroll++;
                    }
                } else if (textScroll > 0) {
                    textScroll--;
                }
            } else if (!longPress) {
                commandAction(cmdBack, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_NOTICE) {
            this.lastKey = keyCode;
            if (this.lastKey == -5 || this.lastKey == 53) {
                commandAction(cmdContinue, this);
                return;
            }
            if ((this.lastKey == -11 || this.lastKey == 9541) && !longPress) {
                commandAction(cmdContinue, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_IMPORT) {
            this.lastKey = keyCode;
            if (this.lastKey != -5 && this.lastKey != 53) {
                if ((this.lastKey == -11 || this.lastKey == 9541) && !longPress) {
                    // With nothing checked, back leaves the import list at once. Otherwise
                    // STATE_ADD_PROMPT asks first; its Yes imports the checked rows, through
                    // cmdYes with prevState STATE_IMPORT.
                    int checkedCount = 0;
                    for (int i = 0; i < allRows.size(); i++) {
                        if (((OpmlEntry) allRows.elementAt(i)).checked) {
                            checkedCount++;
                        }
                    }
                    if (checkedCount == 0) {
                        addBackCommand();
                        commandAction(cmdBack, this);
                    } else {
                        clearCommands();
                        addYesCommand();
                        addNoCommand();
                        prevState = state;
                        state = STATE_ADD_PROMPT;
                    }
                }
            } else {
                toggleRow(rowCursor);
            }
            // Navigation runs after the toggle test; each move refreshes Mark or Unmark for the
            // new row.
            if (this.lastKey != -4 && this.lastKey != 54 && this.lastKey != -3 && this.lastKey != 52) {
                if (this.lastKey != -1 && this.lastKey != 50) {
                    if (this.lastKey == -2 || this.lastKey == 56) {
                        if (visibleRows != null && visibleRows.size() > 0) {
                            rowCursor = nextIndex(rowCursor, visibleRows.size() - 1);
                            rowScroll = scrollDown(rowScroll, rowCursor, visibleRows.size(), menuRowsPerPage);
                        } else if (textScroll < textLineCount - 8 && textLineCount > 8) {
                            textScroll++;
                        }
                        updateRowCommands(rowCursor);
                    }
                } else {
                    if (visibleRows != null && visibleRows.size() > 0) {
                        rowCursor = prevIndex(rowCursor, visibleRows.size() - 1);
                        rowScroll = scrollUp(rowScroll, rowCursor, visibleRows.size(), menuRowsPerPage);
                    } else if (textScroll > 0) {
                        textScroll--;
                    }
                    updateRowCommands(rowCursor);
                }
            }
        } else if (state == STATE_SORT) {
            // The sort submenu reads lastKey, already set to keyCode at the top.
            if (this.lastKey == -5 || this.lastKey == 53) {
                commandAction(cmdOpen, this);
                return;
            }
            if (this.lastKey == -11 || this.lastKey == 9541) {
                commandAction(cmdBack, this);
                return;
            }
            if (this.lastKey == -3 || this.lastKey == 52) {
                commandAction(cmdBack, this);
                return;
            }
            if (this.lastKey != -1 && this.lastKey != 50) {
                if (this.lastKey == -2 || this.lastKey == 56) {
                    sortCursor = nextIndex(sortCursor, sortMenu.size() - 1);
                }
            } else {
                sortCursor = prevIndex(sortCursor, sortMenu.size() - 1);
            }
        } else if (state == STATE_TICKER) {
            // In the ticker, open shows the current item, and any other key returns to the feed
            // list.
            if (this.lastKey == -5 || this.lastKey == 53) {
                commandAction(cmdOpen, this);
                return;
            }
            commandAction(cmdBack, this);
        } else if (state == STATE_MARK) {
            this.lastKey = keyCode;
            if (this.lastKey != -5 && this.lastKey != 53) {
                if (this.lastKey != -11 && this.lastKey != 9541) {
                    if (this.lastKey == -3 || this.lastKey == 52) {
                        commandAction(cmdBack, this);
                        return;
                    }
                    if (this.lastKey != -1 && this.lastKey != 50) {
                        if (this.lastKey == -2 || this.lastKey == 56) {
                            markCursor = nextIndex(markCursor, markMenu.size() - 1);
                        }
                    } else {
                        markCursor = prevIndex(markCursor, markMenu.size() - 1);
                    }
                } else if (!longPress) {
                    commandAction(cmdBack, this);
                }
            } else if (!busy) {
                commandAction(cmdOpen, this);
                return;
            }
            this.lastKey = 0;
        } else if (state == STATE_FEED_SELECT) {
            this.lastKey = keyCode;
            if (this.lastKey != -5 && this.lastKey != 53) {
                if (this.lastKey != -11 && this.lastKey != 9541) {
                    if (this.lastKey != -1 && this.lastKey != 50) {
                        if (this.lastKey == -2 || this.lastKey == 56) {
                            if (feeds != null && feeds.size() > 0) {
                                // The picker's last index is feeds.size() - 2, keeping the cursor
                                // off the hidden last entry.
                                feedCursor = nextIndex(feedCursor, feeds.size() - 2);
                                feedScroll = scrollDown(feedScroll, feedCursor, feeds.size() - 1, feedRowsPerPageSmall);
                            }
                            currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                            clearCommands();
                            if (currentFeed.selected) {
                                addUnmarkCommand();
                            } else {
                                addMarkCommand();
                            }
                            addCommand(cmdMenu);
                        }
                    } else {
                        if (feeds != null && feeds.size() > 0) {
                            feedCursor = prevIndex(feedCursor, feeds.size() - 2);
                            feedScroll = scrollUp(feedScroll, feedCursor, feeds.size() - 1, feedRowsPerPageSmall);
                        }
                        currentFeed = (FeedChannel) feeds.elementAt(feedCursor);
                        clearCommands();
                        if (currentFeed.selected) {
                            addUnmarkCommand();
                        } else {
                            addMarkCommand();
                        }
                        addCommand(cmdMenu);
                    }
                } else if (!longPress) {
                    commandAction(cmdBack, this);
                    this.lastKey = 0;
                    return;
                }
            } else {
                // Confirm in a picker flips the row through cmdMark.
                commandAction(cmdMark, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_ITEM_SELECT) {
            this.lastKey = keyCode;
            if (this.lastKey != -5 && this.lastKey != 53) {
                if (this.lastKey != -11 && this.lastKey != 9541) {
                    if (this.lastKey != -1 && this.lastKey != 50) {
                        if (this.lastKey == -2 || this.lastKey == 56) {
                            itemCursor = nextIndex(itemCursor, items.size() - 1);
                            itemScroll = scrollDown(itemScroll, itemCursor, items.size(), itemRowsPerPageSmall);
                            refreshItems();
                            clearCommands();
                            if (itemChecked[itemCursor]) {
                                addUnmarkCommand();
                            } else {
                                addMarkCommand();
                            }
                            addCommand(cmdMenu);
                        }
                    } else {
                        itemCursor = prevIndex(itemCursor, items.size() - 1);
                        itemScroll = scrollUp(itemScroll, itemCursor, items.size(), itemRowsPerPageSmall);
                        refreshItems();
                        clearCommands();
                        if (itemChecked[itemCursor]) {
                            addUnmarkCommand();
                        } else {
                            addMarkCommand();
                        }
                        addCommand(cmdMenu);
                    }
                } else if (!longPress) {
                    commandAction(cmdBack, this);
                    this.lastKey = 0;
                    return;
                }
            } else {
                commandAction(cmdMark, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_LANGUAGE) {
            this.lastKey = keyCode;
            if (this.lastKey == -5) {
                if (!busy) {
                    commandAction(cmdOpen, this);
                    return;
                }
            } else if (this.lastKey != -11 && this.lastKey != 9541) {
                if (this.lastKey == -3 || this.lastKey == 52) {
                    commandAction(cmdBack, this);
                    return;
                }
                if (this.lastKey != -1 && this.lastKey != 50) {
                    if (this.lastKey == -2 || this.lastKey == 56) {
                        languageCursor = nextIndex(languageCursor, languageMenu.size() - 1);
                    }
                } else {
                    languageCursor = prevIndex(languageCursor, languageMenu.size() - 1);
                }
            } else if (!longPress) {
                commandAction(cmdBack, this);
            }
            this.lastKey = 0;
        } else if (state == STATE_URL_INPUT && (this.lastKey == -11 || this.lastKey == 9541) && !longPress) {
            commandAction(cmdBack, this);
        }
        this.lastKey = 0;
        // While loading or showing a notice, the timer repaints instead.
        if (!busy && !showingNotice) {
            repaint();
        }
        longPress = false;
    }

    /**
     * Holding a navigation key repeats it through keyPressed; other keys do not repeat.
     */
    protected final void keyRepeated(int keyCode) {
        switch (keyCode) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                keyPressed(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Also the Canvas callback the platform calls when the canvas is shown. Starts the 200 ms
     * timer that calls tick unless one is running, and restarts marquees at offset 0.
     */
    public final void showNotify() {
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            scrollTask = new TimerTask() {
                public final void run() {
                    tick();
                }
            };
            scrollTimer.scheduleAtFixedRate(scrollTask, 0L, 200L);
            scrollOffset = 0;
        }
    }

    /**
     * Also the Canvas callback for when the canvas is hidden. Stops whichever timer runs, the
     * ticker's included, but not while loading or showing a notice, so the overlay and its timeout
     * check keep going.
     */
    public final void hideNotify() {
        if (scrollTask != null && !busy && !showingNotice) {
            scrollTask.cancel();
            scrollTimer.cancel();
            scrollTask = null;
            scrollTimer = null;
        }
    }

    /**
     * Clears the other load flags so the overlay and any failure notice describe an import, then
     * runs a fresh loader on a new thread.
     */
    private void startImport() {
        importing = true;
        opmlMissing = false;
        currentTitle = null;
        fetchingOne = false;
        fetchingMany = false;
        addingUrl = false;
        busy = true;
        clearCommands();
        addCommand(cmdSpacer);
        addStopCommand();
        state = STATE_FEEDS;
        loader = new FeedLoader(this, midlet);
        loaderThread = new Thread(loader);
        loaderThread.start();
    }

    // Passes the checked import rows as (title, url) pairs to the loader.
    private void importSelected() {
        // Collects checked rows other than headers from visibleRows, so children of a collapsed
        // group are not collected.
        Vector selected = new Vector();
        for (int i = 0; i < visibleRows.size(); i++) {
            OpmlEntry entry;
            if (!(entry = (OpmlEntry) visibleRows.elementAt(i)).isGroup && entry.checked) {
                String title = entry.title;
                String url = entry.url;
                Vector pair = new Vector(2);
                pair.addElement(title);
                pair.addElement(url);
                selected.addElement(pair);
            }
        }
        // The loader is called only when something was collected.
        if (selected.size() > 0 && loader != null) {
            loader.loadOpml(selected);
        }
        if (cmdBack == null) {
            cmdBack = new Command(NewsData.getTranslation(3), 2, 1);
        }
        // Back goes through commandAction for its repaint and state handling.
        commandAction(cmdBack, this);
        // Set after the call, so cmdYes, which continues after this method, returns to the feed
        // list and starts a loader thread there.
        prevState = STATE_FEEDS;
    }

    // Toggles an import row; groups also toggle their children, children update their group.
    private void toggleRow(int index) {
        OpmlEntry entry;
        // Headers and their children share the group number; the header's id keeps it out of its
        // own child loops.
        int id = (entry = (OpmlEntry) visibleRows.elementAt(index)).id;
        int group = entry.group;
        if (entry.standalone) {
            if (entry.checked) {
                entry.checked = false;
            } else {
                entry.checked = true;
            }
        } else if (!entry.isGroup) {
            // Flipping a child re-counts its group: all checked checks the header, none unchecks
            // it, and a mix marks it partial, as with 2 of 3 checked.
            entry.checked = !entry.checked;
            OpmlEntry header = null;
            for (int i = 0; i < allRows.size(); i++) {
                OpmlEntry other;
                if ((other = (OpmlEntry) allRows.elementAt(i)).isGroup && other.group == group) {
                    header = other;
                    break;
                }
            }
            int unchecked = 0;
            int checked = 0;
            for (int i = 0; i < allRows.size(); i++) {
                OpmlEntry other;
                if (!(other = (OpmlEntry) allRows.elementAt(i)).isGroup && other.group == group) {
                    if (other.checked) {
                        checked++;
                    } else {
                        unchecked++;
                    }
                }
            }
            if (checked != 0 && unchecked != 0) {
                header.partial = true;
            } else if (checked == 0) {
                header.partial = false;
                header.checked = false;
            } else if (unchecked == 0) {
                header.partial = false;
                header.checked = true;
            }
        } else if (!entry.expanded && !entry.checked) {
            entry.expanded = true;
            entry.checked = true;
            entry.partial = false;
            for (int i = 0; i < allRows.size(); i++) {
                OpmlEntry child = (OpmlEntry) allRows.elementAt(i);
                if (id != child.id && group == child.group) {
                    child.checked = true;
                    child.expanded = true;
                }
            }
        } else if (entry.expanded && entry.checked) {
            entry.expanded = false;
            entry.checked = false;
            entry.partial = false;
            for (int i = 0; i < allRows.size(); i++) {
                OpmlEntry child = (OpmlEntry) allRows.elementAt(i);
                if (id != child.id && group == child.group) {
                    child.checked = false;
                    child.expanded = false;
                }
            }
        } else if (entry.expanded && !entry.checked) {
            entry.checked = true;
            entry.partial = false;
            for (int i = 0; i < allRows.size(); i++) {
                OpmlEntry child = (OpmlEntry) allRows.elementAt(i);
                if (id != child.id && group == child.group) {
                    child.checked = true;
                    child.expanded = true;
                }
            }
        }
        // The commands then match the row's new check state.
        if (entry.checked) {
            clearCommands();
            addUnmarkCommand();
            addCommand(cmdMenu);
        } else {
            clearCommands();
            addMarkCommand();
            addCommand(cmdMenu);
        }
        rebuildVisibleRows();
    }

    /**
     * Flips the mark on the feed under the cursor and offers the opposite command.
     */
    private void toggleFeedMark() {
        FeedChannel feed = (FeedChannel) feeds.elementAt(feedCursor);
        clearCommands();
        if (feed.selected) {
            feed.selected = false;
            addMarkCommand();
        } else {
            feed.selected = true;
            addUnmarkCommand();
        }
        addCommand(cmdMenu);
    }

    /**
     * Flips itemChecked[itemCursor] and offers the opposite command.
     */
    private void toggleItemMark() {
        clearCommands();
        if (itemChecked[itemCursor]) {
            itemChecked[itemCursor] = false;
            addMarkCommand();
        } else {
            itemChecked[itemCursor] = true;
            addUnmarkCommand();
        }
        addCommand(cmdMenu);
    }

    /**
     * Each add helper creates its command on demand with the current language's label, then adds
     * it to the canvas.
     */
    public final void addMarkCommand() {
        if (cmdMark == null) {
            cmdMark = new Command(NewsData.getTranslation(47), 8, 1);
        }
        addCommand(cmdMark);
    }

    private void addUnmarkCommand() {
        if (cmdUnmark == null) {
            cmdUnmark = new Command(NewsData.getTranslation(48), 8, 1);
        }
        addCommand(cmdUnmark);
    }

    private void addOpenCommand() {
        if (cmdOpen == null) {
            cmdOpen = new Command(NewsData.getTranslation(1), 8, 1);
        }
        addCommand(cmdOpen);
    }

    private void addBackCommand() {
        if (cmdBack == null) {
            cmdBack = new Command(NewsData.getTranslation(3), 2, 1);
        }
        addCommand(cmdBack);
    }

    private void addStopCommand() {
        if (cmdStop == null) {
            cmdStop = new Command(NewsData.getTranslation(6), 8, 1);
        }
        addCommand(cmdStop);
    }

    private void addAddUrlCommand() {
        if (cmdAddUrl == null) {
            cmdAddUrl = new Command(NewsData.getTranslation(9), 4, 1);
        }
        addCommand(cmdAddUrl);
    }

    private void addYesCommand() {
        if (cmdYes == null) {
            cmdYes = new Command(NewsData.getTranslation(4), 8, 1);
        }
        addCommand(cmdYes);
    }

    private void addNoCommand() {
        if (cmdNo == null) {
            cmdNo = new Command(NewsData.getTranslation(5), 8, 1);
        }
        addCommand(cmdNo);
    }

    private void addContinueCommand() {
        if (cmdContinue == null) {
            cmdContinue = new Command(NewsData.getTranslation(8), 8, 1);
        }
        addCommand(cmdContinue);
    }

    private void addHelpCommand() {
        if (cmdHelp == null) {
            cmdHelp = new Command(NewsData.getTranslation(7), 8, 1);
        }
        addCommand(cmdHelp);
    }

    /**
     * The label, chosen when the command is created, depends on whether checkOpml finds
     * feeds.opml.
     */
    private void addImportCommand() {
        if (cmdImport == null) {
            if (checkOpml()) {
                cmdImport = new Command(NewsData.getTranslation(66), 8, 1);
            } else {
                cmdImport = new Command(NewsData.getTranslation(13), 8, 1);
            }
        }
        addCommand(cmdImport);
    }

    /**
     * True if any feed has at least one item; decides whether the ticker can run.
     */
    private boolean hasAnyItems() {
        for (int i = 0; i < feeds.size(); i++) {
            if (((FeedChannel) feeds.elementAt(i)).items.size() > 0) {
                return true;
            }
        }
        return false;
    }

    // Reorders all rows by the sorted index list, ascending or descending.
    private void applySort(Vector order, boolean ascending) {
        // Builds a new Vector in sorted order and makes it allRows after emptying the old one,
        // then rebuilds visibleRows from the new order.
        Vector sorted = new Vector();
        if (ascending) {
            for (int i = 0; i < order.size(); i++) {
                // Entries of sortIndices are the allRows positions as strings.
                int position = Integer.parseInt((String) sortIndices.elementAt(i));
                sorted.addElement(allRows.elementAt(position));
            }
        } else {
            for (int i = order.size() - 1; i >= 0; i--) {
                int position = Integer.parseInt((String) sortIndices.elementAt(i));
                sorted.addElement(allRows.elementAt(position));
            }
        }
        allRows.setSize(0);
        allRows = sorted;
        rebuildVisibleRows();
    }

    // Collects row titles with their indices and sorts them by title.
    private Vector prepareSort() {
        // Pairs each title with its position, then sorts the pairs by title with String.compareTo,
        // which orders by UTF-16 code unit, so uppercase letters sort before lowercase ones.
        if (sortTitles == null) {
            sortTitles = new Vector();
        } else {
            sortTitles.setSize(0);
        }
        if (sortIndices == null) {
            sortIndices = new Vector();
        } else {
            sortIndices.setSize(0);
        }
        for (int i = 0; i < allRows.size(); i++) {
            OpmlEntry entry = (OpmlEntry) allRows.elementAt(i);
            sortTitles.addElement(entry.title);
            sortIndices.addElement(Integer.toString(i));
        }
        quickSort(sortTitles, sortIndices, 0, sortTitles.size() - 1);
        return sortTitles;
    }

    /**
     * Moves back one, wrapping from 0 to last.
     */
    private static int prevIndex(int index, int last) {
        if (index > 0) {
            index--;
        } else {
            index = last;
        }
        return index;
    }

    /**
     * Moves forward one, wrapping from last to 0.
     */
    private static int nextIndex(int index, int last) {
        if (index < last) {
            index++;
        } else {
            index = 0;
        }
        return index;
    }

    /**
     * Returns the highlight's page row after a move up. Row 1 is kept, leaving one row visible
     * above, until the cursor reaches 0. Wrapping from the top to the last entry puts the
     * highlight on the page's last row: count 30 with page 10 gives 9, count 4 gives 3.
     */
    private static int scrollUp(int offset, int cursor, int count, int pageSize) {
        if (offset > 1) {
            offset--;
        } else if (offset == 1) {
            if (cursor == 0) {
                offset--;
            }
        } else if (cursor == count - 1) {
            if (pageSize <= count - 1) {
                offset = pageSize - 1;
            } else {
                offset = count - 1;
            }
        }
        return offset;
    }

    /**
     * Returns the highlight's page row after a move down. It climbs to pageSize - 2 and stays,
     * leaving one row visible below, except that the last entry may take the page's last row;
     * wrapping to 0 returns row 0. With page 10, rows go 0 to 8, then 9 for the last entry.
     */
    private static int scrollDown(int offset, int cursor, int count, int pageSize) {
        if (cursor == 0) {
            offset = 0;
        } else if (cursor != count - 1) {
            if (offset < pageSize - 2 && offset < count - 1) {
                offset++;
            }
        } else if (offset < pageSize - 1 && offset < count) {
            offset++;
        }
        return offset;
    }

    // Sorts keys and moves the matching values along with them.
    private void quickSort(Vector keys, Vector values, int low, int high) {
        // Partitions keys[low..high] around the middle key, swapping keys and values together so
        // each value follows its key, then recurses on both sides.
        int left = low;
        int right = high;
        int middle = (left + right) / 2;
        String pivot = (String) keys.elementAt(middle);
        int upper = high + 1;
        int lower = low - 1;
        while (lower + 1 < upper) {
            String leftValue = (String) values.elementAt(left);
            String leftKey;
            // Advances left past keys below the pivot; lower trails it as the end of the left
            // part.
            for (leftKey = (String) keys.elementAt(left); (left < upper) & (leftKey.compareTo(pivot) < 0);
                    leftKey = (String) keys.elementAt(left)) {
                lower = left;
                left++;
                leftValue = (String) values.elementAt(left);
            }
            String rightValue = (String) values.elementAt(right);
            String rightKey;
            // Moves right down past keys above the pivot; upper trails it as the start of the
            // right part.
            for (rightKey = (String) keys.elementAt(right); (lower <= right) & (rightKey.compareTo(pivot) > 0);
                    rightKey = (String) keys.elementAt(right)) {
                upper = right;
                right--;
                rightValue = (String) values.elementAt(right);
            }
            // When the scans meet, the meeting index joins the left part.
            if (left == right) {
                lower = left;
                continue;
            }
            // An out-of-order pair is swapped in both vectors, and both scans resume one step
            // inward.
            if (left < right && leftKey.compareTo(rightKey) >= 0) {
                String swapKey = leftKey;
                String swapValue = leftValue;
                values.setElementAt(rightValue, left);
                keys.setElementAt(rightKey, left);
                values.setElementAt(swapValue, right);
                keys.setElementAt(swapKey, right);
                upper = right;
                lower = left;
                left++;
                right--;
            }
        }
        // Each side is sorted only if it holds more than one element.
        if (low < lower) {
            quickSort(keys, values, low, lower);
        }
        if (upper < high) {
            quickSort(keys, values, upper, high);
        }
    }
}
