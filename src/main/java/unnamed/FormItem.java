package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.*;

/**
 * Item of a Menu. Types: 0 text line, 1 progress bar, 2 text input, 3 choice group,
 * 4 group of entries (opens and closes on the fire key), 5 entry, 6 icon, 7 image/gauge.
 * Groups keep their children ordered by sort key; a choice group's children are its options.
 */
public class FormItem extends Selectable implements CommandListener {

    public String sortKey;
    public int maxSize;

    /** Label of an input. */
    String label;
    /** Icon of an open group. */
    int openIcon = -1;
    /** Input constraints, or progress percent. */
    int mode;
    boolean open = true, editable = true;
    Vector kids;
    /** Index of the selected child; -1 for a group's own row. */
    int sel = -1;

    private static FormItem make(Menu menu, String text, int type, int icon, int style, boolean selectable) {
        FormItem f = new FormItem();
        f.menu = menu;
        f.text = text == null ? "" : text;
        f.type = type;
        f.icon = icon;
        f.style = style;
        f.selectable = selectable;
        return f;
    }

    /** Title line. */
    public static FormItem createLabel(Menu menu, String text) {
        return make(menu, text, 0, -1, 1, false);
    }

    /** Centred note. */
    public static FormItem createNote(Menu menu, String text) {
        return make(menu, text, 0, -1, 2, false);
    }

    public static FormItem createLabel(Menu menu, String text, boolean selectable, boolean center, int max, boolean bold, boolean indent) {
        return createText(menu, text, selectable, center, max, bold, indent);
    }

    /** Wrapped text, cut to max characters unless max is negative. */
    public static FormItem createText(Menu menu, String text, boolean selectable, boolean center, int max, boolean bold, boolean indent) {
        if (max >= 0 && text != null && text.length() > max) {
            text = text.substring(0, max);
        }
        return make(menu, text, 0, -1, (bold ? 1 : 0) | (center ? 2 : 0) | (indent ? 4 : 0), selectable);
    }

    /** One text item per line of text; null for empty text. */
    public static FormItem[] createTexts(Menu menu, String text, boolean selectable, boolean center, int max, boolean bold, boolean indent) {
        if (text == null || text.length() == 0) {
            return null;
        }
        String[] lines = AppResources.splitLines(text);
        FormItem[] items = new FormItem[lines.length];
        for (int i = 0; i < lines.length; i++) {
            items[i] = createText(menu, lines[i], selectable, center, max, bold, indent);
        }
        return items;
    }

    public static FormItem createItem(Menu menu, String text, boolean selectable, boolean center) {
        return createText(menu, text, selectable, center, -1, false, false);
    }

    /** Image with text; setRunning animates it as a busy gauge. */
    public static FormItem createItem(Menu menu, int image, String text, boolean center) {
        return make(menu, text, 7, image, center ? 2 : 0, false);
    }

    /** Progress bar at percent; setLayout changes it. */
    public static FormItem createItem(Menu menu, short percent) {
        FormItem f = make(menu, "", 1, -1, 0, false);
        f.mode = percent;
        return f;
    }

    /** Frame of an image strip of frames frames. */
    public static FormItem createIcon(Menu menu, int image, String text, int frame, int frames, boolean selectable, boolean center, boolean unused) {
        FormItem f = make(menu, text, 6, image, center ? 2 : 0, selectable);
        f.frame = frame;
        f.frames = frames;
        return f;
    }

    /** Text input edited in a native TextBox. */
    public static FormItem createInputItem(Menu menu, String label, String text, int constraints, int maxSize) {
        FormItem f = make(menu, text, 2, -1, 0, true);
        f.label = label;
        f.mode = constraints;
        f.maxSize = maxSize;
        return f;
    }

    public static FormItem createTextField(Menu menu, String label, String text) {
        return createInputItem(menu, label, text, TextField.ANY, 64);
    }

    /** Option line of a list, with an icon. */
    public static FormItem createChoiceItem(Menu menu, String text, int icon) {
        return make(menu, text, 0, icon, 0, true);
    }

