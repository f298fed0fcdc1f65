/*
 * Drives the dice window opened from the main window's Tools menu: a roll shows its results, bad
 * fields show an error instead, and with mail turned on the results go by SMTP to each address in
 * the recipients field. A local Wiser server takes the mail behind a relay that adds an extra
 * greeting line, so the sender has to read a greeting of two lines. Each test opens the test game
 * through open(), and close() releases that game and the dice window afterwards.
 */
package obbevio.jvmap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.server.SMTPServer;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

class DiceMailTest {
    @TempDir File dir;
    JV_Map jv;
    Window dice;

    @AfterEach
    void close() throws Exception {
        Gui.close( jv );
        Gui.edt( () -> dice.dispose() );
    }

    /** The dice window from the main window's Tools menu, with a game open; fields in window order. */
    List<Component> open() throws Exception {
        jv = Gui.open( dir );
        Gui.choose( jv.getMenuBar().getMenu( 1 ), "Roll Dice..." );
        dice = Gui.waitWindow( "JV_Map Dice" );
        List<Component> f = Gui.all( dice, c -> c instanceof TextComponent || c instanceof Checkbox );
        // With these values each result line reads 2d6+1 and carries one line of the fifth field,
        // Attack and then Defence.
        String[] values = { "2", "6", "1", "2", "Attack\nDefence" };
        for ( int i = 0 ; i < values.length ; i++ ) ( (TextComponent)f.get( i ) ).setText( values[i] );
        return f;
    }

    @Test
    void rollsGiveTheResultsDialog() throws Exception {
        open();
        // The roll opens a modal Dice Results dialog with three labels, the two rolls on the
        // second and third.
        Gui.answer( "JV_Map Dice", "Roll 'Em" );
        List<String> lines = Gui.answer( "Dice Results", "Close" );
        assertEquals( 3, lines.size() );
        String[] what = { "Attack", "Defence" };
        for ( int i = 0 ; i < 2 ; i++ ) {
            Matcher m = Pattern.compile( "2d6\\+1= (\\d+) *: " + what[i] ).matcher( lines.get( i + 1 ) );
            assertTrue( m.matches(), lines.get( i + 1 ) );
            // The colon sits at index 11 whatever the total's number of digits, so results line
            // up.
            assertEquals( 11, lines.get( i + 1 ).indexOf( ": " ) );
            int total = Integer.parseInt( m.group( 1 ) );
            // Two dice of 6 plus 1 give at least 1+1+1 = 3 and at most 6+6+1 = 13.
            assertTrue( total >= 3 && total <= 13, lines.get( i + 1 ) );
        }
    }

    @Test
    void badDiceFieldsShowTheirErrorAndRollNothing() throws Exception {
        List<Component> f = open();
        ( (TextComponent)f.get( 0 ) ).setText( "" );
        // An empty first field fails the number parse, and its exception message is shown as the
        // second line.
        Gui.answer( "JV_Map Dice", "Roll 'Em" );
        assertEquals( List.of( "Error in the dice fields:", "For input string: \"\"" ), Gui.answer( "Dice Error", "OK" ) );
        ( (TextComponent)f.get( 0 ) ).setText( "1" );
        ( (TextComponent)f.get( 1 ) ).setText( "0" );
        // Sides of 0 fails the range check instead of the parse.
        Gui.answer( "JV_Map Dice", "Roll 'Em" );
        assertEquals( "Sides/Die must be 1 or more, Total # Rolls 0 or more", Gui.answer( "Dice Error", "OK" ).get( 1 ) );
        // Neither error led to a roll.
        assertNull( Gui.showing( "Dice Results" ) );
    }

