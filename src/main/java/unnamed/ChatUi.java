package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Where incoming things reach the user: messages and notices go into the conversation (the open
 * screen and the stored history), requests and invitations open their screens. Also keeps the
 * chat entries under ":" keys and the group chats that got lines.
 */
public class ChatUi {
    private static final Hashtable entries = new Hashtable();

    /** Group chats that got lines in this session. */
    private static final Vector groups = new Vector();

    public static String[] get(String key) {
        Vector list = (Vector) entries.get(key);
        String[] result = null;
        if (list != null) {
            list.copyInto(result = new String[list.size()]);
        }
        return result;
    }

    public static void put(String key, String value) {
        Vector list = (Vector) entries.get(key);
        if (list == null) {
            entries.put(key, list = new Vector());
        }
        list.addElement(value);
    }

    /** Drops the entries of key; for a group chat also its stored lines and recent entry. */
    public static void clear(String key) {
        entries.remove(key);
        groups.removeElement(key);
        if (PageStore.countMessages(key) > 0) {
            PageStore.remove(key);
        }
    }

    public static void clearAll() {
        entries.clear();
        groups.removeAllElements();
    }

    /** The group chats that got lines; null when none did. */
    public static String[] getGroupNames() {
        String[] result = null;
        if (!groups.isEmpty()) {
            groups.copyInto(result = new String[groups.size()]);
        }
        return result;
    }

    /** The session's active mark; nothing in this client reads it. */
    public static void setActive(boolean on) {
    }

    /**
     * A message from the server: sender's text into the conversation id (a group chat when buddy,
     * the sender, is given). Unread lines are counted for a contact whose chat is not open.
     */
    public static boolean addBuddy(String id, String text, String buddy) {
        RosterStore roster = MainController.instance.session.roster;
        String sender = buddy != null ? buddy : id;
        post(id, roster == null ? sender : roster.getDisplayName(sender), text, (short) 2);
        RosterStore.Item it = roster == null ? null : roster.find(id);
        if (it != null && !TextEditorScreen.isCurrent(id)) {
            it.unread++;
            roster.commit();
            if (MainController.instance.menuScreen != null) {
                MainController.instance.menuScreen.setValue(id, null);
            }
        }
        return true;
    }

    public static void postNotice(String id, String text, String sender, short kind) {
        post(id, sender, text, kind);
    }

    public static void putMessage(String id, String text, String sender, short kind, boolean flag) {
        post(id, sender, text, kind);
    }

    public static void putStatus(String id, String text, String sender, boolean flag) {
        post(id, sender, text, (short) 0);
    }

    /**
     * A group invitation: kept as the chat entry of the group (invitation id, then text), and the
     * join or decline question is shown.
     */
    public static void postGroupEvent(String buddy, String id, String group, String invitation) {
        GroupScreen.createEntry(group, id, invitation);
        new GroupScreen(MainController.instance, MainController.instance, group,
                GroupScreen.extractName(group)).showNewDialog();
    }

    /**
     * An authorization request of id: the contact screen's block question is shown, whose request
     * also grants the authorization.
     */
    public static void showRequest(String id, int kind) {
        new ContactScreen(MainController.instance, MainController.instance, (short) ContactScreen.ACTION_BLOCK, id, id, null).display();
    }

    /**
     * One line into a conversation. Group lines are stored here, since appendMessage stores none,
     * and shown only when that group chat is open; an empty text only makes the group chat known.
     */
    private static void post(String id, String sender, String text, short kind) {
        boolean group = AppResources.isGroup(id);
        if (group && !groups.contains(id)) {
            groups.addElement(id);
        }
        if (AppResources.isEmpty(text)) {
            return;
        }
        if (group) {
            PageStore.saveMessage(id, kind == 2 ? sender + ": " + text : text);
        }
        if (!group || TextEditorScreen.isCurrent(id)) {
            TextEditorScreen.appendMessage(id, sender, text, kind);
        }
        ContactListScreen list = MainController.instance.menuScreen;
        if (list != null) {
            list.markDirty();
            // the shown recent list is rebuilt at once
            if (list.isVisible()) {
                list.display();
            }
        }
    }
}
