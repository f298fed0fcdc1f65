/*
 * Holds one V_Map save file in memory and moves it between disk and fields. loadVMPFile asks the
 * user for a file, readVMPFile reads its lines through FileVecReader, and parseVMPFile fills the
 * fields or leaves a reason in errormsg, which errorMsg hands out once. Parsing makes two passes
 * over the lines: the first settles the version, and the second reads tags whose layout depends on
 * that version. writeVMP15 and writeVMP20 write the fields back with CRLF line endings, and both
 * repoint dir and filename at the file written.
 */
package obbevio.jvmap;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import obbevio.FileVecReader;
import obbevio.Steege;

/**
 * The constructor calls clear, so each array and string field starts empty rather than null, and
 * the writers can loop over them at once.
 */
class VMPFile {
  
  //======================================
  // Constructors

  public VMPFile() { clear(); }

  //======================================
  // Data

  public static final boolean debug = false;

  /**
   * dir is an absolute parent directory after a read or a write, or the dialog's directory after
   * loadVMPFile; both dir and filename become empty when a read fails.
   */
  String dir, filename, title;
  /**
   * Set only from a VMPNUM line, and written back only by writeVMP20.
   */
  int vmpnum;
  /**
   * A file older than 2.0 gives exactly one entry with zero geometry, while a 2.0 file gives one
   * entry per MAP line in file order.
   */
  MapInfo[] maps;
  TilesInfo tiles;
  PlayerInfo[] players;
  /**
   * In a 2.0 file ordinal comes from the file; older files number units 0, 1, 2… in the order they
   * are read.
   */
  UnitInfo[] units;
  LineInfo[] lines;
  RulerInfo[] rulers;
  /**
   * Raw DICE, LINE, TABLE, RULER, SNAP and ENCRYPT lines, kept in read order for writeVMP20 to
   * copy out verbatim.
   */
  String[] other;

  /**
   * Never null; it can be non-empty after a successful parse, which is the case for the 1.6–1.7
   * warning.
   */
  String errormsg;

  //======================================
  // Methods

  public void clear() {
    // Empty arrays rather than null let a failed parse leave maps, players, units and other with
    // length 0.
    dir = new String("");
    filename = new String("");

    title = new String("");
    vmpnum = 0;

    maps = new MapInfo[0];
    tiles = new TilesInfo();
    players = new PlayerInfo[0];
    units = new UnitInfo[0];
    lines = new LineInfo[0];
    rulers = new RulerInfo[0];
    other = new String[0];

    errormsg = new String("");
  }

  // Returns the error or warning message stored by last
  //  function call (i.e., parseVMPFile or readVMPFile).
  //  After this call, the message is cleared.
  //
  // Don't forget to check the return value of parseVMPFile
  //  and readVMPFile before assuming something went wrong!
  // Warning messages may unnecessarily confuse people.
  public String errorMsg() {
    String msg = new String(errormsg);
    // Clearing here means a second call with no parse in between returns an empty string.
    errormsg = new String("");
    return msg;
  }

  // Prompts the user for a file via FileDialog,
  //   and reads the file.
  public boolean loadVMPFile(Frame parent) {
    FileDialog fdiag = new FileDialog(parent, "Read VMPFile...",
                                      FileDialog.LOAD);
    if ((dir != null) && (dir.length() > 0))
      fdiag.setDirectory(dir);
    // An AWT FileDialog is modal, so this blocks until the user picks a file or cancels.
    fdiag.setVisible(true);
    String fdir = fdiag.getDirectory();
    String ffile = fdiag.getFile();
    // Cancelling returns false without touching the fields or errormsg.
    if (ffile == null) return false;
    if (readVMPFile((new File(fdir,ffile)).getPath())) {
      // This replaces the absolute directory that readVMPFile just stored with the dialog's own
      // directory string.
      dir = new String(fdir);
      filename = new String(ffile);
      return true;
    } else
      return false;
  }

  // Reads a Vector of strings from a file called filename
  //  and passes that through parseVMPFile.
  public boolean readVMPFile(String filename) {
    FileVecReader fvr = null;

    try { fvr = new FileVecReader(filename); }
    catch (FileNotFoundException e) {
      errormsg = new String("File not found: "+filename);
      return false;
    }

    Vector v=null;
    // parseVMPFile casts every element of this Vector to String.
    try { v = fvr.readVec(); }
    catch (FileNotFoundException e) {
      errormsg = new String("Error reading "+filename);
      return false;
    }
    catch (IOException e) {
      errormsg = new String("Error reading "+filename);
      return false;
    }

    fvr = null;

    // On failure parseVMPFile has already set errormsg, and that is left for the caller.
    if (parseVMPFile(v)) {
      File f = new File(filename);
      // A relative name such as "maps/a.vmp" resolves against the working directory, so dir always
      // ends up absolute.
      dir = new File(f.getAbsolutePath()).getParent();
      this.filename = new String( f.getName() );
      return true;
    } else {
      dir = new String("");
      this.filename = new String("");
      return false;
    }
  }

