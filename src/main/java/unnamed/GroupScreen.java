/*
 * Drives the group chat screens and keeps a static HostEntry store of values per group key,
 * alongside group data cached in ChatUi. The static methods edit the store and ChatUi, while an
 * instance walks the user through a chain of text inputs and choice menus. Each step carries a
 * request id that the four-argument onResult dispatches on (0 then 1, 5 then 6, 2 then 3). Server
 * replies reach the Event onResult with the same ids as context, which turns them into
 * confirmations, a retry (code 801 on 0 becomes a join answered as 5) or error alerts. bookmarks
 * is null until initStore runs.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Group chat screen. Manages the stored member lists of groups, group
 * creation, member invitations and leaving a group.
 */
public final class GroupScreen extends BaseScreen {
    private String address;
    private String name;
    private String selectedId;
    private String currentName;
    private String pendingId;
    private String groupName;
    private Command addCommand;
    private Command deleteCommand;
    private Command saveCommand;
    private Command applyCommand;
    private Command cancelCommand;
    private Command confirmCommand;
    /**
     * Shared by every instance and by the static helpers; most of them use it without a null
     * check, so initStore must have run first.
     */
    private static HostEntry bookmarks;
    private FormItem nameInput;
    /**
     * items and itemTitles are parallel: items[i] is the roster id shown as row i of itemChoice,
     * and saveSelection reads both by that row index.
     */
    private String[] items;
    private String[] itemTitles;
    private FormItem itemChoice;
    /**
     * Maps a selected index to a roster key that onResult passes to roster.getJid.
     */
    private int[] itemKeys;
    /**
     * The values stored for address when show last ran; handleCommand uses it to decide whether
     * the list has a focused entry to read.
     */
    private String[] existingItems;

    public static final void initStore() {
        // Opens the store named "GRP" with two integer settings from Prefs.
        GroupScreen.bookmarks = new HostEntry("GRP", Prefs.getInt((short) 18),
                Prefs.getInt((short) 20), false);
    }

    public static final void shutdownStore() {
        if (GroupScreen.bookmarks != null) {
            GroupScreen.bookmarks.close();
        }
    }

    public static final synchronized void refreshStore() {
        if (GroupScreen.bookmarks != null) {
            GroupScreen.bookmarks.reload();
        }
    }

    /**
     * Asks the server to delete the entry, then drops its stored values and its ChatUi data under
     * the key itself, not the ':'-prefixed key that createEntry uses.
     */
    public static final void removeGroup(final String key) {
        MainController.instance.session.sendDeleteEntry(key, null, 0, false);
        GroupScreen.bookmarks.clearKey(key);
        ChatUi.clear(key);
    }

    public static final boolean containsSlash(final String key) {
        return (key.indexOf("/") >= 0);
    }

    /**
     * Reads the ChatUi entry under ':' + key rather than the bookmarks store. Returns its first
     * element, or "" when ChatUi has nothing for the key.
     */
    public static final String firstValue(final String key) {
        String[] values;
        if ((values = loadValues(key)) != null) {
            return values[0];
        }
        return "";
    }

    /**
     * Clears the ChatUi entry ':' + key and puts name, then value, into it. Then it records the
     * roster display name of the id built by buildKey as a stored value of the key, using the
     * keepOnlyValue rules.
     */
    public static final void createEntry(final String key, final String name, final String value) {
        final String chatKey;
        ChatUi.clear(chatKey = ":" + key);
        ChatUi.put(chatKey, name);
        ChatUi.put(chatKey, value);
        setValue(key, MainController.instance.session.roster
                .getDisplayName(buildKey(key)), false);
    }

    private static String buildKey(final String key) {
        final int colon = key.indexOf(":");
        final int slash;
        if ((slash = key.indexOf("/", colon)) == -1) {
            return "";
        }
        final int at;
        if ((at = key.indexOf("@", slash)) == -1) {
            return key.substring(colon + 1, slash);
        }
        return key.substring(colon + 1, slash) + key.substring(at);
    }

