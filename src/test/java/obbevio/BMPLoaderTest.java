/*
 * Checks that BMPLoader reads 8- and 24-bit bitmaps into the pixels that Gui.bmp wrote, with rows
 * padded to four bytes and stored bottom row first. It also covers a header whose image size is 0
 * and the 124-byte info header, and checks that a file too short to be a bitmap, or a missing
 * file, loads as null.
 */
package obbevio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obbevio.jvmap.Gui;

class BMPLoaderTest {
    @TempDir File dir;

    /** Widths 5 (8 bit, 3 pad bytes) and 7 (24 bit, 21 bytes and 3 pad bytes) with every pixel its own colour. */
    @Test
    void readsPaddedRowsBottomUpAt8And24Bits() throws Exception {
        int[][] sizes = { { 8, 5, 3 }, { 24, 7, 2 } };
        for ( int[] s : sizes ) {
            int w = s[1], h = s[2];
            int[] px = new int[w * h];
            for ( int i = 0 ; i < px.length ; i++ ) px[i] = 0x10305 * ( i + 1 ) + ( i << 16 );
            File f = new File( dir, s[0] + ".bmp" );
            Gui.bmp( f, s[0], w, h, px );
            byte[] b = Files.readAllBytes( f.toPath() );
            // The same bitmap with its image size left 0, and with the 124-byte info header of later versions.
            byte[] zero = b.clone(), v5 = new byte[b.length + 84];
            // Bytes 34 to 37 hold the info header's image size.
            Arrays.fill( zero, 34, 38, (byte)0 );
            System.arraycopy( b, 0, v5, 0, 54 );
            // Everything after the first 54 bytes moves 84 bytes on, past the longer header; only
            // byte 14, the header's own size, is changed to match.
            System.arraycopy( b, 54, v5, 138, b.length - 54 );
            v5[14] = 124;
            for ( byte[] file : new byte[][] { b, zero, v5 } ) {
                Files.write( f.toPath(), file );
                Image img = BMPLoader.load( dir.getPath() + File.separator, s[0] + ".bmp" );
                int[] got = new int[w * h];
                new PixelGrabber( img, 0, 0, w, h, got, 0, w ).grabPixels();
                // PixelGrabber gives ARGB, so each expected colour gets full alpha.
                for ( int i = 0 ; i < px.length ; i++ )
                    assertEquals( 0xFF000000 | px[i], got[i], s[0] + " bit, header " + file[14] + ", size " + file[34] + ", pixel " + i );
            }
        }
        Gui.write( new File( dir, "four.bmp" ), "BM" );
        // A file holding only the BM signature and a newline.
        assertNull( BMPLoader.load( new File( dir, "four.bmp" ).getPath() ) );
        assertNull( BMPLoader.load( new File( dir, "none.bmp" ).getPath() ) );
    }
}
