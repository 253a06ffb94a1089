/*
 * Holds one news feed's channel header and its article list, built either from parsed header and
 * item strings or from a byte array that toBytes produced. Each article is a Vector of five
 * strings: title, link, text, date and a read-state label that starts as "Unread". toBytes writes
 * the flags, id and header fields joined by ":;:", then each article's fields, each followed by
 * ":;:" and preceded by ":newFeedItem:", with one closing ":newFeedItem:". The byte-array
 * constructor reads that same order back. The private String and Vector fields are scratch state
 * that the constructors and toBytes reuse.
 */
package com.sonyericsson.newsreader;

import java.util.Vector;

public final class FeedChannel
{
    public String description;
    public String link;
    public Vector items;
    public String title;
    public String date;
    public String language;
    public String rights;
    public String source;
    public boolean selected;
    public boolean enabled;
    public boolean deletable;
    public int id;
    /**
     * Scratch fields: currentItem is the article being built and currentItemData the field list
     * being read; toBytes also reuses currentItemData.
     */
    private Vector currentItem;
    private Vector currentItemData;
    /**
     * serialized and buffer hold the text under construction in toBytes; buffer also holds one
     * article's raw text while the byte-array constructor splits it.
     */
    private String serialized;
    private String buffer;
    /**
     * delimIndex is the position of the next separator while the byte-array constructor walks
     * through parseBuffer.
     */
    private int delimIndex;
    private String parseBuffer;
    
    public FeedChannel( String title, String url, boolean enabled, boolean deletable )
    {
        this.items = new Vector();
        // Channels built here start with id 100; the byte-array constructor restores a stored id
        // instead.
        this.id = 100;
        
        this.enabled = enabled;
        this.deletable = deletable;
        
        this.title = title;
        // Header fields with no value hold a single space, not an empty string.
        this.link = " ";
        this.date = " ";
        this.rights = " ";
        this.language = " ";
        this.description = " ";
        this.source = url;
        
        this.title = FeedNavigator.removeMarker( this.title, "_NR_NEWLINE_" );
    }
    