    private static String[] loadValues(final String key) {
        return ChatUi.get(":" + key);
    }

    /**
     * Falls back to Prefs string 101, the same string handleCommand splits at '@', when the key
     * has no stored values or an empty array.
     */
    public static final String lastValue(final String key) {
        final String[] values;
        if ((values = getValues(key)) != null && values.length > 0) {
            return values[values.length - 1];
        }
        return Prefs.getString((short) 101);
    }

    /**
     * Rebuilds the key's values without any entry equal to address (ignoring case), except that a
     * match in the last position is kept and makes the result false. Example: values [a, B, c]
     * with address "b" are cleared, then c and a are toggled back in, and the method returns true.
     * With address "C", c is kept and the method returns false. A key with no values is left
     * untouched and returns true.
     */
    public static final boolean keepOnlyValue(final String key, final String address) {
        boolean appendNew = true;
        final String[] values;
        if ((values = getValues(key)) != null) {
            GroupScreen.bookmarks.clearKey(key);
            final String addr = address.toLowerCase();
            for (int i = values.length - 1; i >= 0; --i) {
                boolean include = false;
                if (!values[i].toLowerCase().equals(addr)) {
                    include = true;
                } else if (i == values.length - 1) {
                    include = true;
                    appendNew = false;
                }
                if (include) {
                    GroupScreen.bookmarks.toggle(key, values[i]);
                }
            }
        }
        return appendNew;
    }

    /**
     * With clearFirst set, all values of the key are cleared before title is toggled in.
     * Otherwise title is toggled only when keepOnlyValue reports that it was not already last.
     */
    public static final void setValue(final String groupId, final String title, final boolean clearFirst) {
        boolean ok = false;
        if (clearFirst) {
            GroupScreen.bookmarks.clearKey(groupId);
            ok = true;
        } else {
            ok = keepOnlyValue(groupId, title);
        }
        // With clearFirst false, a title that was already last is left where keepOnlyValue kept it
        // rather than being toggled a second time.
        if (ok) {
            GroupScreen.bookmarks.toggle(groupId, title);
        }
    }

    public static final String[] getValues(final String key) {
        return GroupScreen.bookmarks.valuesOf(key);
    }

    /**
     * Strips a leading minus so the suffix is digits only: nextInt -123 gives "123".
     */
    private static String randomSuffix() {
        String suffix = Integer.toString(new Random().nextInt());
        if (suffix.startsWith("-")) {
            suffix = suffix.substring(1, suffix.length());
        }
        return suffix;
    }

    public GroupScreen(final MainController controller, final SelectionListener listener,
            final String address, final String name) {
        super(controller, listener);
        this.address = address;
        this.name = name;
        // A null name becomes "", so later uses such as toLowerCase need no null check.
        if (this.name == null) {
            this.name = "";
        }
        // The indexes handed to onResult are looked up in this array, so they must stay
        // below Prefs.getInt(133).
        this.itemKeys = new int[Prefs.getInt((short) 133)];
        this.addCommand = new Command(LocaleStrings.getString(30), Command.OK, 2);
        this.deleteCommand = new Command(LocaleStrings.getString(28), Command.OK, 2);
        // The CANCEL command every dialog here uses to leave; handleCommand answers it with
        // listener.onFinish before anything else.
        super.defaultCommand = new Command(LocaleStrings.getString(42), Command.CANCEL, 2);
        // saveCommand and applyCommand share label 44 but are distinct objects. handleCommand
        // compares by identity, which is how it tells the create dialog from the add-members
        // dialog.
        this.saveCommand = new Command(LocaleStrings.getString(44), Command.OK, 1);
        this.applyCommand = new Command(LocaleStrings.getString(44), Command.OK, 1);
    }

    @Override
    public final void show() {
        // The stored values for address are cached in existingItems, which handleCommand checks
        // before reading the focused row.
        this.existingItems = getValues(this.address);
        super.current = FormScreen.createChoiceForm(
                LocaleStrings.getString(25), this.existingItems, super.defaultCommand, this);
    }

