package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.lcdui.Command;

/**
 * The saved chats: a list of their names, each opened read-only. The chats are kept in
 * defaultEntry, one value per line under the chat's name.
 */
public class Selector extends BaseScreen {
    /** The saved-chat store, set up by MainController. */
    public static HostEntry defaultEntry;

    /** Answers count and split whether or not the screen was opened. */
    public static Selector instance = new Selector(null, null);

    private String[] names;

    public Selector(MainController app, SelectionListener listener) {
        super(app, listener);
    }

    /** The lines of the saved chat path. */
    public String[] split(String path) {
        return defaultEntry.valuesOf(path);
    }

    /** The most lines a saved chat can take. */
    public int count() {
        return defaultEntry.maxValues > 0 ? defaultEntry.maxValues : Integer.MAX_VALUE;
    }

    /** Lists the saved chats, latest first. */
    public void show() {
        int n = defaultEntry.keys.size();
        names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = (String) defaultEntry.keys.elementAt(n - 1 - i);
        }
        Menu menu = FormScreen.createChoiceForm(LocaleStrings.getString(102), names, Menu.backCommand, this);
        if (n > 0) {
            menu.addCommand(Menu.selectCommand);
        }
        current = menu;
    }

    /** Back returns to the listener; any other command opens the focused chat read-only. */
    public void handleCommand(Command command, Selectable item, Menu menu) {
        app.resetIdle();
        if (command == Menu.backCommand) {
            listener.onFinish();
        } else if (item != null && item.value != null) {
            String name = names[Integer.parseInt(item.value)];
            MobileClient.controller.dispatch(TaskFactory.argsForOpen(name, name, true, TaskFactory.argsForClose()));
        }
    }
}
