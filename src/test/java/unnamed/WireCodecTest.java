/*
 * Checks the client's wire format in both directions against the codec in stubs.Wire, which is
 * reached by reflection so no MIDlet starts. Requests are built, encoded and decoded back into
 * flat value lists. Replies are written by the codec and parsed by Event.parse into a chain of
 * IncomingMessage parts. Both tests touch the static RemoteApi.session: the encoder writes it into
 * every request, and the parser overwrites it from each reply.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

/** The wire format both ways, against the stand-in's codec (stubs.Wire); no MIDlet needed. */
public class WireCodecTest {

    /**
     * Invokes statically the first declared stubs.Wire method with this name, whatever its
     * parameter types, so overloads of one name are not told apart.
     */
    static Object wire(String name, Object... args) throws Exception {
        for (Method m : Class.forName("stubs.Wire").getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Lets package-private or private codec methods be called from this package.
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Varargs give a String[] without writing new String[]{...}; s() yields an empty array.
     */
    static String[] s(String... v) {
        return v;
    }

    /** Expected decoded values: a String[] stands for the list the stand-in reads. */
    static List<Object> values(Object... v) {
        // Turns each String[] into a List so it compares by equals with decoded lists; e.g.
        // values("a", s("x","y")) becomes [a, [x, y]], while nulls pass through as they are.
        List<Object> out = new ArrayList<>();
        for (Object o : v) {
            out.add(o instanceof String[] ? asList((String[]) o) : o);
        }
        return out;
    }

    /** Every opcode the client sends: its Request arrays and the values the stand-in decodes. */
    @Test
    public void requestsDecodeToTheirValues() throws Exception {
        // Holds a newline, a backslash and a non-ASCII letter, so escaping and UTF-8 must survive
        // the round trip.
        String t = "line\nwith \\ and \u00e9";
        // Each row holds the opcode and the string, int, boolean and list arguments, then the
        // values expected after the header. The order of values is fixed per opcode: op 21 puts
        // its flags before its string, and op 1 sends its int last as text.
        Object[][] rows = {
            {0, s("42"), null, null, null, values("42")},
            {1, s("bob", "hi", null), new int[] {5}, null, new Object[] {s("a", null)}, values("bob", "hi", s("a", null), null, "5")},
            {2, null, null, new boolean[] {true}, null, values("true")},
            {3, s("bob"), null, new boolean[] {false}, null, values("bob", "false")},
            {4, null, null, null, null, values()},
            {5, s("bob"), null, null, null, values("bob")},
            {6, s("me"), null, null, null, values("me")},
            {7, null, null, null, null, values()},
            {8, null, null, null, null, values()},
            {11, s("n", "g", "d", "m"), null, null, new Object[] {s("x", "y")}, values("n", "g", "d", s("x", "y"), "m")},
            {12, s("a", "b", "c", "d"), null, new boolean[] {true}, null, values("a", "b", "c", "d", "true")},
            {13, s("AddNickList", "bob", null, "Bo"), null, null, null, values("AddNickList", "bob", null, "Bo")},
            {14, s("bob"), null, null, null, values("bob")},
            {15, s("1", "2", "3", "4", "5", "6"), null, new boolean[] {true, false, true, false}, null,
                values("1", "2", "3", "4", "5", "true", "6", "false", "true", "false")},
            {16, s("Bo", "bob"), null, null, null, values("Bo", "bob")},
            {18, s("g"), null, null, new Object[] {s()}, values("g", s())},
            {19, s("AVAILABLE", t, "", null, "Al"), null, null, null, values("AVAILABLE", t, "", null, "Al")},
            {20, null, null, null, null, values()},
            {21, s("bob"), null, new boolean[] {true, false}, null, values("true", "false", "bob")},
            {22, s("g1", "bob"), null, null, null, values("g1", "bob")},
            {22, s("", "bob"), null, null, null, values("", "bob")},
            {23, s("bob", "alice", t, "text/plain"), null, null, null, values("bob", "alice", t, "text/plain")},
            {25, s("20", "b*"), null, null, null, values("20", "b*")},
            {26, s("bob"), null, null, null, values("bob")},
            {27, s("0", "Bo"), null, null, null, values("0", "Bo")},
            {30, s("bob"), null, null, null, values("bob")},
            {31, s("bob"), new int[] {-7}, null, null, values("bob", "-7")},
            {33, s("bob"), null, new boolean[] {true}, null, values("bob", "true")},
            // op 34 sends four false flags, its string as a list, a null list, then its flag
            {34, s("bob"), null, new boolean[] {false}, null, values("false", "false", "false", "false", s("bob"), null, "false")},
        };
        // The backslash in the session makes the header check cover escaping too.
        RemoteApi.session = "s\\1";
        for (Object[] r : rows) {
            Request q = new Request(((Integer) r[0]).shortValue(), (String[]) r[1], (int[]) r[2], (boolean[]) r[3], (Object[]) r[4]);
            // Encodes a one-request batch and decodes the UTF-8 text into a list whose first three
            // entries must be opcode, request id and session.
            List<?> got = (List<?>) wire("decode", new String(q.encode(new Request[] {q}, (short) 2), "UTF-8"));
            String op = "op " + r[0];
            assertEquals(op, values(String.valueOf(r[0]), q.requestId, "s\\1"), got.subList(0, 3));
            assertEquals(op, r[5], got.subList(3, got.size()));
        }
        // ops 0 and 22 take a nonempty first string as their id; others a fresh number each
        assertEquals("42", new Request((short) 0, s("42"), null, null, null).requestId);
        assertEquals("g1", new Request((short) 22, s("g1", "bob"), null, null, null).requestId);
        // With an empty first string, op 22 gets a generated id, which must parse as a positive
        // number and differ from the one op 4 gets.
        String a = new Request((short) 22, s("", "bob"), null, null, null).requestId;
        String b = new Request((short) 4, null, null, null, null).requestId;
        assertTrue(a + " " + b, Integer.parseInt(a) > 0 && !a.equals(b));
    }

    /** The stand-in's reply -> Event.parse: session, chained messages, interned type, fields. */
    @Test
    public void repliesParseToMessages() throws Exception {
        // A reply is the session first, then one written list per message: type, key, sender,
        // body, then alternating field names and values.
        StringBuilder b = new StringBuilder();
        wire("write", b, "sess");
        // PR nests as [[id, [[key, value], ...]]], the shape ChatSession casts it to below.
        List<Object> pr = values(values("bob", values(values("OS", "F"), values("CT", "AVAILABLE"))));
        // XX carries null so that a null field is checked to read back as null.
        wire("write", b, values("ST", "17", "alice", "", "r", "KA", "30", "PR", pr, "UN", values("T", "id"), "XX", null));
        wire("write", b, values("NM", "p1", "bob", "409", "p", "MI", "a\nb \\ \u00e9"));
        wire("write", b, values("PG", "k", "alice", "", "bs", "PI", "1", "PT", "3"));
        // Parsing stores the leading session in RemoteApi.session and returns the first message,
        // with the others reachable through nextPart.
        IncomingMessage m = (IncomingMessage) Event.parse(b.toString().getBytes("UTF-8"), null);
        assertEquals("sess", RemoteApi.session);
        // assertSame requires the parsed type to be the interned literal, not just an equal
        // string.
        assertSame("ST", m.type);
        assertEquals(asList("17", "alice", ""), asList(m.getKey(), m.getSender(), m.getBody()));
        // ST reads back refresh true and flush(false) false; NM below gives the reverse of both.
        assertTrue(m.refresh);
        assertFalse(m.flush(false));
        assertEquals("30", (String) m.getField("KA"));
        assertEquals(pr, m.getField("PR"));
        // as ChatSession casts them: PR = [[id, [[k, v], ...]]]
        Vector<?> entry = (Vector<?>) ((Vector<?>) m.getField("PR")).elementAt(0);
        assertEquals("CT", ((Vector<?>) ((Vector<?>) entry.elementAt(1)).elementAt(1)).elementAt(0));
        assertEquals(asList("T", "id"), m.getField("UN"));
        assertNull(m.getField("XX"));
        assertFalse(m.isBroadcast() || m.isPresence());
        // Without PI and PT a message is part 0 of 1, while PG's PI 1 and PT 3 read back as part 1
        // of 3.
        assertEquals(asList(0, 1), asList(m.getIndex(), m.getTotal()));
        IncomingMessage n = m.nextPart();
        assertSame("NM", n.type);
        assertEquals(asList("p1", "bob", "409"), asList(n.getKey(), n.getSender(), n.getBody()));
        assertTrue(n.flush(false));
        assertFalse(n.refresh);
        assertEquals("a\nb \\ \u00e9", n.getField("MI"));
        IncomingMessage p = n.nextPart();
        assertTrue(p.isBroadcast() && p.isPresence());
        assertEquals(asList(1, 3), asList(p.getIndex(), p.getTotal()));
        // The third message ends the chain.
        assertNull(p.nextPart());
        // a reply with the session alone holds no message
        b.setLength(0);
        // A reply holding only an empty session parses to null, yet still resets RemoteApi.session
        // to the empty string.
        wire("write", b, "");
        assertNull(Event.parse(b.toString().getBytes("UTF-8"), null));
        assertEquals("", RemoteApi.session);
    }
}
