/*
 * Stand-in for the IM server (not the real server): accounts, contact lists, presence,
 * authorization requests, group chats and queued messages, answering the client's requests.
 * A request is [opcode, transaction id, session id, values...]; a reply is the session id
 * followed by messages [type, key, sender, body, flags, name, value, ...]. An empty body means
 * success, otherwise it is a status code. Flags: "p" pushed message, "r" more is waiting.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Im {

    static final class User {
        final String id;
        final String password;
        String availability = "OFFLINE";
        String text = "";
        /** Mood code and status message (op 15 values 4 and 6). */
        String mood = "", note = "";
        String session;
        /** When the session last sent a request, and after how long without one it ends (ms). */
        long lastSeen;
        long timeout;
        /** Set once the contact list was sent; pushes wait until then. */
        boolean ready;
        /** List name -> (contact id -> nickname); the list named like the user holds all. */
        final Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        /** Users allowed to see this user's presence. */
        final Set<String> granted = new HashSet<>();
        final List<Msg> queue = new ArrayList<>();
        final Map<String, Msg> unacked = new LinkedHashMap<>();
        final List<OutputStream> notifiers = new ArrayList<>();

        User(String id, String password) {
            this.id = id;
            this.password = password;
        }

        Map<String, String> list(String name) {
            return lists.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        /** Whether the contact is in one of the user's own lists (not the "~" system lists). */
        boolean hasContact(String other) {
            for (Map.Entry<String, Map<String, String>> e : lists.entrySet()) {
                if (!e.getKey().startsWith("~") && e.getValue().containsKey(other)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Group {
        final String address;
        final Map<String, String> members = new LinkedHashMap<>();
        /** Invited user -> who invited. */
        final Map<String, String> invited = new HashMap<>();

        Group(String address) {
            this.address = address;
        }
    }

    static final class Msg {
        final String type;
        String key;
        String body = "";
        String flags = "";
        final List<Object> fields = new ArrayList<>();

        Msg(String type, String key) {
            this.type = type;
            this.key = key;
        }

        Msg put(String name, Object value) {
            fields.add(name);
            fields.add(value);
            return this;
        }

        Msg body(String code) {
            body = code;
            return this;
        }
    }

    /** The list the client adds blocked contacts to. */
    private static final String BLOCK_LIST = "~PEP1.0_blocklist";

    /** Push types the client acknowledges (op 0, NM by op 22); unacknowledged ones come again at login. */
    private static final Set<String> ACKED = new HashSet<>(Arrays.asList("PN", "PR", "RI", "IU", "UL", "GG", "NM"));

    final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final int notifyPort;
    /** Prints one line per request. */
    boolean verbose;
    /** Login answer for an old client: "10100" (must download RT) or "10101" (may upgrade), and the URL. */
    String upgradeCode;
    String upgradeUrl;
    private int counter;

    Im(int notifyPort) {
        this.notifyPort = notifyPort;
    }

    void addUser(String id, String password) {
        users.put(norm(id), new User(norm(id), password));
    }

    static String norm(String id) {
        id = id == null ? "" : id.trim().toLowerCase();
        return id.startsWith("wv:") ? id.substring(3) : id;
    }

    /** Undoes the client's %XX / %uXXXX escaping of names, which some requests apply twice. */
    static String unescape(String s) {
        for (String last = null; !s.equals(last);) {
            last = s;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                int n = s.startsWith("%u", i) ? 4 : 2;
                int start = i + (n == 4 ? 2 : 1);
                try {
                    if (s.charAt(i) == '%' && start + n <= s.length()) {
                        b.append((char) Integer.parseInt(s.substring(start, start + n), 16));
                        i = start + n - 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                    // not an escape: kept as is
                }
                b.append(s.charAt(i));
            }
            s = b.toString();
        }
        return s;
    }

    private static String s(List<Object> a, int i) {
        return i < a.size() && a.get(i) instanceof String ? (String) a.get(i) : "";
    }

    private static List<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /** Answers one request body; host is the name the client reached this server by. */
    synchronized byte[] handle(String request, String host) {
        List<Object> t = Wire.decode(request);
        int op = Integer.parseInt((String) t.get(0));
        String tx = (String) t.get(1);
        List<Object> a = t.subList(3, t.size());
        List<Msg> reply = new ArrayList<>();
        expire();
        User u;
        String sender;
        if (op == 1) {
            u = login(a, tx, reply);
            sender = u != null ? u.id : norm(s(a, 0));
        } else if ((u = sessions.get((String) t.get(2))) == null) {
            // Unknown session: the client shows "session expired" and signs off.
            reply.add(new Msg("DI", tx).body("600"));
            sender = "600";
        } else {
            sender = u.id;
            u.lastSeen = System.currentTimeMillis();
            boolean poll = answer(op, u, a, tx, host, reply);
            if (!poll && u.ready && !u.queue.isEmpty() && !reply.isEmpty()) {
                reply.get(0).flags += "r";
            }
        }
        if (verbose) {
            StringBuilder types = new StringBuilder();
            for (Msg m : reply) {
                types.append(' ').append(m.type).append(m.body.isEmpty() ? "" : ":" + m.body);
            }
            System.out.println("op " + op + " " + a + " from " + sender + " ->" + types);
        }
        StringBuilder out = new StringBuilder();
        Wire.write(out, u != null && u.session != null ? u.session : "");
        for (Msg m : reply) {
            List<Object> l = list(m.type, m.key, sender, m.body, m.flags);
            l.addAll(m.fields);
            Wire.write(out, l);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private User login(List<Object> a, String tx, List<Msg> reply) {
        User u = users.get(norm(s(a, 0)));
        if (u == null || !u.password.equals(s(a, 1))) {
            // 531 unknown user, 409 wrong password.
            reply.add(new Msg("RL", tx).body(u == null ? "531" : "409"));
            return null;
        }
        if ("10100".equals(upgradeCode)) {
            reply.add(new Msg("RL", tx).body(upgradeCode).put("RT", upgradeUrl));
            return null;
        }
        if (u.session != null) {
            sessions.remove(u.session);
        }
        u.session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(u.session, u);
        u.lastSeen = System.currentTimeMillis();
        // Three poll intervals (the login's last value, seconds), at least three minutes.
        u.timeout = Math.max(180, 3 * toInt(s(a, 4))) * 1000L;
        u.ready = false;
        u.queue.addAll(0, u.unacked.values());
        u.unacked.clear();
        u.availability = "AVAILABLE";
        reply.add(upgradeCode == null ? new Msg("RL", tx) : new Msg("RL", tx).body(upgradeCode).put("RT", upgradeUrl));
        publish(u);
        return u;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void signOff(User u) {
        sessions.remove(u.session);
        u.session = null;
        u.ready = false;
        u.availability = "OFFLINE";
        publish(u);
    }

    /** Ends sessions that neither sent a request within their timeout nor keep a keep-alive socket. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (User u : users.values()) {
            if (u.session != null && u.notifiers.isEmpty() && now - u.lastSeen > u.timeout) {
                signOff(u);
            }
        }
    }

    /** Handles a request of a signed-in user; returns true for a poll. */
    private boolean answer(int op, User u, List<Object> a, String tx, String host, List<Msg> reply) {
        Msg ok = new Msg("AK", tx);
        switch (op) {
            case 0: // acknowledgement of a pushed message
                u.unacked.remove(s(a, 0));
                return false;
            case 2: // sign off
                signOff(u);
                reply.add(new Msg("ST", tx));
                return false;
            case 3: // grant or deny a user the own presence
                grant(u, norm(s(a, 0)), "true".equals(s(a, 1)), ok);
                break;
            case 4: // own lists
                u.ready = true;
                reply.add(new Msg("LG", tx).put("DC", u.id));
                return false;
            case 5: case 6: case 20: // polls
                poll(u, reply);
                return true;
            case 7: // QS, and PC: the client may skip op 8 and read PC from this reply
            case 8: // server configuration: where the keep-alive socket is
                Msg pc = new Msg(op == 7 ? "QS" : "PC", tx);
                if (notifyPort > 0) {
                    pc.put("AP", list(list("TA", host), list("TP", String.valueOf(notifyPort)), list("SC", "ST")));
                }
                reply.add(pc);
                return false;
            case 11: // invite users to a group
                invite(u, s(a, 1), s(a, 2), a.size() > 3 ? a.get(3) : null, ok);
                break;
            case 12: // answer to an invitation
                Group g = groups.get(s(a, 0));
                String by = g == null ? null : g.invited.remove(u.id);
                if (by != null && users.containsKey(by)) {
                    push(users.get(by), new Msg("RI", key()).put("II", g.address).put("SE", u.id)
                            .put("GI", g.address).put("AC", "true".equals(s(a, 4)) ? "T" : "F"));
                }
                break;
            case 13: // list members, or add to / remove from a list
                if (s(a, 0).isEmpty()) {
                    // the members, and their presence pushed (the list's presence subscription)
                    List<Object> un = new ArrayList<>();
                    List<Object> members = new ArrayList<>();
                    for (Map.Entry<String, String> e : u.list(unescape(s(a, 1))).entrySet()) {
                        un.add(list(e.getValue(), e.getKey()));
                        if (users.containsKey(e.getKey())) {
                            members.add(presence(u, users.get(e.getKey())));
                        }
                    }
                    if (!members.isEmpty()) {
                        push(u, new Msg("PN", key()).put("PR", members));
                    }
                    reply.add(new Msg("ML", tx).put("UN", un));
                    return false;
                }
                editList(u, s(a, 0), unescape(s(a, 1)), s(a, 2), norm(unescape(s(a, 3))), ok);
                break;
            case 14: // leave a group
                leave(u, unescape(s(a, 0)));
                break;
            case 15: // publish own presence
                if (!s(a, 1).isEmpty()) {
                    u.availability = s(a, 1);
                }
                if (!s(a, 2).isEmpty() || !s(a, 3).isEmpty()) {
                    u.text = s(a, 2).isEmpty() ? s(a, 3) : s(a, 2);
                }
                if (a.size() > 5 && a.get(4) != null) {
                    // false clears the mood, unless an availability comes with it (the sign-in's publish)
                    u.mood = "true".equals(s(a, 5)) || !s(a, 1).isEmpty() ? s(a, 4) : "";
                }
                if (a.size() > 6 && a.get(6) != null) {
                    u.note = s(a, 6);
                }
                publish(u);
                break;
            case 16: // presence of one contact, pushed
                User c = users.get(norm(unescape(s(a, 1))));
                if (c != null && canSee(u, c)) {
                    pushPresence(u, c);
                }
                break;
            case 18: // presence of the listed contacts
                List<Object> pr = new ArrayList<>();
                if (a.size() > 1 && a.get(1) instanceof List) {
                    for (Object id : (List<?>) a.get(1)) {
                        User w = users.get(norm(unescape((String) id)));
                        if (w != null) {
                            pr.add(presence(u, w));
                        }
                    }
                }
                reply.add(new Msg("PG", tx).put("PR", pr));
                return false;
            case 19: // chat message: sender, recipient (user or group), text, type
                message(u, s(a, 1), s(a, 2), ok);
                break;
            case 21: // subscribe to or drop a user's presence
                User w = users.get(norm(s(a, 2)));
                if (w == null) {
                    ok.body("531");
                } else if (!"true".equals(s(a, 1))) {
                    w.granted.remove(u.id);
                } else if (canSee(u, w)) {
                    pushPresence(u, w);
                } else {
                    push(w, new Msg("PR", key()).put("UI", u.id));
                }
                break;
            case 22: // join a group, or acknowledge a chat message and poll
                if (groups.containsKey(s(a, 0)) || s(a, 0).startsWith("wv:")) {
                    enter(u, s(a, 0), s(a, 1));
                    break;
                }
                u.unacked.remove(s(a, 0));
                poll(u, reply);
                return true;
            case 23: // create a group; 801 when it exists and the user is no member (then op 22 joins)
                Group e = groups.get(s(a, 0));
                if (e != null && !e.members.containsKey(u.id)) {
                    ok.body("801");
                } else {
                    enter(u, s(a, 0), s(a, 1));
                }
                break;
            case 30: // delete a contact from every list
                boolean found = false;
                for (Map<String, String> l : u.lists.values()) {
                    found |= l.remove(norm(s(a, 0))) != null;
                }
                ok.body(found ? "" : "531");
                break;
            case 31:
                reply.add(new Msg("RS", tx));
                return false;
            default:
                ok.body("501");
        }
        reply.add(ok);
        return false;
    }

    private String key() {
        return "p" + (++counter);
    }

    private void poll(User u, List<Msg> reply) {
        if (!u.ready) {
            return;
        }
        for (Msg m : u.queue) {
            m.flags = "p";
            reply.add(m);
            if (ACKED.contains(m.type)) {
                u.unacked.put(m.key, m);
            }
        }
        u.queue.clear();
    }

    /** Queues a message for the user and wakes the user's keep-alive sockets. */
    private void push(User u, Msg m) {
        u.queue.add(m);
        for (Iterator<OutputStream> i = u.notifiers.iterator(); i.hasNext();) {
            try {
                OutputStream o = i.next();
                o.write("POLL\r\n".getBytes(StandardCharsets.US_ASCII));
                o.flush();
            } catch (IOException e) {
                i.remove();
            }
        }
    }

    synchronized void addNotifier(String id, OutputStream out) {
        User u = users.get(norm(id));
        if (u != null) {
            u.notifiers.add(out);
        }
    }

    synchronized void removeNotifier(OutputStream out) {
        for (User u : users.values()) {
            u.notifiers.remove(out);
        }
    }

    /** Whether the watcher may see the owner's presence. */
    private static boolean canSee(User watcher, User owner) {
        return owner.granted.contains(watcher.id) || owner.hasContact(watcher.id);
    }

    /**
     * [id, [[OS, T when in the watcher's block list], [CT, availability word, the status message
     * when available; NOT_AVAILABLE when signed out or hidden from the watcher], [ST, mood code]]]
     */
    private static List<Object> presence(User watcher, User u) {
        boolean online = u.session != null && !"OFFLINE".equals(u.availability) && canSee(watcher, u);
        String os = watcher.list(BLOCK_LIST).containsKey(u.id) ? "T" : "F";
        String ct = !online ? "NOT_AVAILABLE"
                : "AVAILABLE".equals(u.availability) && !u.note.isEmpty() ? u.note : u.availability;
        return list(u.id, list(list("OS", os), list("CT", ct), list("ST", u.mood)));
    }

    /** Pushes the owner's presence, as the watcher sees it, to the watcher. */
    private void pushPresence(User watcher, User owner) {
        push(watcher, new Msg("PN", key()).put("PR", list(presence(watcher, owner))));
    }

    /** Pushes the user's presence to every signed-in user who lists and may see it. */
    private void publish(User u) {
        for (User w : users.values()) {
            if (w != u && w.session != null && w.hasContact(u.id) && canSee(w, u)) {
                pushPresence(w, u);
            }
        }
    }

    private void grant(User u, String id, boolean allow, Msg ok) {
        User w = users.get(id);
        if (w == null) {
            ok.body("531");
        } else if (!allow) {
            u.granted.remove(id);
        } else {
            u.granted.add(id);
            if (w.session != null && w.hasContact(u.id)) {
                pushPresence(w, u);
            }
        }
    }

    private void editList(User u, String action, String name, String nick, String id, Msg ok) {
        Group g = groups.get(name);
        User w = users.get(id);
        if ("RemoveNickList".equals(action)) {
            if (g != null) {
                for (Map.Entry<String, String> e : g.members.entrySet()) {
                    if (e.getValue().equalsIgnoreCase(id)) {
                        id = e.getKey(); // named by the group nickname
                        w = users.get(id);
                    }
                }
                if (g.members.remove(id) != null) {
                    if (w != null) {
                        push(w, new Msg("UL", key()).put("GI", g.address).body("1"));
                    }
                    tellMembers(g, "LU", id);
                }
            } else if (u.list(name).remove(id) == null) {
                ok.body("531");
            } else if (name.equals(u.id)) {
                for (Map<String, String> l : u.lists.values()) {
                    l.remove(id);
                }
            } else if (name.equals(BLOCK_LIST) && w != null) {
                // unblocked: this entry follows any queued one that still says blocked
                pushPresence(u, w);
            }
        } else if (id.equals(u.id)) {
            ok.body("403");
        } else if (w == null) {
            ok.body("531");
        } else {
            String shown = nick.isEmpty() ? id : nick;
            boolean added = !name.startsWith("~") && !u.list(u.id).containsKey(id);
            u.list(name).put(id, shown);
            if (!name.startsWith("~")) {
                u.list(u.id).put(id, shown);
            }
            if (added) {
                if (canSee(u, w)) {
                    pushPresence(u, w);
                } else {
                    push(w, new Msg("PR", key()).put("UI", u.id));
                }
            }
            ok.put("UN", list(list(shown, id)));
        }
    }

    private void tellMembers(Group g, String field, String id) {
        for (String m : g.members.keySet()) {
            if (!m.equals(id) && users.containsKey(m)) {
                push(users.get(m), new Msg("GG", key()).put("GI", g.address).put(field, list(id)));
            }
        }
    }

    /** Joins the user to the group, creating it when missing. */
    private void enter(User u, String address, String nick) {
        Group g = groups.computeIfAbsent(address, k -> new Group(k));
        g.invited.remove(u.id);
        if (g.members.put(u.id, nick.isEmpty() ? u.id : nick) == null) {
            tellMembers(g, "JU", u.id);
        }
    }

    private void leave(User u, String address) {
        Group g = groups.get(address);
        if (g != null && g.members.remove(u.id) != null) {
            tellMembers(g, "LU", u.id);
            if (g.members.isEmpty()) {
                groups.remove(address);
            }
        }
    }

    private void invite(User u, String address, String note, Object ids, Msg ok) {
        if (!groups.containsKey(address)) {
            enter(u, address, "");
        }
        Group g = groups.get(address);
        if (ids instanceof List) {
            for (Object o : (List<?>) ids) {
                User w = users.get(norm((String) o));
                if (w == null) {
                    ok.body("531");
                } else if (!g.members.containsKey(w.id) && g.invited.put(w.id, u.id) == null) {
                    push(w, new Msg("IU", key()).put("SE", u.id).put("GI", address).put("IR", note)
                            .put("II", address).put("IT", "GR"));
                }
            }
        }
    }

    private void message(User u, String to, String text, Msg ok) {
        Group g = groups.get(to);
        if (g != null) {
            if (!g.members.containsKey(u.id)) {
                ok.body("801");
                return;
            }
            for (String m : g.members.keySet()) {
                if (!m.equals(u.id) && users.containsKey(m)) {
                    String k = key();
                    push(users.get(m), new Msg("NM", k).put("SE", u.id).put("GI", to).put("MC", text).put("MI", k));
                }
            }
            return;
        }
        User w = users.get(norm(to));
        if (w == null) {
            ok.body("531");
            return;
        }
        String k = key();
        push(w, new Msg("NM", k).put("SE", u.id).put("MC", text).put("MI", k));
    }
}
