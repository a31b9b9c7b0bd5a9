package unnamed;

import java.util.Vector;

/**
 * A parsed server reply. The body is UTF-8 text with one token per line: "'" followed by text is
 * a String (backslash escapes "\\" and "\n"), "-" is null, "[" and "]" open and close a list.
 * The first token is the session id, which later requests carry; each further token is a list
 * [type, key, sender, body, flags, name, value, ...] that becomes one IncomingMessage.
 */
public class Event {

    private static final Object END = new Object();

    /**
     * Returns the first message of the reply, chained to the others by nextPart, or null when
     * the reply holds none. The requests are those sent; their ids already travel in the keys.
     */
    public static Event parse(byte[] data, Request[] items) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        int[] pos = new int[1];
        RemoteApi.session = (String) read(text, pos);
        IncomingMessage first = null;
        IncomingMessage last = null;
        while (pos[0] < text.length()) {
            IncomingMessage msg = new IncomingMessage((Vector) read(text, pos));
            if (first == null) {
                first = msg;
            } else {
                last.next = msg;
            }
            last = msg;
        }
        return first;
    }

    /** Reads one value at pos; strings are interned, since callers compare some with ==. */
    static Object read(String text, int[] pos) {
        int end = text.indexOf('\n', pos[0]);
        if (end < 0) {
            end = text.length();
        }
        String line = text.substring(pos[0], end);
        pos[0] = end + 1;
        char c = line.length() > 0 ? line.charAt(0) : '-';
        if (c == '[') {
            Vector list = new Vector();
            Object value;
            while ((value = read(text, pos)) != END) {
                list.addElement(value);
            }
            return list;
        }
        if (c == ']') {
            return END;
        }
        if (c != '\'') {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\\' && ++i < line.length()) {
                ch = line.charAt(i) == 'n' ? '\n' : line.charAt(i);
            }
            buf.append(ch);
        }
        return buf.toString().intern();
    }
}
