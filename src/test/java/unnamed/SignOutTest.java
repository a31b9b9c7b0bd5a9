package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oz.mobile.libraries.application.MobileClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** Signing out with the sign-in form's abort command and the list's Disconnect, then quitting. */
public class SignOutTest extends ClientHarness {
    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret", "bob:secret");
    }

    @Test
    public void abortSignsOutThenQuitSaves() throws Exception {
        startClient("Account: alice", "Password: secret", "Auto-Login: true");
        keepJvm();
        waitFor("Accept");
        command("Accept");
        waitFor("Cancel");
        command("Cancel");
        waitFor("You have been signed out.");
        // the login went through, then the sign-off request (type 2) ended the session
        assertTrue(Prefs.getFlag((short) 14));
        assertTrue((Long) user("alice", "lastSeen") > 0);
        assertNull(user("alice", "session"));
        assertEquals("OFFLINE", user("alice", "availability"));
        // Restart signs in again; the list's Disconnect signs out the same way
        command("Restart");
        waitFor("Welcome");
        command("No");
        waitFor("Recent chats");
        command("Disconnect");
        command("OK");
        waitFor("You have been signed out.");
        assertNull(user("alice", "session"));
        command("Exit");
        waitDestroyed();
    }
}
