/*
 * Displays a board image with game counters stacked on it, and lets the user add, move, flip,
 * restack, delete and comment counters with the mouse and two popup menus. The clist vector holds
 * the stack: index 0 is the top, so painting runs from the last element forward while hit tests
 * scan from the front and find the topmost counter. A drag starts in DragCounter, which lifts the
 * counter to the top, sets movingcounter and attaches CounterDragger; motion events then move the
 * counter, and a release or click clamps the point, drops the counter and detaches the dragger.
 * New counters come from CounterSet.selectCounter and are placed where the background popup was
 * opened.
 */
package obbevio.jvmap;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

class CounterCanvas extends Canvas implements MouseListener, ActionListener
{
    private static final boolean debug = false;
    
    /**
     * The board image, drawn at 1:1 under the counters.
     */
    Image image;
    /**
     * Set only after the MediaTracker wait ends without error; paint draws the image only when
     * this is true.
     */
    public boolean imageLoaded;

    /**
     * Index 0 is the topmost counter and is drawn last; appending puts a counter at the bottom.
     */
    Vector clist;     // Yes, it's a Vector, but imagine that it's
                      //  the dreaded Java "doubly linked list"
    CounterSet cset;


    /**
     * Shown over a counter; it carries that counter to CounterPopupHandler.
     */
    CounterPopup counterpopup;
    CounterPopupHandler counterhandler;
    PopupMenu bgpopup;

    
    // ASSUMPTION: Since we're only permitting one mouse-button, there will
    //  be no more than one counter "moving" at a time.
    // movingcounter != null is used to indicate that we're currently in 
    //  the process of moving a counter
    Counter movingcounter;
    /**
     * Attached as a motion listener only while movingcounter is set: DragCounter adds it and the
     * drop code removes it.
     */
    CounterDragger counterDragger;

    class CounterDragger implements MouseMotionListener
    {
	/**
	 * Clamp bounds for the drop point; setLimits fills only hx and hy, so lx and ly keep their
	 * value, zero by default.
	 */
	public int lx,ly,hx,hy;
	
	public void setLimits(Component c) {
	    Dimension d = c.getSize();
	    hx=d.width;
	    hy=d.height;
	    
	}
	
	/**
	 * Drags and plain moves both follow the pointer, so a counter picked with the Move item tracks
	 * the mouse with no button held.
	 */
	public void mouseDragged(MouseEvent e) { mouseMoved(e); }
	public void mouseMoved(MouseEvent e) {
	    if ( movingcounter==null ) return;
	    
	    int x,y;
	    x = e.getX();
	    y = e.getY();
	    
	    // These intermediate moves are not clamped; only the drop is.
	    movingcounter.moveCounter(x,y);
	}
    }

    class CounterPopupHandler implements ActionListener
    {
	/**
	 * The counter's rectangle is captured before any change, so each repaint covers the area the
	 * counter used to occupy.
	 */
	public void actionPerformed(ActionEvent e) {
	    String b = e.getActionCommand();

	    if ( counterpopup.counter()==null ) return;

	    Counter c = counterpopup.counter();
	    Rectangle r = new Rectangle(c.x , c.y , c.width , c.height);

	    // Removing before re-adding keeps the counter in clist once; Bottom appends it, Top
	    // inserts it at index 0.
	    if ( b.equals("Bottom") ) {
		removeCounter(c);
		addCounter(c,true);
		repaint(r.x,r.y,r.width,r.height);
	    }
	    else if ( b.equals("Top") ) {
		removeCounter(c);
		addCounter(c);
		repaint(r.x,r.y,r.width,r.height);
	    }
	    else if ( b.equals("Delete") ) {
		removeCounter(c);
		// Clearing the popup's counter makes later commands from the same popup return early.
		counterpopup.setCounter(null);
		repaint(r.x,r.y,r.width,r.height);		
	    }
	    else if ( b.equals("Change") ) {
		Counter newc = cset.selectCounter(CounterCanvas.this,"Select New Counter Image");
		if ( newc!=null ) {
		    c.setBitmapIndex(newc.bitmap_index);
		}
	    }
	    else if ( b.equals("Flip") ) {
		// Bitmap indices pair up as even and odd faces: 4 becomes 5 and 5 becomes 4.
		if ( ( c.bitmap_index % 2 ) >0 )
		    c.setBitmapIndex(c.bitmap_index-1);
		else
		    c.setBitmapIndex(c.bitmap_index+1);
	    }
	    else if ( b.equals("Move") ) {
		DragCounter(c);
	    }
	    else if ( b.equals("Comment") ) {
		c.editComment(CounterCanvas.this);
	    }
	}
    }

