/*
 * Chooses the interface strings for the current locale and wraps text to a pixel width. At
 * construction the first row of NewsData.translations gives the language names, and transpose
 * turns each language column into one Vector. selectLanguage then picks one of those Vectors by
 * its header and hands it to NewsData.languageStrings. setLanguage repeats that lookup for a new
 * locale and stores the locale on the midlet. wrapText and removeMarker are static and share no
 * state with the rest; wrapText treats the _NR_NEWLINE_ marker as a forced line break.
 */
package com.sonyericsson.newsreader;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Picks one column of the NewsData.translations table by name and publishes it as
 * NewsData.languageStrings; rows of that table are entries, columns are languages.
 */
public final class FeedNavigator
{
    private FeedListScreen app;
	/**
	 * Header row of translations, holding one name per language column in column order.
	 */
	public Vector locales;
    /**
     * One Vector per language: element 0 is the language name and element k is that column's value
     * in translations[k].
     */
    private Vector columns;
    private Vector currentColumn;
    private String currentName;
    public String locale;
    /**
     * This is the selected column itself, so index 0 is the language name and entry k sits at
     * index k.
     */
    public Vector strings;
    
    public FeedNavigator( FeedListScreen app, NR_NewsReader midlet )
    {
        this.app = app;
        this.locale = midlet.microLocale;
        // initLanguages must run before selectLanguage because it builds columns.
        initLanguages();
        this.strings = new Vector();
        // An empty or blank locale skips the lookup, so strings stays an empty Vector and
        // that empty Vector becomes the published string list.
        if ( !this.locale.trim().equals( "" ) ) selectLanguage( this.locale );
        NewsData.languageStrings = this.strings;
    }
    
    public final void setLanguage( String locale )
    {
        this.locale = locale;
        this.app.midlet.microLocale = this.locale;
        // languageStrings stays on the previous column while this.strings is replaced, and then it
        // is switched to the new selection.
        NewsData.languageStrings = this.strings;
        this.strings = new Vector();
        selectLanguage( locale );
        NewsData.languageStrings = this.strings;
    }
    
    private void initLanguages()
    {
        this.locales = new Vector();
        this.columns = new Vector();
        // Also replaces the screen's categoryEntries with an empty Vector.
        this.app.categoryEntries = new Vector();
        for ( int i = 0; i < NewsData.translations[0].length; i++ )
        {
            this.locales.addElement( NewsData.translations[0][i] );
        }
        this.columns = transpose();
    }
    
    private static Vector transpose()
    {
        Vector t = new Vector();
        // Column i collects translations[r][i] for every row r, so a table with 3 rows and 2
        // language columns yields 2 Vectors of 3 strings.
        for ( int i = 0; i < NewsData.translations[0].length; i++ )
            t.addElement( new Vector() );
        for ( int i = 0; i < NewsData.translations[0].length; i++ )
        {
            for ( int i2 = 0; i2 < NewsData.translations.length; i2++ )
            {
                ( ( Vector ) t.elementAt( i ) ).addElement( NewsData.translations[i2][i] );
            }
        }
        return t;
    }
    
    /**
     * Falls back to column 0 when no name matches, and records the outcome in app.setupDone;
     * the columns Vector is shared, not copied, so strings aliases it.
     */
    private void selectLanguage( String locale )
    {
        this.currentColumn = new Vector();
        boolean found = false;
        for ( int i = 0; i < this.columns.size(); i++ )
        {
            this.currentColumn = ( Vector ) this.columns.elementAt( i );
            this.currentName = ( String ) this.currentColumn.elementAt( 0 );
            // Names longer than five characters lose their first character before the comparison,
            // so a six-character header "Xab-CD" matches the locale "ab-CD". Names of five or
            // fewer characters are compared whole.
            if ( this.currentName.length() > 5 ) this.currentName = this.currentName.substring( 1, this.currentName.length() );
            if ( this.currentName.equals( locale ) )
            {
                found = true;
                this.app.setupDone = true;
                break;
            }
        }
        if ( !found )
        {
            this.app.setupDone = false;
            this.currentColumn = ( Vector ) this.columns.elementAt( 0 );
        }
        this.strings = this.currentColumn;
    }
    
