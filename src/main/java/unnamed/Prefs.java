package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

/**
 * Stored settings keyed by short numbers, kept in the record store "prefs", plus the tables,
 * mode tests and address helpers built on them. Ints and flags are stored as Integer, texts as
 * String. Unset keys give their default; account 101, password 102, server 103, flag 124 and
 * alerts 141 default to the app properties Account, Password, Server-URL, Auto-Login and Alerts.
 */
public class Prefs {

    /** Key of the client mode: 0 plain, 1 simple, 2 presence, 3 gateway. */
    private static final short MODE = 104;
    /** Flag keys of the settings no screen edits. */
    private static final short FULL_SCREEN = 140, ALERTS = 141, LOCKED = 142, LIMITED = 143,
            KEEP_ERRORS = 144, AUTHORIZE = 145;

    /** Default ints: idle limit 16 (s), store sizes 18/20/133, timer 27 (ms), poll 29 (s),
     * handling 105, format 106, server config 123, first run 127. */
    private static final short[] INT_KEYS = { 16, 18, 20, 27, 29, 105, 106, 123, 127, 133 };
    private static final int[] INT_VALUES = { 1800, 20, 2048, 10000, 60, 1, 2, 1, 1, 100 };

    /** Server URL by format (key 106); filled from key 103 by load(). */
    public static String[] urls = { "", "", "", "" };
    /** Recent-list length by format (key 106). */
    public static int[] recentLimits = { 5, 8, 10, 10 };
    /** Availability codes by filter id (key 7). */
    public static String[] filterCodes = { "AVAILABLE", "DISCREET", "NOT_AVAILABLE" };
    /** Mood codes by the lines of string 1088 (key 129); "" = no mood. */
    public static String[] sortOrderCodes = { "", "HAPPY", "SAD", "ANGRY", "BORED", "EXCITED", "SLEEPY", "IN_LOVE" };

    private static final Hashtable values = new Hashtable();
    private static boolean loaded;
    private static boolean dirty;

    // ---------------------------------------------------------------- storage

    public static int getInt(short key) {
        Object v = values.get(new Integer(key));
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        String flag = key == 124 ? "Auto-Login" : key == ALERTS ? "Alerts" : null;
        if (flag != null) {
            return parseFlag(AppResources.getSetting(flag, "")) == Boolean.TRUE ? 1 : 0;
        }
        for (int i = 0; i < INT_KEYS.length; i++) {
            if (INT_KEYS[i] == key) {
                return INT_VALUES[i];
            }
        }
        return 0;
    }

    public static void setInt(short key, int value) {
        values.put(new Integer(key), new Integer(value));
        dirty = true;
    }

    public static boolean getFlag(short key) {
        return getInt(key) != 0;
    }

    public static void setFlag(short key, boolean value) {
        setInt(key, value ? 1 : 0);
    }

    /** The stored text, else the shipped setting for 101-103, else "". */
    public static String getString(short key) {
        Object v = values.get(new Integer(key));
        if (v instanceof String) {
            return (String) v;
        }
        String name = key == 101 ? "Account" : key == 102 ? "Password" : key == 103 ? "Server-URL" : null;
        return name == null ? "" : AppResources.getSetting(name, "");
    }

    /** Null removes the stored text, so the default applies again. */
    public static void setString(short key, String value) {
        if (value == null) {
            values.remove(new Integer(key));
        } else {
            values.put(new Integer(key), value);
        }
        dirty = true;
    }

