package unnamed;

import javax.microedition.lcdui.TextBox;

/**
 * Screen wrapping a native TextBox.
 */
public class TextBoxScreen extends DisplayableScreen {

    public TextBoxScreen(TextBox box) {
        displayable = box;
    }
}