    /** Option line of a list, with an empty check box if box is set. */
    public static FormItem createChoiceItem(Menu menu, String text, boolean box) {
        FormItem f = make(menu, text, 0, -1, 0, true);
        f.mark = box ? 2 : 0;
        return f;
    }

    /** Choice group; mode 1 exclusive (first option selected), 2 multiple. */
    public static FormItem createChoice(Menu menu, String label, int mode, String[] options, int[] icons) {
        FormItem f = make(menu, label, 3, -1, 1, true);
        f.kids = new Vector();
        f.sel = 0;
        for (int i = 0; i < options.length; i++) {
            FormItem o = make(menu, options[i], 0, icons == null ? -1 : icons[i], 0, false);
            o.mark = mode;
            o.checked = mode == 1 && i == 0;
            f.kids.addElement(o);
        }
        return f;
    }

    /** Child of a group. */
    public static FormItem createEntry(Menu menu, String title, int icon, String sortKey) {
        FormItem f = make(menu, title, 5, icon, 0, false);
        f.sortKey = sortKey;
        return f;
    }

    public static FormItem createGroup(Menu menu, String title, int closedIcon, int openIcon, String value, boolean open, boolean selectable) {
        FormItem f = make(menu, title, 4, closedIcon, 1, selectable);
        f.openIcon = openIcon;
        f.value = value;
        f.open = open;
        f.kids = new Vector();
        return f;
    }

    String rowText() {
        return type != 2 ? text : label == null ? "" : label;
    }

    Image image() {
        int i = type == 4 && open ? openIcon : icon;
        return i < 0 || type == 5 && !menu.showIcons ? null : AppResources.getImage(i);
    }

    private FormItem kid(int i) {
        return (FormItem) kids.elementAt(i);
    }

    private FormItem current() {
        return sel >= 0 && sel < kids.size() ? kid(sel) : null;
    }

    private void reselect(FormItem s) {
        sel = s == null ? -1 : kids.indexOf(s);
        menu.changed(false);
    }

    int height(int w) {
        if (type == 1) {
            return 12;
        }
        int h = rowHeight(w) + (running ? 6 : 0) + (type == 2 ? font().getHeight() + 6 : 0);
        for (int i = 0; open && kids != null && i < kids.size(); i++) {
            h += kid(i).height(w - 8);
        }
        return h;
    }

    int selY(int w) {
        int y = 0;
        if (kids != null && sel >= 0) {
            y = rowHeight(w);
            for (int i = 0; i < sel; i++) {
                y += kid(i).height(w - 8);
            }
        }
        return y;
    }

    int selH(int w) {
        FormItem s = kids == null ? null : current();
        return s != null ? s.height(w - 8) : kids != null ? rowHeight(w) : height(w);
    }

    boolean move(int d) {
        int n = sel + d;
        if (kids == null || !open || n < (type == 4 ? -1 : 0) || n >= kids.size()) {
            return false;
        }
        sel = n;
        return true;
    }

    void enter(int d) {
        if (kids != null) {
            sel = d < 0 && open ? kids.size() - 1 : type == 4 ? -1 : 0;
        }
    }

    boolean fire() {
        if (type == 4 && sel < 0) {
            open = !open;
            return true;
        }
        FormItem s;
        if (type == 3 && (s = current()) != null) {
            setSelected(sel, s.mark == 1 || !s.checked);
            return true;
        }
        if (type == 2 && editable) {
            TextBox box = new TextBox(label, text, Math.max(maxSize, text.length()), mode);
            box.addCommand(Menu.okCommand);
            box.addCommand(Menu.backCommand);
            box.setCommandListener(this);
            Navigator.show(new TextBoxScreen(box));
            return true;
        }
        return false;
    }

    /** Commands of the native TextBox: OK takes its text; both return to the form. */
    public void commandAction(Command c, Displayable d) {
        if (c == Menu.okCommand) {
            setText(((TextBox) d).getString());
        }
        Navigator.show(menu);
    }