  // Reads the VMP File from the Vector passed.  Returns
  //  true for success, false for failure...
  //
  // After return, errormsg will contain error or warning
  //  messages       -- call errorMsg() to get them, cleared by that.
  public boolean parseVMPFile(Vector v) {
    boolean found_tiles = false;
    boolean found_map = false;
    float version = 0.0f;
    // Entries gather in these Vectors and become arrays only after every check passes, so a failed
    // parse leaves the arrays empty.
    Vector vmaps = new Vector(1,3);
    Vector vplayers = new Vector(1,3);
    Vector vunits = new Vector(10,10);
    Vector vother = new Vector(10,10);

    // This also clears errormsg and dir, while title, vmpnum and tiles may be set by lines read
    // before a later error returns false.
    clear();

    Enumeration e=v.elements();

    // Figure out the version first.  A VERSION of 2.0 or
    //  above only counts inside "BEGIN VMP FILE".
    boolean have_enclosure=false;
    // For example, "VERSION 2.0" before "BEGIN VMP FILE" is reset to 0 and the scan goes on, so a
    // later VERSION inside the enclosure can still count; "VERSION 1.5" is accepted anywhere and
    // ends the scan.
    while (e.hasMoreElements()) {
      String s = new String((String)e.nextElement());
      if (s.equals("BEGIN VMP FILE")) {
        if (have_enclosure) {
          errormsg = new String("Error: BEGIN VMP FILE appears twice"+
                                " before END VMP FILE");
          return false;
        }
        have_enclosure = true;
      } else if (s.equals("END VMP FILE")) {
        // If END comes before any accepted VERSION line, version stays 0 and the check below
        // fails.
        break;
      } else if ( (s.length() >=7) &&
                  (s.substring(0,7).equals("VERSION") ) ) {
        // The value follows "VERSION" and its separator; a line with no number there is refused.
        try { version = Float.valueOf(s.substring(7)).floatValue(); }
        catch (NumberFormatException x) {
          errormsg = new String("Error parsing VERSION");
          return false;
        }
        // 1.5, 1.6 and 1.7 pass, with a warning for the latter two, and 2.0 passes inside the
        // enclosure. A value such as 1.8, or 2.5 inside the enclosure, is refused.
        if ( (version >= 2.0f) && !have_enclosure ) version=0.0f;
        else if ( !( ( ( (version >= 1.5f) && (version <= 1.7f) ) ) ||
                     (version == 2.0f) ) ) {
          errormsg=new String("Unsupported VMP version "+String.valueOf(version)
                              +System.getProperty("line.separator")+
                              "Only versions 1.5-1.7, 2.0 are supported.");
          return false;
        }
        else {
          if ( (version >= 1.6f) && (version <= 1.7f) )
            errormsg = new String("Warning: Version 1.6-1.7 VMP files "+
                                  "only partially supported"+
                                  System.getProperty("line.separator")+"\"LINE\" and "+
                                  "some other tags are not supported.");
          break;
        }
      }
    }
    // This catches both a file with no VERSION line and one whose only 2.0 VERSION lay outside the
    // enclosure.
    if (version < 1.5f) {
      errormsg = new String("Couldn't figure out VMP version");
      return false;
    }

    // Actually read the file now.
    e=v.elements();

    // The first pass accepts 2.0 only after seeing BEGIN, so this loop leaves the enumeration just
    // past that line. For older versions reading starts from the very first line.
    if (version >= 2.0f) {
      boolean headFound = false;
      while( e.hasMoreElements() ) {
        String s = new String( (String)e.nextElement() );
        if ( s.equals("BEGIN VMP FILE") ) { headFound = true; break; }
      }
      if (!headFound) {
        errormsg = new String("Couldn't find BEGIN VMP FILE");
      }
    }

    // The same enumeration continues here, so for 2.0 the first line read is the one right after
    // BEGIN VMP FILE. A field that should be a number and isn't ends the read in the catch below.
    try { while (e.hasMoreElements()) {
      String s=new String( (String)e.nextElement() );
      String token[];

      // Lines after END VMP FILE are ignored, in any version.
      if (s.equals("END VMP FILE")) break;

      if (s.startsWith("#")) continue;

      token = Steege.splitSpaces(s);
      if (token.length == 0) continue;

      // VERSION was settled in the first pass, so here it is skipped.
      if ( token[0].equals("VERSION") ) continue;
      else if ( token[0].equals("VMPNUM") ) {
        if (token.length < 2) {
          errormsg = new String("Error parsing VMPNUM");
          return false;
        }
        // If the field is not a number, parseInt throws and control goes to the
        // NumberFormatException handler after the loop.
        vmpnum = Integer.parseInt(token[1]);
      }
      else if ( token[0].equals("TITLE") )
        title = new String(s.substring(Math.min(6, s.length())));
      else if ( token[0].equals("MAP") ) {
        if (version >= 2.0f) {
          // Needs the tag, number, x0, y0, width, height and filename; an eighth field, if
          // present, is the title. For example, "MAP 1 0 0 40 30 a.gif" gives map 1 of size 40×30
          // with an empty title.
          String tok[]=Steege.splitSpaces(s,8);
          if (tok.length < 7) {
            errormsg = new String("Error parsming MAP");
            return false;
          }
          MapInfo mi = new MapInfo();
          mi.number = Integer.parseInt(tok[1]);
          mi.x0 = Integer.parseInt(tok[2]);
          mi.y0 = Integer.parseInt(tok[3]);
          mi.width = Integer.parseInt(tok[4]);
          mi.height = Integer.parseInt(tok[5]);
          mi.filename = new String(tok[6]);
          if (tok.length > 7) mi.title=tok[7];
          else mi.title = new String("");
          vmaps.addElement(mi);
        } else {
          // An older MAP line has exactly five fields and only the fifth is used. "MAP 0 0 0
          // a.gif", the form writeVMP15 writes, gives filename and title "a.gif".
          if (token.length != 5) {
            errormsg = new String("Error parsing MAP");
            return false;
          }
          // A second MAP line in a file older than 2.0 fails the whole parse.
          if (vmaps.size() > 0) {
            errormsg = new String("Error: >1 Map for VMP<2.0");
            return false;
          }
          MapInfo mi = new MapInfo();
          mi.number = 0;
          mi.x0 = 0;
          mi.y0 = 0;
          mi.width = 0;
          mi.height = 0;
          mi.filename = new String(token[4]);
          mi.title = new String(token[4]);
          vmaps.addElement(mi);
        }
      } else if ( token[0].equals("TILES") ) {
        // A later TILES line overwrites an earlier one; at least one is required after the loop.
        if (token.length != 4) {
          errormsg = new String("Error parsing TILES.");
          return false;
        }
        tiles.rows = Integer.parseInt(token[1]);
        tiles.columns = Integer.parseInt(token[2]);
        tiles.filename = new String(token[3]);
        found_tiles = true;
      } else if ( token[0].equals("PLAYER") ) {
        // The four fields after the tag are the number, email, password and name, taken in that
        // order.
        String tok[]=Steege.splitSpaces(s,5);
        if (tok.length < 5) {
          errormsg = new String("Error parsing PLAYER");
          return false;
        }
        PlayerInfo pi = new PlayerInfo();
        pi.number = Integer.parseInt(tok[1]);
        pi.email = tok[2];
        pi.password = tok[3];
        pi.name = tok[4];
        vplayers.addElement(pi);
      } else if ( token[0].equals("UNIT") ) {
        if (version >= 2.0f) {
          // The fields after the tag are ordinal, top, left, map, index, owner and facing; a ninth
          // field, if present, is the comment.
          String tok[]=Steege.splitSpaces(s,9);
          if (tok.length < 8) {
            errormsg = new String("Error parsing UNIT");
            return false;
          }
          UnitInfo ui = new UnitInfo();
          ui.ordinal = Integer.parseInt(tok[1]);
          ui.top = Integer.parseInt(tok[2]);
          ui.left = Integer.parseInt(tok[3]);
          ui.map = Integer.parseInt(tok[4]);
          ui.index = Integer.parseInt(tok[5]);
          ui.owner = Integer.parseInt(tok[6]);
          ui.facing = Float.valueOf(tok[7]).floatValue();
          if (tok.length > 8) ui.comment = tok[8];
          else ui.comment = new String("");
          vunits.addElement(ui);
        } else {
          // tok[3] and tok[6] are skipped; these are the in_play and reserved columns that
          // writeVMP15 fills with 1 and 0. tok[5] is the owner and tok[7] the comment.
          String tok[]=Steege.splitSpaces(s,8);
          if (tok.length < 5) {
            errormsg = new String("Error parsing UNIT");
            return false;
          }
          UnitInfo ui = new UnitInfo();
          // The count of units read so far, which numbers them 0, 1, 2… in file order.
          ui.ordinal = vunits.size();
          ui.top = Integer.parseInt(tok[1]);
          ui.left = Integer.parseInt(tok[2]);
          ui.map = 0;
          ui.index = Integer.parseInt(tok[4]);
          if (tok.length > 5) ui.owner = Integer.parseInt(tok[5]);
          else ui.owner = 0;
          if (tok.length > 7) ui.comment = tok[7];
          else ui.comment = new String("");
          vunits.addElement(ui);
        }
      }
      // These tags are kept as raw lines and written back unchanged
      else if ( token[0].equals("DICE") || token[0].equals("LINE") ||
                token[0].equals("TABLE") || token[0].equals("RULER") ||
                token[0].equals("SNAP") || token[0].equals("ENCRYPT") )
        vother.addElement(new String(s));

    } } // while(e.hasMoreElements())
    catch (NumberFormatException x) {
      errormsg = new String("Error in VMP File, not a number: "+x.getMessage());
      return false;
    }

    // Both checks run only after the whole file has been read, so their order sets which error is
    // reported when both are missing.
    if (vmaps.size() < 1) {
      errormsg=new String("Error in VMP File, no MAP found.");
      return false;
    }
    if (!found_tiles) {
      errormsg=new String("Error in VMP file, no TILES found.");
      return false;
    }

    // copyInto fills the new array in Vector order, which keeps the file's order.
    maps = new MapInfo[vmaps.size()];
    vmaps.copyInto(maps);

    players = new PlayerInfo[vplayers.size()];
    vplayers.copyInto(players);

    units = new UnitInfo[vunits.size()];
    vunits.copyInto(units);

    other = new String[vother.size()];
    vother.copyInto(other);

    return true;
  }