    @Override
    public final void display() {
        show();
        // With no address yet, the user is first asked for a group name. The 0 argument matches
        // the reqId 0 branch of onResult.
        if (AppResources.isEmpty(this.address)) {
            final FormScreen form = new FormScreen(super.app, this);
            form.openTextInput(LocaleStrings.getString(51), null,
                    LocaleStrings.getString(44), TextField.URL, 10, false, null, 0, false, true);
            form.display();
            return;
        }
        // With an address already known, the member list built by show is displayed directly.
        Navigator.show(super.current);
    }

    /**
     * Builds the create-group dialog: a name field prefilled by newGroupName and a multiple choice
     * of roster ids. A save from it reaches handleCommand.
     */
    public final void showSelector(final String key) {
        final Menu dialog = new Menu(this);
        dialog.append(FormItem.createLabel(dialog, LocaleStrings.getString(1101)));
        dialog.addCommand(this.saveCommand);
        dialog.setDefaultCommand(super.defaultCommand);
        this.nameInput = FormItem.createTextField(dialog, LocaleStrings.getString(51), newGroupName());
        dialog.append(this.nameInput);
        final String[] allKeys = super.app.session.roster.allIds();
        final Vector tmp = new Vector();
        // Only ids for which roster.hasEntries is true are offered, so items and itemTitles stay
        // index-aligned with the choice rows.
        for (int i = 0; i < allKeys.length; ++i) {
            if (super.app.session.roster.hasEntries(allKeys[i])) {
                tmp.addElement(allKeys[i]);
            }
        }
        this.items = new String[tmp.size()];
        this.itemTitles = new String[tmp.size()];
        for (int j = 0; j < this.items.length; ++j) {
            this.items[j] = (String) tmp.elementAt(j);
            this.itemTitles[j] = super.app.session.roster
                    .getDisplayName((String) tmp.elementAt(j));
        }
        this.itemChoice = FormItem.createChoice(dialog, "", Choice.MULTIPLE, this.itemTitles, null);
        if (!AppResources.isEmpty(key)) {
            for (int k = 0; k < this.items.length; ++k) {
                // Only the first roster id that Prefs.matches against key is preselected.
                if (Prefs.matches(key, this.items[k])) {
                    this.itemChoice.setSelected(k, true);
                    break;
                }
            }
        }
        dialog.append(this.itemChoice);
        Navigator.show(dialog);
    }

    /**
     * items and itemTitles are both the roster ids not yet stored for the group.
     */
    public final void showExtras() {
        final Menu dialog = new Menu(this);
        LocaleStrings.getString(100);
        dialog.setDefaultCommand(super.defaultCommand);
        super.app.session.roster.allIds();
        this.items = this.itemTitles = excludeExisting(super.app.session.roster.allIds());
        dialog.append(FormItem.createLabel(dialog, LocaleStrings.getString(100)));
        // The apply command and the choice are added only when at least one roster id is not yet
        // stored; otherwise the dialog has just the default command.
        if (this.items.length >= 1) {
            dialog.addCommand(this.applyCommand);
            this.itemChoice = FormItem.createChoice(dialog, "", Choice.MULTIPLE, this.itemTitles, null);
            dialog.append(this.itemChoice);
        }
        Navigator.show(dialog);
    }

    /**
     * Filters by exact, case-sensitive match through a Hashtable of the stored values. For
     * example, all [a, b, c] with stored [b] gives [a, c], keeping the roster order.
     */
    private String[] excludeExisting(final String[] all) {
        final String[] existing = getValues(this.address);
        final Hashtable existingMap = new Hashtable();
        for (int i = 0; i < existing.length; ++i) {
            existingMap.put(existing[i], "");
        }
        final Vector filtered = new Vector();
        for (int j = 0; j < all.length; ++j) {
            final String key = all[j];
            if (!existingMap.containsKey(key)) {
                filtered.addElement(key);
            }
        }
        final String[] result = new String[filtered.size()];
        filtered.copyInto(result);
        return result;
    }

