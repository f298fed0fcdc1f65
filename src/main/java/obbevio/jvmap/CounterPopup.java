/*
 * Popup menu that remembers which Counter it was opened for, so its handler knows which counter to
 * act on.
 */
package obbevio.jvmap;

import java.awt.PopupMenu;

class CounterPopup extends PopupMenu
{
    private static final boolean debug = false;
    public Counter c=null;

    public CounterPopup() {
	super();
    }

    public Counter counter() { return c; }
    public void setCounter(Counter _c) { c=_c; }

    protected void finalize() {
	if ( debug ) System.err.print("...in CounterPopup finalizer\n");
    }
    
}
