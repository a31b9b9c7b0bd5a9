import java.io.*;
import java.util.*;

/**
 * Builds /im.lng, in the layout LocaleStrings reads, from im.txt ("index TAB text", "\n" for a
 * line break). Indexes below 1000 become the referenced strings, from 1000 on the strings of the
 * single locale item "en_US"; unlisted positions get the filler "NoLang", the text LocaleStrings shows for an index it lacks.
 * Run: java src/main/lng/MakeLng.java src/main/lng/im.txt src/main/resources/im.lng
 */
public class MakeLng {
    public static void main(String[] args) throws IOException {
        TreeMap<Integer, String> ref = new TreeMap<>(), ext = new TreeMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            int index = Integer.parseInt(line.substring(0, tab));
            String text = line.substring(tab + 1).replace("\\n", "\n");
            if (index < 1000) ref.put(index, text); else ext.put(index - 1000, text);
        }
        byte[] code = "en_US".getBytes("US-ASCII");
        int item = 20;                                  // header 3 + lang offset 4 + group offset 4 + group 9
        byte[] items = strings(ext);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(0);                               // not used
        out.writeByte(1);                               // groups
        out.writeByte(1);                               // languages
        out.writeInt(7);                                // language block
        out.writeInt(11);                               // group
        out.writeByte(1);                               // items in the group
        out.writeInt(item + 1 + code.length + items.length); // referenced strings
        out.writeInt(item);                             // the item
        out.writeByte(code.length);
        out.write(code);
        out.write(items);
        out.write(strings(ref));
        try (FileOutputStream f = new FileOutputStream(args[1])) {
            f.write(buf.toByteArray());
        }
    }

    /** (Short) count, then UTF strings for positions 0..last. */
    static byte[] strings(TreeMap<Integer, String> map) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        int n = map.isEmpty() ? 0 : map.lastKey() + 1;
        out.writeShort(n);
        for (int i = 0; i < n; i++) out.writeUTF(map.getOrDefault(i, "NoLang"));
        return buf.toByteArray();
    }
}
