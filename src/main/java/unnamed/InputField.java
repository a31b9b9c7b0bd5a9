package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Header line of a Menu: icon and bold text on a grey bar; the contact list header and the
 * title line of a conversation.
 */
public class InputField extends Selectable {

    /** Title line with the menu's icon; flag makes it focusable. */
    public static InputField create(Menu menu, String text, boolean flag) {
        return create(menu, text, menu.icon, 0, flag);
    }

    /** Header line with an icon and a minimum height. */
    public static InputField create(Menu menu, String text, int icon, int height) {
        return create(menu, text, icon, height, false);
    }

    private static InputField create(Menu menu, String text, int icon, int height, boolean flag) {
        InputField f = new InputField();
        f.menu = menu;
        f.style = 1;
        f.icon = icon;
        f.minHeight = height;
        f.selectable = flag;
        f.text = text == null ? "" : text;
        return f;
    }

    /** Sets the text and whether the line can take the focus. */
    public void setText(String text, boolean flag) {
        selectable = flag;
        setText(text);
    }

    void paint(Graphics g, int x, int y, int w, boolean focus) {
        g.setColor(0xDDDDDD);
        g.fillRect(x, y, w, height(w));
        super.paint(g, x, y, w, focus);
    }
}