    public FeedChannel( Vector rssHeader, Vector rssContent, String url, boolean enabled, boolean deletable )
    {
        this.id = 100;
        this.enabled = enabled;
        this.deletable = deletable;
        
        this.items = new Vector();
        this.title = " ";
        this.link = " ";
        this.date = " ";
        this.rights = " ";
        this.language = " ";
        this.description = " ";
        this.source = url;
        this.parseBuffer = "";
        
        // Each header entry is a key, one separator character and then the value, so the substring
        // offset is the key length plus one: "title" plus a separator at index 5 gives the value
        // from index 6. Keys are tested by prefix in this order. When several keys feed one field,
        // such as lastBuildDate, dc:date and modified all setting date, the last matching entry in
        // rssHeader wins.
        for ( int i1 = 0; i1 < rssHeader.size(); i1++ )
        {
            this.parseBuffer = ( String ) rssHeader.elementAt( i1 );
            if ( this.parseBuffer.startsWith( "title" ) )
            {
                this.title = this.parseBuffer.substring( 6 );
            }
            else if ( this.parseBuffer.startsWith( "description" ) )
            {
                this.description = this.parseBuffer.substring( 12 );
            }
            else if ( this.parseBuffer.startsWith( "link" ) )
            {
                this.link = this.parseBuffer.substring( 5 );
            }
            else if ( this.parseBuffer.startsWith( "language" ) )
            {
                this.language = this.parseBuffer.substring( 9 );
            }
            else if ( this.parseBuffer.startsWith( "lastBuildDate" ) )
            {
                this.date = this.parseBuffer.substring( 14 );
            }
            else if ( this.parseBuffer.startsWith( "copyright" ) )
            {
                this.rights = this.parseBuffer.substring( 10 );
            }
            else if ( this.parseBuffer.startsWith( "dc:date" ) )
            {
                this.date = this.parseBuffer.substring( 8 );
            }
            else if ( this.parseBuffer.startsWith( "dc:language" ) )
            {
                this.language = this.parseBuffer.substring( 12 );
            }
            else if ( this.parseBuffer.startsWith( "dc:rights" ) )
            {
                this.rights = this.parseBuffer.substring( 10 );
            }
            else if ( this.parseBuffer.startsWith( "info" ) )
            {
                this.description = this.parseBuffer.substring( 5 );
            }
            else if ( this.parseBuffer.startsWith( "modified" ) )
            {
                this.date = this.parseBuffer.substring( 9 );
            }
        }
        
        for ( int i = 0; i < rssContent.size(); i++ )
        {
            // Slots are 0 title, 1 link, 2 text, 3 date and 4 read state. A slot keeps its
            // single-space placeholder when no entry fills it or the entry's value is empty.
            this.currentItem = new Vector( 5 );
            this.currentItem.addElement( " " );
            this.currentItem.addElement( " " );
            this.currentItem.addElement( " " );
            this.currentItem.addElement( " " );
            this.currentItem.addElement( "Unread" );
            // rssContent is a Vector of Vectors, one per article, and each holds key-prefixed
            // strings in the same key, separator, value form as the header.
            this.currentItemData = ( Vector ) rssContent.elementAt( i );
            for ( int i2 = 0; i2 < this.currentItemData.size(); i2++ )
            {
                this.parseBuffer = ( String ) this.currentItemData.elementAt( i2 );
                if ( this.parseBuffer.startsWith( "title" ) )
                {
                    if ( !this.parseBuffer.substring( 6 ).equals( "" ) )
                    {
                        this.currentItem.setElementAt( FeedNavigator.removeMarker( this.parseBuffer.substring( 6 ), "_NR_NEWLINE_" ), 0 );
                    }
                }
                else if ( this.parseBuffer.startsWith( "link" ) )
                {
                    if ( !this.parseBuffer.substring( 5 ).equals( "" ) )
                    {
                        this.currentItem.setElementAt( this.parseBuffer.substring( 5 ), 1 );
                    }
                }
                else if ( this.parseBuffer.startsWith( "description" ) )
                {
                    if ( !this.parseBuffer.substring( 12 ).equals( "" ) )
                    {
                        this.currentItem.setElementAt( this.parseBuffer.substring( 12 ), 2 );
                    }
                }
                else if ( this.parseBuffer.startsWith( "content" ) )
                {
                    // description and content both fill slot 2, so whichever non-empty one comes
                    // later in the entry list wins; slot 3 is shared by pubDate, dc:date and
                    // modified in the same way.
                    if ( !this.parseBuffer.substring( 8 ).equals( "" ) )
                    {
                        this.currentItem.setElementAt( this.parseBuffer.substring( 8 ), 2 );
                    }
                }
                else if ( this.parseBuffer.startsWith( "pubDate" ) )
                {
                    if ( !this.parseBuffer.substring( 8 ).equals( "" ) )
                    {
                        this.currentItem.setElementAt( this.parseBuffer.substring( 8 ), 3 );
                    }
                }
                else if ( this.parseBuffer.startsWith( "dc:date" ) )
                {
                    if ( !this.parseBuffer.substring( 8 ).equals( "" ) )
                    {
                        this.currentItem.setElementAt( this.parseBuffer.substring( 8 ), 3 );
                    }
                }
                else if ( this.parseBuffer.startsWith( "modified" ) )
                {
                    if ( !this.parseBuffer.substring( 9 ).equals( "" ) )
                    {
                        this.currentItem.setElementAt( this.parseBuffer.substring( 9 ), 3 );
                    }
                }

            }
            this.items.addElement( this.currentItem );
        }
        // The title is cleaned after the loops because header entries may have replaced it.
        this.title = FeedNavigator.removeMarker( this.title, "_NR_NEWLINE_" );
    }
    
