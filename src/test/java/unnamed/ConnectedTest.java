package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collection;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Auto-away and back, the poll that brings queued messages, the keep-alive socket, idle exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectedTest extends ClientHarness {
    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            notifyPort = s.getLocalPort();
        }
        startServer("alice:secret", "bob:secret");
        // away after one second without a command; keep-alive socket alerts on
        startClient("Account: alice", "Password: secret", "Auto-Login: true", "AutoAway: 1", "Alerts: true");
        keepJvm();
        waitFor("Accept");
        command("Accept");
        waitFor("Welcome");
        command("No");
        waitFor("Recent chats");
    }

    @Test
    public void a_keepAliveSocket() throws Exception {
        for (int i = 0; i < 100 && ((Collection<?>) user("alice", "notifiers")).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(((Collection<?>) user("alice", "notifiers")).isEmpty());
    }

    @Test
    public void a_signInAgainKeepsOneSocket() throws Exception {
        // a sign-in stores its own id text and turns the alerts on again while the socket is up
        Collection<?> sockets = (Collection<?>) user("alice", "notifiers");
        Prefs.setString((short) 3, new String(Prefs.getString((short) 3)));
        MainController.instance.session.setAlertMode(Prefs.getInt((short) 34), true);
        Thread.sleep(2000);
        assertEquals(1, sockets.size());
    }

    @Test
    public void b_autoAwayAndBack() throws Exception {
        waitUser("alice", "availability", "NOT_AVAILABLE", 400);
        assertEquals(2, Prefs.getInt((short) 7));
        command("Settings");
        waitUser("alice", "availability", "AVAILABLE", 400);
        assertEquals(0, Prefs.getInt((short) 7));
        command("Back");
    }

    @Test
    public void c_pollBringsMessage() throws Exception {
        // without the keep-alive socket's push, only the poll can fetch the message
        ((Collection<?>) user("alice", "notifiers")).clear();
        Prefs.setInt((short) 29, 2);
        as("bob", 1, "bob", "secret", null, null, "60");
        as("bob", 19, "bob", "alice", "Hello", null);
        Collection<?> queue = (Collection<?>) user("alice", "queue");
        for (int i = 0; i < 200 && !queue.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // the recent list is rebuilt when the list is shown again
        for (int i = 0; i < 50 && !text().contains("Recent chats (1)"); i++) {
            command("Settings");
            command("Back");
            Thread.sleep(200);
        }
        assertTrue(waitFor("Recent chats (1)").contains("  bob\n"));
    }

    @Test
    public void d_keepAliveWithPush() throws Exception {
        // push on (flag 137): no more polls, the keep-alive (type 6) fetches what is queued
        Prefs.setInt((short) 29, 3600);
        Prefs.setFlag((short) 137, true);
        as("bob", 19, "bob", "alice", "Again", null);
        Collection<?> queue = (Collection<?>) user("alice", "queue");
        for (int i = 0; i < 300 && !queue.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(queue.isEmpty());
    }

    @Test
    public void e_idleNoticeThenExit() throws Exception {
        // the monitor counts 20 s a tick; the notice comes at the second tick at the latest
        Prefs.setInt((short) 16, 1);
        Thread.sleep(20000);
        waitFor("No activity");
        waitDestroyed();
    }
}
