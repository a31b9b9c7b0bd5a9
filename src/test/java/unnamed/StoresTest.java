package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of RosterStore, PageStore, HostEntry and ChatUi, called as ChatSession and the screens do. */
public class StoresTest extends ClientHarness {
    @BeforeClass
    public static void client() throws Exception {
        startServer("alice:secret");
        startClient("Account: alice", "Password: secret", "Auto-Login: false");
        waitFor("Accept");
        // what the sign-in reply does: the account's stored roster
        MainController.instance.session.roster = RosterStore.open("alice");
    }

    /** Indexes of the contacts listed in the group's field (null: the no-group one). */
    static String shown(RosterStore r, String group) {
        Vector<Object> v = new Vector<>();
        if (group == null) {
            r.collectUngrouped(v);
        } else {
            r.collectGroupMembers(group, v);
        }
        return v.toString();
    }

    static String str(Object[] a) {
        return Arrays.toString(a);
    }

    static List<String> recent() {
        return Arrays.asList(PageStore.getRecentIds());
    }

    @Test
    public void rosterMembershipAndCounts() {
        RosterStore r = RosterStore.open("m@x");
        assertEquals("[m@x]", str(r.getGroups())); // no list yet: the account alone
        r.addMember("bob", "friends");
        r.addMember("bob", "work");
        r.addMember("bob", "friends");
        r.addMember("carl", null);
        assertEquals(2, r.memberCount);
        assertEquals("[friends, work]", str(r.getGroups()));
        assertEquals("[friends, work]", str(r.getGroupsOf("bob")));
        assertFalse(r.hasEntries("carl"));
        assertEquals("[0]", shown(r, "friends"));
        assertEquals("[1]", shown(r, null));
        r.removeFromGroup("bob", "friends");
        assertFalse(r.hasMember("bob", "friends"));
        assertEquals("[]", shown(r, "friends"));
        // a list id deleted leaves its contacts in no group; a contact id deleted leaves the roster
        r.deleteGroup("work");
        assertEquals("[friends]", str(r.getGroups()));
        assertEquals("[0, 1]", shown(r, null));
        r.deleteGroup("bob");
        assertEquals(1, r.memberCount);
        assertEquals("carl", r.getJid(0));
        // the size limit (pref 133): full from the limit on, none at 0
        try {
            Prefs.setInt((short) 133, 2);
            assertFalse(r.isFull());
            r.addMember("dan", "friends");
            assertTrue(r.isFull());
            Prefs.setInt((short) 133, 0);
            assertFalse(r.isFull());
        } finally {
            Prefs.setInt((short) 133, 100);
        }
    }

    @Test
    public void pendingAndOnlineMoves() {
        RosterStore r = RosterStore.open("p@x");
        r.addMember("bob", "g");
        r.addMember("carl", "g");
        r.setNickname("carl", "Carl");
        // online: every availability word but NOT_AVAILABLE, and a free text
        String[] texts = {"AVAILABLE", "DISCREET", "At lunch", "NOT_AVAILABLE", null};
        int[] icons = {4357, 4361, 4361, 4365, 4365};
        for (int i = 0; i < texts.length; i++) {
            r.setStatusText("bob", texts[i]);
            assertEquals(texts[i], i < 3, r.isOnline("bob"));
            assertEquals(texts[i], icons[i], r.getIcon("bob"));
        }
        // blocked (pending) leaves the group field even while online, and comes back unblocked
        r.setStatusText("bob", "AVAILABLE");
        r.setAuthorized("bob", true);
        assertEquals("[1]", shown(r, "g"));
        assertEquals("[bob]", str(r.getPendingJids()));
        assertFalse(r.canEnable("bob"));
        r.setBlocked("bob", false);
        assertEquals("[0, 1]", shown(r, "g"));
        assertNull(r.getPendingJids());
        // a notice only for an enabled contact crossing online/offline
        r.setStatusText("carl", "AVAILABLE");
        assertFalse(r.isChanged("carl"));
        r.setEnabled("carl", true);
        r.setStatusText("carl", "At lunch");
        assertFalse(r.isChanged("carl"));
        r.setStatusText("carl", "NOT_AVAILABLE");
        assertTrue(r.isChanged("carl"));
        assertEquals(LocaleStrings.getFormattedString(4, new String[] {"Carl"}), r.buildMessage("carl", false, null));
        r.setStatusText("carl", "AVAILABLE");
        assertEquals(LocaleStrings.getFormattedString(3, new String[] {"C."}), r.buildMessage("carl", false, "C."));
        // a full presence batch: all offline and queued; the contacts it names leave the queue
        r.resetPending();
        assertFalse(r.isOnline("carl"));
        r.setBlocked("bob", false);
        assertArrayEquals(new int[] {1}, r.pendingIndexes());
        r.clearIndexes(r.pendingIndexes());
        assertEquals(0, r.pendingIndexes().length);
    }

