/*
 * Drives a full start against a server holding two accounts. The first-run notice offers Accept,
 * and the Welcome prompt is declined. The contact list must then appear, along with the
 * preferences the sign-in wrote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start with its first-run notice, and the sign-in chain to the contact list. */
public class SignInTest extends ClientHarness {
    @Test
    public void startsWithNoticeAndSignsIn() throws Exception {
        startServer("alice:secret", "bob:secret");
        startClient("Account: alice", "Password: secret", "Auto-Login: true");
        assertTrue(waitFor("Important").contains("[Accept]"));
        command("Accept");
        waitFor("Welcome");
        command("No");
        // waitFor returns the matched screen's text, which the next asserts inspect.
        String list = waitFor("Offline (0)");
        assertTrue(list.startsWith("alice\n"));
        assertTrue(list.contains("[Disconnect]"));
        assertEquals("alice", Prefs.getString((short) 3));
        assertEquals(2, Prefs.getInt((short) 127));
    }
}