    /** A numeric app property (e.g. AutoAway, in seconds of idle time), else the default. */
    public static long getLong(String name, long def) {
        try {
            return Long.parseLong(AppResources.getSetting(name, "").trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Reads the stored values once; later calls keep the values in memory. */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            DataInputStream in = HostEntry.read("prefs");
            for (int n = in == null ? 0 : in.readShort(); n > 0; n--) {
                Integer key = new Integer(in.readShort());
                values.put(key, in.readBoolean() ? in.readUTF() : new Integer(in.readInt()));
            }
        } catch (Exception e) {
            // nothing stored yet, or unreadable: the defaults apply
        }
        String url = getString((short) 103);
        for (int i = 0; i < urls.length; i++) {
            urls[i] = url;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** Writes all values to the record store. */
    public static synchronized void flush() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            int n = 0;
            for (Enumeration e = values.keys(); e.hasMoreElements(); n++) {
                Object key = e.nextElement();
                Object v = values.get(key);
                if (v == null) {
                    v = ""; // removed meanwhile
                }
                out.writeShort(((Integer) key).intValue());
                out.writeBoolean(v instanceof String);
                if (v instanceof String) {
                    out.writeUTF((String) v);
                } else {
                    out.writeInt(((Integer) v).intValue());
                }
            }
            // count first, then the entries
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream head = new DataOutputStream(all);
            head.writeShort(n);
            buf.writeTo(all);
            HostEntry.write("prefs", all);
            dirty = false;
        } catch (Exception e) {
            // storage full or unavailable: the values stay in memory
        }
    }

    public static void commit() {
        flush();
    }

    public static void save() {
        flush();
    }

    /** Whether values changed since the last write (e.g. an automatic away in key 7). */
    public static boolean isDirty() {
        return dirty;
    }

    /** Clears the per-session value: key 32 (short retry delays) is set again by the login reply. */
    public static void resetSession() {
        values.remove(new Integer(32));
    }

    /** Marks the values as changed, so the next message send restores the status. */
    public static void resetStats() {
        dirty = true;
    }

    /** Stores the start-up selection (key 0). */
    public static void setDefaultIndex(int index) {
        setInt((short) 0, index);
    }

    // ---------------------------------------------------------------- modes

    public static boolean isSimpleMode() {
        return getInt(MODE) == 1;
    }

    public static boolean isPresenceMode() {
        return getInt(MODE) == 2;
    }

    public static boolean isGatewayMode() {
        return getInt(MODE) == 3;
    }

    public static boolean isFullScreen() {
        return getFlag(FULL_SCREEN);
    }

    public static boolean hasAlerts() {
        return getFlag(ALERTS);
    }

    public static boolean isLocked() {
        return getFlag(LOCKED);
    }

    public static boolean isLimited() {
        return getFlag(LIMITED);
    }

    public static boolean keepErrorAlerts() {
        return getFlag(KEEP_ERRORS);
    }

    public static boolean requiresAuthorization() {
        return getFlag(AUTHORIZE);
    }

    /** An account (key 101) is set, so it can be told apart from contacts. */
    public static boolean hasOwnAddress() {
        return !AppResources.isEmpty(getString((short) 101));
    }

    /** Notification events (key 34) are configured. */
    public static boolean hasNotify() {
        return getInt((short) 34) != 0;
    }

    /** A notification host (key 5) is known. */
    public static boolean hasConnection() {
        return !AppResources.isEmpty(getString((short) 5));
    }

    /** An empty reply body or "200" is success; anything else is an error code. */
    public static boolean isSuccess(String body) {
        return body == null || body.trim().length() == 0 || body.trim().equals("200");
    }

    /** A user id holds no spaces or control characters. */
    public static boolean isValid(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) <= ' ') {
                return false;
            }
        }
        return true;
    }

    /** Longer than a template may be. */
    public static boolean isTooLong(String text) {
        return text.length() > 50;
    }

    /** Whether the template at index cannot be replaced (no such template). */
    public static boolean isPending(int index) {
        return index < 0 || index >= getChoices().length;
    }

    /** Input constraints of the id fields (kind 1). */
    public static int getDefault(int kind) {
        return TextField.ANY;
    }

    // ---------------------------------------------------------------- tables

    /** Filter ids (key 7 values) by choice position. */
    public static int[] getFilterIds() {
        return new int[] { 0, 1, 2 };
    }

    /** The custom message sent for a state in status mode 10: its code. */
    public static String getStatusMessage(int state) {
        return filterCodes[state];
    }

    /** The message templates (strings 58-67). */
    public static String[] getChoices() {
        String[] s = new String[10];
        for (int i = 0; i < s.length; i++) {
            s[i] = LocaleStrings.getString(58 + i);
        }
        return s;
    }

    // ---------------------------------------------------------------- fonts and layout

    public static Font getFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static Font getHeaderFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static Font getListFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /** Text width of the screen less a margin. */
    public static int getWidth() {
        return Navigator.getScreenWidth() - 8;
    }

    /** The text cut to what fits getWidth(). */
    public static String getWidthText(String text) {
        if (text == null) {
            return "";
        }
        Font f = getFont();
        int w = getWidth();
        while (w > 0 && text.length() > 0 && f.stringWidth(text) > w) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Lays out a stored conversation line (marker, direction digit, text; see
     * AppResources.appendMarker) as text items of the form.
     */
    public static FormItem[] layoutText(Menu menu, char[] line, boolean bold, boolean wrap, int width) {
        String text = AppResources.encode(line).toString();
        FormItem[] items = FormItem.createTexts(menu, text, false, false, -1, bold, false);
        for (int i = 0; items != null && i < items.length; i++) {
            markLink(items[i]);
        }
        return items == null ? new FormItem[0] : items;
    }

    /** Makes a line with an address a link item (kind 12 mail, 10 web, 11 phone; value the address). */
    private static void markLink(FormItem f) {
        String t = f.getText() + " ";
        for (int s = 0, e; (e = t.indexOf(' ', s)) >= 0; s = e + 1) {
            String w = t.substring(s, e);
            int digits = 0;
            for (int i = 0; i < w.length(); i++) {
                digits += Character.isDigit(w.charAt(i)) ? 1 : i == 0 && w.charAt(0) == '+' ? 0 : -99;
            }
            int kind = w.indexOf('@') > 0 && w.indexOf('.') > 0 ? 12
                    : w.startsWith("http://") || w.startsWith("www.") ? 10 : digits >= 5 ? 11 : 0;
            if (kind != 0) {
                f.kind = kind;
                f.value = w;
                f.selectable = true;
                return;
            }
        }
    }

    // ---------------------------------------------------------------- addresses

    /** "T"/"1"/"true"/"yes" give TRUE, "F"/"0"/"false"/"no" FALSE, anything else null. */
    public static Boolean parseFlag(String s) {
        if (s != null && s.length() > 0) {
            char c = Character.toLowerCase(s.charAt(0));
            if (c == 't' || c == '1' || c == 'y') {
                return Boolean.TRUE;
            }
            if (c == 'f' || c == '0' || c == 'n') {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /** Escapes '%', ',', ';', '=' and characters up to space as %XX (and above 0xFF as %uXXXX). */
    public static String escapeName(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ' || c == '%' || c == ',' || c == ';' || c == '=' || c > 0xFF) {
                String h = Integer.toHexString(c + (c > 0xFF ? 0x10000 : 0x100));
                b.append(c > 0xFF ? "%u" : "%").append(h.substring(1).toUpperCase());
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Reverses escapeName; null gives "". */
    public static String decodeName(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') {
                boolean u = i + 1 < s.length() && s.charAt(i + 1) == 'u';
                int start = i + (u ? 2 : 1), end = start + (u ? 4 : 2);
                try {
                    b.append((char) Integer.parseInt(s.substring(start, end), 16));
                    i = end - 1;
                    continue;
                } catch (Exception e) {
                    // not an escape: kept as is
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /** The plain id: trimmed, without a "wv:" scheme. */
    public static String toBaseId(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        return s.toLowerCase().startsWith("wv:") ? s.substring(3) : s;
    }

    /** The plain id in lower case, the form ids are compared in. */
    public static String normalizeAddress(String s) {
        return toBaseId(s).toLowerCase();
    }

    public static String normalizeId(String s) {
        return normalizeAddress(s);
    }

    /** The account (key 101) form of an address. */
    public static String toAddress(String s) {
        return normalizeAddress(s);
    }

    /** The network form of the own id. */
    public static String formatAddress(String s) {
        return toBaseId(s);
    }

    /** The address as shown in the contact details. */
    public static String displayAddress(String s) {
        return toBaseId(s);
    }

    /** The name shown for a contact asking for authorization. */
    public static String contactFor(String id) {
        return toBaseId(id);
    }

    /** The nickname of a contact without one: its plain id. */
    public static String defaultNickname(String id) {
        return toBaseId(id);
    }

    /** Records an own address of the account (key 37, sent as MSISDN header). */
    public static void storeAddress(String s) {
        setString((short) 37, toBaseId(s));
    }

    public static boolean matches(String a, String b) {
        return a != null && b != null && normalizeAddress(a).equals(normalizeAddress(b));
    }

    /** A new id: prefix plus a random (or, without random, time) number. */
    public static String newKey(String prefix, boolean random) {
        long n = random ? new Random().nextInt() & 0x7fffffff : System.currentTimeMillis();
        return prefix + n;
    }

    /** The own id as compared with normalized sender ids: key 3, else the account. */
    public static String getOwnName() {
        String s = getString((short) 3);
        return normalizeId(AppResources.isBlank(s) ? getString((short) 101) : s);
    }

    /** The own name used in groups: the display name (138), else the account. */
    public static String defaultName() {
        String s = getString((short) 138);
        return AppResources.isBlank(s) ? toBaseId(getString((short) 101)) : s;
    }

    /** A trimmed alias; null stays null (no change). */
    public static String trimName(String s) {
        return s == null ? null : s.trim();
    }

    /** A presence value (phone number) trimmed; null stays null. */
    public static String normalizeStatus(String s) {
        return s == null ? null : s.trim();
    }

    /** A group address: "/" plus the name with spaces as '_' (lower case if asked). */
    public static String normalize(String name, boolean lower) {
        String s = name.trim().replace(' ', '_');
        if (lower) {
            s = s.toLowerCase();
        }
        return s.startsWith("/") ? s : "/" + s;
    }
}
