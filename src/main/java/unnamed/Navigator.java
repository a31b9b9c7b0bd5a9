/*
 * Keeps the single Display and one shared MainCanvas behind static methods, created lazily from
 * the MIDlet passed to setMidlet. Screens are switched through show, which either hands a native
 * displayable to the display or puts the screen on the canvas. The width and canvas getters also
 * trigger the lazy setup.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Navigator {

    private static boolean initialized = false;
    private static MIDlet midlet;

    private static MainCanvas canvas;
    private static Display display;

    /**
     * Null clears the display. A DisplayableScreen is shown natively with the canvas screen
     * detached; any other screen is drawn on the shared canvas. Nothing happens until initialized.
     * One thread at a time, so the canvas's screen and the displayable shown change together.
     */
    public static synchronized final void show(Screen screen) {
        if (ensureInitialized()) {
            if (screen == null) {
                setDisplayable( null );
            } else if (screen instanceof DisplayableScreen) {
                canvas.setScreen( null );
                Displayable displayable = ((DisplayableScreen) screen).displayable;
                setDisplayable( displayable );
            } else {
                canvas.setScreen( screen );
                setDisplayable( canvas );
                canvas.repaint();
            }
        }
    }

    /**
     * Returns false for a screen shown as a native displayable, since show detaches the canvas's
     * screen in that case.
     */
    public static final boolean isShown(Screen screen) {
        return initialized && canvas.screen == screen && canvas.isShown();
    }

    public static final void setMidlet(MIDlet midlet) {
        Navigator.midlet = midlet;
    }

    /**
     * Returns -1 while the display cannot be set up.
     */
    public static final int getScreenWidth() {
        if (ensureInitialized()) {
            return canvas.getWidth();
        }
        return -1;

    }

    public static final Canvas getCanvas() {
        if (ensureInitialized()) {
            return canvas;
        }
        return null;

    }

    private static void setDisplayable(Displayable drawable) {
        display.setCurrent( drawable );
    }

    /**
     * setMidlet must run first, because the lock is taken on the MIDlet object. The check is
     * repeated inside the lock so that only one thread creates the canvas.
     */
    private static boolean ensureInitialized() {
        if (!initialized) {
            synchronized (midlet) {
                if (!initialized) {
                    display = Display.getDisplay(midlet);

                    if ((midlet != null) && (display != null)) {
                        canvas = new MainCanvas();
                        initialized = true;
                    }
                }
            }
        }

        return initialized;

    }

}
