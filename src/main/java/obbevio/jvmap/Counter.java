/*
 * Represents a counter as a rectangle on a CounterCanvas whose picture is cut from a grid of
 * equally sized cells in its CounterSet's image. The inherited x, y, width and height give its
 * place on the canvas. x1, y1, x2 and y2 give the source area in the set's image and are kept in
 * step with bitmap_index. Moves and image changes ask the canvas to repaint the affected areas,
 * and render copies the visible part of the source area into a given clip box. A modal inner
 * dialog edits the comment text.
 */
package obbevio.jvmap;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import obbevio.Steege;

class Counter extends Rectangle {
    private static final boolean debug = false;

    CounterSet cset;
    CounterCanvas canvas;
    /**
     * Only a flag for repaint decisions; draw and undraw set it, and render does not read it.
     */
    boolean drawn;
    public int x1, y1, x2, y2;  // Bounds on image in counter set bitmap
    public int owner;
    public String comment;
    public int bitmap_index;
    int ordinal;
    float facing;    // Rotation from natural facing

    public Counter( CounterSet set ) {
	cset = set;
	canvas = null;
	setSize( cset.counterwidth, cset.counterheight );
	x2=y2=x1=y1=0;
	drawn=false;
	comment = "";
	owner = 0;
	ordinal = 0;
	facing = 0;
    }

    public Counter( CounterSet set, int index, int x, int y ) {
	drawn = false;
	canvas = null;
	cset = set;
	comment = "";
	owner = 0;
	ordinal = 0;
	facing = 0;
	setBitmapIndex( index );
	setBounds( x, y, cset.counterwidth, cset.counterheight );
    }

    // The following is NOT the same as calling the one above with index
    //   as the index in the default counterset.  No checks are
    //   done as to whether the counter plops off the edge of the
    //   counter set.
    public Counter( CounterSet set, int xpos, int ypos, 
		    int x1, int y1, int x2, int y2  ) {
	width = x2-x1+1;
	height = y2-y1+1;
	drawn = false;
	canvas = null;
	cset = set;
	comment = "";
	owner = 0;
	ordinal = 0;
	facing = 0;
	setBounds( xpos, ypos, width, height );
	setImage( x1, y1, x2, y2 );
    }

    public void setImage( int x_1, int y_1, int x_2, int y_2 ) {
	x1 = x_1;
	y1 = y_1;
	x2 = x_2;
	y2 = y_2;
	setSize( x2-x1, y2-y1 );
	// Derives the cell number from the top-left corner alone, rounding down to the cell that
	// contains it.
	bitmap_index = (y1/cset.counterheight) * cset.columns + 
	    (x1/cset.counterwidth);
	boolean tmpdr = drawn;
	undraw();
	// A counter that was drawn is redrawn and its area repainted, which requires canvas to be set.
	if ( tmpdr ) {
	    draw();
	    canvas.repaint( x, y, width, height );
	}
    }

    public void setBitmapIndex( int index ) {
	bitmap_index = index;
	// Cells are numbered row by row: with 10 columns and 20x30 cells, index 23 is row 2, column 3,
	// so x1=60, y1=60, x2=80 and y2=90.
	y1 = cset.counterheight * ( bitmap_index / ( cset.columns ) );
	x1 = cset.counterwidth * ( bitmap_index - 
				   cset.columns * ( bitmap_index / cset.columns ) );
	y2 = y1 + cset.counterheight;
	x2 = x1 + cset.counterwidth;
	if ( drawn ) 
      	    canvas.repaint( x, y, width, height );
    }


    public void setCSet( CounterSet set ) {
	cset = set;
    }

    public void putOnCanvas( CounterCanvas cc ) {
	canvas = cc;
    }

    public void setOrdinal( int n ) {
	ordinal = n;
    }

    public void setOwner( int n ) {
	owner = n;
    }

    public void setFacing( float f ) {
	facing = f;
    }

    public void setComment( String s ) {
	comment = new String( s );
    }

    public void moveCounter( int new_x, int new_y ) {
	boolean wasdrawn = false;

	// Repaints the old area with drawn cleared so it is erased, then restores drawn and repaints
	// the new area; nothing is repainted without a canvas or while the counter is undrawn.
	if ( ( canvas != null ) && drawn ) {
	    wasdrawn = true;
	    drawn = false;
	    canvas.repaint( x, y, width, height );
	}

	// The given point becomes the centre, so a 20x30 counter moved to (100,100) gets x=90 and
	// y=85.
	x = new_x - width/2;
	y = new_y - height/2;

	if ( ( canvas != null ) && wasdrawn ) {
	    drawn = true;
	    canvas.repaint( x, y, width, height );
	}	
    }


