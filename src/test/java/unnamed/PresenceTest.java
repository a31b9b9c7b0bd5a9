/*
 * Runs one signed-in client against a local server through a fixed sequence of steps, so each test
 * starts from the screen and settings the previous one left. The Welcome prompt opens the profile,
 * whose name, availability and mood are stored in Prefs and published to the server's record of
 * alice. Mood and status message follow, then a sign-out and restart that publishes the stored
 * name again. Locale texts are checked, and the last test pauses the MIDlet and waits for it to be
 * destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The presence settings, mood and status message, the localized texts; then pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest extends ClientHarness {
    @BeforeClass
    public static void start() throws Exception {
        // The server knows alice and bob; the client signs in as alice by itself, and only the
        // Accept prompt is answered here, leaving Welcome for the first test.
        startServer("alice:secret", "bob:secret");
        startClient("Account: alice", "Password: secret", "Auto-Login: true");
        keepJvm();
        waitFor("Accept");
        command("Accept");
    }

    @Test
    public void a_settingsFromWelcome() throws Exception {
        waitFor("Welcome");
        command("Yes");
        waitFor("My profile");
        // The profile form's second item is the name field; it is made current before the text is
        // set.
        FormItem name = (FormItem) ((Vector<?>) field(screen(), "items")).elementAt(1);
        screen().setCurrent(name);
        name.setText("Alice A");
        focus("Busy").fire();
        focus("Sad").fire();
        command("OK");
        waitFor("Profile updated.");
        waitFor("Recent chats");
        // Busy stores 1 in pref 7 and shows as DISCREET on the server; Sad stores 2 in pref 129.
        assertEquals("Alice A", Prefs.getString((short) 138));
        assertEquals(1, Prefs.getInt((short) 7));
        assertEquals(2, Prefs.getInt((short) 129));
        waitUser("alice", "text", "Alice A", 100);
        waitUser("alice", "availability", "DISCREET", 100);
        waitUser("alice", "mood", "SAD", 100);
    }

    @Test
    public void b_moodAndStatusMessage() throws Exception {
        command("Set mood");
        focus("Happy");
        command("Open");
        waitFor("Recent chats");
        // Happy stores 1 in pref 129, where Sad stored 2.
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
        waitUser("alice", "mood", "HAPPY", 100);
        waitUser("alice", "note", "At work", 100);
        // the next sign-in publishes the stored mood again, which keeps it; None clears it
        command("Disconnect");
        command("OK");
        waitFor("You have been signed out.");
        // The name is changed in the store while signed out, so the server only sees "Alice B"
        // once Restart signs in again.
        Prefs.setString((short) 138, "Alice B");
        command("Restart");
        waitFor("Recent chats");
        waitUser("alice", "text", "Alice B", 100);
        assertEquals("HAPPY", user("alice", "mood"));
        command("Set mood");
        focus("None");
        command("Open");
        waitUser("alice", "mood", "", 100);
    }

    @Test
    public void c_localizedTexts() throws Exception {
        assertEquals("Signing in as alice", LocaleStrings.getFormattedString(1024, new String[] {"alice"}));
        assertEquals("NoLang", LocaleStrings.getString(8));
    }

    /** The pause: the platform pauses the MIDlet, which stops and destroys it. */
    @Test
    public void d_pauseStopsAndDestroys() throws Exception {
        ((com.oz.mobile.libraries.application.MobileClient) com.oz.mobile.libraries.application.MobileClient.midlet).pauseApp();
        // Must stay last: the client is gone after this.
        waitDestroyed();
    }
}