    /**
     * Undoes the constructor's wiring: drops the image, detaches this canvas from its own mouse
     * events and from every item of both menus, then removes both popups.
     */
    public void cleanup()
    {
	image=null;
	
	this.removeMouseListener(this);

	for ( int i=0 ; i<bgpopup.getItemCount() ; i++ ) {
	    (bgpopup.getItem(i)).removeActionListener(this);
	}

	for ( int i=0 ; i<counterpopup.getItemCount() ; i++ ) {
	    (counterpopup.getItem(i)).removeActionListener(counterhandler);
	}
	
	remove(counterpopup);
	remove(bgpopup);
    }

    public void finalize() throws Throwable
    {
	if (debug) System.err.print("..."+toString()+" finalizer\n");
	super.finalize();
    }


	
// Constructor

    public CounterCanvas(CounterSet tcs,Image timg) throws Exception
    {
	cset=tcs;
	image=timg;

	clist = new Vector();
	
	// Rejects a null image before any toolkit or tracker call uses it.
	if (image==null) throw new Exception("CounterCanvas Error: null image.");

	Toolkit tk = Toolkit.getDefaultToolkit();
	tk.prepareImage(image,-1,-1,this);

	// Let's cheat a little bit... repeat after me: "I hate Java event handling!"
	MediaTracker mt = new MediaTracker(this);
	mt.addImage(image,0);
	// Blocks until the image has loaded so its width and height are known; an interrupt is ignored
	// and a load error becomes an exception.
	try { mt.waitForAll(); } catch ( InterruptedException ie ) {};
	if ( mt.isErrorAny() ) throw new Exception("CounterCanvas: Error loading image!!");
	int x = image.getWidth(this);
	int y = image.getHeight(this);
	imageLoaded = true;

	// The canvas is sized exactly to the image.
	this.setSize(x,y);

	// Create custom popup menu (for empty pane)
	
	final String[] br_forlabels = { "Add Counter" , "Redraw" };
	// Labels and commands are parallel arrays: item j shows label j and sends command j to
	// actionPerformed.
	final String[] br_forcommands = { "Add" , "Redraw" };
	
	bgpopup = new PopupMenu();

	for ( int j=0 ; j<br_forlabels.length ; j++ ) {
	    MenuItem l = new MenuItem( br_forlabels[j] );
		l.setActionCommand( br_forcommands[j] );
	    l.addActionListener(this);
	    bgpopup.add(l);
	}

	this.add(bgpopup);

	// Create the CounterPopup

	final String[] cu_forlabels = {
	    "Move", "Flip", "Change", "Push to Bottom", "Bring to Top", "Delete", "-Sep-",
	    "(Add Comment)"
	};
	// The -Sep- entry becomes a separator, so its empty command is never used; the Comment item
	// must stay last because mousePressed relabels the final item.
	final String[] cu_forcommands = {
	    "Move", "Flip", "Change", "Bottom", "Top", "Delete", "", "Comment"
	};

	counterpopup = new CounterPopup();
	counterhandler = new CounterPopupHandler();
	
	for ( int j=0 ; j<cu_forlabels.length ; j++ ) {
	    if ( cu_forlabels[j].equals("-Sep-") ) {
		counterpopup.addSeparator();
	    }
	    else {											    
		MenuItem l = new MenuItem( cu_forlabels[j] );
		l.setActionCommand( cu_forcommands[j] );
		l.addActionListener(counterhandler);
		counterpopup.add(l);
	    }
	}

	this.add(counterpopup);
	
	// Add a mouse listener

	this.addMouseListener(this);

	// Create a mouse-motion listener

	counterDragger = new CounterDragger();

	//  This is used to indicated that no mouse button is currently "down"
	movingcounter=null;
	
    }

    
// Utility functions
    // Overridden stuff

