package obbevio.jvmap;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import obbevio.AreYouSure;

/**
 * Window that shows one map inside a scroll pane, with a Tools menu.
 */
class JVFrame extends Frame
    implements ActionListener {

    private final static boolean debug = false;

    ScrollPane mapPane;
    CounterCanvas mapCanvas;
    String filename;
    String title;
    int number;
    int x0, y0;
    int width, height;

    WinEventHndlr winlistener;

    MenuBar topMenu;
    MenuItem showmeitem;
    Vector showmelisteners;

    Vector menuitems;

    public JVFrame( Image map, CounterSet counters,
                    int mapnumber, int x0, int y0, int width, int height,
                    String file, String title )
        throws Exception {
        super( "JV_Map" );

        number = mapnumber;
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.height = height;
        filename = new String( file );
        this.title = new String( title );

        // A width or height of 0 means "take it from the image"; any other value must match the
        // image. Image.getWidth returns -1 until the image is loaded.
        if ( ( ( map.getWidth( this ) != width ) && ( width != 0 ) ) ||
             ( ( map.getHeight( this ) != height ) && ( height != 0 ) ) )
            throw new Exception( "Error: Map image size is wrong!!!" );
        // These update only the parameters used for sizing below; this.width and this.height keep
        // the values that were passed in.
        if ( width == 0 ) width = map.getWidth( this );
        if ( height == 0 ) height = map.getHeight( this );

        menuitems = new Vector( 10, 10 );

        showmelisteners = new Vector( 2, 2 );
        showmeitem = null;

        topMenu = new MenuBar();
        // mnames and mcmnds are parallel and must stay the same length and order.
        String[] mnames =
            { "Flip All Units", "Remove All Units",
              "-Sep-", // This is replaced by a separator
              "Show Main Window", "Close" };
        String[] mcmnds =
            { "Flip All", "Remove All",
              "-", // This is replaced by a separator
              "Show Main", "Close" };
        Menu tm = new Menu( "Tools" );
        MenuItem mi;
        int i;
        for ( i=0 ; i < mnames.length ; i++ ) {
            if ( mnames[i].equals( "-Sep-" ) ) {
                tm.addSeparator();
            } else {
                mi = new MenuItem( mnames[i] );
                mi.setActionCommand( mcmnds[i] );
                mi.addActionListener( this );
                // The Show Main item is kept so that addShowMeListener can attach listeners to it.
                if ( mcmnds[i].equals( "Show Main" ) ) showmeitem = mi;
                menuitems.addElement( mi );
                tm.add( mi );
            }
        }
        topMenu.add( tm );
        setMenuBar( topMenu );

        mapPane = new ScrollPane();
        add( "Center", mapPane );
        mapCanvas = new CounterCanvas( counters, map );
        mapPane.add( mapCanvas );

        winlistener = new WinEventHndlr( this );
        addWindowListener( winlistener );

        // The idea is that we want to create a Frame that is big
        // enough to fit that which it contains, but not too big.
        // To do this, first pack() it, then size the ScrollPane
        // to be a size that seems comfortable, then pack again
        // to resize the frame.

        pack();

        // The view is capped at 550x650 plus room for the scrollbars; a 400x900 map gets a 400x650
        // view.
        int scrwidth=550, scrheight=650;
        if ( width < scrwidth ) scrwidth = width;
        if ( height < scrheight ) scrheight = height;
        scrwidth += mapPane.getVScrollbarWidth();
        scrheight += mapPane.getHScrollbarHeight();
        mapPane.setSize( scrwidth, scrheight );
        pack();

        // What we've done:  by "pack()ing" the frame, we get it to
        // resize everything appropriately.  We can then size the
        // ScrollPane to be something smaller than the map (but
        // large enough to still be showing the scrollbars).  Then,
        // by "pack()ing" again, we force the frame to be the size
        // the ScrollPane wants, plus the size of the borders of the
        // frame.

        setVisible( true );
    }

    /**
     * Listeners are recorded so that cleanup can detach them; this needs the Show Main item to
     * exist.
     */
    public void addShowMeListener( ActionListener newal ) {
        showmeitem.addActionListener( newal );
        showmelisteners.addElement( newal );
    }

    public CounterCanvas getCanvas() { return mapCanvas; }

    private static class WinEventHndlr extends WindowAdapter {
        private final JVFrame jv;

        private WinEventHndlr( JVFrame owner ) {
            jv = owner;
        }

        /**
         * Closing the window only hides it; cleanup() releases it.
         */
        public void windowClosing( WindowEvent e ) {
            e.getWindow().setVisible( false );
        }
    }

    /**
     * Show Main is not handled here; its listeners come from addShowMeListener.
     */
    public void actionPerformed( ActionEvent e ) {
        String command = e.getActionCommand();

        if ( command.equals( "Flip All" ) )
            mapCanvas.flipAllCounters();
        else if ( command.equals( "Remove All" ) ) {
            String[] sure = { "Remove all units from map " + title + "?" };
            String[] buttonnames = { "Remove", "Cancel" };
            AreYouSure dialog = new AreYouSure( this,
                                                "Remove Units",
                                                sure,
                                                buttonnames );
            // Units are removed only when the chosen button is Remove.
            if ( dialog.result.equals( "Remove" ) )
                mapCanvas.removeAllCounters();
        }
        else if ( command.equals( "Close" ) )
            setVisible( false );
    }

    /**
     * Full teardown: hide the frame, release the canvas, detach every listener, then dispose.
     */
    public void cleanup() {
        setVisible( false );
        mapCanvas.cleanup();
        removeWindowListener( winlistener );
        Enumeration e = menuitems.elements();
        while ( e.hasMoreElements() ) ( (MenuItem)e.nextElement() ).removeActionListener( this );
        e = showmelisteners.elements();
        ActionListener li;
        while ( e.hasMoreElements() ) {
            li = (ActionListener)e.nextElement();
            showmeitem.removeActionListener( li );
        }
        removeAll();
        dispose();
    }

}
