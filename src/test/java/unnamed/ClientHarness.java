package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.oz.mobile.libraries.application.MobileClient;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the server stand-in and the MIDlet in MicroEmulator (headless, system class loader, as
 * the README's start does), then reads and works the shown screen as a user would: its texts,
 * focus and commands. Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
abstract class ClientHarness {
    static int port;
    static final Map<String, String> sessions = new HashMap<>();
    /** The stand-in's keep-alive socket port; 0 (the default) leaves the socket out. */
    static int notifyPort;

    /** Picks the server's port; nothing answers there until startServer. */
    static void startServerLater() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
    }

    static void startServer(String... users) throws Exception {
        if (port == 0) {
            startServerLater();
        }
        List<String> args = new ArrayList<>();
        args.add("--port");
        args.add(String.valueOf(port));
        args.add("--notify-port");
        args.add(String.valueOf(notifyPort));
        for (String u : users) {
            args.add("--user");
            args.add(u);
        }
        stubs.ImServer.main(args.toArray(new String[0]));
    }

    /** Starts the MIDlet with these JAD settings ("Name: value" lines). */
    static void startClient(String... settings) throws Exception {
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: MobileClient,,com.oz.mobile.libraries.application.MobileClient\n"
                    + "MIDlet-Name: MobileClient\nMIDlet-Vendor: OZ\nMIDlet-Version: 1.0.0\n"
                    + "Server-URL: http://127.0.0.1:" + port + "/im\n");
            for (String s : settings) {
                w.write(s + "\n");
            }
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                MobileClient.class.getName(), "--propertiesjad", jad.getPath()});
    }

    /** Signs in as the user and waits for the contact list. */
    static void signIn(String user, String password) throws Exception {
        startClient("Account: " + user, "Password: " + password, "Auto-Login: true");
        waitFor("Accept");
        command("Accept");
        // the first sign-in offers the presence settings; No goes to the contact list
        waitFor("Welcome");
        command("No");
    }

    static Menu screen() {
        MainCanvas canvas = (MainCanvas) Navigator.getCanvas();
        return canvas == null || !(canvas.screen instanceof Menu) ? null : (Menu) canvas.screen;
    }

    /** Every text of the screen, with open groups' entries and command labels, one per line. */
    static String text() throws Exception {
        Menu m = screen();
        if (m == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (Object o : (Vector<?>) field(m, "items")) {
            Selectable s = (Selectable) o;
            b.append(s.getText()).append('\n');
            if (s instanceof FormItem && ((FormItem) s).kids != null) {
                for (Object k : ((FormItem) s).kids) {
                    b.append("  ").append(((Selectable) k).getText()).append('\n');
                }
            }
        }
        for (Command c : commands(m)) {
            b.append('[').append(c.getLabel()).append("]\n");
        }
        return b.toString();
    }

    static List<Command> commands(Menu m) throws Exception {
        List<Command> all = new ArrayList<>();
        if (m.defaultCommand != null) {
            all.add(m.defaultCommand);
        }
        for (Object c : m.commands) {
            all.add((Command) c);
        }
        Command[] item = m.handler.getCommands(m.focused, m);
        for (int i = 0; item != null && i < item.length; i++) {
            if (item[i] != null) {
                all.add(item[i]);
            }
        }
        return all;
    }

    /** Waits until the screen shows the text, and returns the screen's text. */
    static String waitFor(String wanted) throws Exception {
        String seen = "";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            seen = text();
            if (seen.contains(wanted)) {
                return seen;
            }
        }
        fail("no \"" + wanted + "\" on the screen:\n" + seen);
        return null;
    }

    /** Chooses the command with this label, as the soft keys or the options menu do. */
    static void command(String label) throws Exception {
        Menu m = screen();
        for (Command c : commands(m)) {
            if (c.getLabel().equals(label)) {
                onKeyThread(() -> ((MainCanvas) Navigator.getCanvas()).commandAction(c, Navigator.getCanvas()));
                return;
            }
        }
        fail("no command " + label + " on:\n" + text());
    }

    /** Runs the action on the emulator's event thread, where a key press arrives, and waits for it. */
    static void onKeyThread(Runnable action) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Display.getDisplay(MobileClient.midlet).callSerially(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }

    /** Moves the focus to the item (or a group's entry) whose text starts with this. */
    static FormItem focus(String prefix) throws Exception {
        Menu m = screen();
        for (Object o : (Vector<?>) field(m, "items")) {
            if (!(o instanceof FormItem)) {
                continue;
            }
            FormItem f = (FormItem) o;
            if (f.getText().startsWith(prefix)) {
                onKeyThread(() -> m.setCurrent(f));
                return f;
            }
            for (int i = 0; f.kids != null && i < f.kids.size(); i++) {
                FormItem kid = (FormItem) f.kids.elementAt(i);
                if (kid.getText().startsWith(prefix)) {
                    onKeyThread(() -> {
                        m.setCurrent(f);
                        f.select(kid);
                    });
                    return f;
                }
            }
        }
        fail("no item " + prefix + " on:\n" + text());
        return null;
    }

    /** Sends one request as another user of the stand-in (values: String or String[]), in the wire
     * format, with his session; returns the reply's messages [type, key, sender, body, flags, ...]. */
    static List<Vector<?>> as(String user, int op, Object... values) throws Exception {
        StringBuilder b = new StringBuilder("'" + op + "\n'1\n'" + sessions.getOrDefault(user, "") + "\n");
        for (Object v : values) {
            b.append(v == null ? "-\n" : v instanceof String ? "'" + v + "\n" : "[\n" + (((String[]) v).length == 0 ? ""
                    : "'" + String.join("\n'", (String[]) v) + "\n") + "]\n");
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/im").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        String text;
        try (InputStream in = c.getInputStream()) {
            text = new String(in.readAllBytes(), "UTF-8");
        }
        int[] pos = {0};
        sessions.put(user, (String) Event.read(text, pos));
        List<Vector<?>> msgs = new ArrayList<>();
        while (pos[0] < text.length()) {
            msgs.add((Vector<?>) Event.read(text, pos));
        }
        return msgs;
    }

    /** A user of the stand-in, and one of its fields. */
    static Object user(String id, String name) throws Exception {
        return field(((Map<?, ?>) field(stubs.ImServer.last, "users")).get(id), name);
    }

    /** Waits up to tries times 100 ms until the stand-in's user field holds the value. */
    static void waitUser(String id, String name, Object value, int tries) throws Exception {
        for (int i = 0; i < tries && !value.equals(user(id, name)); i++) {
            Thread.sleep(100);
        }
        assertEquals(value, user(id, name));
    }

    /** Keeps MicroEmulator from ending the JVM when the MIDlet is destroyed. */
    static void keepJvm() throws Exception {
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Object common = f.get(null);
        f = common.getClass().getDeclaredField("exitOnMIDletDestroy");
        f.setAccessible(true);
        f.set(common, false);
    }

    /** Waits until destroyApp has run: the controller dropped its session, the stores closed. */
    static void waitDestroyed() throws Exception {
        for (int i = 0; i < 250 && MainController.instance.session != null; i++) {
            Thread.sleep(100);
        }
        assertNull(MainController.instance.session);
        assertNull(MainController.instance.menuScreen);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
