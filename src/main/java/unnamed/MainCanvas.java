package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.*;

import com.oz.mobile.libraries.application.MobileClient;

/**
 * The shared canvas. Paints the current Menu and passes it the keys; offers the Menu's
 * commands, its default command and the handler's commands for the focused item.
 */
public class MainCanvas extends Canvas implements CommandListener {

    static MainCanvas instance;

    /** The Menu shown, or null. */
    public Screen screen;
    private Vector shown = new Vector();

    public MainCanvas() {
        instance = this;
        setCommandListener(this);
        new Timer().schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, 250, 250);
    }

    public void setScreen(Screen s) {
        screen = s;
        update();
    }

    /** Replaces the commands with those of the current Menu and repaints, on the event thread alone,
     * where the platform reads them as the canvas is shown again. */
    void update() {
        Display.getDisplay(MobileClient.midlet).callSerially(new Runnable() {
            public void run() {
                for (int i = shown.size(); --i >= 0;) {
                    removeCommand((Command) shown.elementAt(i));
                }
                shown.removeAllElements();
                Menu m = (Menu) screen;
                if (m != null) {
                    add(m.defaultCommand);
                    for (int i = 0; i < m.commands.size(); i++) {
                        add((Command) m.commands.elementAt(i));
                    }
                    Command[] c = m.handler.getCommands(m.focused, m);
                    for (int i = 0; c != null && i < c.length; i++) {
                        add(c[i]);
                    }
                }
                repaint();
            }
        });
    }

    private void add(Command c) {
        if (c != null && !shown.contains(c)) {
            shown.addElement(c);
            addCommand(c);
        }
    }

    /** Fires the shown Menu's timeout (a dismiss when it has no default command) and animates its gauges. */
    void tick() {
        Menu m = (Menu) screen;
        if (m != null && isShown()) {
            Menu.tick++;
            if (m.deadline != 0 && System.currentTimeMillis() >= m.deadline) {
                m.run(m.defaultCommand != null ? m.defaultCommand : Alert.DISMISS_COMMAND); // an alert's timeout dismisses it
            }
            if (m.isBusy()) {
                repaint();
            }
        }
    }

    protected void paint(Graphics g) {
        Menu m = (Menu) screen;
        if (m != null) {
            m.paint(g, getWidth(), getHeight());
        }
    }

    protected void keyPressed(int key) {
        Menu m = (Menu) screen;
        if (m != null) {
            if (m.key(getGameAction(key))) {
                update();
            } else {
                repaint();
            }
        }
    }

    protected void keyRepeated(int key) {
        keyPressed(key);
    }

    public void commandAction(Command c, Displayable d) {
        Menu m = (Menu) screen;
        if (m != null) {
            m.run(c);
        }
    }
}
