/*
 * Loads a counter sheet image, checks that it splits into a grid of equal cells, and turns a click
 * on that sheet into a new Counter. selectCounter opens a modal CounterSelector dialog showing the
 * sheet; its mouse or Cancel handler writes the click point or the cancel flag into this set's
 * private fields and closes the dialog. selectCounter then reads those fields, snaps the point to
 * its cell and builds a counter with that cell as its source rectangle. registerOrdinal hands out
 * and records counter ordinals in an ascending list.
 */
package obbevio.jvmap;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import obbevio.Steege;

/*  CounterSet
 *    Set of game counters.  Basically, just contains a pointer to
 *    to an image, and information on how to break up that image
 *    into the various counters.
 *
 *
 ***************************************************************************/

class CounterSet extends Component
{
    private static final boolean debug = false;
    String filename;
    
    public Image image;
    public boolean counterSetLoaded;
    /**
     * Size of one grid cell, set in the constructor: a 600x400 sheet with 10 columns and 8 rows
     * gives 60x50.
     */
    public int counterheight, counterwidth;
    int imwidth,imheight;  // The size of the image, which must be a multiple
                           // of the size of the counters.  These values are
                           // used by selectCounter()
    public int columns,rows;
    
    /**
     * Starts at -1; selectCounter maps any value of zero or below to owner 0.
     */
    public int currentplayer;   // Used to figure out ownership of counters
                           
    int pressx,pressy;

   // The following variables are used for communication with selectCounter
    private boolean selectCounterCancel;
    private int selectCounterX,selectCounterY;
    /**
     * Builds and shows the modal picker from its constructor; a modal Dialog's show blocks until
     * it is hidden, so the constructor returns only after a click or Cancel has run cleanup.
     */
    static class CounterSelector extends MouseAdapter implements ActionListener
    {
	private CounterSet counterSet;
	Dialog selectCounterDlg;
	CouSelCanvas canvas;
	Button cancel;
	ScrollPane pane;

	static class CouSelCanvas extends Canvas
	{
	    private CounterSelector selector;
	    CouSelCanvas(CounterSelector tsel) {
		selector=tsel;
	    }
	    public void paint(Graphics g) {
		// Drawn at the origin, so click coordinates on the canvas are image coordinates.
		g.drawImage(selector.counterSet.image,0,0,this);
	    }
	    public void finalize() throws Throwable {
		if (debug)
		    System.err.println("...In CouSelCanvas finalizer");
		super.finalize();
	    }
	}
	    
	public void actionPerformed(ActionEvent e) {
	    String b=e.getActionCommand();
	    if ( b.equals("Cancel") ) {
		// Sets the flag selectCounter checks; the stored point is left unchanged.
		counterSet.selectCounterCancel=true;
		cleanup();
	    }
	}
	
	public void mouseClicked(MouseEvent e)
	{
	    // Any click on the sheet is accepted; bounds and cell snapping happen in selectCounter.
	    counterSet.selectCounterCancel=false;
	    counterSet.selectCounterX=e.getX();
	    counterSet.selectCounterY=e.getY();
	    e.consume();
	    cleanup();
	}

	/**
	 * Closes and disposes the dialog, detaches both listeners and drops all component references,
	 * so the selector cannot be shown again.
	 */
	public void cleanup()
	{
	    if (debug) System.err.println("Trying to cleanup CounterSelector");
	    
	    selectCounterDlg.hide();
	    selectCounterDlg.dispose();
	    canvas.removeMouseListener(this);
	    cancel.removeActionListener(this);
	    pane.removeAll();
	    selectCounterDlg.removeAll();
	    
	    canvas=null;
	    pane=null;
	    cancel=null;
	    selectCounterDlg=null;
	}

	public CounterSelector ( final CounterSet tcs , Component c , String title ) {
	    counterSet=tcs;

	    Frame cframe = Steege.getTopParent(c);
	    selectCounterDlg = new Dialog(cframe,title,true);
	    selectCounterDlg.setResizable(true);

	    canvas = new CouSelCanvas(this);
	    // The canvas matches the sheet so the scroll pane can pan over all of it.
	    canvas.setSize(tcs.imwidth,tcs.imheight);
	    canvas.addMouseListener(this);
	    pane = new ScrollPane();
	    pane.setSize(400,300);
	    pane.add(canvas);
	    selectCounterDlg.add("Center",pane);

	    cancel = new Button("Cancel");
	    cancel.setActionCommand("Cancel");
	    cancel.addActionListener(this);
	    selectCounterDlg.add("South",cancel);

	  selectCounterDlg.pack();	
	  
	  Point cdlgpoint=cframe.getLocation();
	  Dimension cframesize = cframe.getSize();
	  Dimension selectCounterDlgSize = selectCounterDlg.getSize();
	  // Centers the dialog over the parent frame: an 800x600 frame and a 400x330 dialog put it
	  // 200,135 from the frame's corner.
	  cdlgpoint.translate((cframesize.width-selectCounterDlgSize.width)/2,(cframesize.height-selectCounterDlgSize.height)/2);
	  selectCounterDlg.setLocation(cdlgpoint);
	    
	  selectCounterDlg.show();

	  if (debug)
	      System.err.println("Dude.");
	}

