/*
 * Drives the application's screens and session lifecycle: init creates the messaging session and
 * shared commands, start launches the idle monitor and the settings check, and dispatch receives
 * numbered events that move a static state value between signing in, the contact list and other
 * screens. onFinish and createScreen turn that state into the visible screen, while buildForm and
 * updateStatus keep a single status form whose body text is swapped as progress is reported. A
 * low-priority background thread counts idle time and, past a preference limit, prompts and then
 * exits the app. Several UI methods first test bit 0x4000 of the last dispatched event code and do
 * nothing when it is set.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

final public class MainController extends TaskFactory implements SelectionListener, ActionHandler, Runnable {

    private static String serverUrl; // Server URL

    private static String downloadUrl;

    /**
     * Values this class sets or tests: 2 while signing in (form with abort), 4 after an abort
     * (form without abort), 3 once the contact list is shown, 7 to exit, 10 while the settings
     * notice is up; createScreen treats any other value as 3.
     */
    public static int state = 0; // Screen navigation state
    public ContactListScreen menuScreen = null; // Main menu screen

    public static MainController instance;

    /**
     * Shared by buildForm, updateStatus and clearForm; headerItem doubles as the sign that a
     * status form is live, since updateStatus does nothing while it is null.
     */
    private Menu form; // Form object

    private FormItem headerItem; // Form header
    private FormItem[] bodyItems; // Form body
    private FormItem gauge; // Progress gauge

    // Shared commands

    private static Command backCommand;
    private static Command cancelCommand;
    public static Command connectCommand;
    public static Command retryCommand;
    public static Command okCommand;
    public static Command exitCommand;
    public static Command reportCommand;
    public static Command downloadCommand;
    public static Command reconnectCommand;
    private Command detailsCommand;
    private Command reloadCommand;

    public ChatSession session; // Messaging session
    /**
     * onFinish shows this screen once and then clears it, so it must be set again for each later
     * use.
     */
    public static Screen pendingScreen; // Current waiting screen

    private Thread keepAliveThread; // Idle monitor thread
    private Thread refreshThread;

    /**
     * Raised by 20 per keep-alive tick and zeroed by resetIdle; compared against the preference
     * read with key 16.
     */
    public int idleSeconds = 0; // Elapsed idle time (seconds)

    public Notifier eventHandler = null;

    public MainController(Display display) {
        instance = this;
    }

    /**
     * Builds a fresh status form, writes the text at mode 50 (below 100, so the gauge is not
     * started), shows it and passes 672 to the session.
     */
    private void showLoginScreen() {
        Screen loginScreen = buildForm(LocaleStrings.getString(1087), false);
        updateStatus(50, LocaleStrings.getString(1086));
        Navigator.show(loginScreen);
        session.updateStatus(null, 672);
    }

    // ----------------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------------

    final public void exitApp() {
        if (MobileClient.midlet != null) {
            ((MobileClient) MobileClient.midlet).destroy();
        }
    }

    /**
     * Order matters: the screen is cleared, session state is flushed only when not logged in or
     * still active, then the scheduler is marked stopped and the idle thread is woken so it ends.
     */
    final public int stop() {
        ConnectionManager cMgr = MobileClient.store.scheduler;
        Navigator.show(null); // Clear previous screen
        if (!session.isLoggedIn() || (session.isActive())) {
            session.flushState();
        }
        cMgr.markStopped();
        stopKeepAlive();
        return 0;
    }

    /**
     * After stop the stopped flag is set, so both the scheduler and the idle thread are restarted;
     * otherwise only the scheduler is restarted, and only if the session is not offline.
     */
    final public void onResume() {
        ConnectionManager cMgr = MobileClient.store.scheduler;
        if (ConnectionManager.stopped) {
            ConnectionManager.stopped = false;
            cMgr.start();
            startKeepAlive();
        } else if (!session.isOffline()) {
            cMgr.start();
        }
    }

    /**
     * Also read by runKeepAlive: while the session is connecting, idle time is not counted.
     */
    final public boolean canQuit() {
        return !session.isConnecting();
    }

    /**
     * The session is resumed only when the contact list exists and is visible; otherwise only the
     * counter is reset.
     */
    final public void resetIdle() {
        idleSeconds = 0;
        if (menuScreen != null && menuScreen.isVisible() && session != null) {
            session.onResume();
        }
    }

    final public int getIdleSeconds() {
        return idleSeconds;
    }

    // ----------------------------------------------------------------
    // Event handling
    // ----------------------------------------------------------------

    public void handleCommand(Command command,
            Selectable component,
            Menu form) {
        // The scheduler is started first so the open request dispatched next has I/O running.
        if (command == connectCommand) {
            onResume(); // Start I/O if needed
            MobileClient.controller.dispatch(argsForOpen(serverUrl,
                    session.roster.rosterKey(serverUrl),
                    false,
                    argsFor(this)));
            return;
        }
        if (command == backCommand || command == cancelCommand || command == Menu.backCommand) {
            onFinish();
            return;
        }
        if (command == Menu.abortCommand) {
            session.scheduleLogout();
            state = 4;
            return;
        }
        if (command == Menu.refreshCommand) {
            // The returned screen is discarded; the call is made for its side effects, which in
            // the default case set state to 3 and create the contact list, before onFinish shows a
            // screen.
            instance.createScreen();
            onFinish();
            return;
        }
        // settingsCommand and homeCommand are null until handleStatusCode builds the notice form,
        // so only commands from that form match here. Setting key 127 to 2 before calling
        // handleStatusCode makes it skip the notice and go on to sign-in or refresh.
        if (command == settingsCommand) {
            Prefs.setInt((short) 127, 2);
            handleStatusCode(Prefs.getInt((short) 0));
            return;
        } else if (command == homeCommand) {
            exitApp(); // Exit (save state)
            return;
        }
        if (command == reportCommand) {
            MobileClient.controller.dispatch((Object[]) initArgs[6]);
            return;
        }
        if (command == downloadCommand) {
            // If the platform cannot handle the URL, the exception is swallowed and exitApp is
            // skipped, so the prompt stays up.
            try {
                MobileClient.midlet.platformRequest(downloadUrl);
                exitApp();
            } catch (ConnectionNotFoundException ce) {
            }
            return;
        } else if (command == reconnectCommand) {
            onFinish();
            session.retryLogin();
            return;
        }
        if (command == detailsCommand) {
            ContactScreen screen
                    = new ContactScreen(this, menuScreen,
                            (short) ContactScreen.ACTION_SETTINGS,
                            "", "", "");
            screen.display();
            return;
        }
        if (command == reloadCommand) {
            menuScreen.display();
            return;
        }
        if (command == okCommand || command == exitCommand) {
            start();
            return;
        }
        if (command == Menu.quitCommand) {
            exitApp();
            return;
        }
        // Any command not matched above, retryCommand among them, ends here.
        onFinish();
    }

    public Command[] getCommands(Selectable component,
            Menu form) {
        return null;
    }

    final public void onFinish() {
        // Bit 0x4000 of the last dispatched event suppresses screen changes; e.g. event 16388 is
        // 0x4004, so a retried sign-in shows nothing, while event 1 (0x0001) passes. The two inner
        // conditions are complements, so exactly one of the login form or the pending or created
        // screen is shown.
        if ((((Short) eventArgs[0]).shortValue() & 0x4000) == 0) {
            boolean signedIn;
            if (session != null) {
                signedIn = (!AppResources.isEmpty(session.getSelfId()));
                if (signedIn && session.foreground) {
                    showLoginScreen();
                }
            }
            if (session == null || AppResources.isEmpty(session.getSelfId())
                    || !session.foreground) {
                if (pendingScreen != null) {
                    Navigator.show(pendingScreen);
                    pendingScreen = null;
                } else {
                    Navigator.show(createScreen());
                    return;
                }
            }
        }
    }

    final public Screen createScreen() {
        switch (state) {
            // Cases 2 and 4 differ only in the message and in whether the form carries the abort
            // command; both format the preference string under key 101 into the title.
            case 2:
                return buildForm(LocaleStrings.getFormattedString(1024,
                        new String[]{Prefs.getString((short) 101)}),
                        true);
            case 4:
                return buildForm(LocaleStrings.getFormattedString(1025,
                        new String[]{Prefs.getString((short) 101)}),
                        false);
            case 7:
                return exitScreen();
        }
        state = 3; // Default next state
        // The contact list is created once and reused; showLoadingScreen and showItemDetails reset
        // it to null so the next call builds a new one.
        if (menuScreen == null) {
            menuScreen = new ContactListScreen(this, this);
        }
        menuScreen.show(); return menuScreen.getScreen();
    }

    // Build status form

    final public Screen buildForm(String title,
            boolean isError) {
        form = new Menu(this); // Build form
        // The gauge item is kept so updateStatus can start it later; the abort command is attached
        // only when isError is true, which createScreen passes for state 2.
        gauge = FormScreen.fillWaitForm(form, title, "",
                isError ? Menu.abortCommand : null);
        headerItem = FormItem.createItem(form, (short) 0);
        form.append(headerItem);
        // Spacer between header and body; updateStatus removes and re-adds only the body items, so
        // header and spacer stay in place.
        form.append(FormItem.createItem(form, " ", false, false));
        bodyItems = FormItem.createTexts(form, "", false, false,
                -1, false, false);
        form.append(bodyItems);
        return form;
    }

    final public void showMessage(String text,
            int delay) {
        // showLoadingScreen drops the contact list and disconnects the session; the screen it
        // shows is immediately replaced by the message form below.
        showLoadingScreen(true);
        Screen scr = FormScreen.createDualCommandForm(null, text, exitCommand, Menu.quitCommand, this);
        Navigator.show(scr);
    }

    /**
     * Dropping the references makes later updateStatus calls no-ops; element 5 of the arguments
     * stored by sign-in event 1 is then dispatched unless the 0x4000 bit is set.
     */
    synchronized final public void clearForm() {
        if (form != null) {
            form = null;
            bodyItems = null;
            headerItem = null;
        }
        if ((((Short) eventArgs[0]).shortValue() & 0x4000) == 0) {
            MobileClient.controller.dispatch((Object[]) initArgs[5]);
        }

    }

    synchronized final public void showAlert(String msg,
            String errText) {
        if ((((Short) eventArgs[0]).shortValue() & 0x4000) == 0) {
            // An empty error text adds nothing; otherwise it is appended in parentheses, e.g.
            // "Failed" and "timeout" give "Failed (timeout)".
            msg = msg + (AppResources.isEmpty(errText) ? "" : (" (" + errText + ")"));
            Screen scr = FormScreen.createDualCommandForm(null, msg, okCommand, Menu.quitCommand, this);
            Navigator.show(scr);
        }
    }

    synchronized final public void showDownloadPrompt(String msg,
            String url) {
        // Both prompts store the URL even when their screen is suppressed, so downloadCommand
        // opens the URL from the latest call.
        downloadUrl = url;
        if ((((Short) eventArgs[0]).shortValue() & 0x4000) == 0) {
            Screen scr = FormScreen.createCommandForm(null, msg, downloadCommand, this);
            Navigator.show(scr);
        }
    }

    synchronized final public void showUpgradePrompt(String msg,
            String url) {
        downloadUrl = url;
        if ((((Short) eventArgs[0]).shortValue() & 0x4000) == 0) {
            Screen scr = FormScreen.createDualCommandForm(null, msg, downloadCommand, reconnectCommand, this);
            Navigator.show(scr);
        }
    }

    public void handle(String token,
            int appearance,
            Event context,
            Object data) {
        updateStatus(appearance, token);
    }

    /**
     * Replaces the body text in place: old body items are removed, the header layout is set from
     * mode, the text is split into new items, a single leading space on the first item is dropped,
     * and the items are appended after the spacer. A mode of 100 or more also starts the gauge.
     */
    synchronized final public void updateStatus(int mode,
            String text) {
        FormItem header;
        if ((((Short) eventArgs[0]).shortValue() & 0x4000) == 0
                && (header = headerItem) != null) {
            if (bodyItems != null) {
                for (int i = 0; i != bodyItems.length; i++) {
                    form.remove(bodyItems[i]);
                }
            }
            header.setLayout((short) mode);
            bodyItems = FormItem.createTexts(form, text, false, false, -1, false, false);
            if (bodyItems != null && bodyItems[0].getText().charAt(0) == ' ') {
                bodyItems[0].setText(bodyItems[0].getText().substring(1));
            }
            form.append(bodyItems);
            if (mode >= 100) {
                gauge.setRunning(true);
            }
        }
    }

    /**
     * The URL is stored only when a custom host name is given; otherwise the earlier value,
     * initially null, is kept and used by connectCommand.
     */
    final public static void setServerUrl(String url,
            String customHostname) {
        if (!AppResources.isEmpty(customHostname)) {
            serverUrl = url;
        }
    }

    final public static void showTimedAlert(String text,
            AlertType mode) {
        showAlertDialog(null, text, mode, 1500);
    }

    final public static void showAlertDialog(String title,
            String text,
            AlertType mode,
            int time) {
        FormScreen.showTimedMessage(title, text, mode, time, instance);
    }

    /**
     * Changing state has effect only through onFinish, which rebuilds the screen from it; state 7
     * ends the app via exitScreen.
     */
    final public void setState(int newState) {
        state = newState;
        onFinish();
    }

    final public void onResult(String result,
            int status,
            int command,
            boolean select) {
    }

    final public void onResult(int status,
            String description,
            Event context,
            Object handback) throws Exception {
    }

    // ----------------------------------------------------------------
    // Activity monitoring
    // ----------------------------------------------------------------
    final public void showLoadingScreen(boolean clear) {
        menuScreen = null;
        session.disconnect(true);
        Screen scr = FormScreen.createDualCommandForm(null, LocaleStrings.getString(1005), exitCommand, Menu.quitCommand, this);
        Navigator.show(scr);
    }

    final public void showItemDetails(Event context) {
        menuScreen = null;
        session.disconnect(true);
        Prefs.commit();
        Prefs.getInt((short) 106);
        Prefs.commit();
        Prefs.getInt((short) 106);
        // context must be null or an IncomingMessage, or the casts throw; when null, both sender
        // and text passed to getErrorText are null.
        String sender = (context != null) ? ((IncomingMessage) context).getSender() : null;
        Screen scr = FormScreen.createDualCommandForm(null,
                session.getErrorText(sender,
                        (context != null) ? ((IncomingMessage) context).getText() : null,
                        (short) 999),
                exitCommand, Menu.quitCommand, this);
        Navigator.show(scr);
    }

    // Start periodic monitoring of idle time

    final public void startKeepAlive() {
        // The idle thread runs only when the limit under key 16 is positive, and only one at a
        // time because the field is checked first.
        if (keepAliveThread == null && Prefs.getInt((short) 16) > 0) {
            keepAliveThread = new Thread(this);
            keepAliveThread.setPriority(Thread.MIN_PRIORITY);
            keepAliveThread.start();
        }
    }

    final public void stopKeepAlive() {
        if (keepAliveThread != null) {
            // Clearing the field before notify matters: the woken thread re-reads keepAliveThread
            // after wait and leaves its loop unless the field still holds that thread.
            keepAliveThread = null; // Clear thread instance
            // notify needs the monitor that runKeepAlive waits on, hence the block on this.
            synchronized (this) {
                notify(); // Wake thread
            }
        }
    }

    public static Menu buildAboutForm(ActionHandler handler, boolean noSplash, boolean backVisible) {
        Menu form = new Menu(handler); // About screen
        form.clear();
        // The header item differs by full-screen mode; the version text comes from the
        // MIDlet-Version application property.
        if (Prefs.isFullScreen()) {
            form.append(FormItem.createItem(form, 17432576, "", true));
        } else {
            form.append(FormItem.createItem(form, 17235968, "", true));
        }
        form.append(FormItem.createItem(form, " ", false, true));
        StringBuffer buf = new StringBuffer(LocaleStrings.getString(114));
        buf.append(MobileClient.midlet.getAppProperty("MIDlet-Version"));
        buf.append(" BETA");
        form.append(FormItem.createTexts(form, buf.toString(),
                false, true, -1, false, false));
        form.append(FormItem.createTexts(form, "NOT FOR CERTIFICATION",
                false, true, -1, true, false));
        if (backVisible) {
            form.setDefaultCommand(Menu.backCommand);
        }
        return form;
    }

    // Check idle time

    final public void runKeepAlive() {
        // Worked example with a limit of 60: idleSeconds goes 20, 40, 60 over the first three
        // 20-second ticks; the fourth tick finds 60 >= 60, shows the retry prompt and switches to
        // a 15-second wait; if nothing has reset idleSeconds by the next tick, the app exits. A
        // reset in between sends the loop back to counting with 20-second waits.
        int waitMillis = 20000;
        while (keepAliveThread == Thread.currentThread()) {
            synchronized (this) {
                try {
                    // The wait also ends early when stopKeepAlive notifies, and the thread check
                    // below then ends the loop.
                    wait(waitMillis);
                } catch (InterruptedException ie) {
                }
            }
            Thread client = keepAliveThread;
            if (client != Thread.currentThread()) { // Client exit
                break;
            }
            // While the scheduler is stopped or the session is connecting, no idle time is counted
            // and no prompt or exit happens.
            boolean pollingSuspended = ConnectionManager.stopped || !canQuit();
            if (!pollingSuspended) { // Monitor activity
                if (idleSeconds >= Prefs.getInt((short) 16)) {
                    if (waitMillis == 15000) {
                        idleSeconds = 0; // Forced exit after 15s
                        waitMillis = 20000;
                        exitApp(); // Exit midlet
                        continue;
                    } else {
                        Screen scr = FormScreen.createCommandForm(null, LocaleStrings.getString(72), retryCommand, this);
                        Navigator.show(scr);
                        waitMillis = 15000;
                    }
                } else {
                    waitMillis = 20000;
                    // Counts 20 seconds per tick, matching the normal wait above.
                    idleSeconds += 20;
                }
            }
            // Wait for next tick
        }
    }

    /**
     * One Runnable serves two threads; the branch is chosen by which field holds the current
     * thread.
     */
    final public void run() {
        Thread current = Thread.currentThread();
        if (current == keepAliveThread) {
            runKeepAlive();
            return;
        }
        if (current == refreshThread) {
            exitApp();
            return;
        }
    }

    public Command settingsCommand;
    public Command homeCommand;

    final public void handleStatusCode(int code) {
        // The stored default index changes only if code differs from the value under key 0; prefs
        // are saved in either case.
        if (code != Prefs.getInt((short) 0)) {
            Prefs.setDefaultIndex(code);
        }
        Prefs.save(); // Save new selection
        // With key 127 at 1, a notice form with two commands is shown and state becomes 10; its
        // commands lead back into handleCommand.
        if (Prefs.getInt((short) 127) == 1) {
            Menu form = new Menu(this);
            form.append(FormItem.createLabel(form, LocaleStrings.getString(87)));
            FormItem[] items;
            if ((items = FormItem.createTexts(form,
                    LocaleStrings.getString(1074), false, false, -1, false, false)) != null) {
                for (int i = 0; i < items.length; i++) {
                    form.append(items[i]);
                }
            }
            settingsCommand = form.addCommand(form.createCommand(88));
            homeCommand = form.setDefaultCommand(form.createSecondaryCommand(89));
            state = 10;
            Navigator.show(form);
            return;
        }
        if (Prefs.getFlag((short) 124)
                && !AppResources.isEmpty(Prefs.getString((short) 101))
                && !AppResources.isEmpty(Prefs.getString((short) 102))) {
            // Key 106 indexes Prefs.urls and must be within its bounds. The save request carries
            // the close and refresh requests built just before it.
            String url = Prefs.urls[Prefs.getInt((short) 106)];
            Object[] closeArgs = argsForClose();
            Object[] refreshArgs = argsForRefresh();
            MobileClient.controller.dispatch(argsForSave((short) 1,
                    Prefs.getString((short) 101),
                    Prefs.getString((short) 102),
                    url,
                    Prefs.getFlag((short) 118),
                    closeArgs, refreshArgs));
            return;
        }
        // Without the flag under key 124 or either stored string, only a refresh request is sent.
        MobileClient.controller.dispatch(argsForRefresh());
    }

    final public Screen exitScreen() {
        exitApp();
        return null;
    }

    /**
     * Must run before start, handleCommand or dispatch, since it creates the session and the
     * shared commands. eventArgs is first set here, so the 0x4000 checks have an array to read
     * before any event is dispatched.
     */
    public int init() {
        Prefs.load();
        session = new ChatSession(this, MobileClient.store);
        MobileClient.store.addChannel(session);
        backCommand = Menu.backCommand;
        cancelCommand = new Command(LocaleStrings.getString(41), Command.SCREEN, 2);
        connectCommand = new Command(LocaleStrings.getString(45), Command.OK, 2);
        retryCommand = new Command(LocaleStrings.getString(42), Command.SCREEN, 1);
        reportCommand = new Command(LocaleStrings.getString(44), Command.OK, 1);
        downloadCommand = new Command(LocaleStrings.getString(43), Command.OK, 1);
        reconnectCommand = new Command(LocaleStrings.getString(127), Command.OK, 1);
        exitCommand = new Command(LocaleStrings.getString(1028), Command.OK, 1);
        okCommand = new Command(LocaleStrings.getString(126), Command.OK, 1);
        detailsCommand = new Command(LocaleStrings.getString(55), Command.OK, 1);
        reloadCommand = new Command(LocaleStrings.getString(54), Command.CANCEL, 1);
        Selector.defaultEntry = new HostEntry("HST",
                Prefs.getInt((short) 18),
                Prefs.getInt((short) 20), false);
        PageStore.init();
        GroupScreen.initStore();
        eventArgs = argsFor(this);
        return 0;
    }

    public int start() {
        startKeepAlive();
        // Exceptions from the settings check are caught and dropped, so start returns 0 even if it
        // fails.
        try {
            if (Prefs.getFlag((short) 14)) {
                // When the flag under key 14 is set, the string under key 3 is cleared before the
                // check.
                Prefs.setString((short) 3, null);
            }
            handleStatusCode(5);
        } catch (Exception e) {
        }
        return 0;
    }

    // Shutdown

    public int shutdown(boolean unconditional) throws MIDletStateChangeException {
        if (session != null) {
            // Clears the string under key 3 when the session was logged in or connecting but not
            // active; the flush condition below matches the one in stop.
            if (!session.isActive()
                    && (session.isLoggedIn() || session.isConnecting())) {
                Prefs.setString((short) 3, "");
            }
            if (!session.isLoggedIn() || session.isActive()) {
                session.flushState(); // Save partial updates
            }
            session.disconnect(false);
        }
        stopKeepAlive();
        menuScreen = null;
        session = null;
        // defaultEntry is only set by init, so the stores are closed only if initialisation
        // ran.
        if (Selector.defaultEntry != null) {
            Selector.defaultEntry.close();
            PageStore.close();
            GroupScreen.shutdownStore();

        }
        return 0;
    }
    private Object[] initArgs;
    private Object[] eventArgs;

    public int dispatch(Object[] args) {
        // Each call replaces eventArgs, so the 0x4000 checks elsewhere follow the latest event.
        // Index 0 holds the event code as a Short; codes not listed are ignored and 0 is returned.
        eventArgs = args;
        int event = ((Short) args[0]).shortValue();
        if (event == 0) {
            SelectionListener launcher = (SelectionListener) args[1];
            launcher.onFinish();
        } else if (event == 1) {
            state = 2;
            // Kept for later: clearForm dispatches its element 5 and reportCommand its element 6.
            // onFinish runs before login so the sign-in form with abort appears first.
            initArgs = args;
            onFinish();
            session.login((String) args[2]); // Sign in
        } else if (event == 16388) {
            // Unlike event 1, the retry keeps the earlier initArgs and skips onFinish; its code
            // 0x4004 also has the 0x4000 bit set, so status updates stay hidden.
            state = 2;
            session.login((String) args[2]); // Retry sign in
        } else if (event == 2) {
            int lastState = state;
            state = 3;
            if (menuScreen == null) {
                menuScreen = new ContactListScreen(this, this);
            }
            // Coming straight from signing in with nothing stored under key 138 shows a prompt
            // offering detailsCommand (opens contact settings) or reloadCommand (shows the list);
            // otherwise the list is shown at once.
            if ((lastState == 2)
                    && AppResources.isEmpty(Prefs.getString((short) 138))) {
                Screen scr = FormScreen.createDualCommandForm(LocaleStrings.getString(1094), LocaleStrings.getString(1093),
                        detailsCommand, reloadCommand, this);
                Navigator.show(scr);
            } else {
                menuScreen.display();
            }
        } else if (event == 3) {
            TextEditorScreen screen = new TextEditorScreen(args);
            screen.display();
        }
        return 0;
    }

    /**
     * Responds only by refreshing the session's presence.
     */
    final public void report(String error,
            String detail) {
        session.refreshPresence();
    }
}