    public Vector counterList() { return clist; }

    public void addCounter(Counter c)
    {
	addCounter(c,false);
    }

    /**
     * Binds c to this canvas, draws it and repaints only its bounding box.
     */
    public void addCounter( Counter c , boolean addToBottom )
    {
	if ( addToBottom )
	    clist.addElement(c);
	else
	    clist.insertElementAt(c,0);
	c.putOnCanvas(this);
	c.draw();
	this.repaint(c.x,c.y,c.width,c.height);
    }
    
    public void removeCounter(Counter c)
    {
	// No repaint here; the popup handler repaints the old area itself.
	clist.removeElement(c);
    }
    public void removeAllCounters()
    {
	// Replaces the vector rather than clearing it, so a list obtained earlier from counterList
	// keeps the old counters.
	clist = new Vector();
	this.repaint();
    }

    public void flipAllCounters()
    {
	Counter c;
	Enumeration e = clist.elements();
	while ( e.hasMoreElements() ) {
	    c = (Counter)e.nextElement();
	    // Same face pairing as the Flip command: an odd index steps down, an even one steps up.
	    if ( ( c.bitmap_index % 2 ) >0 )
		c.setBitmapIndex(c.bitmap_index-1);
	    else
		c.setBitmapIndex(c.bitmap_index+1);
		
	}
    }
    
    public void setImage(Image nimage)
    {
	this.repaint();
    }

    /**
     * Lifts c to the top so it draws above the rest while moving, then enters drag mode;
     * mouseReleased or mouseClicked ends it.
     */
    public void DragCounter(Counter c)
    {
	clist.removeElement(c);
	clist.insertElementAt(c,0);
		
	movingcounter = c;
	
	// Upper clamp bounds are refreshed to the current canvas size each time a drag starts.
	counterDragger.setLimits(this);
	this.addMouseMotionListener(counterDragger);
    }
    
    public void update( Graphics g)
    {
	// Skips AWT's default background clear; paint fills the uncovered area itself.
	paint(g);
    }

    public void paint( Graphics g)
    {
	int dx1,dx2,dy1,dy2,x1,x2,y1,y2;
	
	// With a clip, dx2 and dy2 are its width and height and x2, y2 its far corner: a clip at
	// (10,20) of size 30x40 gives x2=40 and y2=60.
	Rectangle r = g.getClipBounds();
	if ( r!=null ) {
	    dx1 = r.x;
	    dy1 = r.y;
	    dx2 = r.width; dy2 = r.height;
	    x1=dx1; y1=dy1;
	    x2=x1+dx2; y2=y1+dy2;
	}
	else {
	    Dimension d = this.getSize();
	    dx1=0; dy1=0; dx2=d.width; dy2=d.height;
	    x1=0; y1=0; x2=d.width; y2=d.height;
	}
	if ( image!=null ) {
	    if ( imageLoaded ) {
		// Equal source and destination rectangles copy just the clipped part of the image at 1:1
		// scale.
		if ( r==null )
		    g.drawImage(image,0,0,this);
		else 
		    g.drawImage(image,x1,y1,x2,y2,
				x1,y1,x2,y2,this);
	    }
	    // The scroll pane stretches the canvas to its view when the image is smaller; the rest is
	    // white.
	    g.setColor(Color.white);
	    // Fills white to the right of and below the image, from the image's edges out to the
	    // clip's far corner.
	    g.fillRect(image.getWidth(this),0,x2,y2);
	    g.fillRect(0,image.getHeight(this),x2,y2);
	}
	else {
	    g.setColor(Color.white);
	    g.fillRect(x1,y1,dx2,dy2);	    
	}

	if ( r!=null )
	    this.redrawcounters(g,r);
	else
	    this.redrawcounters(g);

    }
    
