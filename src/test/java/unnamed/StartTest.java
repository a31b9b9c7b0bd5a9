package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start's other branches: automatic sign-in off, and the first-run notice's Exit. */
public class StartTest extends ClientHarness {
    @BeforeClass
    public static void server() throws Exception {
        startServer("alice:secret");
    }

    @Test
    public void noAutoSignInThenExit() throws Exception {
        startClient("Account: alice", "Password: secret", "Auto-Login: false");
        keepJvm();
        waitFor("Accept");
        command("Accept");
        // event 5: the code starts nothing, the notice stays and no request reaches the server
        Thread.sleep(1000);
        assertEquals(2, Prefs.getInt((short) 127));
        assertEquals(5, ((Short) ((Object[]) field(MainController.instance, "eventArgs"))[0]).intValue());
        assertNull(user("alice", "session"));
        waitFor("This application uses a data connection");
        command("Exit");
        waitDestroyed();
    }
}
