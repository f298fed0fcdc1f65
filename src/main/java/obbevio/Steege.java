/*
 * Static AWT and string helpers: finding the Frame that holds a component, centring a dialog over
 * another component, and splitting text at line separators or at runs of spaces.
 */
package obbevio;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.util.Vector;

public class Steege {
    public static Frame getTopParent( Component c ) {
	Component tmp;
	tmp = c;

	// Climbs to the root container and returns null when that root is not a Frame.
	while ( tmp.getParent() != null )
	    tmp = tmp.getParent();
	if ( tmp instanceof Frame )
	    return (Frame)tmp;
	else
	    return null;
    }

    public static void centerDialog( Dialog dialog, Component parent ) {
	Point pt;
	Dimension dim;
	Dimension dlgdim;

	pt = parent.getLocation();
	dim = parent.getSize();
	dlgdim = dialog.getSize();
	// Same centring arithmetic as in AreYouSure; the dialog should already be packed so that its
	// size is known.
	pt.translate( (dim.width-dlgdim.width)/2, (dim.height-dlgdim.height)/2 );
	dialog.setLocation( pt );
    }

    public static String[] splitLines( String s ) {
	String line_sep = System.getProperty( "line.separator" );
	String[] retarray;
	Vector tmpvec = new Vector();
	int beginsub, endsub;

	beginsub = 0;
	endsub = s.indexOf( line_sep );
	while ( endsub >= 0 ) {
	    tmpvec.addElement( s.substring( beginsub, endsub ) );
	    beginsub = endsub + line_sep.length();
	    endsub = s.indexOf( line_sep, beginsub );
	}
	// A trailing separator adds no empty last element and an empty string gives an empty array,
	// but adjacent separators give empty elements; with \n, "a\n\nb\n" splits into a, an empty
	// string, and b.
	if ( beginsub < s.length() ) 
	    tmpvec.addElement( s.substring( beginsub ) );
 	retarray = new String[ tmpvec.size() ];
	tmpvec.copyInto( retarray );

	return retarray;
    }

    public static String[] splitSpaces ( String s ) {
	return splitSpaces( s, -1 );
    }

    public static String[] splitSpaces ( String s, int max ) {
	int nfound = 0;
	int pos = 0;

	// The first pass counts words and skips runs of spaces; the second pass cuts them out.
	int retpos = s.indexOf( " " );
	while ( retpos>=0 ) {
	    if ( retpos == pos ) pos += 1;
	    else {
		if ( pos >= s.length() ) break;
		nfound += 1;
		pos = retpos + 1;
	    }
	    retpos = s.indexOf( " ", pos );
	}
	if ( pos<s.length() ) nfound += 1;

	// A max above zero caps the count, and the last element then holds the rest of the string from
	// its first non-space character, trailing spaces included: "  a  b c" gives a, b, c, or a and
	// "b c" with max 2.
	if ( ( max>0 ) && ( nfound > max ) ) nfound = max;
	String[] retarray = new String[nfound];

	int index = 0;
	int begpos= 0;
	while ( index < nfound-1 ) {
	    retpos = s.indexOf( " ", begpos );
	    if ( retpos == begpos ) begpos++;
	    else {
		retarray[index] = new String( s.substring( begpos, retpos ) );
		begpos = retpos+1;
		index++;
	    }
	}
	if ( nfound > 0 ) {
	    while ( s.substring( begpos, begpos+1 ).equals( " " ) )
		begpos++;
	    retarray[nfound-1] = new String( s.substring( begpos ) );
	}
	return retarray;
    }
}