    public void redrawcounters(Graphics g)
    {
	Dimension d=this.getSize();
	// Without a clip, the whole canvas is the redraw area.
	this.redrawcounters(g,new Rectangle(0,0,d.width,d.height));
    }

    public void redrawcounters(Graphics g , Rectangle r)
    {
	// Loop over all the counters: the index of a counter is also
	// its priority in drawing order.
	Counter c;
	int i,n;
	n = clist.size();
	// The last element is the bottom counter and is drawn first; index 0 is drawn last, on top.
	for ( i=n-1 ; i>=0 ; i-- ) {
	    c = (Counter)clist.elementAt(i);
	    // Edges compare inclusively, so a counter that only touches the area is still rendered.
	    if ( c.x <= r.x+r.width && c.x+c.width >= r.x &&
		 c.y <= r.y+r.height && c.y+c.height >= r.y ) {
		c.render(g,r);
	    }
	}
    }
    
// Add button pushes

    int pressx,pressy;
    
    /**
     * Handles the background popup; pressx and pressy hold the point where that popup was opened.
     */
    public void actionPerformed(ActionEvent e)
    {
	String b= e.getActionCommand();
	
	if ( b.equals("Add") ) {
	    Counter c = cset.selectCounter(this);
	    if (c!=null) {
		// The counter gets a fresh ordinal from the set, is placed at the popup point and goes on
		// top.
		c.setOrdinal( cset.registerOrdinal() );
		c.moveCounter(pressx,pressy);
		this.addCounter(c);
	    }
	}
	else if ( b.equals("Redraw") ) this.repaint();
	else if ( b.equals("Dump") ) {
	    Counter d;

	    // Dump lists every counter in stack order, index 0 first, after a collection and
	    // finalization pass.
	    System.gc();
	    System.runFinalization();
	    
	    int ii=0;
	    for ( Enumeration f=clist.elements() ; f.hasMoreElements() ; ii++ ) {
		d = (Counter)f.nextElement() ;
		System.out.print ( "Counter "+String.valueOf(ii)+
				   ": ("+String.valueOf(d.x1)+"-"+String.valueOf(d.x2)+") , ("+
				   String.valueOf(d.y1)+"-"+String.valueOf(d.y2)+") "+" ;  "+
				   "Position: "+String.valueOf(d.x)+","+String.valueOf(d.y)+"  ;  "+
				   "Bitmap Index: "+String.valueOf(d.bitmap_index)+"\n" );
		if (d.drawn)
		    System.out.print(" ; drawn");
		else
		    System.out.print(" ; NOT drawn\n");
		System.out.print(" ; width="+String.valueOf(d.width)) ;
		System.out.print(" ; height="+String.valueOf(d.height)+"\n") ;	    
	    }
	}
    }

    /**
     * Chooses between a popup and a drag; Shift with any button counts as a popup trigger here.
     */
    public void mousePressed(MouseEvent e)
    {
	// This does NOTHING if we're already moving a counter
	if ( movingcounter!=null ) return;
	
	int x,y;
	int mods;

	// Are we over a counter?
	
	mods = e.getModifiers();
	x=e.getX();
	y=e.getY();

	Counter c=null;
	Enumeration el=clist.elements();
	while ( el.hasMoreElements() ) {
	    Counter t = (Counter)el.nextElement();
	    if (t.contains(x,y)) {
		c=t;
		break;
	    }
	}
	
	if ( c==null ) {   // No
	
	    // This is a popup trigger
	    if ( e.isPopupTrigger() ||  e.isShiftDown() ) {
		// Remembered so that Add from this menu places the counter here.
		pressx=x; pressy=y;
		if ( bgpopup==null ) {
		    return;
		}
		bgpopup.show(this,x,y);
		e.consume();
	    }
	}

	else {  // Yes
	
	    // This is a popup trigger
	    if ( e.isPopupTrigger() ||  e.isShiftDown() ) {
		counterpopup.setCounter(c);
		// The final item is the comment item; it shows the counter's comment or the placeholder.
		int i=counterpopup.getItemCount();
		MenuItem l = counterpopup.getItem(i-1);
		if (c.comment.length()>0)
		    l.setLabel(c.comment);
		else
		    l.setLabel("(Add Comment)");
		counterpopup.show(this,x,y);
		e.consume();
		return;
	    }
	    else {
		// Only the first mouse button starts a drag
		if ( ( mods&InputEvent.BUTTON2_MASK ) >0 ||
		     ( mods&InputEvent.BUTTON3_MASK ) >0 ) return;
		// Reached only for the first button with no Shift and no popup trigger.
		this.DragCounter(c);
	    }
	}
    }
	

