package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11-13: a conversation with bob (driven over HTTP), saved conversations, group chat. */
public class ChatTest extends ClientHarness {
    static String bobSession = "";

    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret", "bob:secret");
        bob(1, "bob", "secret", "", "", "60");
        bob(4);
        signIn("alice", "secret");
        Prefs.setInt((short) 29, 3); // polls every 3 s (no keep-alive socket here)
    }

    /** Sends one request as bob; returns the reply's messages [type, key, sender, body, flags, ...]. */
    static List<Vector<?>> bob(int op, Object... values) throws Exception {
        StringBuilder b = new StringBuilder("'" + op + "\n'b\n'" + bobSession + "\n");
        for (Object v : values) {
            b.append(v instanceof String ? "'" + v + "\n" : "[\n'" + String.join("\n'", (String[]) v) + "\n]\n");
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/im").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(b.toString().getBytes("UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int ch; (ch = in.read()) >= 0;) {
                out.write(ch);
            }
        }
        String text = out.toString("UTF-8");
        int[] pos = {0};
        bobSession = (String) Event.read(text, pos);
        List<Vector<?>> msgs = new ArrayList<>();
        while (pos[0] < text.length()) {
            msgs.add((Vector<?>) Event.read(text, pos));
        }
        return msgs;
    }

    /** Polls as bob until a message (NM) or notice of this type naming the text arrives. */
    static void bobReceives(String wanted) throws Exception {
        bobReceives("NM", wanted);
    }

    static void bobReceives(String type, String wanted) throws Exception {
        String seen = "";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Vector<?> m : bob(5, "")) {
                seen += m + "\n";
                if (type.equals(m.get(0)) && m.toString().contains(wanted)) {
                    return;
                }
            }
        }
        throw new AssertionError("bob got no \"" + wanted + "\":\n" + seen);
    }

    /** Write: types into the text box of the open conversation and chooses its Send. */
    static TextEditorScreen write(String text) throws Exception {
        command("Write");
        java.lang.reflect.Field f = TextEditorScreen.class.getDeclaredField("current");
        f.setAccessible(true);
        TextEditorScreen ed = (TextEditorScreen) f.get(null);
        ed.textBox.setString(text);
        if (text.length() > 0) {
            textBox(ed, "sendCommand");
        }
        return ed;
    }

    /** Chooses the text box command held in this field of the conversation screen. */
    static void textBox(TextEditorScreen ed, String command) throws Exception {
        ed.commandAction((javax.microedition.lcdui.Command) field(ed, command), ed.textBox);
    }

    @Test
    public void conversationBothWays() throws Exception {
        bob(19, "bob", "alice", "hello alice", "");
        System.out.println(open("bob", "hello alice"));
        write("hi bob");
        System.out.println(waitFor("not in your contact list"));
        command("Send");
        System.out.println(waitFor("hi bob"));
        bobReceives("hi bob");
    }

    /** Opens the conversation with id from the recent list. */
    static String open(String id, String wanted) throws Exception {
        waitFor("\n  " + id);
        focus(id);
        command("Open");
        return waitFor(wanted);
    }

    @Test
    public void savedConversation() throws Exception {
        bob(19, "bob", "alice", "keep this", "");
        open("bob", "keep this");
        command("Save");
        System.out.println(waitFor("Save chat as"));
        screen().focused.setText("talk");
        System.out.println(text());
        command("Save");
        System.out.println(waitFor("bob"));
        command("Back");
        System.out.println(waitFor("Recent chats"));
        command("Saved chats");
        System.out.println(waitFor("talk"));
        focus("talk");
        System.out.println(text());
        command("Open");
        System.out.println(waitFor("keep this"));
        command("Back");
        System.out.println(waitFor("Recent chats"));
    }

    @Test
    public void deleteConversation() throws Exception {
        bob(19, "bob", "alice", "drop this", "");
        open("bob", "drop this");
        command("Delete chat");
        System.out.println(waitFor("Delete this chat"));
        command("OK");
        System.out.println(waitFor("Recent chats (0)"));
    }

    @Test
    public void groupChat() throws Exception {
        waitFor("Recent chats");
        command("New chat");
        System.out.println(waitFor("["));
        focus(screen().focused.getText()).setText("team");
        System.out.println(text());
        command("OK");
        System.out.println(waitFor("team"));
        // bob joins once alice's create reached the stand-in (a message to a group bob is not in: 801)
        for (int i = 0; i < 100 && !"801".equals(bob(19, "bob", "wv:alice/team", "", "").get(0).get(3)); i++) {
            Thread.sleep(200);
        }
        bob(22, "wv:alice/team", "bob");
        write("hi team");
        System.out.println(waitFor("hi team"));
        bobReceives("hi team");
        bob(19, "bob", "wv:alice/team", "hi alice", "");
        System.out.println(waitFor("hi alice"));
        bob(14, "wv:alice/team");
        Thread.sleep(5000);
        System.out.println(text());
        command("Delete group chat");
        System.out.println(waitFor("Delete group chat team?"));
        command("OK");
        System.out.println(waitFor("Recent chats"));
        Thread.sleep(3000);
    }

    @Test
    public void invitationAndRemoval() throws Exception {
        bob(23, "wv:bob/club", "bob", "club", "");
        bob(11, "GR", "wv:bob/club", "join us", new String[] {"alice"}, "bob");
        System.out.println(waitFor("You are invited"));
        command("Join");
        waitFor("Recent chats");
        bobReceives("GG", "alice");
        bob(19, "bob", "wv:bob/club", "welcome", "");
        waitFor("\n  club");
        bob(13, "RemoveNickList", "wv:bob/club", "", "alice");
        for (int i = 0; i < 100 && PageStore.countMessages("wv:bob/club") < 2; i++) {
            Thread.sleep(200);
        }
        System.out.println(java.util.Arrays.toString(PageStore.getMessages("wv:bob/club")));
        System.out.println(open("club", "Members"));
        command("Back");
        focus("club");
        command("Delete group chat");
        System.out.println(waitFor("club"));
        command("OK");
        System.out.println(waitFor("Recent chats (0)"));
    }

    @Test
    public void textTools() throws Exception {
        bob(19, "bob", "alice", "mail bob@example.org", "");
        open("bob", "example.org");
        focus("bob: mail");
        System.out.println(text());
        command("Send e-mail");
        command("Show time");
        System.out.println(text() + Prefs.getInt((short) 128));
        TextEditorScreen ed = write("");
        textBox(ed, "insertCharCommand");
        System.out.println(text());
        focus("Call me");
        command("Open");
        System.out.println(ed.textBox.getString());
        textBox(ed, "insertCommand");
        screen().setCurrent((Selectable) ((Vector<?>) field(screen(), "items")).get(2));
        command("Open");
        System.out.println(ed.textBox.getString());
        ed.textBox.setString("0123456789012345678901234567890123456789012345678901234567890123456789");
        textBox(ed, "checkCommand");
        System.out.println(text());
    }
}
