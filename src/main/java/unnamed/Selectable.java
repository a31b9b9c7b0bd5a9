package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item of a Menu, painted as a row: check mark, icon, wrapped text and a count badge.
 * kind marks link items: 10 web, 11 phone, 12 mail, 13 none.
 */
public class Selectable {

    public String id;
    public String value;
    public int kind;
    public int type;
    /** Focus stops on the item. */
    public boolean selectable;
    /** Bits: 1 bold (header font), 2 centred, 4 indented. */
    public int style;
    /** Image id, or -1. */
    public int icon = -1;

    Menu menu;
    String text = "";
    /** Frame of the icon image, which holds frames equal frames side by side. */
    int frame, frames = 1;
    /** Count shown at the right when above 0. */
    int badge = -1;
    /** 0 none, 1 radio mark, 2 check box. */
    int mark;
    boolean checked, running;
    int minHeight;
    private String[] lines;
    private int linesWidth;

    public String getText() {
        return text;
    }

    public void setText(String s) {
        text = s == null ? "" : s;
        lines = null;
        menu.changed(false);
    }

    /** Text shown in the row. */
    String rowText() {
        return text;
    }

    Font font() {
        return Menu.font((style & 1) != 0 ? Prefs.getHeaderFont() : Prefs.getFont());
    }

    Image image() {
        return icon < 0 ? null : AppResources.getImage(icon);
    }

    /** Width left of the text: margin, mark and icon. */
    private int left(Image im) {
        return ((style & 4) != 0 ? 10 : 2) + (mark != 0 ? 14 : 0) + (im == null ? 0 : im.getWidth() / frames + 2);
    }

    private int badgeWidth(Font f) {
        return badge > 0 ? f.stringWidth(String.valueOf(badge)) + 6 : 0;
    }

    private String[] lines(int w) {
        Font f = font();
        int tw = w - left(image()) - badgeWidth(f) - 2;
        if (lines == null || linesWidth != tw) {
            linesWidth = tw;
            lines = Menu.wrap(f, rowText(), tw);
        }
        return lines;
    }

    int rowHeight(int w) {
        Image im = image();
        return Math.max(minHeight, Math.max(im == null ? 0 : im.getHeight(), lines(w).length * font().getHeight()) + 2);
    }

    int height(int w) {
        return rowHeight(w);
    }

    /** Offset and height of the focused part of the item. */
    int selY(int w) {
        return 0;
    }

    int selH(int w) {
        return height(w);
    }

    /** Moves the selection inside the item; false when it leaves the item. */
    boolean move(int d) {
        return false;
    }

    /** Focus arrives from above (d 1) or below (d -1). */
    void enter(int d) {
    }

    /** Fire key on the item; false if the item has no own action. */
    boolean fire() {
        return false;
    }

    void paint(Graphics g, int x, int y, int w, boolean focus) {
        int h = rowHeight(w), r = x + w;
        Font f = font();
        Image im = image();
        String[] ls = lines(w);
        int fh = f.getHeight();
        if (focus) {
            g.setColor(0x2050A0);
            g.fillRect(x, y, w, h);
        }
        g.setColor(focus ? 0xFFFFFF : 0);
        g.setFont(f);
        int fw = im == null ? 0 : im.getWidth() / frames;
        x += (style & 4) != 0 ? 10 : 2;
        if ((style & 2) != 0) {
            int cw = 0;
            for (int i = 0; i < ls.length; i++) {
                cw = Math.max(cw, f.stringWidth(ls[i]));
            }
            cw += (mark != 0 ? 14 : 0) + (im == null ? 0 : fw + 2);
            x += Math.max(0, (r - x - cw) / 2);
        }
        if (mark != 0) {
            int my = y + (h - 10) / 2;
            if (mark == 1) {
                g.drawArc(x, my, 10, 10, 0, 360);
                if (checked) {
                    g.fillArc(x + 3, my + 3, 5, 5, 0, 360);
                }
            } else {
                g.drawRect(x, my, 10, 10);
                if (checked) {
                    g.fillRect(x + 3, my + 3, 5, 5);
                }
            }
            x += 14;
        }
        if (im != null) {
            g.drawRegion(im, frame * fw, 0, fw, im.getHeight(), 0, x, y + (h - im.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            x += fw + 2;
        }
        int ty = y + (h - ls.length * fh) / 2;
        for (int i = 0; i < ls.length; i++, ty += fh) {
            g.drawString(ls[i], x, ty, Graphics.TOP | Graphics.LEFT);
        }
        if (badge > 0) {
            String b = String.valueOf(badge);
            int bw = badgeWidth(f) - 2;
            g.fillRoundRect(r - bw - 2, y + (h - fh) / 2, bw, fh, 6, 6);
            g.setColor(focus ? 0x2050A0 : 0xFFFFFF);
            g.drawString(b, r - bw + 1, y + (h - fh) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