  //
  // Older version -- requires exactly one map
  //
  public void writeVMP15( String filename ) throws Exception {
    int i;
    String o;

    // This check runs before the file is opened or dir and filename change.
    if (maps.length != 1)
      throw( new Exception("writeVMP15 Error: Must have exactly one map.") );

    File f = new File(filename);
    // dir and filename change before the file is opened, so they point at it even if FileWriter
    // throws.
    dir = new File(f.getAbsolutePath()).getParent();
    this.filename = f.getName();

    OutputStreamWriter fw = new FileWriter(f);
    // Autoflush acts only on println, printf and format, and this code uses print and write, so
    // the explicit flush further down is what pushes out the last buffered text.
    PrintWriter pw = new PrintWriter(fw,true);

    // Header
    pw.print("# V_MAP save file written by JV_Map "+JV_Map.jvmapversion);
    // CR and LF are written by hand so the line ending does not depend on the platform's line
    // separator.
    pw.write('\r'); pw.write('\n');
    pw.print("VERSION 1.5");
    pw.write('\r'); pw.write('\n');
    pw.print("# MAP step_size max_top max_left name");
    pw.write('\r'); pw.write('\n');
    // The five fields here match the older MAP rule in parseVMPFile, which reads only the name.
    pw.print("MAP 0 0 0 "+maps[0].filename);
    pw.write('\r'); pw.write('\n');
    pw.print("#");
    pw.write('\r'); pw.write('\n');
    pw.print("# TILES rows columns name");
    pw.write('\r'); pw.write('\n');
    pw.print("TILES "+String.valueOf(tiles.rows)+" "+
             String.valueOf(tiles.columns)+" "+tiles.filename+"");
    pw.write('\r'); pw.write('\n');
    pw.print("#");
    pw.write('\r'); pw.write('\n');
    pw.print("# STACKING has never been understood by JV_Map :)");
    pw.write('\r'); pw.write('\n');
    // parseVMPFile drops STACKING lines when reading, as it has no branch for them.
    pw.print("STACKING ON");
    pw.write('\r'); pw.write('\n');
    pw.print("#");
    pw.write('\r'); pw.write('\n');
    pw.print("# UNIT top left in_play bitmap_index owner reserved comment");
    pw.write('\r'); pw.write('\n');

    // Write out units
    for (i=0; i<units.length; i++) {
      String t,l,iplay,index,owner,reserved;

      t = new String(String.valueOf(units[i].top));
      while (t.length()<7) t += " ";
      l = new String(String.valueOf(units[i].left));
      while (l.length()<7) l += " ";
      // in_play is always 1 and reserved always 0, and parseVMPFile skips both on reading.
      iplay = new String(String.valueOf(1));
      while (iplay.length()<5) iplay += " ";
      index = new String(String.valueOf(units[i].index));
      while (index.length()<6) index += " ";
      owner = new String(String.valueOf(units[i].owner));
      while (owner.length()<5) owner += " ";
      reserved = new String(String.valueOf(0));
      while (reserved.length()<5) reserved += " ";

      // A null comment is left out, while an empty one still leaves the reserved column's padding
      // at the end of the line.
      if (units[i].comment!=null) {
        o = new String("UNIT "+t+l+iplay+index+owner+reserved+
                       units[i].comment);
      } else
        o = new String("UNIT "+t+l+iplay+index+owner+reserved);
      pw.print(o);
      pw.write('\r'); pw.write('\n');
    }

    // The flush throws when the last of the file can't be written. PrintWriter keeps an earlier
    // write error to itself: checkError tells of it, once the file is closed.
    fw.flush();
    boolean failed = pw.checkError();
    fw.close();
    if (failed) throw( new Exception("Error writing "+filename) );

  }


