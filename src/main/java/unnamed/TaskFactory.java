/*
 * Defines an abstract lifecycle and dispatch contract: subclasses implement init, start, stop and
 * shutdown, a dispatch method that takes an Object[] request, a two-string report method and an
 * idle-seconds query. The static helpers build those request arrays, each starting with a Short
 * code (0, the caller's save kind, 2, 3 or 5) followed by that request's arguments.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

public abstract class TaskFactory {
    public abstract int init();

    public abstract int start();

    public abstract int shutdown(boolean unconditional) throws MIDletStateChangeException;

    public abstract int stop();

    public abstract int dispatch(Object[] params);

    public abstract void report(String first, String second);

    public abstract int getIdleSeconds();

    public static final Object[] argsFor(SelectionListener listener) {
        Object[] params = new Object[]{new Short((short)0), listener};
        return params;
    }

    public static final Object[] argsForSave(short kind, String first, String second, String third, boolean flag, Object[] extra, Object[] returnArgs) {
        Object[] params = new Object[]{new Short(kind), first, second, third, new Boolean(flag), extra, returnArgs};
        return params;
    }

    public static final Object[] argsForClose() {
        Object[] params = new Object[]{new Short((short)2)};
        return params;
    }

    /**
     * Code 3, followed by path, name, read-only flag and return arguments; TextEditorScreen's
     * constructor reads these four by index.
     */
    public static final Object[] argsForOpen(String path, String name, boolean readOnly, Object[] returnArgs) {
        Object[] params = new Object[]{new Short((short)3), path, name, new Boolean(readOnly), returnArgs};
        return params;
    }

    public static final Object[] argsForRefresh() {
        Object[] params = new Object[]{new Short((short)5)};
        return params;
    }
}
