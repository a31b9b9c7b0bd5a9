package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.WireCodecTest.values;
import static unnamed.WireCodecTest.wire;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contact list and presence, add, nickname, remove, block/unblock and requests, details. */
public class ContactsTest extends ClientHarness {
    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret", "bob:secret", "carol:secret", "dave:secret", "erin:secret", "fred:secret",
                "gina:secret", "hank:secret", "ivan:secret", "judy:secret", "kate:secret", "leo:secret", "mia:secret");
        signIn("alice", "secret");
        waitFor("Recent chats");
    }

    static RosterStore roster() {
        return MainController.instance.session.roster;
    }

    /** The user signs in, lists alice and so shows her his presence. */
    static void online(String user) throws Exception {
        as(user, 1, user, "secret", new String[0], "", "60");
        as(user, 4);
        as(user, 13, "AddNickList", user, "", "alice");
    }

    /** What the keep-alive socket's wake-up does: a poll (op 6) whose reply carries the pushes. */
    static void poll() {
        MainController.instance.session.refreshPresence();
    }

    /** Opens the add form and enters name and nickname; OK is left to the caller. */
    static ContactScreen addForm(String name, String nick) throws Exception {
        command("Add contact");
        waitFor("[OK]");
        ContactScreen cs = (ContactScreen) screen().handler;
        ((FormItem) field(cs, "nameField")).setText(name);
        ((FormItem) field(cs, "valueField")).setText(nick);
        return cs;
    }

    static void add(String name, String nick) throws Exception {
        addForm(name, nick);
        command("OK");
        waitFor("added");
        waitFor("Recent chats");
    }

    @Test
    public void addsContact() throws Exception {
        add("bob", "Bobby");
        assertTrue(waitFor("Offline (").contains("  Bobby"));
        assertTrue(roster().hasMember("bob", "alice"));
        assertEquals("Bobby", roster().getNickname("bob"));
        // the stand-in holds bob in alice's list: it asks bob to authorize her
        as("bob", 1, "bob", "secret", new String[0], "", "60");
        as("bob", 4);
        String pushed = as("bob", 5, "60").toString();
        assertTrue(pushed, pushed.contains("PR") && pushed.contains("alice"));
    }

    @Test
    public void addRefusals() throws Exception {
        // empty name: the field gets the focus again, nothing is sent
        ContactScreen cs = addForm("  ", "");
        command("OK");
        assertEquals(field(cs, "nameField"), screen().focused);
        command("Back");
        waitFor("Recent chats");
        // own address
        addForm("Alice", "");
        command("OK");
        waitFor("You cannot add yourself");
        command("OK");
        waitFor("Recent chats");
        // unknown user: the stand-in answers 531
        addForm("zoe", "");
        command("OK");
        waitFor("Invalid or unknown user ID.");
        command("OK");
        waitFor("Recent chats");
        assertFalse(roster().contains("zoe"));
        // already in that group
        add("hank", "");
        addForm("hank", "");
        command("OK");
        waitFor("already in that group");
        command("OK");
        waitFor("Recent chats");
        // full roster: no form
        Prefs.setInt((short) 133, roster().memberCount);
        try {
            command("Add contact");
            waitFor("Your contact list is full.");
            command("OK");
            waitFor("Recent chats");
        } finally {
            Prefs.setInt((short) 133, 100);
        }
    }

    /** The entries listed under the field whose title starts with this. */
    static String entries(String list, String title) {
        String rest = list.substring(list.indexOf("\n" + title) + 1);
        rest = rest.substring(rest.indexOf('\n') + 1);
        return rest.replaceAll("(?s)\n[^ ].*", "\n");
    }

    /** Waits until the field lists the entry (or, when listed is false, does not). */
    static String waitIn(String title, String entry, boolean listed) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
            String list = waitFor("Recent chats");
            if (entries(list, title).contains("  " + entry + "\n") == listed) {
                return list;
            }
            assertTrue(entry + " " + listed + " in " + title + ":\n" + list, System.currentTimeMillis() < end);
        }
    }

    /** Waits until the contact's status (CT) is this. */
    static void waitStatus(String id, String status) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !status.equals(roster().getStatus(id)); Thread.sleep(100)) {
            assertTrue(id + ": " + roster().getStatus(id), System.currentTimeMillis() < end);
        }
    }

    /** The badge of the list entry with this id (-1: none). */
    static int badge(String id) throws Exception {
        for (Object o : (java.util.Vector<?>) field(screen(), "items")) {
            FormItem f = o instanceof FormItem && ((FormItem) o).kids != null ? ((FormItem) o).findChild(id) : null;
            if (f != null && !((FormItem) o).getText().startsWith("Recent")) {
                return f.badge;
            }
        }
        return -2;
    }

    @Test
    public void presenceMovesEntries() throws Exception {
        add("carol", "Caro");
        String list = waitIn("Offline", "Caro", true);
        assertTrue(list, list.startsWith("alice\n"));
        online("carol");
        as("carol", 15, "", "AVAILABLE", "", "");
        poll();
        list = waitIn("Online", "Caro", true);
        assertFalse(entries(list, "Offline").contains("Caro"));
        int n = entries(list, "Online").split("\n").length;
        assertTrue(list, list.contains("Online (" + n + ")"));
        assertEquals(0, badge("carol"));
        // her mood and status message reach alice with her presence
        as("carol", 15, "", "", "", "", "ANGRY", "true", "at lunch");
        poll();
        waitStatus("carol", "at lunch");
        focus("Caro");
        command("Contact info");
        String info = waitFor("User ID");
        assertTrue(info, info.contains("Mood\n\nAngry") && info.contains("\nat lunch\n"));
        command("OK");
        waitIn("Online", "Caro", true);
        as("carol", 2);
        poll();
        list = waitIn("Offline", "Caro", true);
        assertFalse(entries(list, "Online").contains("Caro"));
        assertTrue(list, list.contains("Online (" + (n - 1) + ")"));
        assertEquals(-1, badge("carol"));
    }

    /** Waits until the contact's entry carries this badge. */
    static void waitBadge(String id, int wanted) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; badge(id) != wanted; Thread.sleep(100)) {
            assertTrue(id + ": badge " + badge(id), System.currentTimeMillis() < end);
        }
    }

    @Test
    public void readingClearsUnread() throws Exception {
        add("kate", "Kate");
        online("kate");
        as("kate", 15, "", "AVAILABLE", "", "");
        as("kate", 19, "kate", "alice", "hi alice", "");
        poll();
        waitIn("Online", "Kate", true);
        waitBadge("kate", 1);
        focus("Kate");
        command("Open");
        waitFor("hi alice");
        command("Back");
        waitFor("Recent chats");
        waitBadge("kate", 0);
    }

    /** The "is online." notices in the contact's conversation. */
    static int onlineNotices(String id) {
        return String.join("\n", PageStore.getMessages(id)).split("is online\\.", -1).length - 1;
    }

    /** Adds the contact and turns "Alert when online" on for it. */
    static void alertWhenOnline(String id, String nick) throws Exception {
        add(id, nick);
        focus(nick);
        command("Alert when online");
        waitFor("You will be alerted when this contact comes online.");
        waitFor("Recent chats");
    }

    @Test
    public void alertsWhenOnline() throws Exception {
        alertWhenOnline("leo", "Leo");
        online("leo");
        as("leo", 15, "", "AVAILABLE", "", "");
        poll();
        for (long end = System.currentTimeMillis() + 10000; onlineNotices("leo") != 1; Thread.sleep(100)) {
            assertTrue("no notice for leo", System.currentTimeMillis() < end);
        }
        waitIn("Online", "Leo", true);
        // the entry under Online, not the one under Recent chats
        FormItem online = focus("Online");
        onKeyThread(() -> online.select(online.findChild("leo")));
        command("Cancel online alert");
        waitFor("Online alert turned off.");
        waitFor("Recent chats");
        as("leo", 2);
        poll();
        waitStatus("leo", "NOT_AVAILABLE");
        online("leo");
        as("leo", 15, "", "AVAILABLE", "", "");
        poll();
        waitStatus("leo", "AVAILABLE");
        assertEquals(1, onlineNotices("leo"));
    }

    /** A presence entry without the block flag (OS) still posts the online notice. */
    @Test
    public void alertsWithoutBlockFlag() throws Exception {
        alertWhenOnline("mia", "Mia");
        StringBuilder reply = new StringBuilder();
        wire("write", reply, RemoteApi.session);
        wire("write", reply, values("PG", "1", "alice", "", "", "PR", values(values("mia", values(values("CT", "AVAILABLE"))))));
        MainController.instance.session.handlePresenceBatch((IncomingMessage) Event.parse(reply.toString().getBytes("UTF-8"), null));
        assertEquals(1, onlineNotices("mia"));
    }

    @Test
    public void editsNickname() throws Exception {
        add("dave", "Dave");
        focus("Dave");
        command("Rename");
        waitFor("[OK]");
        screen().focused.setText("Aaa Dave");
        command("OK");
        waitFor("Nickname changed to Aaa Dave.");
        // re-sorted: first of the offline field
        assertTrue(entries(waitIn("Offline", "Aaa Dave", true), "Offline").startsWith("  Aaa Dave\n"));
        assertEquals("Aaa Dave", roster().getNickname("dave"));
    }

    @Test
    public void removesContact() throws Exception {
        add("erin", "Erin");
        focus("Erin");
        command("Remove contact");
        waitFor("Remove Erin from your contacts?");
        command("OK");
        waitFor("Erin removed from your contacts.");
        assertFalse(waitFor("Recent chats").contains("Erin"));
        assertFalse(roster().contains("erin"));
    }

    /** Blocks or unblocks Fred from the list ("Block" / "Unblock"). */
    static void blockFred(String verb) throws Exception {
        focus("Fred");
        command(verb + " contact");
        waitFor(verb + " Fred?");
        command("OK");
        waitFor("Fred has been " + verb.toLowerCase() + "ed.");
    }

    @Test
    public void blocksAndUnblocks() throws Exception {
        add("fred", "Fred");
        blockFred("Block");
        assertTrue(waitIn("Blocked (1)", "Fred", true).contains("Blocked (1)"));
        // fred's presence keeps him blocked: the stand-in flags him (OS) from alice's block list
        online("fred");
        as("fred", 15, "", "AVAILABLE", "", "");
        poll();
        waitStatus("fred", "AVAILABLE");
        assertTrue(roster().isPending("fred"));
        waitIn("Blocked (1)", "Fred", true);
        blockFred("Unblock");
        assertFalse(waitIn("Online", "Fred", true).contains("Blocked ("));
        assertFalse(roster().isPending("fred"));
        // blocked and unblocked again before the next poll: he stays out of the Blocked field
        blockFred("Block");
        waitIn("Blocked (1)", "Fred", true);
        as("fred", 15, "", "DISCREET", "", "");
        blockFred("Unblock");
        poll();
        waitStatus("fred", "DISCREET");
        assertFalse(waitIn("Online", "Fred", true).contains("Blocked ("));
    }

    @Test
    public void answersAuthorizationRequests() throws Exception {
        // pref 11 = 1: everyone is granted; gina then sees alice
        Prefs.setInt((short) 11, 1);
        online("gina");
        poll();
        for (long end = System.currentTimeMillis() + 10000; !as("gina", 18, "", new String[] {"alice"}).toString().contains(", AVAILABLE");) {
            assertTrue("alice not granted to gina", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        // pref 11 = 2: the user is asked
        Prefs.setInt((short) 11, 2);
        online("ivan");
        poll();
        waitFor("Block ivan?");
        command("OK");
        waitFor("ivan has been blocked.");
        assertTrue(as("ivan", 18, "", new String[] {"alice"}).toString().contains(", AVAILABLE"));
        waitFor("Recent chats");
    }

    @Test
    public void showsDetails() throws Exception {
        add("judy", "Judy");
        // a presence reply with bob's profile (vCard)
        String reply = "'" + RemoteApi.session + "\n[\n'PG\n'1\n'alice\n'\n'\n'PR\n[\n[\n'judy\n[\n[\n'OS\n'F\n]\n[\n'CT\n'AVAILABLE\n]\n"
                + "[\n'AI\n'N:Builder;Judy\\nEMAIL;INTERNET:judy@example.org\n]\n]\n]\n]\n]\n";
        MainController.instance.session.handlePresenceBatch((IncomingMessage) Event.parse(reply.getBytes("UTF-8"), null));
        focus("Judy");
        command("Contact info");
        String info = waitFor("User ID");
        for (String s : new String[] {"Nickname\nJudy", "Status", "Available", "Mood\nNone", "Client",
                "First name\nJudy", "Last name\nBuilder", "E-mail\njudy@example.org", "User ID\njudy"}) {
            assertTrue(s + " in\n" + info, info.contains(s));
        }
        command("OK");
        waitFor("Recent chats");
    }
}
