package unnamed;

import org.junit.Test;

/** The errors sign-in rests on. Each class runs one MIDlet, in a JVM of its own. */
public class SignInErrorsTest extends ClientHarness {
    /** No server at first, then a wrong password: each shows its error, and OK tries again. */
    @Test
    public void signInErrorsAndRetry() throws Exception {
        startServerLater();
        startClient("Account: alice", "Password: wrong", "Auto-Login: true");
        waitFor("Accept");
        command("Accept");
        waitFor("Connection failed. Please try again.");
        startServer("alice:secret");
        command("OK");
        waitFor("Wrong user ID or password.");
        Prefs.setString((short) 102, "secret");
        command("OK");
        waitFor("Welcome");
    }
}
