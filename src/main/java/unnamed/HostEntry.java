package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Record-store-backed lists of values per key ("HST": saved chats, "GRP": members per group).
 * Every change is written at once to the single record of the store.
 */
public class HostEntry {
    private final String name;

    /** Most keys kept; the oldest key goes first. Zero or less means no limit. */
    private final int maxKeys;

    /** Most values kept per key; the oldest value goes first. Zero or less means no limit. */
    final int maxValues;

    /** Keys, the one changed last at the end. */
    final Vector keys = new Vector();

    private final Hashtable values = new Hashtable();

    public HostEntry(String name, int maxKeys, int maxValues, boolean flag) {
        this.name = name;
        this.maxKeys = maxKeys;
        this.maxValues = maxValues;
        reload();
    }

    /**
     * The values of key, the latest first; an empty array when there are none.
     */
    public String[] valuesOf(String key) {
        Vector list = (Vector) values.get(key);
        String[] result = new String[list == null ? 0 : list.size()];
        if (list != null) {
            list.copyInto(result);
        }
        return result;
    }

    /**
     * Puts value first in the values of key and makes key the latest.
     */
    public void toggle(String key, String value) {
        Vector list = (Vector) values.get(key);
        if (list == null) {
            list = new Vector();
        }
        list.insertElementAt(value, 0);
        if (maxValues > 0 && list.size() > maxValues) {
            list.removeElementAt(maxValues);
        }
        put(key, list);
    }

    /**
     * Makes list the values of key and key the latest, and writes the store once.
     */
    void put(String key, Vector list) {
        values.put(key, list);
        keys.removeElement(key);
        keys.addElement(key);
        if (maxKeys > 0 && keys.size() > maxKeys) {
            values.remove(keys.elementAt(0));
            keys.removeElementAt(0);
        }
        save();
    }

    public void clearKey(String key) {
        values.remove(key);
        keys.removeElement(key);
        save();
    }

    /**
     * Drops the memory copy; the stored record stays.
     */
    public void close() {
        keys.removeAllElements();
        values.clear();
    }

    /**
     * Reads the memory copy back from the record store.
     */
    public void reload() {
        close();
        try {
            DataInputStream in = read(name);
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readUTF();
                keys.addElement(key);
                values.put(key, readList(in, new Vector()));
            }
        } catch (Exception e) {
            // nothing stored yet
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.elementAt(i);
                out.writeUTF(key);
                writeList(out, (Vector) values.get(key));
            }
            write(name, bytes);
        } catch (Exception e) {
        }
    }

    /**
     * Adds the texts written by writeList to list, and returns it.
     */
    static Vector readList(DataInputStream in, Vector list) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            list.addElement(in.readUTF());
        }
        return list;
    }

    /**
     * Writes a list of texts: its size, then each.
     */
    static void writeList(DataOutputStream out, Vector list) throws IOException {
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            out.writeUTF((String) list.elementAt(i));
        }
    }

    /**
     * The single record of the named store, or null when the store is empty.
     */
    static DataInputStream read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Replaces the single record of the named store.
     */
    static void write(String store, ByteArrayOutputStream bytes) throws Exception {
        byte[] data = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
}
