/*
 * Stand-in for the IM server (not the real server): codec of the client's wire format.
 * One token per line, UTF-8: "'" + text is a string (backslash escapes "\\" and "\n"),
 * "-" is null, "[" and "]" open and close a list.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

final class Wire {

    private Wire() {
    }

    /** Reads every top-level value of the text. */
    static List<Object> decode(String text) {
        List<Object> out = new ArrayList<>();
        int[] pos = {0};
        while (pos[0] < text.length()) {
            out.add(read(text, pos));
        }
        return out;
    }

    private static final Object END = new Object();

    private static Object read(String text, int[] pos) {
        if (pos[0] > text.length()) {
            throw new IllegalArgumentException("truncated");
        }
        int end = text.indexOf('\n', pos[0]);
        if (end < 0) {
            end = text.length();
        }
        String line = text.substring(pos[0], end);
        pos[0] = end + 1;
        if (line.startsWith("[")) {
            List<Object> list = new ArrayList<>();
            Object v;
            while ((v = read(text, pos)) != END) {
                list.add(v);
            }
            return list;
        }
        if (line.startsWith("]")) {
            return END;
        }
        if (!line.startsWith("'")) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && ++i < line.length()) {
                c = line.charAt(i) == 'n' ? '\n' : line.charAt(i);
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Appends one value: null, a String (or anything else, by toString) or a List. */
    static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("-\n");
        } else if (v instanceof List) {
            b.append("[\n");
            for (Object o : (List<?>) v) {
                write(b, o);
            }
            b.append("]\n");
        } else {
            b.append('\'').append(v.toString().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
        }
    }
}
