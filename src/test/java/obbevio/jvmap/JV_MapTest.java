/*
 * Drives the main window end to end: starting with a game file, replacing the open game, failed
 * reads that must leave it as it was, writing the counters back in both formats and reading them
 * again, and the player picked for new counters. Games come from Gui.game20 or from small files
 * written in the test. Checks read the main window's fields, each map canvas's counter list (top
 * counter first) and pixels of the painted canvases. Calls that may open a modal dialog go through
 * Gui.later, so the test thread can answer the dialog.
 */
package obbevio.jvmap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JV_MapTest {
    @TempDir File dir;
    JV_Map jv;

    @AfterEach
    void close() throws Exception {
        Gui.close( jv );
    }

    /**
     * Compares all six fields at once, so a failure shows the whole counter.
     */
    static void assertCounter( Counter c, int left, int top, int index, int owner, float facing, String comment ) {
        assertEquals( List.of( left, top, index, owner, facing, comment ),
                      List.of( c.x, c.y, c.bitmap_index, c.owner, c.facing, c.comment ) );
    }

    static Vector counters( JV_Map jv, int frame ) {
        return ( (JVFrame)jv.frames.elementAt( frame ) ).getCanvas().counterList();
    }

    @Test
    void startReadsGameIntoMapWindowsAndNextReadReleasesThem() throws Exception {
        JV_Map.main( new String[] { Gui.game20( dir ).getPath() } );
        // main keeps no reference, so the showing main window is found among the frames.
        for ( Frame f : Frame.getFrames() ) if ( f instanceof JV_Map && f.isShowing() ) jv = (JV_Map)f;
        assertEquals( "Test Game", jv.titlelabel.getText() );
        assertEquals( 2, jv.frames.size() );
        assertEquals( "North Map", jv.mapsmenu.getItem( 0 ).getLabel() );
        assertEquals( "map2.gif", jv.mapsmenu.getItem( 1 ).getLabel() );
        Vector one = counters( jv, 0 );
        assertEquals( 2, one.size() );
        // The later UNIT is on top.
        assertCounter( (Counter)one.elementAt( 0 ), 30, 20, 5, 2, 90.0f, "" );
        // The 2.0 UNIT fields run ordinal, top, left, map, sheet cell, owner, facing, comment, so
        // UNIT 3 5 12 1 0 1 0.0 lands at left 12, top 5.
        assertCounter( (Counter)one.elementAt( 1 ), 12, 5, 0, 1, 0.0f, "first unit" );
        assertCounter( (Counter)counters( jv, 1 ).elementAt( 0 ), 10, 10, 2, 0, 45.5f, "on two" );
        BufferedImage img = Gui.paint( ( (JVFrame)jv.frames.elementAt( 0 ) ).getCanvas() );
        // The 40 x 20 sheet in TILES 2 4 gives 10-pixel cells: (15,8) lies in cell 0 drawn from
        // (12,5), (39,29) in cell 5 drawn from (30,20), and (1,1) is bare map.
        assertEquals( Gui.MAP, img.getRGB( 1, 1 ) & 0xFFFFFF );
        assertEquals( Gui.CELL[0], img.getRGB( 15, 8 ) & 0xFFFFFF );
        assertEquals( Gui.CELL[5], img.getRGB( 39, 29 ) & 0xFFFFFF );
        img = Gui.paint( ( (JVFrame)jv.frames.elementAt( 1 ) ).getCanvas() );
        assertEquals( Gui.MAP, img.getRGB( 40, 30 ) & 0xFFFFFF );
        // (10,19) lies in the counter of cell 2 drawn from (10,10).
        assertEquals( Gui.CELL[2], img.getRGB( 10, 19 ) & 0xFFFFFF );

        Vector old = jv.frames;
        File d15 = new File( dir, "old" );
        d15.mkdir();
        Gui.gif( new File( d15, "sheet.gif" ), 40, 20, Gui.sheet( 4, 2, 10 ) );
        // The upper-case .BMP still loads through BMPLoader, since loadImage lowercases the name
        // before checking it; the MAP has no title, so the Maps menu shows the file name.
        Gui.bmp( new File( d15, "MAP.BMP" ), 24, 30, 30, Gui.plain( 30, 30 ) );
        // The double space inside the comment is kept, and the short second UNIT gets owner 0 and
        // an empty comment.
        File f15 = Gui.write( new File( d15, "old.vmp" ), "VERSION 1.5", "MAP 0 0 0 MAP.BMP", "TILES 2 4 sheet.gif",
                              "UNIT 5      6      1    3     2    0    a  comment", "UNIT 0 0 1 7" );
        Gui.edt( () -> assertTrue( jv.readVMPFile( f15.getPath() ) ) );
        // Reading the new game released both windows of the old one.
        assertFalse( ( (JVFrame)old.elementAt( 0 ) ).isDisplayable() );
        assertFalse( ( (JVFrame)old.elementAt( 1 ) ).isDisplayable() );
        assertEquals( 1, jv.frames.size() );
        assertEquals( "MAP.BMP", jv.mapsmenu.getItem( 0 ).getLabel() );
        assertEquals( 1, jv.mapsmenu.getItemCount() );
        assertCounter( (Counter)counters( jv, 0 ).elementAt( 1 ), 6, 5, 3, 2, 0.0f, "a  comment" );
        assertCounter( (Counter)counters( jv, 0 ).elementAt( 0 ), 0, 0, 7, 0, 0.0f, "" );
        // (14,13) lies in the cell-3 counter drawn from (6,5), clear of the one at (0,0).
        assertEquals( Gui.CELL[3], Gui.paint( ( (JVFrame)jv.frames.elementAt( 0 ) ).getCanvas() ).getRGB( 14, 13 ) & 0xFFFFFF );
    }

    @Test
    void failedReadsShowTheirDialogAndKeepTheOpenGame() throws Exception {
        jv = Gui.open( dir );
        VMPFile open = jv.vmp;
        Vector frames = jv.frames;
        Gui.write( new File( dir, "bad.bmp" ), "not a bitmap" );
        // Each case is the start of the expected message, then the file's lines; case 0 is never
        // written, so its file is missing, and map1.bmp is 61 x 45, so the MAP of 60 x 45 fails.
        String[][] cases = {
            { "File not found: ", "VERSION 1.5" },
            { "Unsupported VMP version 3.0", "BEGIN VMP FILE", "VERSION 3.0", "END VMP FILE" },
            { "Error in VMP File, no MAP found.", "VERSION 1.5", "TILES 2 4 sheet.bmp" },
            { "Error in VMP file, no TILES found.", "VERSION 1.5", "MAP 0 0 0 map2.gif" },
            { "Error loading image ", "VERSION 1.5", "MAP 0 0 0 map2.gif", "TILES 2 4 bad.bmp" },
            { "Error loading image ", "VERSION 1.5", "MAP 0 0 0 none.gif", "TILES 2 4 sheet.bmp" },
            { "Counter set doesn't divide evenly into counters!", "VERSION 1.5", "MAP 0 0 0 map2.gif", "TILES 3 4 sheet.bmp" },
            { "Error: Map image size is wrong!!!", "BEGIN VMP FILE", "VERSION 2.0",
              "MAP 1 0 0 50 40 map2.gif", "MAP 2 0 0 60 45 map1.bmp", "TILES 2 4 sheet.bmp" },
            { "CounterSet Error: Duplicate Ordinal", "BEGIN VMP FILE", "VERSION 2.0", "MAP 1 0 0 50 40 map2.gif",
              "TILES 2 4 sheet.bmp", "UNIT 3 0 0 1 0 0 0.0", "UNIT 3 9 9 1 1 0 0.0" } };
        for ( int i = 0 ; i < cases.length ; i++ ) {
            File f = new File( dir, "case" + i + ".vmp" );
            if ( i > 0 ) Gui.write( f, java.util.Arrays.copyOfRange( cases[i], 1, cases[i].length ) );
            // Runs later, since the error dialog is modal and would block the test thread.
            Gui.later( () -> assertFalse( jv.readVMPFile( f.getPath() ) ) );
            String shown = String.join( "\n", Gui.answer( "Error", "OK" ) );
            assertTrue( shown.startsWith( cases[i][0] ), shown );
            assertSame( open, jv.vmp );
            // The same objects, not copies: a failed read never replaces the open game.
            assertSame( frames, jv.frames );
            assertTrue( ( (JVFrame)frames.elementAt( 1 ) ).isShowing() );
            int maps = 0;
            for ( Frame w : Frame.getFrames() ) if ( w instanceof JVFrame && w.isDisplayable() ) maps++;
            // Only the two windows of the open game remain, so windows built before the failure
            // were released.
            assertEquals( 2, maps );
        }

        // A 1.6 read succeeds but warns, and the warning shows after the new game has replaced the
        // old one.
        File f16 = Gui.write( new File( dir, "v16.vmp" ), "VERSION 1.6", "MAP 0 0 0 map2.gif", "TILES 2 4 sheet.bmp" );
        Gui.later( () -> jv.readVMPFile( f16.getPath() ) );
        List<String> warning = Gui.answer( "Warning", "OK" );
        assertEquals( "Warning: Version 1.6-1.7 VMP files only partially supported", warning.get( 0 ) );
        assertEquals( 1, jv.frames.size() );
        assertFalse( ( (JVFrame)frames.elementAt( 0 ) ).isDisplayable() );
    }

    /** Each map window's counters, top first. */
    static List<String> describe( JV_Map jv ) {
        List<String> l = new java.util.ArrayList<>();
        for ( Object f : jv.frames )
            for ( Object o : ( (JVFrame)f ).getCanvas().counterList() ) {
                Counter c = (Counter)o;
                l.add( ( (JVFrame)f ).number + ": " + List.of( c.x, c.y, c.bitmap_index, c.owner, c.facing, c.comment ) );
            }
        return l;
    }

    static List<Integer> ordinals( JV_Map jv, int frame ) {
        List<Integer> l = new java.util.ArrayList<>();
        for ( Object o : counters( jv, frame ) ) l.add( ( (Counter)o ).ordinal );
        return l;
    }

    /**
     * Picks the File menu item, then answers its FileDialog with the test folder.
     */
    void write( String item, String file ) throws Exception {
        Gui.choose( jv.getMenuBar().getMenu( 0 ), item );
        Gui.save( dir, file );
    }

    @Test
    void writesTheGameAsItStandsAndReadsItBack() throws Exception {
        jv = Gui.open( dir );
        CounterCanvas one = ( (JVFrame)jv.frames.elementAt( 0 ) ).getCanvas();
        CounterCanvas two = ( (JVFrame)jv.frames.elementAt( 1 ) ).getCanvas();
        // With SNAP 10 10 in the game, dragging the top counter from (12,5) by (30,27) leaves it
        // at (40,30).
        Gui.drag( one, 15, 8, 45, 35 );
        // Adds sheet cell 7, the one at (35,15), with no player picked, so owner 0; it takes
        // ordinal 8 after the 3, 7 and 4 read in.
        Gui.add( one, 20, 20, 35, 15 );
        // Removes map two's only counter.
        Gui.popup( two, 12, 12, "Delete" );
        List<String> now = describe( jv );
        assertEquals( List.of( "1: [15, 15, 7, 0, 0.0, ]", "1: [40, 30, 0, 1, 0.0, first unit]", "1: [30, 20, 5, 2, 90.0, ]" ), now );
        assertEquals( List.of( 8, 3, 7 ), ordinals( jv, 0 ) );

        write( "Write VMP 2.0 File...", "out.vmp" );
        List<String> lines = java.nio.file.Files.readAllLines( new File( dir, "out.vmp" ).toPath() );
        assertEquals( List.of( "VERSION 2.0", "VMPNUM 7", "TITLE Test Game", "MAP 1 0 0 61 45 map1.bmp North Map",
                               "MAP 2 0 0 50 40 map2.gif", "TILES 2 4 sheet.bmp", "PLAYER 1 a@example.com pw1 Alice Smith",
                               "PLAYER 2 b@example.com pw2 Bob", "DICE 2 6", "SNAP 10 10" ), lines.subList( 2, 12 ) );
        // Reading the written file gives back the same stack and ordinals, since units are written
        // bottom first.
        Gui.edt( () -> assertTrue( jv.readVMPFile( new File( dir, "out.vmp" ).getPath() ) ) );
        assertEquals( now, describe( jv ) );
        assertEquals( List.of( 8, 3, 7 ), ordinals( jv, 0 ) );

        write( "Write VMP 1.5 File...", "two.vmp" );
        // The open game has two maps, so the 1.5 write fails and creates no file.
        assertEquals( List.of( "writeVMP15 Error: Must have exactly one map." ), Gui.answer( "Error", "OK" ) );
        assertFalse( new File( dir, "two.vmp" ).exists() );

        // A one-map 1.5 game, written back over its own file after the drag and then read again.
        File f15 = Gui.write( new File( dir, "one.vmp" ), "VERSION 1.5", "MAP 0 0 0 map1.bmp", "TILES 2 4 sheet.bmp",
                              "UNIT 3 4 1 5 2 0 hi  there", "UNIT 20 30 1 1 1" );
        Gui.edt( () -> jv.readVMPFile( f15.getPath() ) );
        Gui.drag( ( (JVFrame)jv.frames.elementAt( 0 ) ).getCanvas(), 8, 7, 20, 20 );
        now = describe( jv );
        write( "Write VMP 1.5 File...", "one.vmp" );
        Gui.edt( () -> jv.readVMPFile( f15.getPath() ) );
        // The dragged counter ends at (15,15); the rest comes back unchanged, including the double
        // space in its comment.
        assertEquals( List.of( "0: [15, 15, 5, 2, 0.0, hi  there]", "0: [30, 20, 1, 1, 0.0, ]" ), describe( jv ) );
        assertEquals( now, describe( jv ) );
    }

    @Test
    void countersAddedOnAMapBelongToThePlayerPicked() throws Exception {
        jv = Gui.open( dir );
        CounterCanvas two = ( (JVFrame)jv.frames.elementAt( 1 ) ).getCanvas();
        assertEquals( List.of( "None", "Alice Smith", "Bob" ),
                      List.of( jv.playerchoice.getItem( 0 ), jv.playerchoice.getItem( 1 ), jv.playerchoice.getItem( 2 ) ) );
        // Player numbers 1 and 2 sit at choice indexes 1 and 2, so the owner equals the pick;
        // index 0 is None.
        for ( int pick : new int[] { 2, 0 } ) {
            jv.playerchoice.select( pick );
            // Choice.select fires no ItemEvent, so the test posts the one a user's pick would
            // send.
            Gui.post( new java.awt.event.ItemEvent( jv.playerchoice, java.awt.event.ItemEvent.ITEM_STATE_CHANGED,
                                                    jv.playerchoice.getSelectedItem(), java.awt.event.ItemEvent.SELECTED ) );
            Gui.add( two, 40, 30, 5, 5 );
            // The new counter is on top, first in the list.
            assertEquals( pick, ( (Counter)counters( jv, 1 ).elementAt( 0 ) ).owner );
        }
    }
}
