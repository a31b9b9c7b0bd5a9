/*
 * Builds the byte body of each remote call. Every public method packs its arguments into an Object
 * array in parameter order and hands it, with its own fixed opcode, to encode. encode writes the
 * header tokens, then passes each value to write, which picks a form by the value's type. session
 * is static, so a request built by any instance carries whatever session holds at that moment; it
 * has to be updated before the next request is built.
 */
package unnamed;

/**
 * Encodes one request per opcode as UTF-8 text, one token per line (the tokens of Event): the
 * opcode, the transaction id, the session id from the last reply, then the call's values in
 * order. Strings may be null; booleans go as "true"/"false", ints as decimal, String[] as a list.
 */
public class RemoteApi {

    /** Session id given by the server in its last reply; empty before login. */
    public static String session = "";
    /**
     * The transaction id is fixed at construction and written as the second token of every request
     * this instance builds.
     */
    private final String id;

    public RemoteApi(String id) {
        this.id = id;
    }

    /**
     * The order is fixed: opcode, id, session, then the values, whose count depends on the opcode
     * (none for statusRequest, ten for profileRequest). If UTF-8 encoding throws, the platform
     * default charset is used instead, so non-ASCII text may come out differently.
     */
    private byte[] encode(int opcode, Object[] values) {
        StringBuffer buf = new StringBuffer();
        write(buf, String.valueOf(opcode));
        write(buf, id);
        write(buf, session);
        for (int i = 0; i < values.length; i++) {
            write(buf, values[i]);
        }
        try {
            return buf.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return buf.toString().getBytes();
        }
    }