    /**
     * Returns the lines of input, each trimmed, that fit within maxWidth pixels as measured by f.
     */
    public static String[] wrapText( String input, int maxWidth, Font f )
    {
        Vector temp = new Vector();
        Vector lines = new Vector();
        String delimiter = " ";
        String buffer = "";
        boolean formatted = true;
        boolean newText = false;
        int pos = 0;
        int prevPos = 0;
        int endLine = 0;
        boolean perCharacter = true;
        
        String trimmed = input.trim();
        int spaceCount = 0;
        
        // Counts spaces in the trimmed text, stopping after the sixth since further spaces do not
        // change the choice.
        for( int i = 0; i < trimmed.length(); i++ )
        {
            if( trimmed.charAt( i ) == 32 )
            {
                spaceCount++;
                if( spaceCount > 5 )
                {
                    break;
                }
            }
        }
        
        // Text with more than five spaces, or with spaces above 5 percent of its characters, is
        // wrapped by words; otherwise it is wrapped by single characters. "Hello world" has 1
        // space in 11 characters (9.1 percent), so it wraps by words, while 40 characters with one
        // space give 2.5 percent and wrap by character. For empty text the ratio is NaN, which
        // fails the test, so it goes per character.
        double ratio = 100.0 * ( ( double )spaceCount / trimmed.length() );
        if( spaceCount > 5 || ratio > 5.0 )
        {
            perCharacter = false;
        }
        
        
        if( perCharacter )
        {
            // Per-character mode strips the newline markers first, so the marker handling below
            // never fires in this mode, and newText makes characters join without spaces.
            trimmed = removeMarker( input, "_NR_NEWLINE_" );
            
            for( int i = 0; i < trimmed.length(); i++ )
            {
                temp.addElement( trimmed.substring( i, i + 1 ) );
            }
            
            newText = true;
        }
        else
        {
            // Splits on each single space: adjacent spaces give empty tokens, and the text after
            // the last space becomes the final token.
            while ( endLine != -1 )
            {
                endLine = input.indexOf( delimiter, prevPos );
                if ( endLine != -1 )
                {
                    temp.addElement( input.substring( prevPos, endLine ) );
                    prevPos = endLine + 1;
                }
                else
                {
                    temp.addElement( input.substring( prevPos, input.length() ) );
                }
            }
        }
        
        for( int i = 0; i < temp.size(); i++ )
        {
            String tempStr = ( String ) temp.elementAt( i );
            
            pos = tempStr.indexOf( "_NR_NEWLINE_" );
            
            // A token holding the marker is replaced by the text before it, then a padding token
            // of spaces, then the text after it. The padding grows while two more spaces still fit
            // in the width left after buffer plus that text, so the line overflows at the padding
            // and breaks there.
            if( pos != -1 )
            {
                String str1 = tempStr.substring( 0, pos ).trim();
                String str2 = tempStr.substring( pos + "_NR_NEWLINE_".length(), tempStr.length() ).trim();
                if( i != 0 )
                {
                    String tempBuf = buffer + str1;
                    int spacesNeeded = maxWidth - f.stringWidth( tempBuf );
                    String spaceStr = "";
                    
                    while( f.stringWidth( spaceStr + "  " ) < spacesNeeded )
                    {
                        spaceStr = spaceStr + " ";
                    }
                    
                    temp.setElementAt( str1, i );
                    temp.insertElementAt( spaceStr, i + 1 );
                    
                    if( !str2.equals( "" ) )
                    {
                        temp.insertElementAt( str2, i + 2 );
                    }
                }
                else if( !str1.trim().equals( "" ) )
                {
                    String tempBuf = buffer + str1;
                    int spacesNeeded = maxWidth - f.stringWidth( tempBuf );
                    String spaceStr = "";
                    
                    while( f.stringWidth( spaceStr + "  " ) < spacesNeeded )
                    {
                        spaceStr = spaceStr + " ";
                    }
                    
                    temp.setElementAt( str1, i );
                    temp.insertElementAt( spaceStr, i + 1 );
                    
                    if( !str2.equals( "" ) )
                    {
                        temp.insertElementAt( str2, i + 2 );              
                    }
                }
                else
                {   
                    // At the first token, with nothing before the marker, the marker is simply
                    // dropped.
                    temp.setElementAt( str2, i );
                }
            }
            
            
            // A token that fits is appended to the current line, with a trailing space in word
            // mode.
            if( f.stringWidth( buffer + temp.elementAt( i ) ) <= maxWidth )
            {
                if( newText )
                {
                    buffer = buffer + temp.elementAt( i );
                }
                else 
                {
                    buffer = buffer + temp.elementAt( i ) + " ";
                }
                
                formatted = false;
            }
            else
            {
                
                // formatted is true right after a flush or at the start, meaning the token does
                // not fit even on an empty line and must be split.
                if( formatted )
                {
                    // a single element wider than the line is split into several lines
                    String str = ( String )temp.elementAt( i );
                    int strLen = f.stringWidth( str );
                    String subStr1 = str;

                    while( strLen > maxWidth )
                    {
                        int startId = 1;
                        while( f.stringWidth( subStr1 ) > maxWidth )
                        {
                            subStr1 = subStr1.substring( 0, subStr1.length() - 1 );

                            startId++;
                        }
                        // startId is one more than the number of characters cut, so the remainder
                        // is the cut tail: a 10-character token cut to 6 gives startId 5 and id 5,
                        // and the remainder starts at index 6.
                        int id = str.length() - startId;
                        lines.addElement( subStr1 );
                        strLen = strLen - f.stringWidth( subStr1 );
                        subStr1 = str.substring( id + 1, str.length() );
                    }
                    
                    buffer = subStr1 + " ";
                    // The remainder starts a line, which a later overflow flushes.
                    formatted = false;
                    
                    if( temp.size() > i + 1 )
                    {
                        String nextStr = ( String )temp.elementAt( i + 1 );
                            
                        if( nextStr.trim().equals( "" ) )
                        {
                            // A blank next token, such as marker padding or the gap from a double
                            // space, ends the line at the remainder.
                            lines.addElement( buffer );
                            buffer = "";
                        }
                    }
                }
                else
                {
                    // Otherwise the current line is flushed and the same token is retried on an
                    // empty line, where formatted makes a second overflow split it.
                    lines.addElement( buffer );
                    buffer = "";
                    i--;
                    formatted = true;
                }
            }

            // The last token flushes whatever line is left.
            if( i == temp.size() - 1 )
            {
                lines.addElement( buffer );
            }
        }
        
        
        String[] result = new String[ lines.size() ];

        for ( int i = 0; i < lines.size(); i++ )
        {
            result[ i ] = ( String )lines.elementAt( i );
            // Trimming removes the word-mode trailing spaces and any padding.
            result[ i ] = result[ i ].trim();
        }
        
        System.gc();
        
        return result;
    }
    
    // removes every occurrence of the marker from the string
    public static String removeMarker( String s, String marker )
    {
        String result = s;
        int index = s.indexOf( marker );
        // Searching again from the start of the result means a marker formed by joining the two
        // sides is removed as well: "_NR__NR_NEWLINE_NEWLINE_" becomes empty.
        while ( index != -1 )
        {
            result = result.substring( 0, index ) + result.substring( index + marker.length() );
            index = result.indexOf( marker );
        }
        return result;
    }
}
