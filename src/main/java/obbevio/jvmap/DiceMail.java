/*
 * Rolls dice set up in a form, shows the totals in a results dialog and, on request, mails them
 * over a plain SMTP connection. The constructor builds the form and prefills the recipients from
 * the players' addresses. Roll calls rollDice through actionPerformed; rollDice formats one line
 * per roll or description, opens DiceResults and, when the checkbox is set, hands the same lines
 * to mailResults. mailResults keeps a MailStatus dialog open while it talks to the server. The
 * static server, port and sender start from system properties and are rewritten from the form when
 * a results dialog's Close button is pressed, so later windows reuse them.
 */
package obbevio.jvmap;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

import obbevio.AreYouSure;
import obbevio.Steege;

class DiceMail extends Frame
    implements ActionListener {
    static final boolean debug = false ;

    /**
     * Shared by every DiceMail window: each constructor copies these into its text fields, and
     * DiceResults.cleanup copies the fields back.
     */
    public static String smtpserver = null;
    public static String smtpport = null;
    public static String email = null;

    /**
     * Unset properties fall back to an empty server, port 25 and an empty sender address.
     */
    static
    {
        smtpserver = System.getProperty( "obbevio.jvmap.smtpserver" );
        if ( smtpserver == null ) smtpserver = new String( "" );
        smtpport = System.getProperty( "obbevio.jvmap.smtpport" );
        if ( smtpport == null ) smtpport = new String( "25" );
        email = System.getProperty( "obbevio.jvmap.email" );
        if ( email == null ) email = new String( "" );
    }

    Button rollbutton;
    Button closebutton;
    private TextField smtpservertf;
    private TextField smtpporttf;
    private TextField emailtf;
    private TextField subjecttf;
    private TextField numdicetf;
    private TextField numsidestf;
    private TextField modifiertf;
    private TextField numrollstf;
    private TextArea whatfor;
    private TextArea recipients;
    private Checkbox doemail;

    /**
     * Non-modal progress dialog for mailResults; its OK button stays disabled until done() reports
     * success, and on failure mailResults closes it with cleanup() instead.
     */
    static class MailStatus extends Dialog
        implements ActionListener {
        private DiceMail owner;

        Label msg;
        Button okbutton;

        public MailStatus( DiceMail parent ) {
            super( parent, "Mail Status", false );
            owner = parent;

            msg = new Label( "Sending mail...." );
            add( "Center", msg );
            
            okbutton = new Button( "OK" );
            okbutton.addActionListener( this );
            okbutton.setEnabled( false );
            add( "South", okbutton );

            pack();

            Steege.centerDialog( this, parent );
            setVisible( true );
        }

        public void actionPerformed( ActionEvent e ) {
            cleanup();
        }

        public void cleanup() {
            setVisible( false );
            okbutton.removeActionListener( this );
            dispose();
        }

        public void done() {
            msg.setText( "Mail sent!" );
            okbutton.setEnabled( true );
        }
    }

    /**
     * Non-modal dialog listing the formatted result lines, one Label per line in a single-column
     * grid.
     */
    static class DiceResults extends Dialog
        implements ActionListener {
        private DiceMail owner;

        Button donebutton;

        public DiceResults( DiceMail parent, String[] results ) {
            super( parent, "Dice Results", false );

            owner = parent;

            Font titlefont = new Font( "SansSerif", Font.BOLD, 14 );

            Component dieres;
            
            dieres = new Label( "JV_Map Dice Results" );
            dieres.setFont( titlefont );
            add( "North", dieres );

            Container re = new Panel();
            re.setLayout( new GridLayout( results.length, 1 ) );
            int i;
            for ( i=0 ; i<results.length ; i++ )
                re.add( new Label( results[i] ) );
            add( "Center", re );

            donebutton = new Button( "Close" );
            donebutton.addActionListener( this );
            add( "South", donebutton );

            pack();

            // Centers over the parent by shifting the parent's corner by half the size difference:
            // a 400x300 parent and a 200x100 dialog give an offset of (100, 100).
            Point loc = parent.getLocation();
            Dimension pardim = parent.getSize();
            Dimension dim = getSize();
            loc.translate( ( pardim.width - dim.width ) / 2,
                           ( pardim.height - dim.height ) / 2 );
            setLocation( loc );

            setVisible( true );
        }

        public void actionPerformed( ActionEvent e ) {
            cleanup();
        }

        public void cleanup() {
            setVisible( false );
            // Besides closing, this saves the SMTP server, port and sender typed in the owner's
            // form into the shared static fields, so the next DiceMail starts with them.
            owner.smtpserver = owner.smtpservertf.getText();
            owner.smtpport = owner.smtpporttf.getText();
            owner.email = owner.emailtf.getText();
            donebutton.removeActionListener( this );
            dispose();
        }
    }

    /**
     * Builds three stacked areas: the dice fields and the per-roll description box at the top, the
     * mail settings and recipients in the middle, and the Roll and Close buttons at the bottom.
     * Every element of players must be a PlayerInfo, or the cast below throws.
     */
    public DiceMail( Vector players ) {
        super( "JV_Map Dice" );

        Container mainpane = new Panel();
        mainpane.setLayout( new BorderLayout() );
        add( "North", mainpane );
        Container topsec = new Panel();
        topsec.add( new Label( "Dice/Roll:" ) );
        numdicetf = new TextField( "1",4 );
        topsec.add( numdicetf );
        topsec.add( new Label( "Sides/Die:" ) );
        numsidestf = new TextField( "6",4 );
        topsec.add( numsidestf );
        topsec.add( new Label( "Modifier:" ) );
        modifiertf = new TextField( "0",4 );
        topsec.add( modifiertf );
        topsec.add( new Label( "Total # Rolls:" ) );
        numrollstf = new TextField( "1",4 );
        topsec.add( numrollstf );
        mainpane.add( "North", topsec );
        mainpane.add( "Center", new Label( "Indicate what these are for, one line per roll:" ) );
        whatfor = new TextArea( 10,60 );
        mainpane.add( "South", whatfor );

        Container cs = new Panel();
        cs.setLayout( new BorderLayout() );
        add( "Center", cs );
        Container emailsec = new Panel();
        cs.add( "North", emailsec );
        doemail = new Checkbox( "E-mail roll results?", false );
        emailsec.add( "North", doemail );
        
        Container bs = new Panel();
        bs.setLayout( new GridLayout( 4, 1 ) );
        cs.add( "Center", bs );

        Container b = new Panel();
        b.setLayout( new BorderLayout() );
        b.add( "West", new Label( "SMTP Server:" ) );
        // Starts from the shared static value, so settings saved by an earlier results dialog
        // reappear here.
        smtpservertf = new TextField( DiceMail.smtpserver );
        b.add( "Center", smtpservertf );
        bs.add( b );

        b = new Panel();
        b.setLayout( new BorderLayout() );
        b.add( "West", new Label( "SMTP Port:" ) );
        smtpporttf = new TextField( DiceMail.smtpport );
        b.add( "Center", smtpporttf );
        bs.add( b );

        b = new Panel();
        b.setLayout( new BorderLayout() );
        b.add( "West", new Label( "Your E-mail:" ) );
        emailtf = new TextField( DiceMail.email );
        b.add( "Center", emailtf );
        bs.add( b );
        
        b = new Panel();
        b.setLayout( new BorderLayout() );
        b.add( "West", new Label( "Subject:" ) );
        subjecttf = new TextField( "JV_Map Dice" );
        b.add( "Center", subjecttf );
        bs.add( b );

        b = new Panel();
        b.setLayout( new BorderLayout() );
        b.add( "North", new Label( "Recepients (one per line):" ) );
        recipients = new TextArea( 5, 40 );
        recipients.setText( "" );
        int i;
        // Each player's address goes on its own line, ending with the platform line separator;
        // mailResults later splits this text back into one recipient per line.
        for ( i=0 ; i<players.size() ; i++ ) {
            PlayerInfo pi = (PlayerInfo)players.elementAt( i );
            recipients.append( pi.email );
            recipients.append( System.getProperty( "line.separator" ) );
        }
        b.add( "Center", recipients );
        cs.add( "South", b );

        Container buttons = new Panel();
        buttons.setLayout( new BorderLayout() );
        add( "South", buttons );
        // actionPerformed compares these action commands, not the button labels, so the labels can
        // change without touching the dispatch.
        rollbutton = new Button( "Roll 'Em" );
        rollbutton.setActionCommand( "Roll" );
        rollbutton.addActionListener( this );
        buttons.add( "West", rollbutton );
        closebutton = new Button( "Close" );
        closebutton.setActionCommand( "Close" );
        closebutton.addActionListener( this );
        buttons.add( "East", closebutton );
        
        pack();
        setVisible( true );
    }

    /**
     * Hides and disposes the window after detaching it from both buttons; the Close button leads
     * here.
     */
    public void cleanup() {
        setVisible( false );
        rollbutton.removeActionListener( this );
        closebutton.removeActionListener( this );
        dispose();
    }

    public void actionPerformed( ActionEvent e ) {
        String command = e.getActionCommand();

        if ( command.equals( "Roll" ) ) {
            // A dice field that holds no usable number is shown, and nothing is rolled.
            try { rollDice(); }
            catch ( IllegalArgumentException ex ) {
                String[] mess = { "Error in the dice fields:", ex.getMessage() };
                String[] buttons = { "OK" };
                new AreYouSure( this, "Dice Error", mess, buttons );
            }
        }
        else if ( command.equals( "Close" ) ) {
            cleanup();
        }
    }

    /**
     * Rolls numrolls totals of numdice dice with numsides sides, each total starting at the
     * modifier, then shows them and optionally mails them. A field that holds no number, fewer
     * than 1 side or fewer than 0 rolls throws IllegalArgumentException before anything is rolled.
     */
    public void rollDice() {
        Random rng = new Random();

        // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, so a
        // non-numeric field reaches the same catch in actionPerformed as the range check below.
        int numrolls = Integer.parseInt( numrollstf.getText() );
        int numdice = Integer.parseInt( numdicetf.getText() );
        int numsides = Integer.parseInt( numsidestf.getText() );
        int mod = Integer.parseInt( modifiertf.getText() );
        if ( ( numsides < 1 ) || ( numrolls < 0 ) )
            throw new IllegalArgumentException( "Sides/Die must be 1 or more, Total # Rolls 0 or more" );

        // With zero rolls the array is empty, and only description lines, if any, are produced.
        int[] rolls = new int[numrolls];
        int iroll,idice;

        float roll;
        
        for ( iroll=0 ; iroll<numrolls ; iroll++ ) {
            // Each total starts at the modifier and gains one value per die, so 2d6 with modifier
            // 3 ranges from 5 to 15.
            rolls[iroll] = mod;
            for ( idice=0 ; idice<numdice ; idice++ ) {
                roll = 0;
                // nextFloat is in [0,1), so floor(nextFloat * numsides) + 1 normally lands in
                // 1..numsides; the loop redraws any value outside that range, which float rounding
                // of the product can produce.
                while ( ( roll < 1 ) || ( roll > numsides ) )
                    roll = (int)Math.floor( rng.nextFloat() * numsides )
                        + 1;
                rolls[iroll] += (int)roll;
            }
        }

        String[] whatforlines = Steege.splitLines( whatfor.getText() );
        String[] res;

        // The list is as long as the longer of the rolls and the description lines: extra
        // descriptions get a blank roll column, and extra rolls get no description.
        if ( numrolls > whatforlines.length )
            res = new String[numrolls];
        else
            res = new String[whatforlines.length];
        // Builds a label such as "2d6+3= " or "2d6-1= "; a negative modifier already carries its
        // minus sign, and a zero modifier adds nothing, giving "2d6= ".
        String rollStr = String.valueOf( numdice ) + "d" + String.valueOf( numsides );
        if ( mod < 0 ) rollStr += String.valueOf( mod );
        else if ( mod > 0 ) rollStr += "+" + String.valueOf( mod );
        rollStr += "= ";

        // Width of the result column, sized for the largest possible total
        int padlen = String.valueOf( numdice * numsides + mod ).length() + rollStr.length() + 2;
        // cover becomes padlen spaces, built by doubling and then trimming: for 2d6+3, padlen is 2
        // + 7 + 2 = 11, so the string grows 1, 2, 4, 8, 16 and is cut to 11.
        String cover = " ";
        while ( cover.length() < padlen ) cover += cover;
        cover = cover.substring( 0, padlen );

        int i;
        for ( i=0 ; i<res.length ; i++ ) {
            String r = "";
            if ( i < numrolls ) {
                // A roll line is padded to padlen before ": ", and a line without a roll uses
                // cover instead, so every colon falls in the same column: "2d6+3= 9" becomes
                // "2d6+3= 9   : " followed by its description.
                r = rollStr + String.valueOf( rolls[i] );
                int j;
                for ( j=r.length() ; j<padlen ; j++ ) r += " ";
                r += ": ";
            } else r = cover + ": ";
            if ( i < whatforlines.length )
                r += whatforlines[i];
            res[i] = new String( r );
        }

        // The results dialog opens before any mail is sent, and mailResults receives exactly the
        // lines it shows.
        new DiceResults( this, res );

        if ( doemail.getState() ) mailResults( res );
    }


    // This is done dumb.  It just sends SMTP commands and waits for OK's
    public void mailResults( String[] results ) {
        String myhost = null;
        InetAddress destIA = null;
        MailStatus status = null;
        Socket sock = null;
        
        try
        {
            // The local host name is needed for HELO and the server address for the socket; if
            // either lookup fails, an error dialog is shown and nothing is sent, before any status
            // dialog opens.
            myhost = InetAddress.getLocalHost().getHostName();
            destIA = InetAddress.getByName( smtpservertf.getText() );
        }
        catch (UnknownHostException e)
        {
            String[] mess = { "Error sending mail, unknown host:",
                              "" };
            String[] buttons = { "Fail" };
            mess[1] = e.getMessage();
            new AreYouSure( this, "Mail Error", mess, buttons );
            return;
        }

        try {
            // From here any failure, including a non-numeric port, an unexpected reply code or a
            // socket error, lands in the single catch below, which closes the status dialog.
            status = new MailStatus( this );

            sock = new Socket( destIA,
                               Integer.parseInt( smtpporttf.getText() ) );
            OutputStream os = sock.getOutputStream();
            PrintWriter out = new PrintWriter( os, true ) {
                    // SMTP lines end in CR LF, whatever the platform's line separator.
                    public void println() { print( "\r\n" ); flush(); }
                };
            InputStream is = sock.getInputStream();
            InputStreamReader isr = new InputStreamReader( is );
            BufferedReader in = new BufferedReader( isr );

            String[] rcpt = Steege.splitLines( recipients.getText() );
            // Each step reads a whole reply and compares its three-digit code with the one that
            // step requires: 220 for the greeting, 250 after HELO, MAIL and each RCPT, 354 after
            // DATA and 250 after the final dot. Any other code throws with the server's reply line
            // as the message.
            String res = readReply( in );
            if (!res.substring(0,3).equals("220")) throw new Exception(res);
            
            out.println( "HELO " + myhost );
            res = readReply( in );
            if (!res.substring(0,3).equals("250")) throw new Exception(res);

            out.println( "MAIL From: " + emailtf.getText() );
            res = readReply( in );
            if (!res.substring(0,3).equals("250")) throw new Exception(res);

            // Blank recipient lines are skipped here and in the To header below.
            for ( int i=0; i<rcpt.length; i++ )
            {
                if ( rcpt[i].length() > 0 )
                {
                    out.println( "RCPT To: " + rcpt[i] );
                    res = readReply( in );
                    if (!res.substring(0,3).equals("250")) throw new Exception(res);
                }
            }

            out.println( "DATA" );
            res = readReply( in );
            if (!res.substring(0,3).equals("354")) throw new Exception(res);

            // The To header joins the non-empty recipients with commas, so three non-empty lines
            // give three addresses separated by two commas.
            String sendto = "To: ";
            boolean first = true;
            for ( int i=0; i<rcpt.length; i++ )
            {
                if ( rcpt[i].length() > 0 )
                {
                    if ( first ) first = false;
                    else sendto += ",";
                    sendto += rcpt[i];
                }
            }
            out.println( sendto );
            out.println( "Subject: " + subjecttf.getText() );
            // The empty line separates the headers from the message body.
            out.println( "" );
            out.println( "Die roll results from JV_Map:" );
            out.println( "-----------------------------" );
            for ( int i=0; i<results.length; i++ )
            {
                out.println ( results[i] );
            }
            // A line holding only a dot ends the message data, and the server answers it with the
            // reply read next.
            out.println( "." );
            res = readReply( in );
            if (!res.substring(0,3).equals("250")) throw new Exception(res);

            // On success the streams are closed before the socket; on failure the catch closes
            // only the socket.
            out.close();
            os.close();
            in.close();
            isr.close();
            is.close();
            sock.close();
        }
        catch (Exception e) {
            status.cleanup();
            // Close errors are ignored here so that the failure that led into this catch is the
            // one reported.
            try { if ( sock != null ) sock.close(); } catch ( IOException x ) {}
            String[] mess = { "Error while sending mail: ",
                              "" };
            String[] buttons = { "Fail" };
            mess[1] = e.getMessage();
            new AreYouSure( this, "Mail Error", mess, buttons );
            return;
        }

        // Reached only when every reply matched; this enables the status dialog's OK button.
        status.done();
    }

    /**
     * Reads one SMTP reply and returns its last line: a reply of several lines has a '-' after the
     * code on every line but the last, as in "220-hello" then "220 ready".
     */
    static String readReply( BufferedReader in ) throws IOException {
        String res = in.readLine();
        // A line of three characters or fewer, or one without a dash after the code, ends the
        // reply; null at end of stream is returned as is.
        while ( ( res != null ) && ( res.length() > 3 ) && ( res.charAt( 3 ) == '-' ) )
            res = in.readLine();
        return res;
    }


}