    @Test
    public void rosterSurvivesRestart() {
        RosterStore r = RosterStore.open("s@x");
        r.addMember("bob", "g");
        r.addMember("carl", null);
        r.setNickname("bob", "Bobby");
        r.setPhone("bob", "555");
        r.setExtra("bob", Prefs.sortOrderCodes[2]);
        r.setNote("bob", "N:B;Bob\nEMAIL;INTERNET:bob@x.org");
        r.setAuthorized("carl", true);
        r.setListed("carl", true);
        r.setStatusText("bob", "AVAILABLE");
        r.setEnabled("bob", true); // written at once
        r.setNickname("bob", "Robert"); // marked, written by the next flush
        assertEquals("Bobby", RosterStore.open("s@x").getNickname("bob"));
        r.flush();
        RosterStore s = RosterStore.open("s@x");
        assertEquals(2, s.memberCount);
        assertEquals("[g]", str(s.getGroupsOf("bob")));
        assertEquals("Robert", s.getNickname("bob"));
        assertEquals("555", s.getPhoneAt(0));
        assertEquals(2, s.getSortOrder("bob"));
        assertEquals("bob@x.org", s.getVCardField(0, "EMAIL;INTERNET"));
        assertTrue(s.isEnabled("bob"));
        assertTrue(s.isPending("carl") && s.isHidden("carl"));
        assertFalse(s.isOnline("bob")); // presence is not kept
        assertEquals(0, RosterStore.open("t@x").memberCount); // one store per account
    }

    @Test
    public void historyPerContactAndRecentOrder() throws Exception {
        PageStore.saveMessage("h1", "one");
        Thread.sleep(5);
        PageStore.saveMessage("h2", "two");
        Thread.sleep(5);
        PageStore.saveMessage("h1", "three");
        for (int restart = 0; restart < 2; restart++) {
            assertEquals("[one, three]", str(PageStore.getMessages("h1")));
            assertEquals(1, PageStore.countMessages("h2"));
            // h1's later line puts it before h2
            assertTrue(recent().toString(), recent().indexOf("h1") < recent().indexOf("h2"));
            PageStore.register(PageStore.restore(null));
        }
        assertEquals(0, PageStore.getMessages("h9").length);
        assertEquals(0, PageStore.store.getTimestamp("h9"));
        PageStore.remove("h2");
        PageStore.register(PageStore.restore(null));
        assertFalse(recent().contains("h2"));
        assertEquals(0, PageStore.countMessages("h2"));
        assertEquals(2, PageStore.countMessages("h1"));
    }

