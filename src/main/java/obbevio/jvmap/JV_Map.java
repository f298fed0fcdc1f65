package obbevio.jvmap;

import java.awt.Choice;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import obbevio.AreYouSure;
import obbevio.BMPLoader;
import obbevio.Steege;

/**
 * The main window: reads a game from a VMP file, opens a JVFrame for each of its maps, writes
 * the game back and opens the dice window.
 */
public class JV_Map extends Frame
    implements ActionListener, ItemListener {

    /**
     * Shown in the main window's title.
     */
    public static final String jvmapversion = "1.0";

    VMPFile vmp;
    /**
     * Null until a game is open; itemStateChanged checks for that.
     */
    CounterSet counterset;
    /**
     * One JVFrame per map of the open game, in the order of vmp.maps. The "Map i" command of the
     * Maps menu indexes into it.
     */
    Vector frames;

    Label titlelabel;
    Choice playerchoice;
    Menu mapsmenu;

    public JV_Map() {
        super( "JV_Map " + jvmapversion );

        vmp = new VMPFile();
        counterset = null;
        frames = new Vector( 2, 2 );

        MenuBar topMenu = new MenuBar();
        // mnames and mcmnds are parallel and must stay the same length and order.
        String[] mnames =
            { "Read VMP File...", "Write VMP 2.0 File...", "Write VMP 1.5 File...",
              "-Sep-", // This is replaced by a separator
              "Quit" };
        String[] mcmnds =
            { "Read", "Write 2.0", "Write 1.5",
              "-", // This is replaced by a separator
              "Quit" };
        topMenu.add( makeMenu( "File", mnames, mcmnds ) );
        String[] tnames = { "Roll Dice..." };
        String[] tcmnds = { "Dice" };
        topMenu.add( makeMenu( "Tools", tnames, tcmnds ) );
        mapsmenu = new Menu( "Maps" );
        topMenu.add( mapsmenu );
        setMenuBar( topMenu );

        titlelabel = new Label( "No game read", Label.CENTER );
        add( "North", titlelabel );

        Panel playerpanel = new Panel();
        playerpanel.add( new Label( "Player:" ) );
        playerchoice = new Choice();
        playerchoice.add( "None" );
        playerchoice.addItemListener( this );
        playerpanel.add( playerchoice );
        add( "Center", playerpanel );

        addWindowListener( new WindowAdapter() {
                public void windowClosing( WindowEvent e ) { System.exit( 0 ); }
            } );

        fit();
        setVisible( true );
    }

    /**
     * Packs the window, keeping it wide enough to show the whole menu bar.
     */
    void fit() {
        pack();
        if ( getSize().width < 200 ) setSize( 200, getSize().height );
    }

    /**
     * An item named "-Sep-" becomes a separator and its command is not used. The index still
     * advances, so both arrays stay aligned.
     */
    Menu makeMenu( String name, String[] mnames, String[] mcmnds ) {
        Menu m = new Menu( name );
        for ( int i=0 ; i < mnames.length ; i++ ) {
            if ( mnames[i].equals( "-Sep-" ) ) {
                m.addSeparator();
            } else {
                addItem( m, mnames[i], mcmnds[i] );
            }
        }
        return m;
    }

    void addItem( Menu m, String label, String command ) {
        MenuItem mi = new MenuItem( label );
        mi.setActionCommand( command );
        mi.addActionListener( this );
        m.add( mi );
    }

    public static void main( String[] args ) {
        JV_Map jv = new JV_Map();
        // A failed read shows its error and leaves the window with no game.
        if ( args.length > 0 ) jv.readVMPFile( args[0] );
    }

    public void actionPerformed( ActionEvent e ) {
        String command = e.getActionCommand();

        if ( command.equals( "Read" ) ) {
            // A new VMPFile, so that a failed read leaves the open game as it was; its FileDialog
            // starts in the open game's folder.
            VMPFile nvmp = new VMPFile();
            nvmp.dir = vmp.dir;
            openGame( nvmp, nvmp.loadVMPFile( this ) );
        }
        else if ( command.startsWith( "Write " ) ) {
            // substring(6) drops "Write ", which leaves "2.0" or "1.5" for the title.
            FileDialog fdiag = new FileDialog( this, "Write VMP " + command.substring( 6 ) + " File...",
                                               FileDialog.SAVE );
            // An empty dir means no game has been read yet, so the dialog keeps its own starting
            // folder.
            if ( vmp.dir.length() > 0 ) fdiag.setDirectory( vmp.dir );
            fdiag.setVisible( true );
            // The file is null when the dialog was cancelled, and then nothing is written.
            if ( fdiag.getFile() != null )
                writeVMPFile( new File( fdiag.getDirectory(), fdiag.getFile() ).getPath(),
                              command.equals( "Write 1.5" ) );
        }
        else if ( command.equals( "Dice" ) ) {
            Vector players = new Vector( 2, 2 );
            for ( int i=0 ; i < vmp.players.length ; i++ ) players.addElement( vmp.players[i] );
            new DiceMail( players );
        }
        else if ( command.equals( "Quit" ) )
            System.exit( 0 );
        else if ( command.equals( "Show Main" ) ) {
            setVisible( true );
            toFront();
        }
        else if ( command.startsWith( "Map " ) ) {
            // The number after "Map " is a position in frames. frames is rebuilt together with the
            // Maps menu, so the two always match.
            JVFrame f = (JVFrame)frames.elementAt( Integer.parseInt( command.substring( 4 ) ) );
            f.setVisible( true );
            f.toFront();
        }
    }

    /**
     * New counters on the maps belong to the player picked; "None" gives them owner 0.
     */
    public void itemStateChanged( ItemEvent e ) {
        int i = playerchoice.getSelectedIndex();
        // Index 0 of the Choice is "None", so item i is vmp.players[i-1]. openGame refills the
        // Choice from the same vmp. For example, picking "Bob" (index 2) gives players[1].number.
        if ( counterset != null ) counterset.currentplayer = ( i > 0 ) ? vmp.players[i-1].number : 0;
    }

    public boolean readVMPFile( String path ) {
        VMPFile nvmp = new VMPFile();
        return openGame( nvmp, nvmp.readVMPFile( path ) );
    }

    /**
     * Opens the game that nvmp holds once read is true: its counter set, a window per map and its
     * units. Only when all of them stand are the windows and counter set of the open game released;
     * on any error the open game stays as it was.
     */
    boolean openGame( VMPFile nvmp, boolean read ) {
        // Also the warning that a successful read of a 1.6-1.7 file leaves.
        String msg = nvmp.errorMsg();
        if ( !read ) {
            // Empty when the FileDialog was cancelled.
            if ( msg.length() > 0 ) showMessage( "Error", msg );
            return false;
        }

        // nset stays null if the counter sheet fails to load, and closeGame then releases only the
        // frames made so far.
        CounterSet nset = null;
        Vector nframes = new Vector( 2, 2 );
        try {
            nset = new CounterSet( loadImage( nvmp.dir, nvmp.tiles.filename ),
                                   nvmp.tiles.columns, nvmp.tiles.rows );
            for ( int i=0 ; i < nvmp.maps.length ; i++ ) {
                MapInfo mi = nvmp.maps[i];
                JVFrame f = new JVFrame( loadImage( nvmp.dir, mi.filename ), nset, mi.number,
                                         mi.x0, mi.y0, mi.width, mi.height, mi.filename, mi.title );
                f.addShowMeListener( this );
                nframes.addElement( f );
            }
            // Each UNIT goes on top of those before it.
            for ( int i=0 ; i < nvmp.units.length ; i++ ) {
                UnitInfo ui = nvmp.units[i];
                Counter c = new Counter( nset, ui.index, ui.left, ui.top );
                c.setOrdinal( ui.ordinal );
                c.setOwner( ui.owner );
                c.setFacing( ui.facing );
                c.setComment( ui.comment );
                // A duplicate ordinal throws here, and the whole read fails.
                nset.registerOrdinal( ui.ordinal );
                // A UNIT whose map number matches no MAP throws, and the whole read fails.
                mapFrame( nframes, ui.map ).getCanvas().addCounter( c );
            }
        }
        catch ( Exception e ) {
            // Only the windows of the failed game are closed. The open game is untouched.
            closeGame( nframes, nset );
            showMessage( "Error", e.getMessage() );
            return false;
        }

        // The old game is released only now, after every part of the new one has been built.
        closeGame( frames, counterset );
        vmp = nvmp;
        counterset = nset;
        frames = nframes;

        titlelabel.setText( vmp.title );
        mapsmenu.removeAll();
        for ( int i=0 ; i < vmp.maps.length ; i++ )
            addItem( mapsmenu, vmp.maps[i].title.length() > 0 ? vmp.maps[i].title : vmp.maps[i].filename,
                     "Map " + i );
        playerchoice.removeAll();
        playerchoice.add( "None" );
        for ( int i=0 ; i < vmp.players.length ; i++ ) playerchoice.add( vmp.players[i].name );
        fit();

        if ( msg.length() > 0 ) showMessage( "Warning", msg );
        return true;
    }

    /**
     * Makes the game's units from the counters of every map window, then writes it.
     */
    void writeVMPFile( String path, boolean vmp15 ) {
        // vmp.units is replaced by the counters as they stand before the write runs. It keeps them
        // even when the write then fails.
        Vector vunits = new Vector( 10, 10 );
        for ( int i=0 ; i < frames.size() ; i++ ) {
            JVFrame f = (JVFrame)frames.elementAt( i );
            Vector clist = f.getCanvas().counterList();
            // The bottom counter first, so that a read of the file stacks them as they are now.
            for ( int j=clist.size()-1 ; j >= 0 ; j-- ) {
                Counter c = (Counter)clist.elementAt( j );
                UnitInfo ui = new UnitInfo();
                ui.ordinal = c.ordinal;
                ui.top = c.y;
                ui.left = c.x;
                // This is the MAP number, not the window's position in frames.
                ui.map = f.number;
                ui.index = c.bitmap_index;
                ui.owner = c.owner;
                ui.facing = c.facing;
                ui.comment = c.comment;
                vunits.addElement( ui );
            }
        }
        vmp.units = new UnitInfo[ vunits.size() ];
        vunits.copyInto( vmp.units );

        try {
            if ( vmp15 ) vmp.writeVMP15( path );
            else vmp.writeVMP20( path );
        }
        catch ( Exception e ) {
            showMessage( "Error", e.getMessage() );
        }
    }

    /**
     * Finds a window by MAP number, not by position. When two windows share a number, the first
     * one is returned.
     */
    static JVFrame mapFrame( Vector mframes, int number ) throws Exception {
        for ( int i=0 ; i < mframes.size() ; i++ ) {
            JVFrame f = (JVFrame)mframes.elementAt( i );
            if ( f.number == number ) return f;
        }
        throw new Exception( "Error: no MAP " + number + " for a UNIT" );
    }

    /**
     * set may be null.
     */
    static void closeGame( Vector mframes, CounterSet set ) {
        for ( int i=0 ; i < mframes.size() ; i++ )
            ( (JVFrame)mframes.elementAt( i ) ).cleanup();
        if ( set != null ) set.cleanup();
    }

    /**
     * Names are relative to the game's folder; a .bmp file loads with BMPLoader, any other with the
     * Toolkit. The image is loaded in full before it is returned.
     */
    Image loadImage( String dir, String name ) throws Exception {
        String path = new File( dir, name ).getPath();
        Image img;
        if ( name.toLowerCase().endsWith( ".bmp" ) )
            img = BMPLoader.load( path );
        else
            img = Toolkit.getDefaultToolkit().createImage( path );
        // BMPLoader gives null for a file it cannot read, such as a file too short for a header or
        // a missing file.
        if ( img == null ) throw new Exception( "Error loading image " + path );
        MediaTracker mt = new MediaTracker( this );
        mt.addImage( img, 0 );
        // Toolkit.createImage returns at once and loads later, so a bad file only shows up as a
        // MediaTracker error. Waiting here also means the image is fully loaded before the windows
        // use it.
        mt.waitForAll();
        if ( mt.isErrorAny() ) throw new Exception( "Error loading image " + path );
        return img;
    }

    void showMessage( String title, String msg ) {
        String[] ok = { "OK" };
        new AreYouSure( this, title, Steege.splitLines( msg ), ok );
    }
}