    private String newGroupName() {
        // For example, prefix "bob" and suffix "42" give "bob_gr42".
        return AppResources.prefix() + "_gr" + randomSuffix();
    }

    /**
     * Creates the confirm and cancel commands on every call. handleCommand compares by identity,
     * so only the commands of the latest dialog are recognised. Message 104 is filled with the
     * group's short name from extractName.
     */
    public final void showNewDialog() {
        this.cancelCommand = new Command(LocaleStrings.getString(106), Command.OK, 2);
        this.confirmCommand = new Command(LocaleStrings.getString(105), Command.OK, 2);
        final Menu dialog;
        Navigator.show(dialog = FormScreen.createDualCommandForm(
                LocaleStrings.getString(34),
                LocaleStrings.getFormattedString(104, new String[] { extractName(this.address) }),
                this.confirmCommand, this.cancelCommand, this));
    }

    @Override
    public final void handleCommand(final Command cmd, final Selectable item, final Menu container) {
        // Any command counts as user activity for the controller's idle handling.
        super.app.resetIdle();
        Selectable listWidget = null;
        // selectedIndex is -1 when the member list is empty. Otherwise it is parsed from the
        // focused widget's value, which must hold a decimal number or parseInt throws.
        if (this.existingItems == null || this.existingItems.length == 0) {
            super.selectedIndex = -1;
        } else if (super.current != null) {
            listWidget = ((Menu) super.current).focused;
            super.selectedIndex = Integer.parseInt(listWidget.value);
        }
        if (cmd == super.defaultCommand) {
            super.listener.onFinish();
            return;
        }
        if (cmd == this.addCommand || cmd == this.deleteCommand) {
            String entry = "";
            if (listWidget != null) {
                entry = ((FormItem) listWidget).getText();
            }
            if (cmd == this.addCommand) {
                // Add reuses the reqId 3 branch of onResult with the focused text and index.
                onResult(entry, super.selectedIndex, 3, true);
            } else if (cmd == this.deleteCommand) {
                // Delete drops the entry from the stored values (it is kept if it is the last one,
                // see keepOnlyValue), asks the server to remove the nickname, then shows a
                // confirmation.
                keepOnlyValue(this.address, entry);
                super.app.session.removeNickname(this.address, "", entry, null, 0, false);
                FormScreen.showAlert(LocaleStrings.getString(28),
                        AlertType.CONFIRMATION, this);
            }
        }
        // Save builds the group address from the lowercased name and the user's address. For
        // example, "bob@host" with name "Team" gives "wv:bob/team@host", and without '@' the
        // result is "wv:bob/team".
        if (cmd == this.saveCommand) {
            this.name = this.nameInput.getText();
            if (AppResources.isEmpty(this.name)) {
                super.listener.onFinish();
                return;
            }
            this.name = this.name.toLowerCase();
            final String userAddr = Prefs.getString((short) 101);
            int at;
            if ((at = userAddr.indexOf("@")) != -1) {
                this.address = "wv:" + userAddr.substring(0, at) + "/" + this.name
                        + "@" + userAddr.substring(at + 1);
            } else {
                this.address = "wv:" + userAddr + "/" + this.name;
            }
            // The reply comes back with context 100, which the Event onResult treats only as a
            // generic failure that dismisses the screen. saveSelection runs without waiting for
            // it.
            super.app.session.sendMessage(this.address, Prefs.defaultName(), this.name, "", this, 100, true);
            saveSelection();
        }
        if (cmd == this.applyCommand) {
            saveSelection();
            return;
        }
        if (cmd == this.confirmCommand || cmd == this.cancelCommand) {
            // firstValue must be read before ChatUi.clear below wipes the ':' entry it comes from.
            final String groupAddr = firstValue(this.address);
            final boolean wantDelete = cmd == this.confirmCommand;
            final String nick = AppResources.prefix();
            ChatUi.clear(":" + this.address);
            MainController.instance.session.sendUpdateGroup(
                    this.address, groupAddr, nick, Prefs.defaultName(), wantDelete, null, 0, false);
            // Confirm (wantDelete true) joins the room and opens its chat. Cancel removes the
            // group through removeGroup and finishes.
            if (wantDelete) {
                MainController.instance.session.sendJoinRoom(this.address, nick, null, 0, true);
                ChatUi.putMessage(this.address, "", "", (short) 0, false);
                MobileClient.controller.dispatch(TaskFactory.argsForOpen(this.address, extractName(this.address), false, TaskFactory.argsForClose()));
            } else {
                removeGroup(this.address);
                super.listener.onFinish();
            }
            // In both cases the menu screen is marked dirty.
            MainController.instance.menuScreen.markDirty();
        }
    }