	public void finalize() throws Throwable
	{
	    if (debug) System.err.println("...in CounterSelector finalizer");
	    super.finalize();
	}
    }
    
    /**
     * Ordinals handed out or registered, kept in ascending order.
     */
    private Vector ordinalsused = new Vector(20,20);
    

// Constructor

    public CounterSet( Image im , int cols , int rows ) throws Exception
    {
	// -1 marks the size as unknown until the image has loaded.
	imwidth=-1; imheight=-1;

	this.columns=cols;
	this.rows=rows;

	counterSetLoaded=false;
	currentplayer=-1;
	this.image = im;
	
	Toolkit.getDefaultToolkit().prepareImage(image,-1,-1,this);
	
	// Let's cheat a little bit... repeat after me: "I hate Java event handling!"
	MediaTracker mt = new MediaTracker(this);
	mt.addImage(image,0);
	// Blocks until the image loads; an interrupt propagates to the caller.
	mt.waitForAll();
	if ( mt.isErrorAny() ) throw new Exception("Error loading counter set image!!!");
	counterSetLoaded=true;

	imwidth=image.getWidth(this);
	imheight=image.getHeight(this);
	
	// Each cell must be whole, or the grid cannot be derived.
	if ( imwidth%columns!=0 || imheight%rows!=0 )
	    throw new Exception("Counter set doesn't divide evenly into counters!");

	counterwidth=imwidth/columns;
	counterheight=imheight/rows;
	
    }    

    public void cleanup()
    {
	image=null;
    }

    public void finalize() throws Throwable
    {
	if (debug) System.err.print("..."+toString()+" finalizer\n");
	super.finalize();
    }

//  Utility functions
  // Overridden (and just plain redone) stuff

    public void setImage(Image img) throws Exception
    {
	Toolkit.getDefaultToolkit().prepareImage(img,-1,-1,this);
	
	MediaTracker mt = new MediaTracker(this);
	mt.addImage(img,0);
	mt.waitForAll();
	if ( mt.isErrorAny() ) throw new Exception("Error loading image");

	// A replacement must match the current size, so counterwidth, counterheight and existing
	// counters' cells stay valid.
	if ( img.getWidth(this)!=imwidth || img.getHeight(this)!=imheight ) 
	    throw new Exception("Error: image size doesn't match size of current CounterSet image");

	image=img;
	imwidth=image.getWidth(this);
	imheight=image.getHeight(this);
    }

  // New stuff

    public synchronized int registerOrdinal()
    {
	// Returns one more than the last, and largest, ordinal: with [0,3,7] it appends and returns 8;
	// an empty list gives 0.
	if ( ordinalsused.size()==0 ) {
	    Integer i = new Integer(0);
	    ordinalsused.addElement(i);
	    return 0;
	}
	else {
	    Integer i = (Integer)ordinalsused.lastElement();
	    int in = i.intValue() + 1;
	    i = new Integer(in);
	    ordinalsused.addElement(i);
	    return in;
	}
    }
    
    /**
     * Inserts a specific ordinal at its sorted place, so 4 into [2,5] gives [2,4,5]; an ordinal
     * already in use throws.
     */
    public synchronized void registerOrdinal(int ord) throws Exception
    {
	if ( ordinalsused.size()==0 ) {
	    Integer i = new Integer(ord);
	    ordinalsused.addElement(i);
	    return;
	}
	else {
	    Integer i = new Integer(ord);	    
	    for ( int j=0 ; j < ordinalsused.size() ; j++ ) {
		Integer k = (Integer)ordinalsused.elementAt(j);
		if ( ord == k.intValue() ) {
		    throw new Exception("CounterSet Error: Duplicate Ordinal");
		}
		else if ( k.intValue() > ord ) {
		    ordinalsused.insertElementAt(i,j);
		    return;
		}
	    }
	    ordinalsused.addElement(i);
	    return;
	}
    }
    

    Counter selectCounter(Component c) {
	return selectCounter(c,"Select Counter...");
    }
    
    Counter selectCounter(Component c,String title) {

	// Returns only after the modal dialog has closed, with the click or the cancel stored in this
	// set's fields.
	new CounterSelector(this,c,title);

	Counter newcounter;

	System.gc();
	System.runFinalization();

	if (selectCounterCancel)
	    return null;
	else {
	    int cx1,cy1,cx2,cy2;

	    // Snaps the click to its cell's corner: with 60-pixel cells, x=130 gives cx1=120 and
	    // cx2=180.
	    cx1=selectCounterX - selectCounterX%counterwidth;
	    cy1=selectCounterY - selectCounterY%counterheight;
	    cx2=cx1+counterwidth;
	    cy2=cy1+counterheight;

	    // Rejects a cell that starts outside the sheet; with imwidth 600 and 60-pixel cells the
	    // last accepted cx1 is 540.
	    if ( cx1<0 || cy1<0 || cx1>imwidth+1-counterwidth || cy1>imheight+1-counterheight )
		return null;
	    
	    // The new counter starts at position 0,0, with the chosen cell as its source rectangle.
	    newcounter = new Counter(this,0,0, cx1,cy1, cx2,cy2);

	    if ( currentplayer <= 0 ) 
		newcounter.setOwner(0);
	    else
		newcounter.setOwner( currentplayer );

	    return newcounter;
	}
	
    }


    
    
}
