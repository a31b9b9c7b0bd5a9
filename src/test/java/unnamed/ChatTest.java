package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** A conversation with bob (driven over HTTP), saved conversations, group chat. */
public class ChatTest extends ClientHarness {
    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret", "bob:secret");
        as("bob", 1, "bob", "secret", "", "", "60");
        as("bob", 4);
        signIn("alice", "secret");
        Prefs.setInt((short) 29, 3); // polls every 3 s (no keep-alive socket here)
    }

    /** Polls as bob until a message (NM) or notice of this type naming the text arrives. */
    static void bobReceives(String wanted) throws Exception {
        bobReceives("NM", wanted);
    }

    static void bobReceives(String type, String wanted) throws Exception {
        String seen = "";
        // Polls every 200 ms for up to 20 s and appends every message bob gets to seen, so a
        // failure shows all of them.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Vector<?> m : as("bob", 5, "")) {
                seen += m + "\n";
                // A match needs element 0 to equal the type and the whole message's string form to
                // contain the wanted text.
                if (type.equals(m.get(0)) && m.toString().contains(wanted)) {
                    return;
                }
            }
        }
        throw new AssertionError("bob got no \"" + wanted + "\":\n" + seen);
    }

    /** Polls as bob for a while and returns all he got. */
    static String bobGets() throws Exception {
        String seen = "";
        // Fifteen polls 200 ms apart take about 3 s; the replies are concatenated through
        // List.toString, so callers can only test for substrings.
        for (int i = 0; i < 15; i++, Thread.sleep(200)) {
            seen += as("bob", 5, "");
        }
        return seen;
    }

    /** Waits until the screen no longer shows the text. */
    static void waitGone(String text) throws Exception {
        // Up to 100 tries of 200 ms each; the assertion then fails with the screen's text as its
        // message.
        for (int i = 0; i < 100 && text().contains(text); i++) {
            Thread.sleep(200);
        }
        assertFalse(text(), text().contains(text));
    }

    /** Opens the conversation with id from the recent list. */
    static String open(String id, String wanted) throws Exception {
        // text() indents a group's entries by two spaces, so this matches an entry of the recent
        // list.
        waitFor("\n  " + id);
        focus(id);
        command("Open");
        return waitFor(wanted);
    }

    static String lines(String id) {
        // The stored messages joined one per line, which the tests check with endsWith and
        // startsWith.
        return String.join("\n", PageStore.getMessages(id));
    }

    /** Alice's group chat with this name, which bob joins once alice's create reached the stand-in. */
    static String groupWithBob(String name) throws Exception {
        waitFor("Recent chats");
        command("New chat");
        waitFor("New group chat");
        focus("alice_gr").setText(name);
        command("OK");
        // The name followed by [Back] shows that the new group chat screen is open.
        waitFor(name + "\n[Back]");
        String group = "wv:alice/" + name;
        // a message to a group bob is not in answers 801
        for (int i = 0; i < 100 && !"801".equals(as("bob", 19, "bob", group, "", "").get(0).get(3)); i++) {
            Thread.sleep(200);
        }
        as("bob", 22, group, "bob");
        return group;
    }

    /** Write: types into the text box of the open conversation and chooses its Send. */
    static TextEditorScreen write(String text) throws Exception {
        command("Write");
        // Reads TextEditorScreen's private static current, the editor that Write just opened, so
        // Write must come first.
        java.lang.reflect.Field f = TextEditorScreen.class.getDeclaredField("current");
        f.setAccessible(true);
        TextEditorScreen ed = (TextEditorScreen) f.get(null);
        ed.textBox.setString(text);
        // Empty text leaves the editor open without sending, so callers can choose its other
        // commands.
        if (text.length() > 0) {
            textBox(ed, "sendCommand");
        }
        return ed;
    }

    /** Chooses the text box command held in this field of the conversation screen. */
    static void textBox(TextEditorScreen ed, String command) throws Exception {
        // Reads the named Command from the editor and runs it as though it were chosen on the text
        // box. This runs on the test thread, not through onKeyThread.
        ed.commandAction((javax.microedition.lcdui.Command) field(ed, command), ed.textBox);
    }

    @Test
    public void conversationBothWays() throws Exception {
        // Bob writes first, so alice gets a recent entry to open.
        as("bob", 19, "bob", "alice", "hello alice", "");
        open("bob", "bob: hello alice");
        write("hi bob");
        // Bob is not in alice's contact list, so sending asks for confirmation first.
        waitFor("This user is not in your contact list. Send anyway?");
        command("Send");
        waitFor("alice: hi bob");
        bobReceives("hi bob");
        assertTrue(lines("bob"), lines("bob").endsWith("alice: hi bob"));
        command("Back");
        waitFor("Recent chats");
    }

    @Test
    public void savedConversation() throws Exception {
        as("bob", 19, "bob", "alice", "keep this", "");
        open("bob", "keep this");
        command("Save");
        waitFor("Save chat as:");
        screen().focused.setText("talk");
        command("Save");
        waitFor("[Write]");
        // The saved lines sit in Selector.defaultEntry under the name given, "talk".
        assertTrue(String.join("\n", Selector.defaultEntry.valuesOf("talk")).contains("bob: keep this"));
        command("Back");
        waitFor("Recent chats");
        command("Saved chats");
        focus("talk");
        command("Open");
        // read-only: the saved lines, no Write
        assertFalse(waitFor("bob: keep this").contains("[Write]"));
        command("Back");
        waitFor("Recent chats");
    }

    @Test
    public void deleteConversation() throws Exception {
        as("bob", 19, "bob", "alice", "drop this", "");
        open("bob", "drop this");
        command("Delete chat");
        waitFor("Delete this chat and its messages?");
        command("OK");
        // Matches the whole entry line, so an entry that only begins with bob does not count.
        waitGone("\n  bob\n");
        assertEquals(0, PageStore.countMessages("bob"));
    }

    @Test
    public void textTools() throws Exception {
        as("bob", 19, "bob", "alice", "mail bob@example.org", "");
        open("bob", "example.org");
        focus("bob: mail");
        command("Send e-mail"); // platformRequest("mailto:bob@example.org")
        command("Show name");
        // Show name sets preference 128 to 1 and Hide name sets it back to 0.
        assertEquals(1, Prefs.getInt((short) 128));
        command("Hide name");
        assertEquals(0, Prefs.getInt((short) 128));
        TextEditorScreen ed = write("");
        textBox(ed, "insertCharCommand");
        focus("Call me");
        command("Open");
        textBox(ed, "insertCommand");
        // Focuses the third item of the list by its index rather than by its text, and Open then
        // inserts it after the text already there.
        screen().setCurrent((Selectable) ((Vector<?>) field(screen(), "items")).get(2));
        command("Open");
        assertEquals("Call me.  " + AppResources.encodeLabel(1), ed.textBox.getString());
        textBox(ed, "checkCommand");
        waitFor("Saved as template.");
        // A 70-character text, which the template check refuses.
        ed.textBox.setString("0123456789012345678901234567890123456789012345678901234567890123456789");
        textBox(ed, "checkCommand");
        waitFor("Text too long for a template.");
        // CANCEL closes the editor without sending anything.
        ed.commandAction(Menu.CANCEL, ed.textBox);
        command("Back");
        waitFor("Recent chats");
    }

    @Test
    public void groupChat() throws Exception {
        String group = groupWithBob("team");
        write("hi team");
        waitFor("alice: hi team");
        bobReceives("hi team");
        as("bob", 19, "bob", group, "hi alice", "");
        // The join notice and bob's message have to show as consecutive lines.
        waitFor("bob joined the group.\nbob: hi alice");
        as("bob", 14, group);
        waitFor("bob left the group.");
        command("Invite contacts"); // alice has no contacts to invite: no OK
        // The waitFor result is the screen text, so this checks that OK is missing from the
        // commands.
        assertFalse(waitFor("Invite contacts\n").contains("[OK]"));
        command("Back");
        command("Delete group chat");
        waitFor("Delete group chat team?");
        command("OK");
        waitFor("Recent chats");
        // alice left, so the group is gone
        for (int i = 0; i < 100 && !"531".equals(as("bob", 19, "bob", group, "", "").get(0).get(3)); i++) {
            Thread.sleep(200);
        }
        assertEquals("531", as("bob", 19, "bob", group, "", "").get(0).get(3));
    }

    @Test
    public void invitationAndRemoval() throws Exception {
        // Bob sets up the group wv:bob/club and then invites alice to it.
        as("bob", 23, "wv:bob/club", "bob", "club", "");
        as("bob", 11, "GR", "wv:bob/club", "join us", new String[] {"alice"}, "bob");
        waitFor("You are invited to join the group club.");
        command("Join"); // opens the group chat
        waitFor("club\n[Back]");
        command("Members");
        waitFor("Members\nbob\n[Back]"); // the owner, by his id: bob is no contact of alice's
        command("Back");
        waitFor("club\n[Back]");
        bobReceives("GG", "alice");
        as("bob", 19, "bob", "wv:bob/club", "welcome", "");
        waitFor("bob: welcome");
        as("bob", 13, "RemoveNickList", "wv:bob/club", "", "alice");
        waitFor("left the group.");
        // The stored log of the group starts with bob's welcome line.
        assertTrue(lines("wv:bob/club"), lines("wv:bob/club").startsWith("bob: welcome\n"));
        command("Back");
        open("club", "Members"); // the link entry opens GroupScreen
        command("Back");
        focus("club");
        command("Delete group chat");
        // Here the prompt names the group by its id, wv:bob/club, and not by the name club shown
        // in the list.
        waitFor("Delete group chat wv:bob/club?");
        command("OK");
        waitGone("\n  club");
    }

    @Test
    public void declinedInvitation() throws Exception {
        as("bob", 23, "wv:bob/den", "bob", "den", "");
        as("bob", 11, "GR", "wv:bob/den", "", new String[] {"alice"}, "bob");
        waitFor("You are invited to join the group den.");
        command("Decline");
        waitFor("Recent chats");
        // Bob polls for an RI reply that contains "AC, F".
        bobReceives("RI", "AC, F");
    }

    @Test
    public void cancelledSendToNonContact() throws Exception {
        as("bob", 19, "bob", "alice", "are you there", "");
        open("bob", "are you there");
        TextEditorScreen ed = write("not sent");
        waitFor("Send anyway?");
        command("Cancel");
        // Neither the chat screen nor anything bob receives may contain the cancelled text.
        assertFalse(waitFor("[Write]").contains("not sent"));
        assertFalse(bobGets().contains("not sent"));
        command("Back");
        waitFor("Recent chats");
    }

    @Test
    public void removedFromGroupThenSend() throws Exception {
        String group = groupWithBob("crew");
        as("bob", 13, "RemoveNickList", group, "", "alice");
        waitFor("left the group.");
        write("anyone?");
        // the stand-in refuses (801), and the refusal is noted in the chat
        waitFor("alice: anyone?\n" + MainController.instance.session.getErrorText(801, (short) 3));
        command("Back");
        waitFor("Recent chats");
    }
}