    /**
     * Drops a dragged counter at the release point clamped into the dragger's bounds, so with
     * hx=800 a release at x=950 lands at 800.
     */
    public void mouseReleased(MouseEvent e)
    {
	int x,y;

	// Are we in the middle of moving a counter?
	if ( movingcounter!=null ) {


	    x=e.getX();
	    y=e.getY();
	    
	    // Keep counters from running off the canvas
	    if ( x<counterDragger.lx ) x=counterDragger.lx;
	    if ( x>counterDragger.hx ) x=counterDragger.hx;
	    if ( y<counterDragger.ly ) y=counterDragger.ly;
	    if ( y>counterDragger.hy ) y=counterDragger.hy;
	    
	    movingcounter.moveCounter(x,y);
	    // Clearing movingcounter ends drag mode; mousePressed and the dragger both check it.
	    movingcounter=null;
	    
	    this.removeMouseMotionListener(counterDragger);
	}
	
    }

    /**
     * A click while a counter is moving drops it with the same clamping as mouseReleased.
     */
    public void mouseClicked ( MouseEvent e ) {
	
	int x,y,mods;

	mods=e.getModifiers();

	x=e.getX();
	y=e.getY();

	// If we've got a counter, drop it
	if ( movingcounter!=null ) {
	    if ( x<counterDragger.lx ) x=counterDragger.lx;
	    if ( x>counterDragger.hx ) x=counterDragger.hx;
	    if ( y<counterDragger.ly ) y=counterDragger.ly;
	    if ( y>counterDragger.hy ) y=counterDragger.hy;
	    
	    movingcounter.moveCounter(x,y);
	    movingcounter=null;
	    removeMouseMotionListener(counterDragger);

	    return;
	}

	// Are we over a counter?

	Counter tc = null;
	Enumeration e2 = clist.elements();
	while ( e2.hasMoreElements() ) {
	    Counter c = (Counter)e2.nextElement();
	    if ( c.contains(x,y) ) {
		tc=c;
		break;
	    }
	}
	
	if ( tc==null ) {
	    // Only the platform popup trigger counts here, not Shift.
	    if ( e.isPopupTrigger() ) {
		pressx=x; pressy=y;
		if ( bgpopup!=null ) {
		    bgpopup.show(this,x,y);
		    e.consume();
		    return;
		}
	    }
	    
	}
	else {
	    // If we've got a popup menu
	    if ( e.isPopupTrigger() ) {
		counterpopup.setCounter(tc);
		counterpopup.show(this,x,y);
		e.consume();
		return;
	    }
	    
	    // or maybe a lowering click
	    if ( ( mods&InputEvent.BUTTON2_MASK ) >0 ) {
		// A middle-button click toggles stacking: the top counter goes to the bottom, and any
		// other counter comes to the top.
		if ( clist.indexOf(tc) == 0 ) {
		    clist.removeElementAt(0);
		    this.addCounter(tc,true);
		}
		else {
		    clist.removeElement(tc);
		    this.addCounter(tc);
		}
		return;
	    }
	}
	
    }
    
    public void mouseEntered ( MouseEvent e ) {}
    public void mouseExited  ( MouseEvent e ) {}


}