  //
  // Writes out a VMP 2.0 file
  //
  public void writeVMP20( String filename ) throws Exception {
    int i;

    File f = new File(filename);
    dir = new File(f.getAbsolutePath()).getParent();
    this.filename = f.getName();

    OutputStreamWriter fw = new FileWriter(f);
    PrintWriter pw = new PrintWriter(fw,true);

    // Header

    pw.print("BEGIN VMP FILE"); pw.write('\r'); pw.write('\n');
    pw.print("# VMP 2.0 file written by JV_Map "+JV_Map.jvmapversion);
    pw.write('\r'); pw.write('\n');

    pw.print("VERSION 2.0");
    pw.write('\r'); pw.write('\n');
    pw.print("VMPNUM "+String.valueOf(vmpnum));
    pw.write('\r'); pw.write('\n');
    // parseVMPFile reads the title from character six on, which is just after "TITLE ".
    pw.print("TITLE "+title);
    pw.write('\r'); pw.write('\n');

    // Write out maps
    for (i=0; i<maps.length; i++) {
      String o;
      o=new String("MAP "+String.valueOf(maps[i].number)+" ");
      o+=new String(String.valueOf(maps[i].x0)+" ");
      o+=new String(String.valueOf(maps[i].y0)+" ");
      o+=new String(String.valueOf(maps[i].width)+" ");
      o+=new String(String.valueOf(maps[i].height)+" ");
      o+=new String(maps[i].filename);
      // An empty title is left out, and parseVMPFile turns a missing title back into "".
      if ( (maps[i].title != null) && (maps[i].title.length() > 0) )
        o+=new String(" "+maps[i].title);
      pw.print(o);
      pw.write('\r'); pw.write('\n');
    }

    // Write out tiles
    String o="TILES "+String.valueOf(tiles.rows)+" "+
      String.valueOf(tiles.columns)+" "+tiles.filename;
    pw.print(o);
    pw.write('\r'); pw.write('\n');

    // Write out players
    for (i=0; i<players.length; i++) {
      o = new String("PLAYER "+String.valueOf(players[i].number)+" ");
      o += new String(players[i].email+" ");
      o += new String(players[i].password+" ");
      o += new String(players[i].name);
      pw.print(o);
      pw.write('\r'); pw.write('\n');
    }

    // Write out other stuff
    for (i=0; i<other.length; i++) {
      pw.print(other[i]);
      pw.write('\r'); pw.write('\n');
    }

    // Write out units
    for (i=0; i<units.length; i++) {
      o = new String("UNIT "+String.valueOf(units[i].ordinal)+" ");
      o += new String(String.valueOf(units[i].top)+" ");
      o += new String(String.valueOf(units[i].left)+" ");
      o += new String(String.valueOf(units[i].map)+" ");
      o += new String(String.valueOf(units[i].index)+" ");
      o += new String(String.valueOf(units[i].owner)+" ");
      // String.valueOf on a float gives text that Float.valueOf reads back; for example 90.0f is
      // written as "90.0".
      o += new String(String.valueOf(units[i].facing));
      if ( (units[i].comment != null) && (units[i].comment.length() > 0) )
        o += new String(" "+units[i].comment);
      pw.print(o);
      pw.write('\r'); pw.write('\n');
    }

      // END closes the enclosure that BEGIN opened; parseVMPFile stops reading here.
      pw.print("END VMP FILE");
      pw.write('\r'); pw.write('\n');

      // As in writeVMP15, the flush pushes out the buffered tail, and checkError reports any write
      // error the PrintWriter kept to itself.
      fw.flush();
      boolean failed = pw.checkError();
      fw.close();
      if (failed) throw( new Exception("Error writing "+filename) );

  }

}
