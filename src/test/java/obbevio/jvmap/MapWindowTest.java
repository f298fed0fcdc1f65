/*
 * Drives the first map window of a game opened afresh for each test, sending synthetic mouse
 * events, popup choices and menu picks to its counter canvas. Afterwards it checks counter
 * positions, image indexes, stacking order, comments and window visibility. Setup caches the
 * window, its canvas and the canvas's first two counters, and teardown closes the game. The click
 * helper sends press, release and click in that order, then syncs so that assertions see the
 * effects.
 */
package obbevio.jvmap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map windows' jobs on the test game: map 1 holds units 7 (top, index 5) and 3 (index 0). */
class MapWindowTest {
    /**
     * JUnit supplies a new empty folder per test, and Gui.open builds the game in it, so tests
     * share no state.
     */
    @TempDir File dir;
    JV_Map jv;
    JVFrame frame;
    CounterCanvas one;
    Counter u7, u3;

    @BeforeEach
    void open() throws Exception {
        jv = Gui.open( dir );
        frame = (JVFrame)jv.frames.elementAt( 0 );
        one = frame.getCanvas();
        // The list runs top first: after Push to Bottom on u7 the order becomes u3, u7, so u7
        // starts as element 0.
        u7 = (Counter)one.counterList().elementAt( 0 );
        u3 = (Counter)one.counterList().elementAt( 1 );
    }

    @AfterEach
    void close() throws Exception {
        Gui.close( jv );
    }

