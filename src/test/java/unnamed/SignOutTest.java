package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oz.mobile.libraries.application.MobileClient;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 14: signing out with the sign-in form's abort command and the list's Disconnect, then quitting. */
public class SignOutTest extends ClientHarness {
    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret", "bob:secret");
    }

    /** Keeps MicroEmulator from ending the JVM when the MIDlet is destroyed. */
    static void keepJvm() throws Exception {
        Object common = field(null, org.microemu.app.Common.class, "instance");
        java.lang.reflect.Field f = common.getClass().getDeclaredField("exitOnMIDletDestroy");
        f.setAccessible(true);
        f.set(common, false);
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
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
        assertTrue((Long) PresenceTest.user("alice", "lastSeen") > 0);
        assertNull(PresenceTest.user("alice", "session"));
        assertEquals("OFFLINE", PresenceTest.user("alice", "availability"));
        // Restart signs in again; the list's Disconnect signs out the same way
        command("Restart");
        waitFor("Welcome");
        command("No");
        waitFor("Recent chats");
        command("Disconnect");
        command("OK");
        waitFor("You have been signed out.");
        assertNull(PresenceTest.user("alice", "session"));
        command("Exit");
        waitDestroyed();
    }

    /** Waits until destroyApp has run: the controller dropped its session, the stores closed. */
    static void waitDestroyed() throws Exception {
        for (int i = 0; i < 250 && MainController.instance.session != null; i++) {
            Thread.sleep(100);
        }
        assertNull(MainController.instance.session);
        assertNull(MainController.instance.menuScreen);
    }
}
