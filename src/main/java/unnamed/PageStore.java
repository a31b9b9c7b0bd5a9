package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The stored conversations: the lines of each conversation and the time of its last line, which
 * make the recent list. Ids starting with "?" are invitations, ids with a "/" group (jump) entries.
 * The registered instance is kept in one record store and written on every change.
 */
public class PageStore {
    /** The registered instance the static methods work on. */
    public static PageStore store;

    private final String name;
    private final Vector ids = new Vector();
    private final Hashtable times = new Hashtable();
    private final Hashtable lines = new Hashtable();

    private PageStore(String name) {
        this.name = name;
    }

    /**
     * Reads a store; null names the default one.
     */
    public static PageStore restore(String name) {
        PageStore p = new PageStore(name == null ? "PGS" : name);
        try {
            DataInputStream in = HostEntry.read(p.name);
            for (int i = in.readInt(); i > 0; i--) {
                String id = in.readUTF();
                p.ids.addElement(id);
                p.times.put(id, new Long(in.readLong()));
                p.lines.put(id, HostEntry.readList(in, new Vector()));
            }
        } catch (Exception e) {
            // nothing stored yet
        }
        return p;
    }

    public static void register(PageStore p) {
        store = p;
    }

    public static void init() {
        store = restore(null);
    }

    public static void close() {
        store = null;
    }

    /** Time of the last line of id, 0 when there is none. */
    public long getTimestamp(String id) {
        Long time = (Long) times.get(id);
        return time == null ? 0 : time.longValue();
    }

    /** Ids of the stored conversations, latest first. */
    public static String[] getRecentIds() {
        Vector sorted = new Vector();
        for (int i = 0; i < store.ids.size(); i++) {
            String id = (String) store.ids.elementAt(i);
            int at = 0;
            while (at < sorted.size() && store.getTimestamp((String) sorted.elementAt(at)) >= store.getTimestamp(id)) {
                at++;
            }
            sorted.insertElementAt(id, at);
        }
        String[] result = new String[sorted.size()];
        sorted.copyInto(result);
        return result;
    }

    /** The id without a leading "?" or ":". */
    public static String getBareId(String id) {
        return id.startsWith("?") || id.startsWith(":") ? id.substring(1) : id;
    }

    public static boolean isInvitation(String id) {
        return id.startsWith("?");
    }

    public static boolean isJumpEntry(String id) {
        return id.indexOf('/') >= 0;
    }

    /** The roster icon of the entry's contact. */
    public static int getIcon(String id) {
        RosterStore roster = MainController.instance.session.roster;
        return roster == null ? 4361 : roster.getIcon(getBareId(id));
    }

    /**
     * Prepares the conversation for showing: its contact has no unread lines any more, and its
     * list entry shows no count.
     */
    public static void load(String id, boolean flag) {
        RosterStore roster = MainController.instance.session.roster;
        RosterStore.Item it = roster == null ? null : roster.find(id);
        if (it != null && it.unread != 0) {
            it.unread = 0;
            roster.commit();
            if (MainController.instance.menuScreen != null) {
                MainController.instance.menuScreen.setValue(id, null);
            }
        }
    }

    /** The stored lines of id; an empty array when there are none. */
    public static String[] getMessages(String id) {
        Vector list = (Vector) store.lines.get(id);
        String[] result = new String[list == null ? 0 : list.size()];
        if (list != null) {
            list.copyInto(result);
        }
        return result;
    }

    public static int countMessages(String id) {
        Vector list = (Vector) store.lines.get(id);
        return list == null ? 0 : list.size();
    }

    /** Adds a line to the conversation with id, which becomes the latest. */
    public static void saveMessage(String id, String line) {
        Vector list = (Vector) store.lines.get(id);
        if (list == null) {
            store.ids.addElement(id);
            store.lines.put(id, list = new Vector());
        }
        list.addElement(line);
        store.times.put(id, new Long(System.currentTimeMillis()));
        store.write();
    }

    public static void remove(String id) {
        store.ids.removeElement(id);
        store.times.remove(id);
        store.lines.remove(id);
        store.write();
    }

    /**
     * Saves the conversation of path under name in the Selector store, then hands back to listener.
     */
    public static void queue(String path, String name, SelectionListener listener, Selector selector) {
        String[] messages = getMessages(path);
        HostEntry saved = Selector.defaultEntry;
        if (messages.length == 0) {
            saved.clearKey(name);
        } else {
            // the first lines, as far as the store's limit per key goes; one write
            Vector list = new Vector();
            for (int i = 0; i < messages.length && (saved.maxValues <= 0 || i < saved.maxValues); i++) {
                list.addElement(messages[i]);
            }
            saved.put(name, list);
        }
        listener.onFinish();
    }

    private void write() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                String id = (String) ids.elementAt(i);
                out.writeUTF(id);
                out.writeLong(getTimestamp(id));
                HostEntry.writeList(out, (Vector) lines.get(id));
            }
            HostEntry.write(name, bytes);
        } catch (Exception e) {
        }
    }
}
