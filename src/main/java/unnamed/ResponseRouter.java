/*
 * Encodes a batch for sending: the whole array goes to Request.encode when its first element is a
 * Request; otherwise null.
 */
package unnamed;

public class ResponseRouter {

    public static final byte[] route(ResponseRouter[] responseRouters, short format) {
        if (responseRouters[0] instanceof Request) {
            // This cast needs the array itself to be a Request[], not merely to hold Request
            // elements.
            return ((Request) responseRouters[0]).encode((Request[]) responseRouters, format);
        } else {
            return null;
        }
    }
}
