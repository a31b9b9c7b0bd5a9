package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The roster of one account: contacts by id and index with their groups, nickname, presence and
 * marks, and the groups (the account's own list ids). Kept in one record store per account;
 * commit marks a change, flush writes it, save does both. Presence is not stored: the status text
 * (field CT) carries the availability word, and a contact is online while it has one other than
 * "NOT_AVAILABLE".
 */
public class RosterStore {
    /** Marks kept in the store. */
    private static final int ENABLED = 1, LISTED = 2, PENDING = 4;

    /** Mark of this session only. */
    private static final int DIRTY = 8;

    /** The availability words, in the order of the states of Prefs key 7. */
    private static final String[] STATES = { "AVAILABLE", "DISCREET", "NOT_AVAILABLE" };

    /** Icons of the states, as in the contact list header. */
    private static final int[] ICONS = { 4357, 4361, 4365 };

    /** One contact. */
    static final class Item {
        String id, nick, text, phone, extra, note;
        Hashtable props = new Hashtable();
        Vector groups = new Vector();
        int flags, unread;
    }

    /** Ids of contacts whose presence a full presence batch still has to set, to their index. */
    public Hashtable pendingQueue = new Hashtable();

    /** Number of contacts. */
    public int memberCount;

    private final Vector items = new Vector();
    private final Vector groups = new Vector();
    private final String account;
    private final String storeName;
    private boolean changed;

    private RosterStore(String account) {
        this.account = account;
        this.storeName = "R" + String.valueOf(account).hashCode();
    }

    /**
     * Opens the stored roster of the account.
     */
    public static RosterStore open(String account) {
        RosterStore r = new RosterStore(account);
        try {
            DataInputStream in = HostEntry.read(r.storeName);
            HostEntry.readList(in, r.groups);
            for (int i = in.readInt(); i > 0; i--) {
                Item it = new Item();
                it.id = in.readUTF();
                it.nick = in.readUTF();
                it.phone = in.readUTF();
                it.extra = in.readUTF();
                it.note = in.readUTF();
                it.flags = in.readInt();
                it.unread = in.readInt();
                HostEntry.readList(in, it.groups);
                for (int j = in.readInt(); j > 0; j--) {
                    it.props.put(in.readUTF(), in.readUTF());
                }
                r.items.addElement(it);
            }
        } catch (Exception e) {
            // nothing stored yet
        }
        r.memberCount = r.items.size();
        return r;
    }

    // ------------------------------------------------------------------
    // lookup

    final Item find(String id) {
        int i = indexOf(id);
        return i < 0 ? null : (Item) items.elementAt(i);
    }

    private Item at(int index) {
        return index < 0 || index >= items.size() ? null : (Item) items.elementAt(index);
    }

    private boolean has(String id, int flag) {
        Item it = find(id);
        return it != null && (it.flags & flag) != 0;
    }

    private void mark(String id, int flag, boolean on) {
        Item it = find(id);
        if (it != null) {
            it.flags = on ? it.flags | flag : it.flags & ~flag;
            changed = true;
        }
    }

    public int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (((Item) items.elementAt(i)).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(String id) {
        return indexOf(id) != -1;
    }

    public String getJid(int index) {
        Item it = at(index);
        return it == null ? null : it.id;
    }

    /** The nickname at index, null when there is no contact there. */
    public String getName(int index) {
        Item it = at(index);
        return it == null ? null : it.nick;
    }

    /** The nickname, null for an id outside the roster. */
    public String getNickname(String id) {
        return getName(indexOf(id));
    }

    /** The nickname, or the id itself when there is none. */
    public String getDisplayName(String id) {
        String nick = getNickname(id);
        return AppResources.isEmpty(nick) ? id : nick;
    }

    /** The name a conversation with id is opened under. */
    public String rosterKey(String id) {
        return getDisplayName(id);
    }

    /** All contact ids in roster order. */
    public String[] allIds() {
        String[] ids = new String[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Item) items.elementAt(i)).id;
        }
        return ids;
    }

    /** True for a contact filed in at least one group. */
    public boolean hasEntries(String id) {
        return getGroupsOf(id).length > 0;
    }

    public boolean isFull() {
        int max = Prefs.getInt((short) 133);
        return max > 0 && memberCount >= max;
    }

    // ------------------------------------------------------------------
    // groups

    /**
     * The groups; with none yet, the account alone, since callers read groups[0].
     */
    public String[] getGroups() {
        String[] result = new String[groups.isEmpty() ? 1 : groups.size()];
        if (groups.isEmpty()) {
            result[0] = account;
        } else {
            groups.copyInto(result);
        }
        return result;
    }

    public String[] getGroupsOf(String id) {
        Item it = find(id);
        String[] result = new String[it == null ? 0 : it.groups.size()];
        if (it != null) {
            it.groups.copyInto(result);
        }
        return result;
    }

    /** Adds one of the own list ids, which acts as a group. */
    public void addContact(String group) {
        if (!groups.contains(group)) {
            groups.addElement(group);
            changed = true;
        }
    }

    /** Files member under group, adding the contact and the group when new. */
    public void addMember(String member, String group) {
        Item it = find(member);
        if (it == null) {
            it = new Item();
            it.id = member;
            items.addElement(it);
            memberCount = items.size();
        }
        if (group != null && !it.groups.contains(group)) {
            it.groups.addElement(group);
            addContact(group);
        }
        changed = true;
    }

    public void setGroup(String id, String group) {
        addMember(id, group);
    }

    public boolean hasMember(String member, String group) {
        Item it = find(member);
        return it != null && it.groups.contains(group);
    }

    public void removeFromGroup(String member, String group) {
        Item it = find(member);
        if (it != null) {
            it.groups.removeElement(group);
            changed = true;
        }
    }

    /**
     * Forgets id, as a group (taken out of every contact) and as a contact.
     */
    public void deleteGroup(String id) {
        groups.removeElement(id);
        for (int i = items.size() - 1; i >= 0; i--) {
            Item it = (Item) items.elementAt(i);
            it.groups.removeElement(id);
            if (it.id.equals(id)) {
                items.removeElementAt(i);
            }
        }
        memberCount = items.size();
        changed = true;
    }

    /** Indexes of the non-pending contacts filed in group. */
    public void collectGroupMembers(String group, Vector out) {
        collect(group, out);
    }

    /** Indexes of the non-pending contacts in no group. */
    public void collectUngrouped(Vector out) {
        collect(null, out);
    }

    /** Indexes of the non-pending contacts filed in group, or in none when group is null. */
    private void collect(String group, Vector out) {
        for (int i = 0; i < items.size(); i++) {
            Item it = (Item) items.elementAt(i);
            if ((it.flags & PENDING) == 0 && (group == null ? it.groups.isEmpty() : it.groups.contains(group))) {
                out.addElement(new Integer(i));
            }
        }
    }

    // ------------------------------------------------------------------
    // presence and status

    public boolean isOnline(String id) {
        return state(getStatus(id)) < 2;
    }

    /** Index of an availability word in STATES; 2 (not available) for none, 1 for other text. */
    private static int state(String status) {
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i].equals(status)) {
                return i;
            }
        }
        return status == null ? 2 : 1;
    }

    /**
     * Stores the block flag of a presence update (field OS): a blocked contact is pending. The
     * contact leaves pendingQueue.
     */
    public void setBlocked(String id, boolean blocked) {
        mark(id, PENDING, blocked);
        pendingQueue.remove(id);
    }

    /** The availability of the contact; "AVAILABLE" is returned as that very literal. */
    public String getStatus(String id) {
        Item it = find(id);
        return it == null ? null : "AVAILABLE".equals(it.text) ? "AVAILABLE" : it.text;
    }

    public String getStatusAt(int index) {
        return getStatus(getJid(index));
    }

    public String getStatusTextAt(int index) {
        Item it = at(index);
        return it == null ? null : it.text;
    }

    /**
     * Stores the status text (field CT). When an enabled contact comes online or goes offline by
     * it, the contact is marked changed, so a notice is posted.
     */
    public void setStatusText(String id, String text) {
        Item it = find(id);
        if (it != null) {
            if ((it.flags & ENABLED) != 0 && (state(it.text) < 2) != (state(text) < 2)) {
                it.flags |= DIRTY;
            }
            it.text = text;
        }
    }

    /** The label of the availability, or the status text when it is no availability word. */
    public String formatStatus(String status, String text) {
        int state = state(status);
        return state == 1 && !"DISCREET".equals(status) ? text : Globals.statusLabel(state);
    }

    public int getIcon(String id) {
        return ICONS[state(getStatus(id))];
    }

    public boolean isChanged(String id) {
        return has(id, DIRTY);
    }

    public void setDirty(String id, boolean dirty) {
        mark(id, DIRTY, dirty);
    }

    /** The notice posted when an enabled contact comes online (3) or goes offline (4). */
    public String buildMessage(String id, boolean blocked, String alias) {
        return LocaleStrings.getFormattedString(isOnline(id) ? 3 : 4, new String[] {
            AppResources.isEmpty(alias) ? getDisplayName(id) : alias
        });
    }

    /**
     * Marks every contact offline and queued; the presence batch then takes out those it names.
     */
    public void resetPending() {
        for (int i = 0; i < items.size(); i++) {
            Item it = (Item) items.elementAt(i);
            it.text = null;
            pendingQueue.put(it.id, new Integer(i));
        }
    }

    public int[] pendingIndexes() {
        int[] result = new int[pendingQueue.size()];
        Enumeration e = pendingQueue.keys();
        for (int i = 0; i < result.length; i++) {
            result[i] = indexOf((String) e.nextElement());
        }
        return result;
    }

    public void clearIndexes(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            pendingQueue.remove(String.valueOf(getJid(indexes[i])));
        }
    }

    // ------------------------------------------------------------------
    // marks

    /** Ids of the pending contacts; null when there are none. */
    public String[] getPendingJids() {
        Vector ids = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Item it = (Item) items.elementAt(i);
            if ((it.flags & PENDING) != 0) {
                ids.addElement(it.id);
            }
        }
        String[] result = null;
        if (!ids.isEmpty()) {
            ids.copyInto(result = new String[ids.size()]);
        }
        return result;
    }

    public boolean isPending(String id) {
        return has(id, PENDING);
    }

    /**
     * The block of the list's block command (ContactScreen action 1, texts 1026/1046): the contact
     * then waits in the pending (blocked) field until it is unblocked (action 2).
     */
    public void setAuthorized(String id, boolean authorized) {
        mark(id, PENDING, authorized);
    }

    /** Marks a contact named in the block list. */
    public void setListed(String id, boolean listed) {
        mark(id, LISTED, listed);
    }

    public boolean isHidden(String id) {
        return has(id, LISTED);
    }

    public boolean isReadOnly(String id) {
        return has(id, LISTED);
    }

    public boolean isEnabled(String id) {
        return has(id, ENABLED);
    }

    public void setEnabled(String id, boolean enabled) {
        mark(id, ENABLED, enabled);
        save();
    }

    public boolean canEnable(String id) {
        return contains(id) && !isPending(id);
    }

    // ------------------------------------------------------------------
    // details

    public void setNickname(String id, String nick) {
        Item it = find(id);
        if (it != null) {
            it.nick = nick;
            changed = true;
        }
    }

    /** The title a member list gives; it becomes the nickname of a contact without one. */
    public void setTitle(String id, String title) {
        if (!AppResources.isEmpty(title) && AppResources.isEmpty(getNickname(id))) {
            setNickname(id, title);
        }
    }

    public String getPhoneAt(int index) {
        Item it = at(index);
        return it == null ? null : it.phone;
    }

    public void setPhone(String id, String phone) {
        Item it = find(id);
        if (it != null) {
            it.phone = phone;
            changed = true;
        }
    }

    /** The second status value (field ST), a code of Prefs.sortOrderCodes. */
    public void setExtra(String id, String extra) {
        Item it = find(id);
        if (it != null) {
            it.extra = extra;
            changed = true;
        }
    }

    /** The profile (field AI), a vCard text. */
    public void setNote(String id, String note) {
        Item it = find(id);
        if (it != null) {
            it.note = note;
            changed = true;
        }
    }

    public void setProperties(String id, Hashtable properties) {
        Item it = find(id);
        if (it != null) {
            it.props = properties;
            changed = true;
        }
    }

    /** The line of string 1088 whose code (Prefs.sortOrderCodes) the contact has; 0 when none. */
    public int getSortOrder(String id) {
        Item it = find(id);
        for (int i = 1; it != null && it.extra != null && i < Prefs.sortOrderCodes.length; i++) {
            if (it.extra.equals(Prefs.sortOrderCodes[i])) {
                return i;
            }
        }
        return 0;
    }

    public int getSortOrderIcon(String id) {
        return Globals.iconIds[getSortOrder(id)];
    }

    /** The value of a vCard property line "NAME:value" of the profile. */
    public String getVCardField(int index, String name) {
        Item it = at(index);
        String note = it == null || it.note == null ? "" : it.note;
        int start = ("\n" + note.toUpperCase()).indexOf("\n" + name + ":");
        if (start < 0) {
            return null;
        }
        start += name.length() + 1;
        int end = note.indexOf('\n', start);
        return note.substring(start, end < 0 ? note.length() : end).trim();
    }

    public String getClientAt(int index) {
        Item it = at(index);
        return it == null ? null : (String) it.props.get("client");
    }

    public String getClientVersion(String id) {
        Item it = find(id);
        return it == null ? null : (String) it.props.get("version");
    }

    public static String describeClient(String client, String version) {
        return (client == null ? "" : client) + (AppResources.isEmpty(version) ? "" : " " + version);
    }

    public int getUnreadCount(String id) {
        Item it = find(id);
        return it == null ? 0 : it.unread;
    }

    /** Names of the availability choices, by Prefs.getFilterIds (strings 5-7). */
    public static String[] getFilterNames() {
        int[] ids = Prefs.getFilterIds();
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = LocaleStrings.getString(5 + ids[i]);
        }
        return names;
    }

    /** Icons of the availability choices, by Prefs.getFilterIds. */
    public static int[] getFilterIcons() {
        int[] ids = Prefs.getFilterIds();
        int[] icons = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            icons[i] = ICONS[ids[i]];
        }
        return icons;
    }

    // ------------------------------------------------------------------
    // storage

    /** Forgets all contacts and groups (sign-out). */
    public void clearAll() {
        items.removeAllElements();
        groups.removeAllElements();
        pendingQueue.clear();
        memberCount = 0;
    }

    /** Marks the roster for the next flush. */
    public void commit() {
        changed = true;
    }

    /** Writes the roster when it changed. */
    public void flush() {
        if (!changed) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            HostEntry.writeList(out, groups);
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                Item it = (Item) items.elementAt(i);
                String[] texts = { it.id, it.nick, it.phone, it.extra, it.note };
                for (int j = 0; j < texts.length; j++) {
                    out.writeUTF(texts[j] == null ? "" : texts[j]);
                }
                out.writeInt(it.flags & (ENABLED | LISTED | PENDING));
                out.writeInt(it.unread);
                HostEntry.writeList(out, it.groups);
                out.writeInt(it.props.size());
                for (Enumeration e = it.props.keys(); e.hasMoreElements();) {
                    Object key = e.nextElement();
                    out.writeUTF(key.toString());
                    out.writeUTF(it.props.get(key).toString());
                }
            }
            HostEntry.write(storeName, bytes);
            changed = false;
        } catch (Exception e) {
        }
    }

    public void save() {
        commit();
        flush();
    }
}