    /** Passes each connection on to port, with a first greeting line before the server's own. */
    static ServerSocket relay( int port ) throws IOException {
        // Port 0 takes any free port on the loopback address.
        ServerSocket ss = new ServerSocket( 0, 5, InetAddress.getByName( "127.0.0.1" ) );
        new Thread( () -> {
            try {
                // The loop ends when accept throws, which closing ss in the test's finally brings
                // about.
                while ( true ) {
                    Socket c = ss.accept(), s = new Socket( "127.0.0.1", port );
                    // A 220- line is a continuation of the greeting, so the client gets it before
                    // the server's own final 220 line.
                    c.getOutputStream().write( "220-relay.example\r\n".getBytes() );
                    pipe( c, s );
                    pipe( s, c );
                }
            } catch ( IOException e ) {}
        } ).start();
        return ss;
    }

    static void pipe( Socket from, Socket to ) {
        new Thread( () -> {
            // Copies one direction until end of stream, then closes the other socket so its far
            // side sees the end too.
            try { from.getInputStream().transferTo( to.getOutputStream() ); to.close(); } catch ( IOException e ) {}
        } ).start();
    }

    @Test
    void mailsTheResultsToEveryRecipientThroughAGreetingOfTwoLines() throws Exception {
        // Recipients starting with nobody are refused; the second roll relies on this to get an
        // error.
        Wiser wiser = Wiser.accepter( ( from, to ) -> !to.startsWith( "nobody" ) )
            .server( SMTPServer.port( 0 ).bindAddress( InetAddress.getByName( "127.0.0.1" ) ) );
        wiser.start();
        // The dice window is pointed at the relay's port, not Wiser's.
        ServerSocket relay = relay( wiser.getServer().getPortAllocated() );
        try {
            List<Component> f = open();
            // The recipients field starts with the game's player addresses, one per line.
            assertEquals( "a@example.com\nb@example.com\n", ( (TextComponent)f.get( 10 ) ).getText() );
            ( (Checkbox)f.get( 5 ) ).setState( true );
            ( (TextComponent)f.get( 6 ) ).setText( "127.0.0.1" );
            ( (TextComponent)f.get( 7 ) ).setText( String.valueOf( relay.getLocalPort() ) );
            ( (TextComponent)f.get( 8 ) ).setText( "me@example.com" );
            Gui.answer( "JV_Map Dice", "Roll 'Em" );
            Label status = (Label)Gui.all( Gui.waitWindow( "Mail Status" ), c -> c instanceof Label ).get( 0 );
            // Waits up to 200 tries of 50 ms for the status to report success.
            for ( int i = 0 ; i < 200 && !status.getText().equals( "Mail sent!" ) ; i++ ) Thread.sleep( 50 );
            assertEquals( "Mail sent!", status.getText() );
            List<String> lines = Gui.answer( "Dice Results", "Close" );
            Gui.answer( "Mail Status", "OK" );
            // One message per recipient, in the order of the field.
            assertEquals( 2, wiser.getMessages().size() );
            for ( WiserMessage m : wiser.getMessages() ) {
                assertEquals( "me@example.com", m.getEnvelopeSender() );
                String body = new String( m.getData() );
                assertTrue( body.contains( "\r\nSubject: JV_Map Dice\r\n" ), body );
                // The body holds both result lines with CRLF endings.
                assertTrue( body.contains( lines.get( 1 ) + "\r\n" + lines.get( 2 ) + "\r\n" ), body );
            }
            assertEquals( "a@example.com", wiser.getMessages().get( 0 ).getEnvelopeReceiver() );
            assertEquals( "b@example.com", wiser.getMessages().get( 1 ).getEnvelopeReceiver() );

            ( (TextComponent)f.get( 10 ) ).setText( "a@example.com\nnobody@example.com\n" );
            Gui.answer( "JV_Map Dice", "Roll 'Em" );
            // A refused recipient brings up Mail Error with the server's 553 reply; Wiser gets
            // nothing new, and no Mail Status window stays up.
            List<String> error = Gui.answer( "Mail Error", "Fail" );
            assertEquals( "Error while sending mail: ", error.get( 0 ) );
            assertTrue( error.get( 1 ).startsWith( "553 " ), error.get( 1 ) );
            assertEquals( 2, wiser.getMessages().size() );
            assertNull( Gui.showing( "Mail Status" ) );
        } finally {
            relay.close();
            wiser.stop();
        }
    }
}
