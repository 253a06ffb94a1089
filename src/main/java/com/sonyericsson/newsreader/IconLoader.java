package com.sonyericsson.newsreader;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Icons needed at once are loaded in the constructor; run loads the rest, which stay null until it
 * finishes.
 */
public final class IconLoader implements Runnable
{
    private FeedListScreen app;
    
    public IconLoader( FeedListScreen ref )
    {
        app = ref;
        this.app.placeholderImage = loadIcon( "dummyIcon_7" );                 //  the "dummy icon"
        this.app.panelTile = loadIcon( "popmenu_1_1pxW" );    //  for popup menu background
        this.app.bgTile = loadIcon( "NR_bg_1x320px_2-0" );          //  the screen background
        // The file is still read, but its image is not stored.
        loadIcon( "hilight_166x20_1" );                                 //  the focus background; the result is not kept
        
        this.app.topEdgeTile = loadIcon( "NR-large-wingMiddle" );   //  the middle part of large news item delimiter
        this.app.topLeftCap = loadIcon( "NR-large-wingLeft" );       //  the left wing of large news item delimiter
        this.app.topRightCap = loadIcon( "NR-large-wingRight" );     //  the right wing of large news item delimiter
        
        this.app.onlineIcon = loadIcon( "iconOnline" );                 //  the "online" icon
        this.app.opmlFeedsIcon = loadIcon( "iconOpmlFeeds" );           //  the OPML marker icon
    }
    
    public final void run()
    {
        this.app.highlightImage = loadIcon( "popmenu_hilight_1" );  //  for popup menu highlight
        this.app.headerTile = loadIcon( "NR-small-wingMiddle" );   //  the middle part of small articles delimiter
        this.app.headerLeft = loadIcon( "NR-small-wingLeft" );       //  the left wing of small articles delimiter
        this.app.headerRight = loadIcon( "NR-small-wingRight" );     //  the right wing of small articles delimiter
        
        this.app.readIcon = loadIcon( "icon_read_1" );                  //  a small icon used to show articles that have been read
        this.app.unreadIcon = loadIcon( "icon_unread_1" );              //  a small icon used to show articles that have not been read
        this.app.expandedIcon = loadIcon( "iconCategoryO" );        //  this is the small icon used for news categories (open)
        this.app.collapsedIcon = loadIcon( "iconCategoryC" );      //  this is the closed version
        this.app.checkedIcon = loadIcon( "iconMark" );                     //  this is the "marked" icon
        this.app.partialIcon = loadIcon( "iconMarkPartial" );       //  the icon used for partial marks
        this.app.checkBoxIcon = loadIcon( "icon_checkBox" );            //  and this is the checkbox
    }
    
    /**
     * Returns null when the file cannot be read or any exception occurs, so callers must accept a
     * null image.
     */
    private static Image loadIcon( String id )
    {
        String path = "file:///javaapp:/rss/images/";
        if ( EmulationConfig.emulate )
        {
            path = "file:///javaapp/images/";
        }
        Image temp = null;
        try
        {
            FileConnection fconn;
            InputStream is;
            // The stream passed to createImage is closed after it, then the connection.
            if ( ( fconn = ( FileConnection ) Connector.open( path + id ) ).canRead() )
            {
                temp = Image.createImage( is = fconn.openInputStream() );
                is.close();
            }
            fconn.close();
        }
        catch ( Exception exp )
        {
            exp.printStackTrace();
        }
        return temp;
    }
}
