package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import com.oz.mobile.libraries.application.MobileClient;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The UI kit's rules (Menu, FormItem, MainCanvas), worked through the canvas's keys and commands. */
public class UiKitRulesTest extends ClientHarness {
    /** Commands the forms' handler got, with the item: [command, item]. */
    static final Vector<Object[]> got = new Vector<>();
    /** Offers each focused item one command, labelled with its text and "!". */
    static final ActionHandler handler = new ActionHandler() {
        public void handleCommand(Command c, Selectable item, Menu m) {
            got.add(new Object[] {c, item});
        }

        public Command[] getCommands(Selectable item, Menu m) {
            return item == null ? null : new Command[] {m.commandByLabel(item.getText() + "!")};
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        startServer();
        startClient();
        waitFor("Accept");
    }

    @Before
    public void clear() {
        got.clear();
    }

    static MainCanvas canvas() {
        return (MainCanvas) Navigator.getCanvas();
    }

    static void press(int action) {
        canvas().keyPressed(canvas().getKeyCode(action));
    }

    /** The labels of the commands the platform shows for the canvas, sorted, once the event thread has renewed them. */
    static String offered() throws Exception {
        onKeyThread(() -> {});
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        List<String> labels = new ArrayList<>();
        for (Object c : (Vector<?>) m.invoke(canvas())) {
            labels.add(((Command) c).getLabel());
        }
        Collections.sort(labels);
        return String.join(",", labels);
    }

    static FormItem item(Menu m, String text) {
        return FormItem.createItem(m, text, true, false);
    }

    /** The form's commands plus the focused item's, renewed as the arrows move the focus, which skips
     * items it cannot stop on and wraps round; fire runs the item's command, a soft key its own. */
    @Test
    public void commandsFollowTheFocusAndArrowsWrap() throws Exception {
        Menu m = new Menu(handler);
        FormItem a = item(m, "A"), b = item(m, "B"), c = item(m, "C");
        m.append(FormItem.createLabel(m, "Title"));
        m.append(new Selectable[] {a, b, FormItem.createNote(m, "note"), c});
        m.addCommand(Menu.backCommand);
        Navigator.show(m);
        assertSame(a, m.focused);
        assertEquals("A!,Back", offered());
        press(Canvas.DOWN);
        assertSame(b, m.focused);
        assertEquals("B!,Back", offered());
        press(Canvas.DOWN);
        assertSame(c, m.focused);
        press(Canvas.DOWN);
        assertSame(a, m.focused);
        press(Canvas.UP);
        assertSame(c, m.focused);
        assertEquals("Back,C!", offered());
        m.wrapAround = false;
        press(Canvas.DOWN);
        assertSame(c, m.focused);
        press(Canvas.FIRE);
        canvas().commandAction(Menu.backCommand, canvas());
        assertEquals(2, got.size());
        assertEquals("C!", ((Command) got.get(0)[0]).getLabel());
        assertSame(Menu.backCommand, got.get(1)[0]);
        assertSame(c, got.get(1)[1]);
    }

    /** Shown from another thread while the platform shows the canvas again, the canvas renews its
     * commands without killing the event thread, which still runs what is handed to it. */
    @Test
    public void commandsChangeWhileTheCanvasReturns() throws Exception {
        Menu m = new Menu(handler);
        m.append(new Selectable[] {item(m, "A")});
        for (int i = 0; i < 20; i++) {
            m.addCommand(m.commandByLabel("C" + i));
        }
        Thread shows = new Thread(() -> {
            for (int i = 0; i < 3000; i++) {
                Navigator.show(m);
            }
        });
        shows.start();
        Display d = Display.getDisplay(MobileClient.midlet);
        for (int i = 0; i < 300; i++) {
            d.setCurrent(new Form(""));
            Thread.sleep(2);
            d.setCurrent(Navigator.getCanvas());
            Thread.sleep(2);
        }
        shows.join();
        onKeyThread(() -> {});
    }

    static FormItem entry(Menu m, String id, String sortKey) {
        FormItem f = FormItem.createEntry(m, id, -1, sortKey);
        f.id = id;
        return f;
    }

    /** A group keeps its children by sort key (equal keys in arrival order), takes no id twice and
     * says how many it took; the arrows walk its children in that order, fire closes it. */
    @Test
    public void groupChildrenByKeyWithoutDuplicates() throws Exception {
        Menu m = new Menu(handler);
        FormItem g = FormItem.createGroup(m, "G", -1, -1, "g", true, true), after = item(m, "After");
        assertEquals(2, g.addChildren(new FormItem[] {entry(m, "bob", "b"), entry(m, "ann", "a")}));
        assertEquals(2, g.addChildren(new FormItem[] {entry(m, "bob", "0"), entry(m, "cy", "c"), entry(m, "amy", "a")}));
        g.updateChild(g.findChild("cy"), "0");
        m.append(FormItem.createLabel(m, "Title"));
        m.append(g);
        m.append(after);
        Navigator.show(m);
        String walk = "";
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
            walk += g.getSelectedId() + " ";
        }
        assertEquals("cy ann amy bob ", walk);
        press(Canvas.DOWN);
        assertSame(after, m.focused);
        press(Canvas.UP);
        assertEquals("bob", g.getSelectedId());
        for (int i = 0; i < 4; i++) {
            press(Canvas.UP);
        }
        assertEquals("", g.getSelectedId());
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        assertSame(after, m.focused);
        assertTrue(got.isEmpty());
    }

    static void waitGot(int n) throws Exception {
        for (int i = 0; i < 50 && got.size() < n; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(n, got.size());
    }

    /** The timeout fires the default command once (a dismiss without one); a command chosen first
     * stops it. */
    @Test
    public void timeoutFiresTheDefaultCommand() throws Exception {
        Menu m = new Menu(handler);
        m.append(item(m, "A"));
        m.setDefaultCommand(Menu.okCommand);
        m.setTimeout(600);
        Navigator.show(m);
        assertTrue(got.isEmpty());
        waitGot(1);
        assertSame(Menu.okCommand, got.get(0)[0]);
        m = new Menu(handler);
        m.setTimeout(300);
        Navigator.show(m);
        waitGot(2);
        assertSame(Alert.DISMISS_COMMAND, got.get(1)[0]);
        m = new Menu(handler);
        m.setDefaultCommand(Menu.okCommand);
        m.setTimeout(600);
        Navigator.show(m);
        canvas().commandAction(Menu.backCommand, canvas());
        Thread.sleep(800);
        waitGot(3);
        assertSame(Menu.backCommand, got.get(2)[0]);
    }

    /** The smiley list shows one line for the focused smiley below the first, however often the focus moves. */
    @Test
    public void smileyListKeepsOneFocusLine() throws Exception {
        FormScreen s = new FormScreen(MainController.instance, null);
        s.openLanguageList("", false, 112, true, (short) -1);
        Menu m = (Menu) field(s, "form");
        Navigator.show(m);
        int n = ((Vector<?>) field(m, "items")).size();
        for (int i = 0; i < 3; i++) {
            press(Canvas.DOWN);
            offered();
        }
        assertEquals(n + 1, ((Vector<?>) field(m, "items")).size());
        int i = Integer.parseInt(m.focused.value);
        assertEquals(AppResources.names[i] + " " + AppResources.getValue(i), ((Selectable) ((Vector<?>) field(m, "items")).get(1)).getText());
    }
}
