/*
 * Reads a whole text file into a Vector of lines with the terminators stripped. After each read
 * the file is reopened, so a later readVec starts again at the first line.
 */
package obbevio;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class FileVecReader {
    FileReader fr;
    BufferedReader br;
    String filename;

    public FileVecReader( String f ) throws FileNotFoundException {
	filename = f;
	fr = new FileReader( filename );
	br = new BufferedReader( fr );
    }

    public void finalize() throws IOException {
	br.close();
    }

    public Vector readVec() throws FileNotFoundException, IOException {
	Vector v = new Vector();
	String tmp;

	while ( ( tmp = br.readLine() ) != null ) v.addElement( tmp );
	br.close();
	fr = new FileReader( filename );
	br = new BufferedReader( fr );

	return v;
    }
}