    /**
     * Every token ends with '\n'. A null becomes "-". A String[] is framed by "[" and "]" lines,
     * and each element is written recursively, so a null element also becomes "-". Any other value
     * gets a leading quote, which keeps the text "-" (written as '-) apart from a null.
     */
    private static void write(StringBuffer buf, Object value) {
        if (value == null) {
            buf.append("-\n");
        } else if (value instanceof String[]) {
            String[] list = (String[]) value;
            buf.append("[\n");
            for (int i = 0; i < list.length; i++) {
                write(buf, list[i]);
            }
            buf.append("]\n");
        } else {
            String text = value.toString();
            buf.append('\'');
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // A backslash is doubled and a newline becomes backslash plus 'n', so a token
                // never spans lines. For example, "a" + newline + "b" is written as 'a\nb, and
                // c:\x as 'c:\\x.
                if (c == '\\' || c == '\n') {
                    buf.append('\\');
                }
                buf.append(c == '\n' ? 'n' : c);
            }
            buf.append('\n');
        }
    }

    /**
     * This returns a String rather than a Boolean, so the value takes the quoted branch of write
     * and appears as 'true or 'false.
     */
    private static Object flag(boolean value) {
        return value ? "true" : "false";
    }

    public byte[] sessionRequest(String p0) {
        return encode(0, new Object[] {p0});
    }

    public byte[] recipientsRequest(String p0, String p1, String[] p2, String p3, int p4) {
        // The int is turned into decimal text before encoding, so 42 is written as '42, the same
        // as a string value would be.
        return encode(1, new Object[] {p0, p1, p2, p3, String.valueOf(p4)});
    }

    public byte[] toggleRequest(boolean p0) {
        return encode(2, new Object[] {flag(p0)});
    }

    public byte[] flagRequest(String p0, boolean p1) {
        return encode(3, new Object[] {p0, flag(p1)});
    }

    public byte[] statusRequest() {
        return encode(4, new Object[0]);
    }

    public byte[] lookupRequest(String p0) {
        return encode(5, new Object[] {p0});
    }

    public byte[] removeRequest(String p0) {
        return encode(6, new Object[] {p0});
    }

    public byte[] listRequest() {
        return encode(7, new Object[0]);
    }

    public byte[] closeRequest() {
        return encode(8, new Object[0]);
    }

    public byte[] rangeRequest(String p0, String p1, int p2, String p3, int p4) {
        return encode(9, new Object[] {p0, p1, String.valueOf(p2), p3, String.valueOf(p4)});
    }

    public byte[] joinRequest(String p0) {
        return encode(10, new Object[] {p0});
    }

    /**
     * p3 is the only list here; a null list writes a single "-" line instead of an empty "[" "]"
     * pair.
     */
    public byte[] inviteRequest(String p0, String p1, String p2, String[] p3, String p4) {
        return encode(11, new Object[] {p0, p1, p2, p3, p4});
    }

    public byte[] updateRequest(String p0, String p1, String p2, String p3, boolean p4) {
        return encode(12, new Object[] {p0, p1, p2, p3, flag(p4)});
    }

    public byte[] renameRequest(String p0, String p1, String p2, String p3) {
        return encode(13, new Object[] {p0, p1, p2, p3});
    }

    public byte[] leaveRequest(String p0) {
        return encode(14, new Object[] {p0});
    }

    public byte[] profileRequest(String p0, String p1, String p2, String p3, String p4, boolean p5, String p6, boolean p7, boolean p8, boolean p9) {
        return encode(15, new Object[] {p0, p1, p2, p3, p4, flag(p5), p6, flag(p7), flag(p8), flag(p9)});
    }

    public byte[] moveRequest(String p0, String p1) {
        return encode(16, new Object[] {p0, p1});
    }

    public byte[] linkRequest(String p0, String p1) {
        return encode(17, new Object[] {p0, p1});
    }

    public byte[] groupRequest(String p0, String[] p1) {
        return encode(18, new Object[] {p0, p1});
    }

    public byte[] registerRequest(String p0, String p1, String p2, String p3, String p4) {
        return encode(19, new Object[] {p0, p1, p2, p3, p4});
    }

    public byte[] refreshRequest() {
        return encode(20, new Object[0]);
    }

    public byte[] optionsRequest(boolean p0, boolean p1, String p2) {
        return encode(21, new Object[] {flag(p0), flag(p1), p2});
    }

    public byte[] loginRequest(String p0, String p1) {
        return encode(22, new Object[] {p0, p1});
    }

    public byte[] messageRequest(String p0, String p1, String p2, String p3) {
        return encode(23, new Object[] {p0, p1, p2, p3});
    }

    public byte[] fetchRequest(String p0) {
        return encode(24, new Object[] {p0});
    }

    public byte[] replyRequest(String p0, String p1) {
        return encode(25, new Object[] {p0, p1});
    }

    public byte[] deleteRequest(String p0) {
        return encode(26, new Object[] {p0});
    }

    public byte[] addRequest(String p0, String p1) {
        return encode(27, new Object[] {p0, p1});
    }

    public byte[] infoRequest(String p0) {
        return encode(28, new Object[] {p0});
    }

    public byte[] broadcastRequest(String p0, String p1, String[] p2) {
        return encode(29, new Object[] {p0, p1, p2});
    }

    public byte[] acceptRequest(String p0) {
        return encode(30, new Object[] {p0});
    }

    public byte[] pageRequest(String p0, int p1) {
        return encode(31, new Object[] {p0, String.valueOf(p1)});
    }

    public byte[] declineRequest(String p0) {
        return encode(32, new Object[] {p0});
    }

    public byte[] blockRequest(String p0, boolean p1) {
        return encode(33, new Object[] {p0, flag(p1)});
    }

    /**
     * The two lists sit between the fourth and fifth flags, so the receiver sees four quoted
     * flags, two framed lists, then one more flag.
     */
    public byte[] settingsRequest(boolean p0, boolean p1, boolean p2, boolean p3, String[] p4, String[] p5, boolean p6) {
        return encode(34, new Object[] {flag(p0), flag(p1), flag(p2), flag(p3), p4, p5, flag(p6)});
    }
}