    /**
     * Without the final sync, assertions could run before the event thread has handled the three
     * events.
     */
    void click( int x, int y, int mods, int button ) throws Exception {
        for ( int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED } )
            Gui.mouse( one, id, x, y, mods, button, false );
        Gui.sync();
    }

    @Test
    void backgroundPopupAddsACounterWhereItOpenedAndRedraws() throws Exception {
        Gui.add( one, 40, 10, 35, 15 );
        // The added counter becomes element 0, the top of the stack.
        Counter c = (Counter)one.counterList().elementAt( 0 );
        assertEquals( List.of( 35, 5, 7, 8, 0 ), List.of( c.x, c.y, c.bitmap_index, c.ordinal, c.owner ) );
        // A shift-press on empty canvas opens the background popup, and the sync lets it appear
        // before an item is chosen.
        Gui.press( one, 50, 40, InputEvent.SHIFT_MASK );
        Gui.sync();
        Gui.choose( one.bgpopup, "Add Counter" );
        Gui.select( "Select Counter...", -1, -1 );
        assertEquals( 3, one.counterList().size() );

        boolean[] updated = { false };
        // The queue is pushed over the system queue to see an UPDATE paint event aimed at the
        // canvas; done pops it, and pop is protected, hence the wrapper method.
        var q = new EventQueue() {
                protected void dispatchEvent( AWTEvent e ) {
                    if ( e.getID() == PaintEvent.UPDATE && e.getSource() == one ) updated[0] = true;
                    super.dispatchEvent( e );
                }
                void done() { pop(); }
            };
        Toolkit.getDefaultToolkit().getSystemEventQueue().push( q );
        Gui.choose( one.bgpopup, "Redraw" );
        // Paint events come after all others.
        for ( int i = 0 ; i < 100 && !updated[0] ; i++ ) Thread.sleep( 20 );
        // The queue is popped before the assertion, so a failure does not leave it pushed for
        // later tests.
        Gui.edt( () -> q.done() );
        assertTrue( updated[0] );
    }

    @Test
    void counterPopupCommands() throws Exception {
        // Point 15,8 hits u3 and 33,23 hits u7; flipping takes u3 from index 0 to 1 and u7 from 5
        // to 4.
        Gui.popup( one, 15, 8, "Flip" );
        Gui.popup( one, 33, 23, "Flip" );
        assertEquals( List.of( 1, 4 ), List.of( u3.bitmap_index, u7.bitmap_index ) );
        Gui.popup( one, 15, 8, "Change" );
        Gui.select( "Select New Counter Image", 25, 5 );
        assertEquals( 2, u3.bitmap_index );

        Gui.popup( one, 33, 23, "Push to Bottom" );
        assertEquals( List.of( u3, u7 ), one.counterList() );
        Gui.popup( one, 33, 23, "Bring to Top" );
        assertEquals( List.of( u7, u3 ), one.counterList() );

        // Each row gives the popup item, which is the counter's current comment, then the new text
        // and the button; OK stores the double space as typed, and Cancel leaves the comment
        // unchanged.
        String[][] edits = { { "first unit", "new  note", "OK" }, { "new  note", "other", "Cancel" } };
        for ( String[] e : edits ) {
            Gui.popup( one, 15, 8, e[0] );
            ( (TextField)Gui.all( Gui.waitWindow( "Edit Counter Comment" ), c -> c instanceof TextField ).get( 0 ) ).setText( e[1] );
            Gui.answer( "Edit Counter Comment", e[2] );
            assertEquals( "new  note", u3.comment );
        }

        // In move mode the counter follows the pointer at an offset of -5,-5 (50,40 gives 45,35)
        // until a click drops it at 47,25; later moves leave it there, and it ends on top.
        Gui.popup( one, 15, 8, "Move" );
        Gui.mouse( one, MouseEvent.MOUSE_MOVED, 50, 40, 0, 0, false );
        Gui.sync();
        assertEquals( List.of( 45, 35 ), List.of( u3.x, u3.y ) );
        click( 52, 30, InputEvent.BUTTON1_MASK, MouseEvent.BUTTON1 );
        Gui.mouse( one, MouseEvent.MOUSE_MOVED, 20, 20, 0, 0, false );
        Gui.sync();
        assertEquals( List.of( 47, 25 ), List.of( u3.x, u3.y ) );
        assertEquals( List.of( u3, u7 ), one.counterList() );
    }

    @Test
    void dragDropsInsideTheCanvasAndMiddleClickRestacks() throws Exception {
        // The drop point is held inside the canvas, and the counter sits 5 left of and 5 above it,
        // so y -7 gives -5 and x gives the width minus 5.
        Gui.drag( one, 33, 23, 300, -7 );
        assertEquals( List.of( one.getWidth() - 5, -5 ), List.of( u7.x, u7.y ) );
        // The view is wider than the map, and the canvas with it; beyond the map it paints white.
        assertTrue( one.getWidth() > 61 );
        // The mask drops the alpha byte and keeps only RGB.
        assertEquals( 0xFFFFFF, Gui.paint( one ).getRGB( one.getWidth() - 1, 30 ) & 0xFFFFFF );
        Gui.drag( one, one.getWidth() - 1, 1, 20, 10 );
        // Both counters overlap at 20,10; each middle click sends the front one to the back, so
        // two clicks restore the order.
        click( 20, 10, InputEvent.BUTTON2_MASK, MouseEvent.BUTTON2 );
        assertEquals( List.of( u3, u7 ), one.counterList() );
        assertEquals( List.of( 15, 5 ), List.of( u7.x, u7.y ) );
        click( 20, 10, InputEvent.BUTTON2_MASK, MouseEvent.BUTTON2 );
        assertEquals( List.of( u7, u3 ), one.counterList() );
    }

    @Test
    void toolsMenu() throws Exception {
        Gui.choose( frame.getMenuBar().getMenu( 0 ), "Flip All Units" );
        Gui.sync();
        assertEquals( List.of( 4, 1 ), List.of( u7.bitmap_index, u3.bitmap_index ) );
        // Cancel keeps the units and Remove clears them; the prompt names the map.
        for ( String answer : new String[] { "Cancel", "Remove" } ) {
            Gui.choose( frame.getMenuBar().getMenu( 0 ), "Remove All Units" );
            assertEquals( List.of( "Remove all units from map North Map?" ), Gui.answer( "Remove Units", answer ) );
        }
        assertEquals( new Vector(), one.counterList() );
        // Only this map's units go; the second map keeps its counter.
        assertEquals( 1, ( (JVFrame)jv.frames.elementAt( 1 ) ).getCanvas().counterList().size() );

        Gui.edt( () -> jv.setVisible( false ) );
        Gui.choose( frame.getMenuBar().getMenu( 0 ), "Show Main Window" );
        Gui.sync();
        assertTrue( jv.isShowing() );
        Gui.choose( frame.getMenuBar().getMenu( 0 ), "Close" );
        Gui.sync();
        assertFalse( frame.isShowing() );
        Gui.choose( jv.mapsmenu, "North Map" );
        Gui.sync();
        assertTrue( frame.isShowing() );
        // Closing the window hides it but does not dispose it, so it can be reopened from the maps
        // menu.
        Gui.post( new java.awt.event.WindowEvent( frame, java.awt.event.WindowEvent.WINDOW_CLOSING ) );
        Gui.sync();
        assertFalse( frame.isShowing() );
        assertTrue( frame.isDisplayable() );
    }
}
