package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.*;

/**
 * Form painted on the shared MainCanvas: ordered items, a focused item moved with the arrow
 * keys, a title line, commands and a default command. The canvas shows the form's commands and
 * the handler's commands for the focused item; a chosen command goes to handler.handleCommand.
 */
public class Menu extends Screen {

    public static Command okCommand = command(44, Command.OK);
    public static Command backCommand = command(42, Command.BACK);
    public static Command selectCommand = command(45, Command.OK);
    public static Command closeCommand = command(118, Command.BACK);
    public static Command quitCommand = command(89, Command.EXIT);
    public static Command abortCommand = command(41, Command.CANCEL);
    public static Command refreshCommand = command(1028, Command.SCREEN);
    public static Command EXIT = command(89, Command.EXIT);
    public static Command SAVE = command(1079, Command.OK);
    public static Command CANCEL = command(41, Command.CANCEL);

    /** Most items a form holds; see hasRoom and reserve. */
    private static final int ROOM = 200;

    /** Animation step, counted by the canvas timer. */
    static int tick;

    public Selectable focused;
    /** Index of the focused item; while -1 and nothing is focused, append focuses nothing. */
    public int focusIndex;
    public boolean closeOnCommand = true;
    /** Paints a scroll bar when the items pass the screen height. */
    public boolean scrollable = true;
    /** Shows the icons of group entries. */
    public boolean showIcons;
    /** Keeps the first item fixed at the top as the title line. */
    public boolean titled = true;
    /** Focus moves from the last item to the first and back. */
    public boolean wrapAround = true;

    ActionHandler handler;
    Command defaultCommand;
    Vector commands = new Vector();
    /** Image id of the title line. */
    int icon = -1;
    /** Time the default command fires, or 0. */
    long deadline;
    private Vector items = new Vector();
    private Hashtable byId = new Hashtable(), byLabel = new Hashtable();
    /** Scroll offset, and total and visible body heights from the last paint. */
    private int top, total, area, width;
    /** Scroll the focused item into view on the next paint. */
    private boolean reveal;

    public Menu(ActionHandler handler) {
        this.handler = handler;
    }

    /** Form whose title line shows the image icon. */
    public Menu(ActionHandler handler, int icon) {
        this.handler = handler;
        this.icon = icon;
    }

    private static Command command(int id, int type) {
        return new Command(LocaleStrings.getString(id), type, 1);
    }

    static Font font(Font f) {
        return f != null ? f : Font.getDefaultFont();
    }

    /** s cut with ".." to fit width w. */
    public static String truncate(Font f, String s, int w) {
        if (f.stringWidth(s) <= w) {
            return s;
        }
        int n = s.length();
        while (n > 0 && f.stringWidth(s.substring(0, n) + "..") > w) {
            n--;
        }
        return s.substring(0, n) + "..";
    }

