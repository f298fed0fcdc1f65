/*
 * Decodes uncompressed Windows BMP files of 8 or 24 bits per pixel into AWT images. load opens the
 * file, and read parses the headers through BitmapHeader. read then hands the stream, now at the
 * palette or pixel data, to readMap8 or readMap24. These turn bottom-up rows into a top-down array
 * of ARGB ints for a MemoryImageSource. The construct helpers decode little-endian fields, and any
 * other bit depth or an IOException yields null.
 */
package obbevio;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.IOException;

public class BMPLoader { 
    /**
     * Assembles four little-endian bytes with the most significant byte last, so bytes 36 00 00 00
     * give 54.
     */
    public static int constructInt( byte[] b, int offset ) {
	int x;

	x = 0;
	x = x << 8 | (b[offset+3]&0xFF);
	x = x << 8 | (b[offset+2]&0xFF);
	x = x << 8 | (b[offset+1]&0xFF);
	x = x << 8 | (b[offset+0]&0xFF);

	return x;
    }

    /**
     * Reads three bytes stored as blue, green, red and packs them as an opaque 0xAARRGGBB value
     * with alpha 255; bytes 10 20 30 give 0xFF302010.
     */
    public static int constructInt3( byte[] b, int offset ) {
	int x;

	x = 255;
	x = x << 8 | (b[offset+2]&0xFF);
	x = x << 8 | (b[offset+1]&0xFF);
	x = x << 8 | (b[offset+0]&0xFF);

	return x;
    }

    /**
     * Eight-byte little-endian counterpart of constructInt, used by constructDouble to rebuild the
     * raw IEEE bits.
     */
    public static long constructLong( byte[] b, int offset ) {
	long x;

	x = 0;
	x = x << 8 | (b[offset+7]&0xFF);
	x = x << 8 | (b[offset+6]&0xFF);
	x = x << 8 | (b[offset+5]&0xFF);
	x = x << 8 | (b[offset+4]&0xFF);
	x = x << 8 | (b[offset+3]&0xFF);
	x = x << 8 | (b[offset+2]&0xFF);
	x = x << 8 | (b[offset+1]&0xFF);
	x = x << 8 | (b[offset+0]&0xFF);

	return x;
    }

    public static double constructDouble( byte[] b, int offset ) {
	long l;

	l = constructLong( b, offset );
	return Double.longBitsToDouble( l );
    }

    public static short constructShort( byte[] b, int offset ) {
	short x;

	x = 0;
	x = (short)( (b[offset+1]&0xFF) << 8 );
	x |= b[offset+0]&0xFF;

	return x;
    }

    /**
     * Fields of the BMP file header (nsize) and of the info header (all the others), held in file
     * order.
     */
    static class BitmapHeader {
	public int nsize;
	public int nbisize;
	public int nwidth;
	public int nheight;
	public int nplanes;
	public int nbitcount;
	public int ncompression;
	public int nsizeimage;
	public int nxpm;
	public int nypm;
	public int nclrused;
	public int nclrimp;
	
	/**
	 * Reads the 14-byte file header, then the 40-byte info header; offsets below are within each
	 * buffer. Afterwards the stream sits past the whole info header, where the palette or the
	 * pixels begin.
	 */
	public void read( FileInputStream s ) throws IOException {
	    int bufsize = 14;
	    byte[] tbuf = new byte[bufsize];
	    s.read( tbuf, 0, bufsize );
	    
	    bufsize = 40;
	    byte[] ibuf = new byte[bufsize];
	    s.read( ibuf, 0, bufsize );

	    nsize        = constructInt( tbuf, 2 );
	    nbisize      = constructInt( ibuf, 0 );
	    nwidth       = constructInt( ibuf, 4 );
	    nheight      = constructInt( ibuf, 8 );
	    nplanes      = constructShort( ibuf, 12 );
	    nbitcount    = constructShort( ibuf, 14 );
	    ncompression = constructInt( ibuf, 16 );
	    nsizeimage   = constructInt( ibuf, 20 );
	    nxpm         = constructInt( ibuf, 24 );
	    nypm         = constructInt( ibuf, 28 );
	    nclrused     = constructInt( ibuf, 32 );
	    nclrimp      = constructInt( ibuf, 36 );

	    if ( nsizeimage==0 ) {
		// Recomputes the image size when the header leaves it zero, rounding each row up to a
		// multiple of 32 bits: width 10 at 24 bits gives 240+31=271, masked to 256 bits, which is
		// 32 bytes per row.
		nsizeimage = ((nwidth*nbitcount + 31)&~31)>>3;
		nsizeimage *= nheight;
	    }
	    // Later versions of the info header are longer (108 or 124 bytes); their extra fields are
	    // skipped.
	    if ( nbisize > 40 ) s.skip( nbisize - 40 );
	}
    }

