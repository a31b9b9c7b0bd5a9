package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Screen wrapping a native Displayable; Navigator shows it directly.
 */
public class DisplayableScreen extends Screen {

    public Displayable displayable;
}