    public FeedChannel( byte[] data )
    {
        try
        {
            this.parseBuffer = new String( data, "UTF-8" );
        }
        catch ( Exception exp )
        {
            
        }
        
        this.items = new Vector();
        // Each fixed field is read the same way: find the next ":;:", take the text before it,
        // then drop that text and the three separator characters. With "true:;:false:;:7:;:..."
        // this yields enabled true, deletable false and id 7.
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        if ( this.parseBuffer.substring( 0, this.delimIndex ).equals( "true" ) ) this.enabled = true;
        else this.enabled = false;
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        if ( this.parseBuffer.substring( 0, this.delimIndex ).equals( "true" ) ) this.deletable = true;
        else this.deletable = false;
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        this.id = Integer.parseInt( this.parseBuffer.substring( 0, this.delimIndex ) );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        this.title = FeedNavigator.removeMarker( this.parseBuffer.substring( 0, this.delimIndex ), "_NR_NEWLINE_" );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        this.link = this.parseBuffer.substring( 0, this.delimIndex );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        this.source = this.parseBuffer.substring( 0, this.delimIndex );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        this.date = this.parseBuffer.substring( 0, this.delimIndex );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        this.rights = this.parseBuffer.substring( 0, this.delimIndex );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        this.delimIndex = this.parseBuffer.indexOf( ":;:" );
        this.language = this.parseBuffer.substring( 0, this.delimIndex );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex + 3 );
        // Description is the last header field and is ended by the first article marker rather
        // than by ":;:". parseBuffer keeps that marker so the loop below starts on it.
        this.delimIndex = this.parseBuffer.indexOf( ":newFeedItem:" );
        this.description = this.parseBuffer.substring( 0, this.delimIndex );
        this.parseBuffer = this.parseBuffer.substring( this.delimIndex );
        int strLen = this.parseBuffer.length();
        // Each pass finds the next marker after the one at i, cuts out the text between them as
        // one article and drops it. It then sets i to -1 so the loop restarts at index 0, where
        // the next marker now sits. The closing marker has no successor, so the loop ends there.
        // With no articles parseBuffer is just that marker and items stays empty.
        for ( int i = 0; i < strLen; i++ )
        {
            if ( this.parseBuffer.startsWith( ":newFeedItem:", i ) )
            {
                for ( int i2 = i + 13; i2 < strLen; i2++ )
                {
                    if ( this.parseBuffer.startsWith( ":newFeedItem:", i2 ) )
                    {
                        this.buffer = this.parseBuffer.substring( i + 13, i2 );
                        this.parseBuffer = this.parseBuffer.substring( i2 );
                        this.currentItem = new Vector( 5 );
                        // Every field in an article is followed by ":;:", so each separator ends
                        // one field: "A:;:B:;:" gives the fields "A" and "B" with nothing left
                        // over.
                        for ( int i3 = 0; i3 < this.buffer.length(); i3++ )
                        {
                            if ( this.buffer.startsWith( ":;:", i3 ) )
                            {
                                this.currentItem.addElement( this.buffer.substring( 0, i3 ) );
                                this.buffer = this.buffer.substring( i3 + 3 );
                                i3 = 0;
                            }
                        }
                        this.items.addElement( this.currentItem );
                        strLen = this.parseBuffer.length();
                        i = -1;
                        break;
                    }
                }
            }
        }
        this.title = FeedNavigator.removeMarker( this.title, "_NR_NEWLINE_" );
        
    }
    
    public final byte[] toBytes()
    {
        // Stays an empty array if UTF-8 encoding throws.
        byte[] result = new byte[0];
        // buffer is cleared first because the article text is built by appending to it.
        this.buffer = "";
        // The booleans and the id are written through string concatenation, so they appear as
        // "true", "false" and decimal digits, the forms the byte-array constructor parses back.
        // The field order here must match the order that constructor reads.
        this.serialized = this.enabled + ":;:";
        this.serialized += this.deletable + ":;:";
        this.serialized += this.id + ":;:";
        this.serialized += this.title + ":;:";
        this.serialized += this.link + ":;:";
        this.serialized += this.source + ":;:";
        this.serialized += this.date + ":;:";
        this.serialized += this.rights + ":;:";
        this.serialized += this.language + ":;:";
        // No separator follows description, because the first ":newFeedItem:" ends it when it is
        // read back.
        this.serialized += this.description;
        for ( int i = 0; i < this.items.size(); i++ )
        {
            this.currentItemData = ( Vector ) this.items.elementAt( i );
            this.buffer += ":newFeedItem:";
            for ( int i2 = 0; i2 < this.currentItemData.size(); i2++ )
            {
                this.buffer += ( ( String ) this.currentItemData.elementAt( i2 ) ) + ":;:";
            }
        }
        // The closing marker lets the reader find where the last article ends, and it is written
        // even when there are no articles.
        this.buffer += ":newFeedItem:";
        this.serialized += this.buffer;
        try
        {
            result = this.serialized.getBytes( "UTF-8" );
        }
        catch ( Exception exp )
        {
            
        }
        return result;
    }
}
