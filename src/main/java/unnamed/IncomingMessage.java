package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One message of a server reply: a two-letter type, the key (the request id for an answer, the
 * push id for a pushed message), the sender, the body (empty for success, else an error code)
 * and named fields whose values are Strings or Vectors of Strings and Vectors. Flags: r refresh,
 * p push, b broadcast and s presence (a part of a set, fields PI index and PT total).
 */
public class IncomingMessage extends Event {

    /** Interned, so it may be compared with ==. */
    public String type;
    /** Set when the server has more waiting; the session then polls at once. */
    public boolean refresh;
    IncomingMessage next;
    private String key;
    private String sender;
    private String body;
    private boolean push;
    private boolean broadcast;
    private boolean presence;
    private Hashtable fields = new Hashtable();

    /** Builds the message from its list: type, key, sender, body, flags, then name/value pairs. */
    IncomingMessage(Vector parts) {
        type = (String) parts.elementAt(0);
        key = (String) parts.elementAt(1);
        sender = (String) parts.elementAt(2);
        body = (String) parts.elementAt(3);
        String flags = (String) parts.elementAt(4);
        refresh = flags != null && flags.indexOf('r') != -1;
        push = flags != null && flags.indexOf('p') != -1;
        broadcast = flags != null && flags.indexOf('b') != -1;
        presence = flags != null && flags.indexOf('s') != -1;
        for (int i = 5; i + 1 < parts.size(); i += 2) {
            if (parts.elementAt(i + 1) != null) {
                fields.put(parts.elementAt(i), parts.elementAt(i + 1));
            }
        }
    }

    /** The next message of the same reply, or null. */
    public IncomingMessage nextPart() {
        return next;
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    public String getBody() {
        return body;
    }

    public String getKey() {
        return key;
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return body;
    }

    /** Whether this part is a pushed message rather than the answer to the request sent. */
    public boolean flush(boolean keep) {
        return push;
    }

    /** Flag 'b': with flag 's' (presence) the message is one part of a set, see getIndex. */
    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isPresence() {
        return presence;
    }

    /** The part's index in its set (field PI, default 0); the set shares the key. */
    public int getIndex() {
        return AppResources.toIntOr((String) fields.get("PI"), 0);
    }

    /** The number of parts in the set (field PT, default 1). */
    public int getTotal() {
        return AppResources.toIntOr((String) fields.get("PT"), 1);
    }
}
