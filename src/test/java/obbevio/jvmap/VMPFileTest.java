/*
 * Feeds lists of lines to VMPFile.parseVMPFile and checks the result flag, the parsed maps, tiles,
 * players and units, and the error text. It covers version 2.0 files with a BEGIN/END section,
 * versions 1.5 and 1.7, a set of malformed inputs, and reading a file by its bare name through
 * readVMPFile.
 */
package obbevio.jvmap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class VMPFileTest {
    /**
     * It checks that the success flag matches ok and returns the parser for field checks.
     */
    static VMPFile parse( boolean ok, String... lines ) {
        VMPFile v = new VMPFile();
        assertEquals( ok, v.parseVMPFile( new Vector( Arrays.asList( lines ) ) ) );
        return v;
    }

    @Test
    void readsVersion20FieldsWithSpacesAndKeepsOtherTags() {
        // Lines before BEGIN and after END, the # line and the blank line leave no trace; only MAP
        // 3 and MAP 4 become maps.
        VMPFile v = parse( true, "VERSION 2.0", "MAP 9 0 0 1 1 skipped.gif", "BEGIN VMP FILE", "# MAP 8 0 0 1 1 c.gif",
                           "VERSION 2.0", "VMPNUM 12", "TITLE The  Game", "MAP 3 1 2 40 30 a.gif North  Map",
                           "MAP 4 0 0 10 10 b.gif", "TILES 2 5 s.gif", "PLAYER 2 b@x pw Bob  Jones", "DICE 2 6",
                           "  ", "SNAP 1 1", "FOO bar", "UNIT 5 20 30 4 7 2 90.5 a  comment", "UNIT 6 1 2 3 4 0 0",
                           "END VMP FILE", "MAP 7 0 0 1 1 after.gif" );
        assertEquals( "", v.errorMsg() );
        assertEquals( 12, v.vmpnum );
        assertEquals( "The  Game", v.title );
        assertEquals( 2, v.maps.length );
        MapInfo m = v.maps[0];
        // Text after the file name becomes the title, inner double spaces kept; with none, the
        // title is empty.
        assertEquals( List.of( 3, 1, 2, 40, 30, "a.gif", "North  Map" ), List.of( m.number, m.x0, m.y0, m.width, m.height, m.filename, m.title ) );
        assertEquals( "", v.maps[1].title );
        assertEquals( List.of( 2, 5, "s.gif" ), List.of( v.tiles.rows, v.tiles.columns, v.tiles.filename ) );
        PlayerInfo p = v.players[0];
        assertEquals( List.of( 2, "b@x", "pw", "Bob  Jones" ), List.of( p.number, p.email, p.password, p.name ) );
        // Of the untyped tags, DICE and SNAP are stored verbatim, in file order.
        assertEquals( List.of( "DICE 2 6", "SNAP 1 1" ), Arrays.asList( v.other ) );
        UnitInfo u = v.units[0];
        assertEquals( List.of( 5, 20, 30, 4, 7, 2, 90.5f, "a  comment" ),
                      List.of( u.ordinal, u.top, u.left, u.map, u.index, u.owner, u.facing, u.comment ) );
        assertEquals( "", v.units[1].comment );
    }

    @Test
    void readsOldFormatUnitsInFileOrder() {
        VMPFile v = parse( true, "VERSION 1.5", "MAP 0 0 0 m.bmp", "TILES 2 4 s.bmp", "UNIT 1 2 1 3", "UNIT 4 5 1 6 2 0 x y" );
        // An old MAP line with four fields gives width and height 0 and reuses the file name as
        // title.
        assertEquals( List.of( 0, 0, 0, 0, "m.bmp", "m.bmp" ),
                      List.of( v.maps[0].number, v.maps[0].x0, v.maps[0].width, v.maps[0].height, v.maps[0].filename, v.maps[0].title ) );
        UnitInfo a = v.units[0], b = v.units[1];
        // Ordinals follow file order, 0 then 1, and a unit without owner or comment gets 0 and an
        // empty comment.
        assertEquals( List.of( 0, 1, 2, 0, 3, 0, "" ), List.of( a.ordinal, a.top, a.left, a.map, a.index, a.owner, a.comment ) );
        assertEquals( List.of( 1, 4, 5, 6, 2, "x y" ), List.of( b.ordinal, b.top, b.left, b.index, b.owner, b.comment ) );
        v = parse( true, "VERSION 1.7", "MAP 0 0 0 m.bmp", "TILES 2 4 s.bmp" );
        // Reading the message clears it: the first call returns the warning and the second returns
        // an empty string.
        assertTrue( v.errorMsg().startsWith( "Warning: Version 1.6-1.7" ) );
        assertEquals( "", v.errorMsg() );
    }

    @Test
    void refusesBadFilesWithTheirMessage() {
        // Column 0 is the expected first line of the message; the rest are the input lines.
        String[][] cases = {
            { "Error: BEGIN VMP FILE appears twice before END VMP FILE", "BEGIN VMP FILE", "BEGIN VMP FILE" },
            { "Couldn't figure out VMP version", "MAP 0 0 0 m.bmp" },
            { "Couldn't figure out VMP version", "VERSION 2.0", "BEGIN VMP FILE", "END VMP FILE" },
            { "Unsupported VMP version 1.4", "VERSION 1.4" },
            { "Error: >1 Map for VMP<2.0", "VERSION 1.5", "MAP 0 0 0 a.bmp", "MAP 0 0 0 b.bmp" },
            { "Error parsing MAP", "VERSION 1.5", "MAP 0 0 a.bmp" },
            { "Error parsming MAP", "BEGIN VMP FILE", "VERSION 2.0", "MAP 1 0 0 10 10" },
            { "Error parsing TILES.", "VERSION 1.5", "TILES 2 4" },
            { "Error parsing PLAYER", "VERSION 1.5", "PLAYER 1 a@b pw" },
            { "Error parsing UNIT", "VERSION 1.5", "UNIT 1 2 1" },
            { "Error parsing UNIT", "BEGIN VMP FILE", "VERSION 2.0", "UNIT 1 2 3 4 5 6" } };
        for ( String[] c : cases ) {
            String msg = parse( false, Arrays.copyOfRange( c, 1, c.length ) ).errorMsg();
            // Only the first line is compared, since later lines may carry more detail.
            assertEquals( c[0], msg.split( System.lineSeparator() )[0] );
        }
    }

    @Test
    void readsABareFileNameFromTheWorkingFolder() throws Exception {
        File f = new File( "vmpfiletest-bare.vmp" );
        try {
            Gui.write( f, "VERSION 1.5", "MAP 0 0 0 m.bmp", "TILES 2 4 s.bmp" );
            VMPFile v = new VMPFile();
            assertTrue( v.readVMPFile( f.getName() ) );
            // A bare name resolves against the working folder, whose absolute path becomes dir.
            assertEquals( new File( "" ).getAbsolutePath(), v.dir );
            assertEquals( f.getName(), v.filename );
        } finally {
            // The file is written into the working folder, not a temporary one, so it is deleted
            // even when an assertion fails.
            f.delete();
        }
    }
}
