/*
 * Shows a modal AWT dialog with one label per message line and one button per option, centred over
 * a given component, and records which button was pressed. The constructor builds the dialog and
 * shows it. Because the dialog is modal, show() blocks until actionPerformed hides it, so when the
 * constructor returns, result holds the chosen option's text. The last option sits alone on the
 * right and the others share a row on the left.
 */
package obbevio;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AreYouSure implements ActionListener {
    /**
     * Action command of the pressed button, which equals its option label; null until a button is
     * pressed.
     */
    public String result;
    Dialog dlg;
    Frame frm;
    /**
     * Kept so that actionPerformed can detach this listener from every button.
     */
    Button[] buttonstoclear;

    public AreYouSure( Component base,       // The component relative to which it will be centered
		       String title, 	     // The title of the dialog
		       String[] message,     // The text of the message, each line in one label
		       String[] options      // In order, left to right, the options of buttons
		       ) {
	int i;
	Point pt;
	Dimension dim;
	Dimension dlgdim;

	frm = Steege.getTopParent( base );
	buttonstoclear = new Button[ options.length ] ;

	dlg = new Dialog( frm, title, true );

	GridLayout g = new GridLayout( message.length, 1 );
	Container labels = new Panel();
	labels.setLayout( g );
	
	for ( i=0 ; i < message.length ; i++ ) {
	    Container lbl = new Panel();
	    labels.add( lbl );
	    lbl.add( new Label( message[i] ) );
	}
	dlg.add( "North", labels );
	
	Container buttons = new Panel();
	// Every option except the last goes on the left, so with a single option this loop adds
	// nothing; options must hold at least one entry.
	for ( i=0 ; i<options.length-1 ; i++ ) {
	    Button button = new Button( options[i] );
	    button.setActionCommand( options[i] );
	    button.addActionListener( this );
	    buttons.add( button );
	    buttonstoclear[i] = button;
	}
	dlg.add( "West", buttons );
	
	Container lastbutton = new Panel();
	Button button = new Button( options[ options.length-1 ] );
	button.setActionCommand( options[ options.length-1 ] );
	button.addActionListener( this );
	lastbutton.add( button );
	buttonstoclear[ options.length-1 ] = button;
	dlg.add( "East", lastbutton );
	
	dlg.pack();

	pt = base.getLocation();
	dim = base.getSize();
	dlgdim = dlg.getSize();
	// Example: a 400x300 base at (100,50) and a 200x100 dialog give an offset of (100,100), which
	// places the dialog at (200,150).
	pt.translate( (dim.width-dlgdim.width)/2, (dim.height-dlgdim.height)/2 );
	dlg.setLocation( pt );
	dlg.show();
    }

    public void actionPerformed( ActionEvent e ) {
	String command;
	int i;

	command = e.getActionCommand();
	// Stored before hiding, because hiding ends the blocking show() in the constructor.
	result = new String( command );

	dlg.hide();
	dlg.dispose();
	for ( i=0 ; i<buttonstoclear.length ; i++ )
	    buttonstoclear[i].removeActionListener( this );
	dlg.removeAll();
    }

    public static void main( String[] args ) {
	Frame frame = new Frame();

	frame.show();

	String[] options = new String[2];
	options[0] = "Dude";
	options[1] = "Steege";

	new AreYouSure( frame, "AreYouSure", args, options );
	System.exit(0);
    }
}