    // ======================================================================
    // Class for the dialog box that lets the user set the comment
    class CounterCommentEdit implements ActionListener {
	Dialog dlg;
	Frame frm;
	TextField txt;
	Button ok, cancel;
	BorderLayout b;

	CounterCommentEdit( Component base ) {
	    if (debug) System.err.println( "Calling Steege.getTopParent" );
	    frm = Steege.getTopParent( base );
	    dlg = new Dialog( frm, "Edit Counter Comment", true );
	    b = new BorderLayout();
	    dlg.setLayout( b );
   
	    // Starts from the counter's current comment; the inner class reads and writes the
	    // enclosing Counter's field.
	    txt = new TextField( comment );
	    txt.addActionListener( this );
	    dlg.add( "North", txt );
    
	    Container buttons = new Panel();
	    ok = new Button( "OK" );
	    ok.setActionCommand( "OK" );
	    ok.addActionListener( this );
	    buttons.add( ok );
    
	    cancel = new Button( "Cancel" );
	    cancel.setActionCommand( "Cancel" );
	    cancel.addActionListener( this );
	    buttons.add( cancel );
    
	    dlg.add( "South", buttons );
      
	    dlg.pack();
	    dlg.show();
	}

	public void actionPerformed( ActionEvent e ) {
	    String command;

	    command = e.getActionCommand();
	    // Any command except Cancel saves the text. This includes OK and Enter in the text field,
	    // whose action command is its own text, so typing exactly Cancel and pressing Enter
	    // discards.
	    if ( !command.equals( "Cancel" ) ) comment = txt.getText();
	    dlg.removeAll();
	    ok.removeActionListener( this );
	    cancel.removeActionListener( this );
	    txt.removeActionListener( this );
	    dlg.hide();
	    dlg.dispose();
	}

	public void finalize() throws Throwable {
	    super.finalize();
	    if (debug) System.err.println( "Finalized CounterCommentEdit" );
	}   
    }
    // =======================================================================

    public void editComment( Component base ) {
	// The dialog is modal, so the constructor returns only once it is closed; the reference is
	// then dropped and collection and finalization are requested.
	CounterCommentEdit cce = new CounterCommentEdit( base );
	cce = null;
	System.gc();
	System.runFinalization();
    }

    public void undraw() {
	drawn = false;
    }

    public void draw() {
	drawn = true;
    }

    public void render( Graphics g, Rectangle bbox ) {
	// Draws nothing until the counter has a canvas and its set's image is loaded.
	if ( ( canvas != null ) && cset.counterSetLoaded ) {
	    int tx = x;
	    int ty = y;
	    int tx1 = x1;
	    int ty1 = y1;
	    int tx2 = tx + width;
	    int ty2 = ty + height;
    
	    if ( debug ) 
		System.err.println( "Counter render - bbox is " + bbox );

	    // Each edge is clipped to bbox, returning early when the counter lies wholly outside.
	    // Clipping the left or top edge shifts the source corner by the same amount, so a counter
	    // at x=50 with bbox.x=60 draws from x=60 using source x1+10.
	    if ( bbox.x > x ) {
		if ( bbox.x >= x+width ) return;
		tx = bbox.x;
		tx1 += bbox.x - x;
	    }
	    if ( bbox.y > y ) {
		if ( bbox.y >= y+height ) return;
		ty = bbox.y;
		ty1 += bbox.y - y;
	    }
	    if ( bbox.x + bbox.width < x+width ) {
		if ( bbox.x+bbox.width <= x ) return;
		tx2 = bbox.x + bbox.width;
	    }
	    if ( bbox.y + bbox.height < y+height ) {
		if ( bbox.y+bbox.height <= y ) return;
		ty2 = bbox.y + bbox.height;
	    }

	    if (debug) 
		System.err.println( "Counter render - drawing image" );

	    // The destination and source areas have equal sizes, so the image is copied without
	    // scaling.
	    g.drawImage( cset.image, tx, ty, tx2, ty2,
			 tx1, ty1, tx1 + (tx2-tx), ty1 + (ty2-ty), null );
	}
    }
}
