package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 10 and 16: the presence settings, mood and status message, the localized texts; then pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest extends ClientHarness {
    @BeforeClass
    public static void start() throws Exception {
        startServer("alice:secret", "bob:secret");
        startClient("Account: alice", "Password: secret", "Auto-Login: true");
        SignOutTest.keepJvm();
        waitFor("Accept");
        command("Accept");
    }

    /** A user of the stand-in, and one of its fields. */
    static Object user(String id, String name) throws Exception {
        return field(((Map<?, ?>) field(stubs.ImServer.last, "users")).get(id), name);
    }

    /** Waits until the stand-in's user field holds the value. */
    static void waitUser(String id, String name, Object value) throws Exception {
        for (int i = 0; i < 100 && !value.equals(user(id, name)); i++) {
            Thread.sleep(100);
        }
        assertEquals(value, user(id, name));
    }

    @Test
    public void a_settingsFromWelcome() throws Exception {
        waitFor("Welcome");
        command("Yes");
        waitFor("My profile");
        FormItem name = (FormItem) ((Vector<?>) field(screen(), "items")).elementAt(1);
        screen().setCurrent(name);
        name.setText("Alice A");
        focus("Busy").fire();
        focus("Sad").fire();
        command("OK");
        waitFor("Profile updated.");
        waitFor("Recent chats");
        assertEquals("Alice A", Prefs.getString((short) 138));
        assertEquals(1, Prefs.getInt((short) 7));
        assertEquals(2, Prefs.getInt((short) 129));
        waitUser("alice", "text", "Alice A");
        waitUser("alice", "availability", "DISCREET");
        waitUser("alice", "mood", "SAD");
    }

    @Test
    public void b_moodAndStatusMessage() throws Exception {
        command("Set mood");
        focus("Happy");
        command("Open");
        waitFor("Recent chats");
        assertEquals(1, Prefs.getInt((short) 129));
        command("Status message");
        // an empty message is refused: the prompt stays
        ((FormItem) screen().focused).setText(" ");
        command("OK");
        assertTrue(text().contains("[OK]"));
        ((FormItem) screen().focused).setText("At work");
        command("OK");
        waitFor("Recent chats");
        assertEquals("At work", Prefs.getString((short) 130));
        waitUser("alice", "mood", "HAPPY");
        waitUser("alice", "note", "At work");
    }

    @Test
    public void c_localizedTexts() throws Exception {
        assertEquals("Signing in as alice", LocaleStrings.getFormattedString(1024, new String[] {"alice"}));
        assertEquals("NoLang", LocaleStrings.getString(8));
    }

    /** Job 14's pause: the platform pauses the MIDlet, which stops and destroys it. */
    @Test
    public void d_pauseStopsAndDestroys() throws Exception {
        ((com.oz.mobile.libraries.application.MobileClient) com.oz.mobile.libraries.application.MobileClient.midlet).pauseApp();
        SignOutTest.waitDestroyed();
    }
}
