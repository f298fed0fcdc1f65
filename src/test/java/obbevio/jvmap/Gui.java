package obbevio.jvmap;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper: posts user input to the AWT event queue, finds windows, writes game files. */
public class Gui {
    /** Colour of counter-sheet cell k, and of the maps' background. */
    public static final int[] CELL = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0x800000, 0x008000 };
    /**
     * The maps' background colour.
     */
    public static final int MAP = 0xC0C0C0;

    public static void post( AWTEvent e ) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent( e );
    }

    /** Returns once every event posted so far has been handled. */
    public static void sync() throws Exception {
        // The first call runs after the events posted so far. The second runs after any events
        // those handlers posted in turn.
        EventQueue.invokeAndWait( () -> {} );
        EventQueue.invokeAndWait( () -> {} );
    }

    /** Runs r on the event thread and returns at once; r may block in a modal dialog. */
    public static void later( Runnable r ) {
        // Used when the action opens a modal dialog, which would block invokeAndWait until the
        // dialog closes.
        EventQueue.invokeLater( r );
    }

    public static void edt( Runnable r ) throws Exception {
        EventQueue.invokeAndWait( r );
    }

    public static void action( Object source, String command ) {
        post( new ActionEvent( source, ActionEvent.ACTION_PERFORMED, command ) );
    }

    /** The item labelled label in the menu, as a click on it would send it. */
    public static void choose( Menu menu, String label ) throws Exception {
        for ( int i = 0 ; i < menu.getItemCount() ; i++ ) {
            MenuItem mi = menu.getItem( i );
            if ( mi.getLabel().equals( label ) ) {
                // The ActionEvent has the item as its source; no menu is actually opened.
                action( mi, mi.getActionCommand() );
                return;
            }
        }
        throw new AssertionError( "no menu item " + label );
    }

    public static void mouse( Component c, int id, int x, int y, int mods, int button, boolean popup ) {
        post( new MouseEvent( c, id, System.currentTimeMillis(), mods, x, y, 1, popup, button ) );
    }

    public static Window waitWindow( String title ) throws Exception {
        // Waits up to 200 x 50 ms = 10 s.
        for ( int i = 0 ; i < 200 ; i++ ) {
            Window w = showing( title );
            if ( w != null ) return w;
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no window " + title );
    }

    /** The window titled title that is showing, or null. */
    public static Window showing( String title ) {
        for ( Window w : Window.getWindows() )
            if ( w.isShowing() && title.equals( title( w ) ) ) return w;
        return null;
    }

    static String title( Window w ) {
        if ( w instanceof java.awt.Frame ) return ( (java.awt.Frame)w ).getTitle();
        if ( w instanceof java.awt.Dialog ) return ( (java.awt.Dialog)w ).getTitle();
        return null;
    }

    /** The modal dialog titled title: its labels; then its button labelled button is pressed. */
    public static List<String> answer( String title, String button ) throws Exception {
        Window w = waitWindow( title );
        List<String> labels = new ArrayList<>();
        for ( Component c : all( w, x -> x instanceof Label ) ) labels.add( ( (Label)c ).getText() );
        // Throws if the dialog has no such button.
        Button b = (Button)all( w, x -> x instanceof Button && ( (Button)x ).getLabel().equals( button ) ).get( 0 );
        action( b, b.getActionCommand() );
        // The button's handler has run by the time this returns.
        sync();
        return labels;
    }

    /** Answers the FileDialog that is up with dir and file, as its OK button would. */
    public static void save( File dir, String file ) throws Exception {
        for ( int i = 0 ; i < 200 ; i++ ) {
            for ( Window w : Window.getWindows() )
                if ( w instanceof FileDialog && w.isShowing() ) {
                    FileDialog fd = (FileDialog)w;
                    fd.setDirectory( dir.getPath() );
                    fd.setFile( file );
                    // Hiding the dialog returns from its modal setVisible, with getDirectory and
                    // getFile set as OK would leave them.
                    fd.setVisible( false );
                    sync();
                    return;
                }
            Thread.sleep( 50 );
        }
        throw new AssertionError( "no FileDialog" );
    }

    static void press( Component c, int x, int y, int mods ) {
        mouse( c, MouseEvent.MOUSE_PRESSED, x, y, mods, MouseEvent.BUTTON1, false );
    }

    /** Drags with the first button from (x,y) to (tx,ty). */
    static void drag( Component c, int x, int y, int tx, int ty ) throws Exception {
        press( c, x, y, InputEvent.BUTTON1_MASK );
        // AWT drag events carry no button, hence 0.
        mouse( c, MouseEvent.MOUSE_DRAGGED, tx, ty, InputEvent.BUTTON1_MASK, 0, false );
        mouse( c, MouseEvent.MOUSE_RELEASED, tx, ty, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1, false );
        mouse( c, MouseEvent.MOUSE_CLICKED, tx, ty, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1, false );
        sync();
    }

    /** A click on the counter-sheet selector that is up, at (x,y) of the sheet, or on its Cancel. */
    static void select( String title, int x, int y ) throws Exception {
        Window w = waitWindow( title );
        if ( x < 0 ) {
            answer( title, "Cancel" );
            return;
        }
        // The selector's sheet canvas takes the click, not the dialog.
        Component sheet = all( w, c -> c instanceof CounterSet.CounterSelector.CouSelCanvas ).get( 0 );
        mouse( sheet, MouseEvent.MOUSE_CLICKED, x, y, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1, false );
        sync();
    }

    /** The background popup's Add Counter at (x,y), then the sheet cell at (sx,sy). */
    static void add( CounterCanvas canvas, int x, int y, int sx, int sy ) throws Exception {
        // The press at (x,y) sets where the new counter goes.
        press( canvas, x, y, InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK );
        sync();
        choose( canvas.bgpopup, "Add Counter" );
        select( "Select Counter...", sx, sy );
    }

    /** The counter popup at (x,y) of the canvas, and its item labelled item. */
    static void popup( CounterCanvas canvas, int x, int y, String item ) throws Exception {
        press( canvas, x, y, InputEvent.SHIFT_MASK );
        sync();
        choose( canvas.counterpopup, item );
        sync();
    }

    /** A main window with the game of game20 open. */
    static JV_Map open( File dir ) throws Exception {
        JV_Map[] jv = new JV_Map[1];
        String game = game20( dir ).getPath();
        // Built and read on the event thread. A failed read fails the test through invokeAndWait.
        edt( () -> { jv[0] = new JV_Map(); assertTrue( jv[0].readVMPFile( game ) ); } );
        return jv[0];
    }

    static void close( JV_Map jv ) throws Exception {
        // Disposing the main window alone would leave the map windows open.
        edt( () -> { JV_Map.closeGame( jv.frames, jv.counterset ); jv.dispose(); } );
    }

    public static List<Component> all( Container c, Predicate<Component> p ) {
        List<Component> l = new ArrayList<>();
        for ( Component x : c.getComponents() ) {
            if ( p.test( x ) ) l.add( x );
            // Depth first, so the list follows window order.
            if ( x instanceof Container ) l.addAll( all( (Container)x, p ) );
        }
        return l;
    }

    /** The canvas painted into an image, as the screen would show it. */
    public static BufferedImage paint( Component c ) throws Exception {
        BufferedImage img = new BufferedImage( c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB );
        edt( () -> c.paint( img.getGraphics() ) );
        return img;
    }

    /** A sheet of cols x rows cells of size x size pixels, cell k in CELL[k]. */
    public static int[] sheet( int cols, int rows, int size ) {
        int w = cols * size;
        int[] px = new int[w * rows * size];
        // Cell k = row * cols + column. With 4 columns of 10 px, pixel (35, 15) lies in cell 1 * 4
        // + 3 = 7.
        for ( int i = 0 ; i < px.length ; i++ ) px[i] = CELL[( i / w / size ) * cols + ( i % w ) / size];
        return px;
    }

    public static int[] plain( int w, int h ) {
        int[] px = new int[w * h];
        java.util.Arrays.fill( px, MAP );
        return px;
    }

    public static void gif( File f, int w, int h, int[] rgb ) throws IOException {
        BufferedImage img = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        img.setRGB( 0, 0, w, h, rgb, 0, w );
        ImageIO.write( img, "gif", f );
    }

    /** A Windows bitmap of 8 or 24 bits; rgb holds its rows top first. */
    public static void bmp( File f, int bits, int w, int h, int[] rgb ) throws IOException {
        List<Integer> palette = new ArrayList<>();
        if ( bits == 8 )
            for ( int p : rgb ) if ( !palette.contains( p ) ) palette.add( p );
        // Rows pad to a multiple of 4 bytes. For example, 61 px at 24 bits gives (1464 + 31) / 32
        // * 4 = 184 bytes, that is 183 bytes of pixels plus 1 pad byte.
        int stride = ( w * bits + 31 ) / 32 * 4;
        // 14-byte file header, 40-byte info header, then 4 bytes per palette entry.
        int offset = 54 + palette.size() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write( 'B' ); out.write( 'M' );
        // File size, reserved, pixel offset, info header size, width, height. A positive height
        // stores the rows bottom up.
        int[] head = { offset + stride * h, 0, offset, 40, w, h };
        for ( int v : head ) le( out, v, 4 );
        le( out, 1, 2 ); le( out, bits, 2 );
        // Compression 0, image size, two resolutions, colours used, colours important.
        int[] info = { 0, stride * h, 2835, 2835, palette.size(), 0 };
        for ( int v : info ) le( out, v, 4 );
        // 0xRRGGBB written low byte first gives the blue, green, red, 0 order of a palette entry.
        for ( int p : palette ) le( out, p, 4 );
        for ( int y = h - 1 ; y >= 0 ; y-- ) {
            for ( int x = 0 ; x < w ; x++ )
                if ( bits == 8 ) out.write( palette.indexOf( rgb[y * w + x] ) );
                else le( out, rgb[y * w + x], 3 );
            // Pads from the pixel bytes of a row up to stride.
            for ( int x = w * bits / 8 ; x < stride ; x++ ) out.write( 0 );
        }
        try ( FileOutputStream fo = new FileOutputStream( f ) ) { out.writeTo( fo ); }
    }

    static void le( ByteArrayOutputStream out, int v, int n ) {
        // Low byte first. write keeps only the low 8 bits of v.
        for ( int i = 0 ; i < n ; i++ ) out.write( v >> ( 8 * i ) );
    }

    public static File write( File f, String... lines ) throws IOException {
        // Lines are joined with "\n", and the file ends with one.
        Files.write( f.toPath(), String.join( "\n", lines ).concat( "\n" ).getBytes() );
        return f;
    }

    /** A folder with a 2.0 game on two maps (BMP and GIF) with a BMP counter sheet of 4 x 2. */
    public static File game20( File dir ) throws IOException {
        bmp( new File( dir, "sheet.bmp" ), 8, 40, 20, sheet( 4, 2, 10 ) );
        bmp( new File( dir, "map1.bmp" ), 24, 61, 45, plain( 61, 45 ) );
        gif( new File( dir, "map2.gif" ), 50, 40, plain( 50, 40 ) );
        // Three units: two on map 1, where the later UNIT stacks on top, and one on map 2. The
        // tests below check these exact values.
        return write( new File( dir, "game.vmp" ),
                      "BEGIN VMP FILE", "# a game", "VERSION 2.0", "VMPNUM 7", "TITLE Test Game",
                      "MAP 1 0 0 61 45 map1.bmp North Map", "MAP 2 0 0 50 40 map2.gif",
                      "TILES 2 4 sheet.bmp",
                      "PLAYER 1 a@example.com pw1 Alice Smith", "PLAYER 2 b@example.com pw2 Bob",
                      "DICE 2 6", "SNAP 10 10",
                      "UNIT 3 5 12 1 0 1 0.0 first unit", "UNIT 7 20 30 1 5 2 90.0",
                      "UNIT 4 10 10 2 2 0 45.5 on two", "END VMP FILE" );
    }
}