    private void saveSelection() {
        final Vector selectedIds = new Vector();
        final Vector selectedNames = new Vector();
        // The array is sized from items, so items and itemChoice must come from the same dialog.
        final boolean[] checked = new boolean[this.items.length];
        this.itemChoice.getSelected(checked);
        for (int i = 0; i < checked.length; ++i) {
            if (checked[i]) {
                // Checked ids get the "wv:" prefix; their titles feed the summary. For example,
                // Ann and Ben give "Ann, Ben", posted as message 32.
                selectedIds.addElement("wv:" + this.items[i]);
                selectedNames.addElement(this.itemTitles[i]);
            }
        }
        final StringBuffer summary = new StringBuffer();
        int remaining = selectedNames.size();
        final Enumeration names = selectedNames.elements();
        while (names.hasMoreElements()) {
            summary.append(names.nextElement());
            // A separator follows every name but the last: with two names, the first check sees 2
            // and the second sees 1.
            if (remaining-- > 1) {
                summary.append(", ");
            }
        }
        if (summary.length() >= 1) {
            ChatUi.putMessage(this.address, LocaleStrings.getFormattedString(32,
                    new String[] { summary.toString() }), extractName(this.address), (short) 0, false);
        }
        // The group chat is opened whether or not anything was checked, and sendCreateGroup is
        // sent only when at least one id was checked.
        MobileClient.controller.dispatch(TaskFactory.argsForOpen(this.address,
                super.app.session.roster.getDisplayName(this.address), false,
                TaskFactory.argsFor(super.listener)));
        int count;
        if ((count = selectedIds.size()) > 0) {
            final String[] ids = new String[count];
            selectedIds.copyInto(ids);
            super.app.session.sendCreateGroup("GR", this.address, "", ids, Prefs.defaultName(), this, 3, false);
        }
    }

    /**
     * For example, "wv:bob/team@host" gives "team", "wv:bob/team" gives "team", and a key without
     * '/' is returned whole.
     */
    public static final String extractName(final String key) {
        final int slash = key.indexOf("/");
        final int at = key.indexOf("@", slash);
        String result;
        if (slash != -1) {
            if (at != -1) {
                result = key.substring(slash + 1, at);
            } else {
                result = key.substring(slash + 1);
            }
        } else {
            result = key;
        }
        return result;
    }