    @Test
    public void savedChatLimitAndOrder() {
        HostEntry hst = Selector.defaultEntry;
        try {
            Selector.defaultEntry = new HostEntry("HSTT", 20, 3, false);
            assertEquals(3, Selector.instance.count()); // the screens save only below this
            PageStore.saveMessage("q1", "l1");
            PageStore.saveMessage("q1", "l2");
            boolean[] done = {false};
            PageStore.queue("q1", "saved", (SelectionListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SelectionListener.class}, (p, m, a) -> done[0] = true), Selector.instance);
            assertTrue(done[0]);
            assertEquals("[l1, l2]", str(Selector.instance.split("saved")));
            Selector.defaultEntry = new HostEntry("HSTT", 20, 0, false); // 0: no limit
            assertEquals(Integer.MAX_VALUE, Selector.instance.count());
        } finally {
            Selector.defaultEntry = hst;
        }
    }

    @Test
    public void recentEntryKinds() {
        RosterStore roster = MainController.instance.session.roster;
        roster.addMember("kim", null);
        roster.setStatusText("kim", "AVAILABLE");
        // id -> bare id, invitation, group (jump) entry
        String[][] kinds = {{"kim", "kim false false"}, {"?kim", "kim true false"},
            {":wv:kim/club", "wv:kim/club false true"}, {"?wv:kim/club", "wv:kim/club true true"}};
        for (String[] k : kinds) {
            assertEquals(k[1], PageStore.getBareId(k[0]) + " " + PageStore.isInvitation(k[0]) + " " + PageStore.isJumpEntry(k[0]));
        }
        assertEquals(4357, PageStore.getIcon("?kim")); // the contact's presence
        assertEquals(4365, PageStore.getIcon("zed"));
    }

    @Test
    public void valuesPerKeyAndLimits() {
        HostEntry h = new HostEntry("T1", 2, 3, false);
        for (String v : new String[] {"1", "2", "3", "4"}) {
            h.toggle("a", v);
        }
        assertEquals("[4, 3, 2]", str(h.valuesOf("a"))); // latest first, the oldest dropped
        h.toggle("b", "x");
        h.toggle("a", "5"); // a is the latest key again
        h.toggle("c", "y"); // a third key drops the oldest, b
        assertEquals(0, h.valuesOf("b").length);
        h.clearKey("c");
        HostEntry again = new HostEntry("T1", 2, 3, false);
        assertEquals("[a]", again.keys.toString());
        assertEquals("[5, 4, 3]", str(again.valuesOf("a")));
        h.close();
        assertEquals(0, h.valuesOf("a").length);
        h.reload();
        assertEquals(3, h.valuesOf("a").length);
        // no limits at 0
        HostEntry free = new HostEntry("T2", 0, 0, false);
        for (int i = 0; i < 5; i++) {
            free.toggle("k" + i, "v");
            free.toggle("k0", "w" + i);
        }
        assertEquals(5, free.keys.size());
        assertEquals(6, free.valuesOf("k0").length);
    }

    @Test
    public void groupMembersJoinAndLeave() {
        // as the GG pushes do: joins listed latest first and once, the first (the owner) stays last
        String g = "wv:kim/team";
        for (String m : new String[] {"kim", "m1", "m2", "M1"}) {
            GroupScreen.setValue(g, m, false);
        }
        assertEquals("[M1, m2, kim]", str(GroupScreen.getValues(g)));
        GroupScreen.keepOnlyValue(g, "m1"); // the latest joiner leaves
        assertFalse(GroupScreen.keepOnlyValue(g, "KIM"));
        assertEquals("kim", GroupScreen.lastValue(g));
        GroupScreen.refreshStore(); // reread from the record store
        assertEquals("[m2, kim]", str(GroupScreen.getValues(g)));
    }

    @Test
    public void chatUiEntriesAndLines() {
        ChatUi.clearAll();
        assertNull(ChatUi.getGroupNames());
        assertNull(ChatUi.get(":g"));
        ChatUi.put(":g", "inviter");
        ChatUi.put(":g", "text");
        assertEquals("[inviter, text]", str(ChatUi.get(":g")));
        ChatUi.clear(":g");
        assertNull(ChatUi.get(":g"));
        // a group chat is made known by an empty line; its lines are stored, a member's with his name
        String g = "wv:kim/club";
        ChatUi.putMessage(g, "", "", (short) 0, false);
        assertEquals("[" + g + "]", str(ChatUi.getGroupNames()));
        assertEquals(0, PageStore.countMessages(g));
        ChatUi.addBuddy(g, "hi", "zed");
        ChatUi.postNotice(g, "zed left the group.", "", (short) 0);
        assertEquals("[zed: hi, zed left the group.]", str(PageStore.getMessages(g)));
        ChatUi.clear(g);
        assertEquals(0, PageStore.countMessages(g));
        assertFalse(recent().contains(g));
        assertNull(ChatUi.getGroupNames());
        // a contact's lines: unread counted while his chat is not open, kept over a restart
        RosterStore roster = MainController.instance.session.roster;
        roster.addMember("lee", null);
        roster.setNickname("lee", "Lee");
        ChatUi.addBuddy("lee", "hello", null);
        ChatUi.addBuddy("lee", "again", null);
        assertTrue(PageStore.getMessages("lee")[1].endsWith("Lee: again"));
        assertEquals(2, roster.getUnreadCount("lee"));
        roster.flush();
        assertEquals(2, RosterStore.open("alice").getUnreadCount("lee"));
        PageStore.load("lee", false); // the chat is opened
        assertEquals(0, roster.getUnreadCount("lee"));
    }
}
