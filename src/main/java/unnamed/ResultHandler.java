package unnamed;

/**
 * Callback for the result of an asynchronous operation.
 */
public interface ResultHandler {
    /**
     * Receives the operation's key, code, result event and error object.
     */
    public abstract void handle(String key, int code, Event result, Object error);
}
