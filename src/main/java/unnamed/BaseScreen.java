package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Base of the screen controllers. show() builds current, display() shows it; a child screen
 * that finishes calls onFinish(), which redisplays this one.
 */
public class BaseScreen implements SelectionListener, ActionHandler, Page {

    public MainController app;
    public SelectionListener listener;
    /** The screen this controller shows. */
    public Screen current;
    public Command defaultCommand;
    public Command cancelCommand;
    public int selectedIndex;
    public int startIndex;

    public BaseScreen(MainController app, SelectionListener listener) {
        this.app = app;
        this.listener = listener;
    }

    /** Builds current; subclasses override it. */
    public void show() {
    }

    public void display() {
        show();
        Navigator.show(current);
    }

    public Screen getScreen() {
        return current;
    }

    /** A child screen finished: show this one again. */
    public void onFinish() {
        display();
    }

    /** Hands control back to the listener. */
    public void dismiss() {
        listener.onFinish();
    }

    /** Shows the generic request error; closing it returns to the listener. */
    public void onRequestFailed() {
        FormScreen.showAlert(LocaleStrings.getString(95), AlertType.ERROR, listener);
    }

    public void onResult(String result, int status, int command, boolean select) {
    }

    public void onResult(int type, String id, Event result, Object context) throws Exception {
    }

    public void handle(String key, int code, Event result, Object error) {
    }

    public void handleCommand(Command command, Selectable item, Menu container) {
    }

    public Command[] getCommands(Selectable item, Menu container) {
        return null;
    }
}