    /**
     * Dispatches on the id a dialog or form was opened with: 0 takes the name and opens 1, 5 takes
     * an address and opens 6, 1 and 6 take the nickname, 2 leads to 3, and 3 and 7 invite one
     * roster member. Other ids are ignored.
     */
    @Override
    public final void onResult(final String value, final int selectedIndex, final int reqId, final boolean ok) {
        if (reqId == 3) {
            if (ok && value != null) {
                // selectedIndex indexes itemKeys, so it must lie in 0 to itemKeys.length - 1.
                this.selectedId = super.app.session.roster.getJid(this.itemKeys[selectedIndex]);
                final String[] ids = { this.selectedId };
                if (AppResources.isEmpty(this.groupName)) {
                    this.groupName = Prefs.defaultName();
                }
                ChatUi.putStatus(this.address, LocaleStrings.getFormattedString(32,
                        new String[] { super.app.session.roster.getDisplayName(this.selectedId) }), "", false);
                // The listener finishes before sendCreateGroup, whose reply returns with context
                // 3.
                super.listener.onFinish();
                super.app.session.sendCreateGroup("GR", this.address, value, ids, this.groupName, this, 3, false);
            } else {
                super.listener.onFinish();
            }
            return;
        }
        if (reqId == 7) {
            if (!ok || value == null) {
                super.listener.onFinish();
                return;
            }
            this.pendingId = super.app.session.roster.getJid(this.itemKeys[selectedIndex]);
            final String userAddr = Prefs.getString((short) 101);
            // Inviting oneself or currentName returns silently, without finishing the listener.
            if (Prefs.matches(userAddr, this.pendingId)) {
                return;
            }
            if (Prefs.matches(this.currentName, this.pendingId)) {
                return;
            }
            ChatUi.putStatus(this.address, LocaleStrings.getFormattedString(32,
                    new String[] { super.app.session.roster.getDisplayName(this.pendingId) }), "", false);
            final boolean confirm = false;
            MobileClient.controller.dispatch(TaskFactory.argsForOpen(this.address,
                    super.app.session.roster.getDisplayName(this.address), confirm,
                    TaskFactory.argsFor(super.listener)));
            // This message's reply returns with context 8, separate from the create request tagged
            // 3.
            super.app.session.sendMessage(this.address, Prefs.defaultName(), this.name, "", this, 8, true);
            final String[] ids = { this.pendingId };
            if (AppResources.isEmpty(this.groupName)) {
                this.groupName = Prefs.defaultName();
            }
            super.app.session.sendCreateGroup("GR", this.address, value, ids, this.groupName, this, 3, false);
            return;
        }
        if (reqId == 0) {
            if (ok && value != null) {
                final String displayName = value;
                this.name = displayName;
                // The typed name is normalised into the address; the next input, id 1, asks for
                // the nickname prefilled with the default name.
                this.address = Prefs.normalize(displayName, false);
                final String title = LocaleStrings.getString(1001) + ":";
                final String initialVal = Prefs.defaultName();
                final FormScreen form = new FormScreen(super.app, this);
                form.openTextInput(title, initialVal, LocaleStrings.getFormattedString(44, null),
                        TextField.URL, 20, false, null, 1, false, true);
                form.display();
            } else {
                super.listener.onFinish();
            }
            return;
        }
        if (reqId == 5) {
            if (ok && value != null) {
                this.name = value;
                // Only a value that starts with '/' is normalised.
                if (value.indexOf('/') != 0) {
                    this.address = value;
                } else {
                    this.address = Prefs.normalize(value, false);
                }
                final String title = LocaleStrings.getString(1001) + ":";
                final String initialVal = Prefs.defaultName();
                final FormScreen form = new FormScreen(super.app, this);
                form.openTextInput(title, initialVal, LocaleStrings.getFormattedString(44, null),
                        TextField.URL, 20, false, null, 6, false, true);
                form.display();
            } else {
                super.listener.onFinish();
            }
            return;
        }
        // Among the ids not handled above, only 2 does anything.
        if (reqId != 1 && reqId != 6) {
            if (reqId == 2) {
                if (ok && value != null) {
                    this.selectedId = super.app.session.roster.getJid(this.itemKeys[selectedIndex]);
                    final String userAddr = Prefs.getString((short) 101);
                    // Picking one's own id redisplays the screen instead of asking for an
                    // invitation text.
                    if (Prefs.matches(userAddr, this.selectedId)) {
                        this.display();
                        return;
                    }
                    final String title = LocaleStrings.getString(52);
                    final String initialVal = null;
                    final FormScreen form = new FormScreen(super.app, this);
                    form.openTextInput(title, initialVal, LocaleStrings.getString(1079),
                            TextField.ANY, 100, true, LocaleStrings.getString(49), 3, true, false);
                    form.display();
                } else {
                    this.display();
                }
            }
            return;
        }
        // nextReqId links the nickname step to the server reply: 1 sends with context 0, and 6
        // joins with context 5. A cancelled input reopens the earlier step under that id, so 6
        // cancelled reopens the address input as 5. An ok result with a null value does nothing.
        int nextReqId = 0;
        if (reqId == 6) {
            nextReqId = 5;
        }
        if (ok && value != null) {
            this.groupName = value;
            if (AppResources.isEmpty(this.groupName)) {
                this.groupName = Prefs.defaultName();
            }
            if (reqId == 1) {
                super.app.session.sendMessage(this.address, this.groupName, this.name, "", this, nextReqId, true);
            } else {
                super.app.session.sendJoinRoom(this.address, this.groupName, this, nextReqId, true);
            }
            // Label 48 is shown while the request is pending.
            Navigator.show(FormScreen.createLabeledForm(null,
                    LocaleStrings.getString(48), null, this));
        } else if (!ok) {
            final String title = LocaleStrings.getString(51);
            final String sugName = this.name;
            final FormScreen form = new FormScreen(super.app, this);
            form.openTextInput(title, sugName, LocaleStrings.getString(44), TextField.URL,
                    10, false, null, nextReqId, false, true);
            form.display();
        }
    }

