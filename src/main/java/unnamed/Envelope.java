package unnamed;

import java.util.Hashtable;

/**
 * One queued transmission: the requests, the listener and its tag, the progress listener, the
 * route (address, format, connection mode, priority, content type) and extra HTTP headers.
 */
public class Envelope {

    public Request[] items;
    public ChatListener listener;
    public Object tag;
    public ResultHandler progressListener;
    public Hashtable headers;
    public String url;
    public String contentType;
    /** Channel type handed to Request.encode; only 2 encodes. */
    public short format;
    /** Connection mode: 0 plain HTTP. */
    public short mode;
    /** Above 0 the envelope goes to the front of the queue. */
    public int priority;
    /** Send attempts made so far. */
    public int retries;

    /** The request id is not kept; replies carry it in their key. */
    public Envelope(Request[] items, ChatListener listener, Object tag, String id, ResultHandler progressListener) {
        this.items = items;
        this.listener = listener;
        this.tag = tag;
        this.progressListener = progressListener;
    }

    /** A null value adds no header. */
    public void setHeader(String name, String value) {
        if (value != null) {
            if (headers == null) {
                headers = new Hashtable();
            }
            headers.put(name, value);
        }
    }

    /** The encoding shows only in the content type, which the caller derives from it. */
    public void setRoute(String url, short encoding, short mode, short priority, short format, String contentType) {
        this.url = url;
        this.format = format;
        this.mode = mode;
        this.priority = priority;
        this.contentType = contentType;
    }
}