    /** s broken into lines of width w, at spaces where possible. */
    static String[] wrap(Font f, String s, int w) {
        Vector v = new Vector();
        while (true) {
            int n = s.length(), i = 0, sp = -1;
            while (i < n && f.substringWidth(s, 0, i + 1) <= w) {
                if (s.charAt(i) == ' ') {
                    sp = i;
                }
                i++;
            }
            if (i >= n) {
                v.addElement(s);
                break;
            }
            int cut = i == 0 ? 1 : sp > 0 ? sp : i;
            v.addElement(s.substring(0, cut));
            s = s.substring(cut == sp ? cut + 1 : cut);
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    public Command addCommand(Command c) {
        if (c != null && !commands.contains(c)) {
            commands.addElement(c);
        }
        return c;
    }

    /** Command run by the timeout, and by the fire key when no other applies. */
    public Command setDefaultCommand(Command c) {
        defaultCommand = c;
        return c;
    }

    public Command createCommand(String label) {
        return new Command(label, Command.OK, 1);
    }

    public Command createCommand(int id) {
        return new Command(LocaleStrings.getString(id), Command.SCREEN, 2);
    }

    public Command createScreenCommand(int id) {
        return new Command(LocaleStrings.getString(id), Command.SCREEN, 1);
    }

    public Command createSecondaryCommand(int id) {
        return new Command(LocaleStrings.getString(id), Command.BACK, 1);
    }

    public Command itemCommand(int id) {
        return new Command(LocaleStrings.getString(id), Command.ITEM, 2);
    }

    /** The form's command for string id, the same object on each call. */
    public Command commandById(int id) {
        Integer k = new Integer(id);
        Command c = (Command) byId.get(k);
        if (c == null) {
            byId.put(k, c = createCommand(id));
        }
        return c;
    }

    /** The form's command with this label, the same object on each call. */
    public Command commandByLabel(String label) {
        Command c = (Command) byLabel.get(label);
        if (c == null) {
            byLabel.put(label, c = new Command(label, Command.SCREEN, 2));
        }
        return c;
    }

    Selectable item(int i) {
        return (Selectable) items.elementAt(i);
    }

    public void append(Selectable s) {
        items.addElement(s);
        if (focused == null && focusIndex >= 0 && s.selectable) {
            setCurrent(s);
        }
        changed(false);
    }

    public void append(Selectable[] a) {
        for (int i = 0; a != null && i < a.length; i++) {
            append(a[i]);
        }
    }

    public void insert(int i, Selectable s) {
        items.insertElementAt(s, i);
        if (focused != null) {
            focusIndex = items.indexOf(focused);
        }
        changed(false);
    }

    public void remove(Selectable s) {
        items.removeElement(s);
        if (s == focused) {
            focused = null;
        } else if (focused != null) {
            focusIndex = items.indexOf(focused);
        }
        changed(false);
    }

    public void clear() {
        items.removeAllElements();
        focused = null;
        top = 0;
        changed(false);
    }

    public void setCurrent(Selectable s) {
        focused = s;
        focusIndex = items.indexOf(s);
        reveal = true;
        changed(true);
    }

    /** Whether n more items fit. */
    public boolean hasRoom(int n) {
        return items.size() + n <= ROOM;
    }

    /** Drops the oldest items after the title line until n more fit. */
    public void reserve(int n) {
        while (items.size() > 1 && items.size() + n > ROOM) {
            remove(item(1));
        }
    }

    /** Repaints with the focused item in view. */
    public void refresh() {
        reveal = true;
        changed(false);
    }

    /** Fires the default command after ms milliseconds on screen. */
    public void setTimeout(int ms) {
        deadline = ms > 0 ? System.currentTimeMillis() + ms : 0;
    }

    /** Whether a gauge is running. */
    public boolean isBusy() {
        for (int i = 0; i < items.size(); i++) {
            if (item(i).running) {
                return true;
            }
        }
        return false;
    }

    public int getLineHeight() {
        return font(Prefs.getListFont()).getHeight() + 4;
    }

    /** Repaints, or with cmds also renews the commands, when shown. */
    void changed(boolean cmds) {
        MainCanvas c = MainCanvas.instance;
        if (c != null && c.screen == this) {
            if (cmds) {
                c.update();
            } else {
                c.repaint();
            }
        }
    }

    void run(Command c) {
        deadline = 0;
        handler.handleCommand(c, focused, this);
    }

    /**
     * Fire key: the item's own action, else select, the first item command or the default.
     * Arrow keys move the focus, or scroll when the next focusable item is not in view.
     * Returns true when the focus moved.
     */
    boolean key(int action) {
        if (action == Canvas.FIRE) {
            if (focused != null && focused.fire()) {
                return false;
            }
            Command c = null;
            if (defaultCommand == selectCommand || commands.contains(selectCommand)) {
                c = selectCommand;
            } else {
                Command[] ic = handler.getCommands(focused, this);
                for (int i = 0; c == null && ic != null && i < ic.length; i++) {
                    c = ic[i];
                }
            }
            if (c == null) {
                c = defaultCommand != null || commands.isEmpty() ? defaultCommand : (Command) commands.elementAt(0);
            }
            if (c != null) {
                run(c);
            }
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            int d = action == Canvas.UP ? -1 : 1;
            if (focused != null && focused.move(d)) {
                return reveal = true;
            }
            int j = next(d);
            boolean wrapped = j >= 0 && focusIndex >= 0 && (j - focusIndex) * d < 0;
            if (j >= 0 && !wrapped && (d > 0 ? offset(j) < top + area : offset(j) + item(j).height(width) > top)) {
                return focus(j, d);
            } else if (d > 0 ? top + area < total : top > 0) {
                top += d * getLineHeight();
            } else if (j >= 0) {
                return focus(j, d);
            }
        }
        return false;
    }

    /** Next selectable item in direction d, or -1. */
    private int next(int d) {
        int n = items.size(), j = focusIndex;
        for (int k = 0; k < n; k++) {
            j += d;
            if (j < 0 || j >= n) {
                if (!wrapAround) {
                    return -1;
                }
                j = j < 0 ? n - 1 : 0;
            }
            if (item(j).selectable) {
                return j;
            }
        }
        return -1;
    }

    private boolean focus(int j, int d) {
        focused = item(j);
        focusIndex = j;
        focused.enter(d);
        return reveal = true;
    }

    /** Top of item j in the scrolled body; the title line counts as above it. */
    private int offset(int j) {
        int s = titled ? 1 : 0, y = 0;
        if (j < s) {
            return -item(0).height(width);
        }
        for (int k = s; k < j; k++) {
            y += item(k).height(width);
        }
        return y;
    }

    void paint(Graphics g, int w, int h) {
        width = w;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        int n = items.size(), s = titled && n > 0 ? 1 : 0, y0 = 0, fy = -1, fh = 0, t = 0;
        if (s > 0) {
            Selectable it = item(0);
            y0 = it.height(w);
            it.paint(g, 0, 0, w, it == focused && it.selectable);
            g.setColor(0x808080);
            g.drawLine(0, y0, w, y0);
            y0++;
        }
        area = h - y0;
        for (int k = s; k < n; k++) {
            Selectable it = item(k);
            if (it == focused) {
                fy = t + it.selY(w);
                fh = it.selH(w);
            }
            t += it.height(w);
        }
        total = t;
        if (reveal && fy >= 0) {
            if (fy + fh > top + area) {
                top = fy + fh - area;
            }
            if (fy < top) {
                top = fy;
            }
        }
        reveal = false;
        top = Math.max(0, Math.min(top, total - area));
        g.setClip(0, y0, w, area);
        int y = y0 - top;
        for (int k = s; k < n && y < h; k++) {
            Selectable it = item(k);
            int ih = it.height(w);
            if (y + ih > y0) {
                it.paint(g, 0, y, w, it == focused && it.selectable);
            }
            y += ih;
        }
        g.setClip(0, 0, w, h);
        if (scrollable && total > area) {
            g.setColor(0x808080);
            g.fillRect(w - 3, y0 + top * area / total, 3, area * area / total + 1);
        }
    }
}