    @Override
    public final void onResult(final int method, String requestId, final Event msg, Object ctx) throws Exception {
        final IncomingMessage message = (IncomingMessage) msg;
        // ctx must be a non-null Integer holding the request id given with the request.
        final int reqId = (Integer) ctx;
        if (method == 0) {
            final String body;
            // The body doubles as the status code. toIntOr gets it with 200 as the fallback
            // argument, and code 807 also counts as success.
            final int code = AppResources.toIntOr(body = message.getBody(), 200);
            if (Prefs.isSuccess(body) || code == 807) {
                if (reqId == 10) {
                    // Field RM may be a single String or a Vector of them; the items are joined
                    // with ", ", so [a, b] gives "a, b".
                    final Object value = message.getField("RM");
                    Vector list = new Vector();
                    if (value instanceof String) {
                        list.addElement(value);
                    } else if (value instanceof Vector) {
                        list = (Vector) value;
                    }
                    String joined = "";
                    for (int m = 0; m < list.size(); ++m) {
                        joined += (String) list.elementAt(m);
                        if (m < list.size() - 1) {
                            joined += ", ";
                        }
                    }
                    final int idx = this.address.indexOf("/");
                    String addr = this.address;
                    if (idx != -1) {
                        // The sender shown is everything after the first '/', so
                        // "wv:bob/team@host" gives "team@host".
                        addr = addr.substring(idx + 1, addr.length());
                    }
                    ChatUi.putMessage(this.address, joined, addr, (short) 0, false);
                    MainController.instance.menuScreen.markDirty();
                }
                if (reqId == 0 || reqId == 5) {
                    String statusText;
                    if (reqId == 0) {
                        statusText = LocaleStrings.getString(2);
                    } else {
                        statusText = LocaleStrings.getString(76);
                    }
                    // Success on 5 (a join) makes groupName the group's only stored value. Success
                    // on 0 shows alert 2 and posts an empty status.
                    if (reqId == 5) {
                        setValue(this.address, this.groupName, true);
                    } else {
                        FormScreen.showAlert(statusText, AlertType.CONFIRMATION, super.listener);
                        ChatUi.putStatus(this.address, "", "", false);
                    }
                }
            } else if (reqId == 0 || reqId == 3 || reqId == 5) {
                SelectionListener target = null;
                String errText;
                // An error on 3 alerts with a null target, while other errors alert back to the
                // listener. An empty error text shows nothing.
                if (reqId == 3) {
                    errText = super.app.session.getErrorText(code, (short) 999);
                } else if (reqId == 0 && code == 801) {
                    super.app.session.sendJoinRoom(this.address, this.groupName, this, 5, true);
                    return;
                } else {
                    errText = super.app.session.getErrorText(code, (short) 999);
                    target = super.listener;
                }
                if (!AppResources.isEmpty(errText)) {
                    FormScreen.showAlert(errText, AlertType.ERROR, target);
                }
            } else {
                // Any other failed reply, or any method other than 0, dismisses the screen.
                this.dismiss();
            }
        } else {
            this.dismiss();
        }
    }
}
