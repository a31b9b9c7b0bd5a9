package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;

import com.oz.mobile.libraries.application.MobileClient;

/**
 * Static helpers: text tests and splitting, app properties, icons, the smiley table of the
 * insert list, the stored conversation line format and the own name.
 */
public class AppResources {

    /** Marks the start of a stored conversation line; the next char is the direction digit. */
    private static final char MARKER = '\ue003';
    /** Size of the blank placeholder icons. */
    private static final int ICON_SIZE = 16;
    private static final Hashtable images = new Hashtable();

    /** Smiley table: long forms, inserted text codes, count, and code index by list status. */
    public static String[] names;
    public static String[] labels;
    public static int count;
    public static int[] labelIndices;

    // ---------------------------------------------------------------- text

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static int toIntOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Splits at ';' (e.g. the NetConnMode setting "0;4"). */
    public static String[] split(String s) {
        return split(s, ';');
    }

    /** Splits at every c; null gives null, "" one empty part. */
    public static String[] split(String s, char c) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        for (int i; (i = s.indexOf(c, start)) != -1; start = i + 1) {
            parts.addElement(s.substring(start, i));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The lines of a text; null gives none. */
    public static String[] splitLines(String s) {
        return s == null ? new String[0] : split(s, '\n');
    }

    /** The items other than item. */
    public static String[] without(String[] items, String item) {
        Vector v = new Vector();
        for (int i = 0; items != null && i < items.length; i++) {
            if (!items[i].equals(item)) {
                v.addElement(items[i]);
            }
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /** The groups offered in the group choice: all but the given one. */
    public static String[] mergeGroups(String[] groups, String group) {
        return without(groups, group);
    }

    /** Appends an id to a ","-separated list, escaped if asked. */
    public static void appendItem(StringBuffer list, String item, boolean escape) {
        if (list.length() > 0) {
            list.append(',');
        }
        list.append(escape ? Prefs.escapeName(item) : item);
    }

    /** At most max characters of s; null stays null. */
    public static String truncate(String s, int max) {
        return s != null && s.length() > max ? s.substring(0, max) : s;
    }

    /** A field value as text: a Vector gives its first element, null "". */
    public static String asText(Object o) {
        if (o instanceof Vector) {
            return ((Vector) o).isEmpty() ? "" : asText(((Vector) o).elementAt(0));
        }
        return o == null ? "" : o.toString();
    }

    /** Parses "key=value;key=value" into a table; parts without '=' are skipped. */
    public static Hashtable parseExtras(String s) {
        Hashtable t = new Hashtable();
        String[] parts = split(s);
        for (int i = 0; parts != null && i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                t.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
        }
        return t;
    }

    // ---------------------------------------------------------------- settings and resources

    /** The MIDlet app property (JAD/manifest) name, else def. */
    public static String getSetting(String name, String def) {
        String v = MobileClient.midlet == null ? null : MobileClient.midlet.getAppProperty(name);
        return v == null ? def : v.trim();
    }

    /** Character encoding of socket text. */
    public static String getEncoding() {
        return "UTF-8";
    }

    /** The icon of an id: a blank placeholder image, made once per id. */
    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        if (img == null) {
            img = Image.createImage(ICON_SIZE, ICON_SIZE);
            images.put(key, img);
        }
        return img;
    }

    /** Fills the smiley table. */
    public static void init() {
        labels = new String[] { ":)", ":(", ";)", ":D", ":P", ":O", ":*", "8)" };
        names = new String[] { ":-)", ":-(", ";-)", ":-D", ":-P", ":-O", ":-*", "8-)" };
        count = labels.length;
        labelIndices = new int[count - 1];
        for (int i = 0; i < labelIndices.length; i++) {
            labelIndices[i] = i + 1;
        }
    }

    /** The text code of smiley i. */
    public static String getValue(int i) {
        return encodeLabel(i);
    }

    /** The text code of smiley i, "" outside the table. */
    public static String encodeLabel(int i) {
        if (labels == null) {
            init();
        }
        return i >= 0 && i < count ? labels[i] : "";
    }

    // ---------------------------------------------------------------- conversation lines

    /** Starts a stored line: marker char, then the direction digit. */
    public static void appendMarker(StringBuffer line, char marker, short direction) {
        line.append(marker).append((char) ('0' + direction));
    }

    /** The text of a line, without marker chars, so it cannot fake a line start. */
    public static String wrap(char[] text) {
        StringBuffer b = new StringBuffer(text.length);
        for (int i = 0; i < text.length; i++) {
            if (text[i] != MARKER) {
                b.append(text[i]);
            }
        }
        return b.toString();
    }

    /** The plain text of a stored line: each marker and its direction digit dropped. */
    public static StringBuffer encode(char[] line) {
        StringBuffer b = new StringBuffer(line.length);
        for (int i = 0; i < line.length; i++) {
            if (line[i] == MARKER) {
                i++;
            } else {
                b.append(line[i]);
            }
        }
        return b;
    }

    // ---------------------------------------------------------------- ids and names

    /** Group ids contain '/'. */
    public static boolean isGroup(String id) {
        return id != null && id.indexOf('/') >= 0;
    }

    /** The own plain id (account, key 101). */
    public static String selfId() {
        return Prefs.toBaseId(Prefs.getString((short) 101));
    }

    /** The own nickname in groups and new group names. */
    public static String prefix() {
        return selfId();
    }

    /** The own display name (key 138), else the own id. */
    public static String displayName() {
        return Prefs.defaultName();
    }

    /** The account shown in the gateway-mode header. */
    public static String getAccountName() {
        return Prefs.getString((short) 101);
    }
}
