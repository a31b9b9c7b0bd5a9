package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static unnamed.WireCodecTest.values;
import static unnamed.WireCodecTest.wire;

import com.oz.mobile.libraries.application.MobileClient;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the wire path in the running MIDlet: multipart assembly, ConnectionManager's errors. */
public class WireRulesTest extends ClientHarness {
    @BeforeClass
    public static void start() throws Exception {
        startServer("alice:secret");
        signIn("alice", "secret");
        waitFor("Recent chats");
    }

    /** A PG message from the own id setting bob's status text; index and total may be null. */
    static IncomingMessage pg(String key, String flags, String text, String index, String total) throws Exception {
        StringBuilder b = new StringBuilder();
        wire("write", b, RemoteApi.session);
        wire("write", b, values("PG", key, "alice", "", flags, "PR", values(values("bob", values(values("CT", text)))),
                "PI", index, "PT", total));
        return (IncomingMessage) Event.parse(b.toString().getBytes("UTF-8"), null);
    }

    static String status(ChatSession s) {
        return s.roster.getStatusTextAt(s.roster.indexOf("bob"));
    }

    /** Broadcast presence parts wait for their whole set (by key); only part 0 is then dispatched. */
    @Test
    public void multipartAssembly() throws Exception {
        ChatSession s = MainController.instance.session;
        s.roster.addMember("bob", null);
        // a part without index/total is the whole set: applied at once
        s.handleMessage(pg("k0", "bs", "one", null, null));
        assertEquals("one", status(s));
        // set k1 of 2: part 1, its duplicate (dropped), a part of set k2; nothing is applied yet
        s.handleMessage(pg("k1", "bs", "lost", "1", "2"));
        s.handleMessage(pg("k1", "bs", "dup", "1", "2"));
        s.handleMessage(pg("k2", "bs", "other", "0", "2"));
        assertEquals("one", status(s));
        // part 0 completes k1: its own data is applied, part 1's is not
        s.handleMessage(pg("k1", "bs", "two", "0", "2"));
        assertEquals("two", status(s));
        // an index outside 0..total-1 loses the set
        s.handleMessage(pg("k3", "bs", "bad", "2", "2"));
        s.handleMessage(pg("k3", "bs", "bad", "0", "2"));
        assertEquals("two", status(s));
        // without both flags a message is dispatched as it comes, whatever its index
        s.handleMessage(pg("k4", "b", "three", "1", "2"));
        assertEquals("three", status(s));
    }

    /** A sign-in list reply (LG) whose contact list (CL) is only the subscriptions marker ends. */
    @Test
    public void listReplyWithMarkerOnly() throws Exception {
        StringBuilder b = new StringBuilder();
        wire("write", b, RemoteApi.session);
        wire("write", b, values("LG", "k9", "alice", "", "", "CL", "~pep1.0_subscriptions"));
        IncomingMessage lg = (IncomingMessage) Event.parse(b.toString().getBytes("UTF-8"), null);
        Thread t = new Thread(() -> {
            try {
                MainController.instance.session.onResult(0, null, lg, 667);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse(t.isAlive());
    }

    /** Through the MIDlet's ConnectionManager: 2004 when encode gives null, 2009 when no server answers. */
    @Test
    public void connectionErrorCodes() throws Exception {
        int closed;
        try (ServerSocket ss = new ServerSocket(0)) {
            closed = ss.getLocalPort();
        }
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        ChatListener l = (code, time, event, tag) -> got.add(new Object[] {code, event, tag});
        String url = "http://127.0.0.1:" + port + "/im";
        send(new Request((short) 99, null, null, null, null), (short) 2, url, l, "no case");
        send(new Request((short) 4, null, null, null, null), (short) 1, url, l, "channel 1");
        send(new Request((short) 4, null, null, null, null), (short) 2, "http://127.0.0.1:" + closed + "/im", l, "no server");
        assertArrayEquals(new Object[] {2004, null, "no case"}, got.poll(20, TimeUnit.SECONDS));
        assertArrayEquals(new Object[] {2004, null, "channel 1"}, got.poll(20, TimeUnit.SECONDS));
        assertArrayEquals(new Object[] {2009, null, "no server"}, got.poll(60, TimeUnit.SECONDS));
        // each reported once
        assertNull(got.poll(2, TimeUnit.SECONDS));
    }

    static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";

    /** A send that fails while retries remain is sent again, and its listener hears the answer once. */
    @Test
    public void retriesFailedSend() throws Exception {
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        String busy = "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        try (ServerSocket ss = replies(busy, OK)) {
            send(new Request((short) 4, null, null, null, null), (short) 2, "http://127.0.0.1:" + ss.getLocalPort() + "/im",
                    (code, time, event, tag) -> got.add(new Object[] {code, event, tag}), "busy once");
            assertArrayEquals(new Object[] {0, null, "busy once"}, got.poll(20, TimeUnit.SECONDS));
            assertNull(got.poll(2, TimeUnit.SECONDS));
        }
    }

    /** A status other than 200 (here a redirect to a sign-in page) is a failed send, not an empty answer. */
    @Test
    public void redirectFails() throws Exception {
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        try (ServerSocket ss = replies("HTTP/1.1 302 Found\r\nLocation: https://127.0.0.1/login\r\n" + OK.substring(17))) {
            send(new Request((short) 4, null, null, null, null), (short) 2, "http://127.0.0.1:" + ss.getLocalPort() + "/im",
                    (code, time, event, tag) -> got.add(new Object[] {code, event, tag}), "redirected");
            assertArrayEquals(new Object[] {2009, null, "redirected"}, got.poll(20, TimeUnit.SECONDS));
        }
    }

    /** A send stuck past 90 s is failed with 2001, once: its worker's late failure reports nothing more. */
    @Test
    public void stuckSendFailsOnce() throws Exception {
        BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
        try (ServerSocket ss = new ServerSocket(0)) { // never accepts: the send waits for an answer
            send(new Request((short) 4, null, null, null, null), (short) 2, "http://127.0.0.1:" + ss.getLocalPort() + "/im",
                    (code, time, event, tag) -> got.add(new Object[] {code, event, tag}), "stuck");
            assertArrayEquals(new Object[] {2001, null, "stuck"}, got.poll(120, TimeUnit.SECONDS));
        }
        assertNull(got.poll(5, TimeUnit.SECONDS));
    }

    /** A server on this machine giving its n-th request the n-th reply; the last one repeats. */
    static ServerSocket replies(String... replies) throws Exception {
        ServerSocket ss = new ServerSocket(0);
        new Thread(() -> {
            for (int n = 0; !ss.isClosed(); n++) {
                try (Socket c = ss.accept()) {
                    InputStream in = c.getInputStream();
                    StringBuilder h = new StringBuilder();
                    for (int b; h.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1;) {
                        h.append((char) b);
                    }
                    int at = h.toString().toLowerCase().indexOf("content-length:");
                    in.readNBytes(at < 0 ? 0 : Integer.parseInt(h.substring(at + 15, h.indexOf("\r", at)).trim()));
                    c.getOutputStream().write(replies[Math.min(n, replies.length - 1)].getBytes("UTF-8"));
                } catch (Exception e) {
                }
            }
        }).start();
        return ss;
    }

    static void send(Request q, short format, String url, ChatListener l, String tag) {
        Envelope e = new Envelope(new Request[] {q}, l, tag, q.requestId, null);
        e.setRoute(url, (short) 0, (short) 0, (short) 0, format, "");
        MobileClient.store.scheduler.addRequest(e);
    }
}