    void paint(Graphics g, int x, int y, int w, boolean focus) {
        if (type == 1) {
            g.setColor(0x2050A0);
            g.drawRect(x + 4, y + 2, w - 9, 7);
            g.fillRect(x + 4, y + 2, (w - 8) * mode / 100, 8);
            return;
        }
        super.paint(g, x, y, w, focus && sel < 0 && type != 2);
        y += rowHeight(w);
        if (type == 2) {
            Font f = font();
            g.setColor(focus ? 0x2050A0 : 0x808080);
            g.drawRect(x + 2, y + 1, w - 5, f.getHeight() + 3);
            if (focus) {
                g.drawRect(x + 3, y + 2, w - 7, f.getHeight() + 1);
            }
            g.setColor(0);
            g.setFont(f);
            g.drawString(Menu.truncate(f, text, w - 10), x + 5, y + 3, Graphics.TOP | Graphics.LEFT);
        }
        if (running) {
            g.setColor(0x2050A0);
            g.fillRect(x + (Menu.tick % 10) * (w - 10) / 10, y + 1, w / 10, 4);
        }
        for (int i = 0; open && kids != null && i < kids.size(); i++) {
            FormItem k = kid(i);
            k.paint(g, x + 8, y, w - 8, focus && sel == i);
            y += k.height(w - 8);
        }
    }

    public void setTitle(String title) {
        setText(title);
    }

    public void setIcon(int icon) {
        this.icon = icon;
        menu.changed(false);
    }

    public void setBadge(int count) {
        badge = count;
        menu.changed(false);
    }

    /** Sets the percent of a progress bar. */
    public void setLayout(short percent) {
        mode = percent;
        menu.changed(false);
    }

    public void setRunning(boolean running) {
        this.running = running;
        menu.changed(false);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Sets the TextField constraints of an input. */
    public void setInputMode(int constraints) {
        mode = constraints;
    }

    /** Ends editing: shows the form again. */
    public void submit() {
        Navigator.show(menu);
    }

    /** Inserts the child at its sort key position. */
    public void addChild(FormItem child) {
        FormItem s = current();
        String k = child.sortKey == null ? "" : child.sortKey;
        int i = 0;
        while (i < kids.size() && (kid(i).sortKey == null ? "" : kid(i).sortKey).compareTo(k) <= 0) {
            i++;
        }
        kids.insertElementAt(child, i);
        reselect(s);
    }

    /** Adds the children whose id is not there yet; returns how many were added. */
    public int addChildren(FormItem[] children) {
        int n = 0;
        for (int i = 0; i < children.length; i++) {
            if (children[i] != null && findChild(children[i].id) == null) {
                addChild(children[i]);
                n++;
            }
        }
        return n;
    }

    public void removeChild(FormItem child) {
        FormItem s = current();
        kids.removeElement(child);
        reselect(s == child ? null : s);
    }

    public FormItem findChild(String id) {
        for (int i = 0; i < kids.size(); i++) {
            if (id.equals(kid(i).id)) {
                return kid(i);
            }
        }
        return null;
    }

    /** Gives the child a new sort key and moves it to its place. */
    public void updateChild(FormItem child, String sortKey) {
        FormItem s = current();
        kids.removeElement(child);
        child.sortKey = sortKey;
        addChild(child);
        reselect(s);
    }

    public void select(FormItem child) {
        reselect(child);
    }

    /** Id of the selected child, or "". */
    public String getSelectedId() {
        FormItem s = current();
        return s == null ? "" : s.id;
    }

    public void clear() {
        kids.removeAllElements();
        reselect(null);
    }

    public String getOption(int i) {
        return kid(i).text;
    }

    /** First selected option, or -1. */
    public int getSelectedIndex() {
        for (int i = 0; i < kids.size(); i++) {
            if (kid(i).checked) {
                return i;
            }
        }
        return -1;
    }

    public void setSelected(int i, boolean on) {
        for (int j = 0; on && kid(i).mark == 1 && j < kids.size(); j++) {
            kid(j).checked = false;
        }
        kid(i).checked = on;
        menu.changed(false);
    }

    public void getSelected(boolean[] flags) {
        for (int i = 0; i < flags.length && i < kids.size(); i++) {
            flags[i] = kid(i).checked;
        }
    }
}
