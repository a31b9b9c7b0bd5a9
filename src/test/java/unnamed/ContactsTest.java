package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContactsTest extends ClientHarness {
    static String bobSession = "";

    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret", "bob:secret", "carol:secret");
        signIn("alice", "secret");
        waitFor("alice");
    }

    /** Sends one request as bob (strings, or String[] lists) and returns the reply text. */
    static String bob(Object... values) throws Exception {
        StringBuilder b = new StringBuilder();
        Object[] all = new Object[values.length + 2];
        all[0] = values[0];
        all[1] = "1";
        all[2] = bobSession;
        System.arraycopy(values, 1, all, 3, values.length - 1);
        for (Object v : all) {
            if (v instanceof String[]) {
                b.append("[\n");
                for (String s : (String[]) v) {
                    b.append('\'').append(s).append('\n');
                }
                b.append("]\n");
            } else {
                b.append('\'').append(v).append('\n');
            }
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/im").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (values[0].equals("1")) {
                bobSession = reply.substring(1, reply.indexOf('\n'));
            }
            return reply;
        }
    }

    @Test
    public void addsContact() throws Exception {
        command("Add contact");
        waitFor("[OK]");
        ContactScreen cs = (ContactScreen) screen().handler;
        ((FormItem) field(cs, "nameField")).setText("bob");
        ((FormItem) field(cs, "valueField")).setText("Bobby");
        command("OK");
        System.out.println(waitFor("added"));
        waitFor("Offline (1)");
        // bob signs in, lists alice and publishes his presence
        bob("1", "bob", "secret", new String[0], "", "60");
        bob("4");
        System.out.println(bob("13", "AddNickList", "bob", "Ali", "alice"));
        System.out.println(bob("15", "", "AVAILABLE", "", ""));
        MainController.instance.session.refreshPresence();
        System.out.println(waitFor("Online (1)"));
        focus("Bobby");
        command("Contact info");
        System.out.println(waitFor("User ID"));
        command("Rename");
        System.out.println(waitFor("[OK]"));
        screen().focused.setText("Bob B");
        command("OK");
        System.out.println(waitFor("changed"));
        waitFor("Contact info");
        command("OK");
        System.out.println(waitFor("Online (1)"));
        focus("Bob B");
        command("Rename");
        System.out.println(waitFor("[OK]"));
        screen().focused.setText("Zed");
        command("OK");
        System.out.println(waitFor("changed"));
        System.out.println(waitFor("Online (1)"));
        focus("Zed");
        command("Block contact");
        System.out.println(waitFor("[OK]"));
        command("OK");
        System.out.println(waitFor("blocked"));
        System.out.println(waitFor("Online (1)"));
        bob("2");
        MainController.instance.session.refreshPresence();
        System.out.println(waitFor("Offline (1)"));
        focus("Zed");
        command("Remove contact");
        System.out.println(waitFor("[OK]"));
        command("OK");
        System.out.println(waitFor("removed"));
        System.out.println(waitFor("Offline (0)"));
    }
}