    public static Image read( FileInputStream s ) {
	try {
	    BitmapHeader bmh = new BitmapHeader();

	    bmh.read( s );

	    // Only 24- and 8-bit images are decoded; other depths close the stream and fall through to
	    // return null.
	    if ( bmh.nbitcount==24 ) 
		return readMap24( s, bmh );
	    else if ( bmh.nbitcount==8 ) 
		return readMap8( s, bmh );
	    else
		s.close();
	} catch (IOException e) {
	    try { s.close(); } catch (IOException x) {}
	}
	return null;
    }

    protected static Image readMap24( FileInputStream s, 
				      BitmapHeader bmh ) throws IOException {
	// Per-row padding in bytes: for width 10, each 32-byte row holds 30 bytes of pixels, so
	// padding is 2.
	int padding = bmh.nsizeimage/bmh.nheight - bmh.nwidth*3;
	int[] pixbuf = new int[ bmh.nheight * bmh.nwidth ];
	byte[] buf = new byte[ (bmh.nwidth+padding) * 3 * bmh.nheight ];
	s.read( buf, 0, (bmh.nwidth+padding)*3*bmh.nheight );

	int n=0;
	for ( int j=0 ; j<bmh.nheight ; j++ ) {
	    for ( int i = 0 ; i<bmh.nwidth ; i++ ) {
		// BMP rows run from bottom to top, so row j of the file lands in image row nheight-j-1.
		pixbuf[ bmh.nwidth * (bmh.nheight-j-1) + i ] = 
		    constructInt3( buf, n );
		n += 3;
	    }
	    n += padding;
	}
	Image img = Toolkit.getDefaultToolkit()
	    .createImage( new MemoryImageSource( bmh.nwidth, bmh.nheight,
						 pixbuf, 0, bmh.nwidth ) );
	s.close();
	return img;
    }
    
    
    protected static Image readMap8( FileInputStream s, 
				     BitmapHeader bmh )  throws IOException {
	int ncolors;

	// A colour count of zero in the header means a full palette, which is 256 entries for 8 bits.
	if ( bmh.nclrused > 0 ) ncolors = bmh.nclrused;
	else ncolors = 1 << bmh.nbitcount;

	int[] colormap = new int[ncolors];
	// Each palette entry takes four bytes: blue, green, red and a fourth byte that constructInt3
	// ignores as n steps by 4.
	byte[] cbuf = new byte[ncolors * 4];
	s.read( cbuf, 0, ncolors*4 );

	int n=0;
	for ( int i=0 ; i<ncolors ; i++ ) {
	    colormap[i] = constructInt3( cbuf, n );
	    n += 4;
	}

	int padding = bmh.nsizeimage/bmh.nheight - bmh.nwidth;
	int[] pixbuf = new int[ bmh.nwidth*bmh.nheight ];
	byte[] buf = new byte[ (bmh.nwidth+padding) * bmh.nheight ];
	s.read( buf, 0, (bmh.nwidth+padding)*bmh.nheight );

	int c;
	n = 0;
	for ( int y = 0 ; y<bmh.nheight ; y++ ) {
	    for ( int x = 0 ; x<bmh.nwidth ; x++ ) {
		// The mask turns the signed byte into an index from 0 to 255.
		c = buf[n]&0xFF;
		pixbuf[ bmh.nwidth*(bmh.nheight-y-1) + x ] = colormap[c];
		n++;
	    }
	    n += padding;
	}
	s.close();
	return Toolkit.getDefaultToolkit()
	    .createImage( new MemoryImageSource( bmh.nwidth, bmh.nheight,
						 pixbuf, 0, bmh.nwidth ) );
    }

    public static Image load( String directory, String filename ) {
	// Plain concatenation, so directory must end with a path separator.
	return load( directory+filename );
    }

    public static Image load( String fulllocation ) {
	try {
	    return read( new FileInputStream( fulllocation ) );
	} catch (IOException e) {
	    return null;
	}
    }
}
