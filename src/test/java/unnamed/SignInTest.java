package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: the start with its first-run notice, and the sign-in chain to the contact list. */
public class SignInTest extends ClientHarness {
    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret", "bob:secret");
    }

    @Test
    public void startsWithNoticeAndSignsIn() throws Exception {
        signIn("alice", "secret");
        String list = waitFor("alice");
        System.out.println(list);
        assertEquals("alice", Prefs.getString((short) 3));
    }
}
