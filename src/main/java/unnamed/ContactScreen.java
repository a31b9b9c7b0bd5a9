/*
 * Runs one contact action, chosen by the action type, from building its form, through the user's
 * answer, to the server replies. The actions are block, unblock, remove, add, nickname edit, list
 * settings, contact info, and the reject flow of ACTION_AUTH_REJECT. display() builds the form or
 * the confirmation. The user's answer arrives in handleCommand or in the four-argument onResult,
 * which send requests with this object as the callback. Replies arrive in the Event-based
 * onResult, which updates the roster, preferences and menu screen and then shows the final alert.
 * The counters pendingCount and retryCount hold back that final step until every reply to a
 * multi-request action has arrived.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

public final class ContactScreen extends BaseScreen {

    /**
     * These codes select every branch of display() and of both onResult methods; only the
     * constructor assigns actionType, so the branch stays fixed for the screen's lifetime.
     */
    private static final int ACTION_NONE = 0;
    static final int ACTION_BLOCK = 1;
    static final int ACTION_UNBLOCK = 2;
    static final int ACTION_REMOVE = 3;
    static final int ACTION_ADD = 4;
    static final int ACTION_EDIT_NICKNAME = 5;
    private static final int ACTION_AUTH_REJECT = 6;
    static final int ACTION_SETTINGS = 9;
    static final int ACTION_INFO = 10;

    /**
     * Counts the replies still expected in the reject flow. The command-100 path sets it from the
     * request count, each reply decrements it, and the final alert waits until it is zero or less.
     * Other actions leave it at zero unless it is set from outside.
     */
    public int retryCount = 0;
    /**
     * Holds the text for the reject flow's final alert; while it is null, the alert falls back to
     * the role message built for the current reply.
     */
    private String resultMessage = null;
    private short actionType = ACTION_NONE;

    private String recordId;
    private String contactValue = "";
    private String groupName;

    /**
     * Records the first selection seen by the address path of the dialog onResult; it stays -1
     * until then, and later selections never overwrite it.
     */
    private int startIndex = -1;

    /**
     * Holds two labels: labels[0] is the confirmation text shown by display(), and labels[1] is
     * filled only for the reject flow.
     */
    private static int itemCount = 2;
    private String[] labels = new String[itemCount];

    private FormItem nameField;
    private FormItem valueField;
    private FormItem groupChoice;

    /**
     * Counts the removal requests still unanswered; it is set from deleteContact's return value
     * and counted down in the reply handler.
     */
    private int pendingCount;

    private FormItem settingField;
    private FormItem optionChoice;
    private FormItem orderChoice;
    /**
     * Holds the settings picked in the dialog; they are written to Prefs only after the server
     * confirms the registration request.
     */
    private String savedSetting;
    private int savedIndex;
    private int savedOrder;

    /**
     * Shared by all instances and added only to the info form when flag 119 is clear; pressing it
     * opens a nickname edit instead of finishing.
     */
    private static Command renameCommand = new Command(LocaleStrings.getString(29), Command.SCREEN, 0);

    /**
     * Stores the action and its target, then prebuilds the confirmation label, with the contact
     * value cut to the screen width as its argument. Actions other than block, unblock, remove and
     * reject leave the labels null. For the reject flow, labels[1] stays null when the roster
     * already contains the record.
     */
    public ContactScreen(MainController main, SelectionListener listener, short actionType,
            String recordId, String contactValue, String groupName) {
        super(main, listener);
        this.actionType = actionType;
        this.recordId = recordId;
        this.contactValue = contactValue;
        this.groupName = groupName;

        String[] args = new String[] {
            FormScreen.truncateText(contactValue, Navigator.getScreenWidth(), 0)
        };

        if (this.actionType == ACTION_BLOCK) {
            labels[0] = LocaleStrings.getFormattedString(1048, args);
        }

        if (this.actionType == ACTION_UNBLOCK) {
            labels[0] = LocaleStrings.getFormattedString(1049, args);
        }

        if (this.actionType == ACTION_REMOVE) {
            labels[0] = LocaleStrings.getFormattedString(1020, args);
        }

        if (this.actionType == ACTION_AUTH_REJECT) {
            labels[0] = LocaleStrings.getFormattedString(1020, args);
            labels[1] = (app.session.roster.contains(this.recordId) ? null : LocaleStrings.getString(90));
        }
    }

    /**
     * Handles three cases: the add form's OK, the settings form's OK, and the info form's rename
     * command. Every other command ends the screen through listener.onFinish(). That includes OK
     * for other actions and an add OK whose item is not a FormItem.
     */
    public final void handleCommand(Command command, Selectable item, Menu container) {
        if (command == Menu.okCommand) {
            if (actionType == ACTION_ADD) {
                if ((item != null) && (item instanceof FormItem)) {
                    String newContactName = (nameField.getText()).trim();

                    String errorMessage = null;
                    String title = null;
                    // Both checks run, so a name that also matches the user's own stored address
                    // reports the second error; its title and message overwrite the first.
                    if (Prefs.requiresAuthorization() && app.session.roster.contains(newContactName)) {
                        title = LocaleStrings.getString(68);
                        errorMessage = LocaleStrings.getString(83);
                    }

                    if (Prefs.hasOwnAddress() && Prefs.matches(newContactName, Prefs.getString((short) 101))) {
                        title = LocaleStrings.getString(123);
                        errorMessage = LocaleStrings.getString(92);
                    }

                    // An empty name takes priority over either error: focus returns to the name
                    // field and nothing is sent.
                    if (AppResources.isEmpty(newContactName)) {
                        container.setCurrent(nameField);

                    } else if (errorMessage != null) {
                        Navigator.show(FormScreen.createCommandForm(errorMessage,
                                title, Menu.okCommand, this));

                    } else {
                        // When authorization is required and flag 119 is clear, recordId keeps the
                        // value given to the constructor rather than the typed name.
                        if (!Prefs.requiresAuthorization()) {
                            recordId = Prefs.normalizeAddress(newContactName);
                        }

                        // With flag 119 set there is no value field. The value is then empty, null
                        // in simple mode, or a default nickname derived from the address when flag
                        // 122 is set. Otherwise the trimmed typed value is used, or an empty
                        // string if nothing was typed.
                        if (Prefs.getFlag((short) 119)) {
                            recordId = Prefs.normalizeAddress(newContactName);
                            contactValue = "";

                            if (Prefs.isSimpleMode()) {
                                contactValue = null;
                            } else if (Prefs.getFlag((short) 122)) {
                                contactValue = Prefs.defaultNickname(recordId);
                            }

                        } else {
                            newContactName = (valueField.getText()).trim();
                            if (!AppResources.isEmpty(newContactName)) {
                                contactValue = newContactName;
                            } else {
                                contactValue = "";
                            }
                        }

                        // groupChoice exists only when the roster had more than one group;
                        // otherwise display() has already set groupName to the single group.
                        if (groupChoice != null) {
                            groupName = groupChoice.getOption(groupChoice.getSelectedIndex());
                        }

                        // A record already in the chosen group stops with an error alert.
                        // Otherwise a progress form is shown and the add request is sent with
                        // context 0; its reply is handled by the Event-based onResult.
                        if (app.session.roster.hasMember(recordId, groupName)) {
                            FormScreen.showAlert(LocaleStrings.getString(1011),
                                   AlertType.ERROR, listener);
                        } else {
                            Navigator.show(FormScreen.createLabeledForm(null,
                                    LocaleStrings.getString(1035), null, this));

                            app.session.addNickname(groupName, contactValue, recordId, this, 0, true);
                        }
                    }
                    return;
                }
            } else if (actionType == ACTION_SETTINGS) {
                // Settings OK reuses the dialog path as a confirmed command 0 with an empty value;
                // that path reads the form fields and sends the registration.
                onResult("", 0, 0, true);
                return;
            }
        } else if ((actionType == ACTION_INFO) && (command == renameCommand)) {
            // Rename opens a nickname-edit screen on the current nickname, with this screen as its
            // listener, and returns without finishing this one.
            String nickname = app.session.roster.getNickname(recordId);
            ContactScreen contactForm = new ContactScreen(app, this,
                    (short) ACTION_EDIT_NICKNAME, recordId, nickname, groupName);
            contactForm.display();
            return;
        }

        listener.onFinish();
    }

    public final void onPause() {
        // no special handling needed
    }

    /**
     * Builds the screen for the action type. Add, nickname edit, settings and info each return
     * from their own branch, and the remaining four actions fall through to a confirmation form.
     */
    public final void display() {
        if (actionType == ACTION_ADD) {

            // A full roster stops the add before any form is built and reports the error to the
            // listener.
            if (app.session.roster.isFull()) {
                FormScreen.showAlert(LocaleStrings.getString(1008), AlertType.ERROR, listener);
                return;
            }

            Menu form = new Menu(this);

            form.append(FormItem.createLabel(form, LocaleStrings.getString(1000)));

            // The name field is prefilled with recordId, so an add started with a known address
            // shows it ready to confirm.
            nameField = (FormItem) FormScreen.createNumberField(form, LocaleStrings.getString(1021), recordId);
            form.append(nameField);

            if (!Prefs.getFlag((short) 119)) {
                valueField = (FormItem) FormScreen.createNumberField(form, LocaleStrings.getString(1022), contactValue);
                valueField.setInputMode(TextField.ANY);
                form.append(valueField);
            }

            String[] groups = app.session.roster.getGroups();
            // The group choice preselects the entry equal to groupName, and index 0 when there is
            // no match or no groupName. Example: sortedGroups {A, B, C} with groupName B selects
            // index 1.
            if (groups.length > 1) {
                String[] sortedGroups = AppResources.mergeGroups(groups, app.session.getDefaultGroup());

                int value = 0;
                if (!AppResources.isEmpty(groupName)) {
                    for (int i = 0; i < sortedGroups.length; ++i) {
                        if (sortedGroups[i].equals(groupName)) {
                            value = i;
                            break;
                        }
                    }
                }

                groupChoice = FormItem.createChoice(form, LocaleStrings.getString(1089),
                            Choice.EXCLUSIVE, sortedGroups, null);
                groupChoice.setSelected(value, true);
                form.append(groupChoice);

            } else {
                // With one group there is no choice. Reading groups[0] requires getGroups to
                // return at least one entry.
                groupName = groups[0];
            }

            form.addCommand(Menu.okCommand);
            // OK is an added command while Back is the default, so the default action leaves the
            // form without adding.
            form.setDefaultCommand(Menu.backCommand);
            form.setCurrent(this.nameField);

            Navigator.show(form);
            return;

        } else if (actionType == ACTION_EDIT_NICKNAME) {
            FormScreen form = new FormScreen(app, this);

            // Opens a text input of at most 20 characters, prefilled with the current nickname.
            // Its answer comes back to the dialog onResult, where the nickname-edit branch sends
            // it.
            form.openTextInputWithLabel(LocaleStrings.getString(29),
                    LocaleStrings.getString(39),
                    app.session.roster.getNickname(recordId), LocaleStrings.getString(44),
                    TextField.ANY, 20, false, null, 0, false, !Prefs.hasOwnAddress());

            form.display();
            return;
        } else if (actionType == ACTION_SETTINGS) {
            Menu displayForm = new Menu(this);

            displayForm.append(FormItem.createLabel(displayForm, LocaleStrings.getString(13)));

            displayForm.addCommand(Menu.okCommand);
            displayForm.setDefaultCommand(Menu.backCommand);

            settingField = FormItem.createTextField(displayForm, LocaleStrings.getString(1001),
                    Prefs.getString((short) 138));
            displayForm.append(settingField);

            String typeOfContacts = LocaleStrings.getString(1037);
            String[] choices = RosterStore.getFilterNames();

            int[] choiceValues = RosterStore.getFilterIcons();

            Prefs.getInt((short) 116);

            // The stored filter id is mapped to its position in the filter id list, and an id not
            // found selects position 0. Example: ids {5, 2, 9} with stored id 9 selects index 2.
            int choice = Prefs.getInt((short) 7);

            int[] ids = Prefs.getFilterIds();

            int currentChoice = 0;
            for (int i = 0; i < ids.length; ++i) {
                if (ids[i] == choice) {
                    currentChoice = i;
                    break;
                }
            }

            optionChoice = FormItem.createChoice(displayForm, typeOfContacts,
                        Choice.EXCLUSIVE,
                        choices,
                        choiceValues);

            optionChoice.setSelected(currentChoice, true);
            displayForm.append(optionChoice);

            String orderName = LocaleStrings.getString(111);
            String[] orderChoices = AppResources.splitLines(LocaleStrings.getString(1088));
            int[] orderValues = Globals.iconIds;

            // The stored order index is used directly as the choice position, so it must lie
            // within the lines of string 1088.
            int orderIndex = Prefs.getInt((short) 129);
            this.orderChoice = FormItem.createChoice(displayForm, orderName,
                    Choice.EXCLUSIVE, orderChoices, orderValues);

            this.orderChoice.setSelected(orderIndex, true);
            displayForm.append(this.orderChoice);

            Navigator.show(displayForm);
            return;

        } else if (actionType == ACTION_INFO) {

            // The status block further down is added only when this index is not -1, that is, only
            // when the record is in the roster.
            int contactIndex = app.session.roster.indexOf(recordId);

            Menu form = FormScreen.createCommandForm(LocaleStrings.getString(1027),
                    null,
                    Menu.okCommand,
                    this);

            form.closeOnCommand = false;

            if (!Prefs.getFlag((short) 119)) {
                form.addCommand(renameCommand);
            }

            // The name and phone rows are appended only when non-empty, so a contact without them
            // shows no blank labels.
            String aliasOrName = app.session.roster.getName(contactIndex);

            if (!AppResources.isEmpty(aliasOrName)) {
                form.append(FormItem.createLabel(form, LocaleStrings.getString(1022),
                        false, true, -1, true, false));

                form.append(FormItem.createText(form, aliasOrName,
                        false, true, 255, false, true));
            }

            String phoneNumber = app.session.roster.getPhoneAt(contactIndex);

            if (!AppResources.isEmpty(phoneNumber)) {
                form.append(FormItem.createLabel(form, LocaleStrings.getString(1001),
                        false, true, -1, true, false));

                form.append(FormItem.createText(form, phoneNumber,
                        false, true, 255, false, true));
            }

            if (contactIndex != -1) {
                String modules = app.session.roster.formatStatus(app.session.roster.getStatusAt(contactIndex),
                        app.session.roster.getStatusTextAt(contactIndex));

                int status = app.session.roster.getIcon(recordId);
                form.append(FormItem.createLabel(form, LocaleStrings.getString(33),
                        false, true, -1, true, false));

                form.append(FormItem.createIcon(form, status, null, 0,
                        1, false, false, true));

                form.append(FormItem.createText(form, modules,
                        false, true, 255, false, false));

            }

            if (!Prefs.isSimpleMode()) {
                // The sort order index picks a line from string 1088. Index 0 shows the text
                // alone; any other index shows its icon before the text.
                int index = app.session.roster.getSortOrder(recordId);
                String[] options = AppResources.splitLines(LocaleStrings.getString(1088));
                String optionStr = options[index];

                int optionIndex = app.session.roster.getSortOrderIcon(recordId);

                form.append(FormItem.createLabel(form, LocaleStrings.getString(111),
                            false, true, -1, true, false));

                if (index != 0) {
                    form.append(FormItem.createIcon(form,
                            optionIndex, null, 0,
                            1, false, false, true));

                    form.append(FormItem.createText(form, optionStr,
                            false, true, 255, false, false));

                } else {
                    form.append(FormItem.createText(form, optionStr,
                            false, true, 255, false, true));

                }
            }

            form.append(FormItem.createLabel(form, LocaleStrings.getString(15),
                    false, true, -1, true, false));
            form.append(FormItem.createText(form, RosterStore.describeClient(
                    app.session.roster.getClientAt(contactIndex),
                    app.session.roster.getClientVersion(recordId)), false, true, 255, false, true));

            // Example: an N value of Doe;John splits into names[0] Doe and names[1] John. names[1]
            // is shown first under string 1098 and names[0] under 1099, and fewer than two parts
            // shows neither.
            String vCardText = app.session.roster.getVCardField(contactIndex, "N");

            // the N property is split at ';' into its name parts
            String[] names = AppResources.split(vCardText, ';');

            if ((names != null) && (names.length >= 2)) {
                if (!AppResources.isEmpty(names[1])) {
                    form.append(FormItem.createLabel(form, LocaleStrings.getString(1098), false, true, -1, true, false));
                    form.append(FormItem.createText(form, names[1], false, true, 255, false, true));
                }

                if (!AppResources.isEmpty(names[0])) {
                    form.append(FormItem.createLabel(form, LocaleStrings.getString(1099), false, true, -1, true, false));
                    form.append(FormItem.createText(form, names[0], false, true, 255, false, true));
                }
            }

            // The email row comes from the vCard field keyed EMAIL;INTERNET and is shown only when
            // non-empty.
            String email = app.session.roster.getVCardField(contactIndex, "EMAIL;INTERNET");

            if (!AppResources.isEmpty(email)) {
                form.append(FormItem.createLabel(form, LocaleStrings.getString(1100), false, true, -1, true, false));
                form.append(FormItem.createText(form, email, false, true, 255, false, true));
            }

            // Simple mode labels the address row with string 70 instead of 1021.
            String roleLabel = Prefs.isSimpleMode() ?
                    LocaleStrings.getString(70) :
                    LocaleStrings.getString(1021);

            form.append(FormItem.createLabel(form, roleLabel, false, true, -1, true, false));

            form.append(FormItem.createText(form, Prefs.displayAddress(recordId),
                    false, true, 255, false, true));

            Navigator.show(form);
            return;
        }

        // Only ACTION_BLOCK, ACTION_UNBLOCK, ACTION_REMOVE and ACTION_AUTH_REJECT get here.
        FormScreen form = new FormScreen(app, this);
        String title = null;

        if (actionType == ACTION_BLOCK) {
            title = LocaleStrings.getString(1026);

        } else if ((actionType == ACTION_REMOVE) ||
                    (actionType == ACTION_AUTH_REJECT)) {

            title = LocaleStrings.getString(1015);
        } else if (actionType == ACTION_UNBLOCK) {
            title = LocaleStrings.getString(1085);
        }

        // Shows the confirmation text prepared in the constructor. The dialog onResult handles
        // block, unblock and remove under command 0 and the reject flow under command 100.
        form.openMessageForm(title, labels[0],
                false, null, 0, false);
        form.display();
    }

    /**
     * Handles the reply to every request sent with this object as the callback. context is the
     * Integer passed with the request: 1 for the reject flow's deletions and 0 for everything
     * else. A non-zero error, or a failure not handled below, ends in onRequestFailed unless the
     * connection has been stopped.
     */
    public final void onResult(int error,
            String operation, Event responseEvent, Object context) throws Exception {

        IncomingMessage iq =
                (IncomingMessage) responseEvent;

        int op = ((Integer) context).intValue();

        boolean isSet = false;
        boolean typeCorrect = false;

        if (error == 0) {
            String stats = iq.getBody();

            // Reads the body as a status number, or 200 when it does not parse; the number only
            // matters after Prefs.isSuccess has rejected the body.
            int statusCode = AppResources.toIntOr(stats, 200);

            // For removal, status 531 counts as success and proceeds to the removal steps.
            if (!Prefs.isSuccess(stats) &&
                ((actionType != ACTION_REMOVE) || (statusCode != 531))) {

                // For add, statuses 531 and 403 show the session's error text. Every other failure
                // drops out of this branch into onRequestFailed below.
                if ((actionType == ACTION_ADD) &&
                        ((statusCode == 531) || (statusCode == 403))) {

                    if (!ConnectionManager.stopped) {
                        FormScreen.showAlert(app.session.getErrorText(statusCode, (short) 2),
                                AlertType.ERROR, listener);
                    }
                    return;
                }

            } else {
                // typeCorrect marks the actions that refresh the contact on the menu screen, and
                // isSet makes that refresh include the group.
                String roleMessage = "";

                if (actionType == ACTION_BLOCK) {
                    // Block marks the record as authorized, and unblock below clears the mark;
                    // each then names the contact in its confirmation.
                    app.session.roster.setAuthorized(recordId, true);
                    String name = app.session.roster.getDisplayName(recordId);
                    roleMessage = LocaleStrings.getFormattedString(1046, new String[]{name});
                    typeCorrect = true;
                }

                if (actionType == ACTION_UNBLOCK) {
                    app.session.roster.setAuthorized(recordId, false);
                    String name = app.session.roster.getDisplayName(recordId);
                    roleMessage = LocaleStrings.getFormattedString(1047, new String[]{name});
                    typeCorrect = true;
                }

                if (actionType == ACTION_REMOVE) {
                    String name = app.session.roster.getDisplayName(recordId);
                    roleMessage = LocaleStrings.getFormattedString(1006, new String[]{name});

                    typeCorrect = false;

                    // wait until every removal request has been answered
                    --pendingCount;

                    // Example: deleteContact returned 2. The first reply drops pendingCount to 1
                    // and returns. The second reaches zero, removes the group from the menu screen
                    // and the session, and saves the roster.
                    if (pendingCount > 0) {
                        return;
                    }

                    if (app.menuScreen != null) {
                        app.menuScreen.removeGroup(recordId);
                    }

                    app.session.removeGroup(recordId);
                    app.session.roster.save();
                }

                // Here op 0 is the reply to the set-flag request and marks the record authorized.
                // op 1 is a deletion reply and removes the contact's group from the menu screen.
                if (actionType == ACTION_AUTH_REJECT) {
                    if (resultMessage == null) {
                        resultMessage = "";
                    }
                    if (op == 0) {
                        app.session.roster.setAuthorized(recordId, true);
                        String name = app.session.roster.getDisplayName(recordId);
                        roleMessage = LocaleStrings.getFormattedString(1046, new String[]{name});

                        if (resultMessage != "") {
                            resultMessage = LocaleStrings.getFormattedString(84, new String[]{name});
                        } else {
                            resultMessage = roleMessage;
                        }
                        typeCorrect = true;

                    } else if (op == 1) {
                        String name = app.session.roster.getDisplayName(recordId);
                        if (app.menuScreen != null) {
                            app.menuScreen.removeGroup(recordId);
                        }
                        roleMessage = LocaleStrings.getFormattedString(1006, new String[]{name});
                        typeCorrect = true;

                    }

                    // Example: selection 1 with two deletions gives retryCount 3. The first two
                    // replies return here, and the third removes the group from the session and
                    // settles the final message.
                    --retryCount;

                    if (retryCount > 0) {
                        return;
                    }

                    String name = app.session.roster.getDisplayName(recordId);
                    app.session.removeGroup(recordId);
                    if (resultMessage != "") {
                        resultMessage = LocaleStrings.getFormattedString(84, new String[]{name});
                    } else {
                        resultMessage = roleMessage;
                    }
                }

                // A successful add files the record under the chosen group, clears authorization
                // when it is required, stores the nickname, and saves the roster.
                if (actionType == ACTION_ADD) {
                    app.session.roster.setGroup(recordId, groupName);

                    if (Prefs.requiresAuthorization()) {
                        app.session.roster.setAuthorized(recordId, false);
                    }

                    // With flag 119 set, the nickname comes from the reply's UN list rather than
                    // from the form.
                    if (Prefs.getFlag((short) 119)) {
                        contactValue = lookupName(iq, recordId);
                    }

                    app.session.roster.setNickname(recordId, contactValue);

                    String name = app.session.roster.getDisplayName(recordId);
                    roleMessage = LocaleStrings.getFormattedString(1003, new String[]{name});

                    app.session.roster.save();

                    typeCorrect = true;
                    isSet = true;
                }

                if (actionType == ACTION_EDIT_NICKNAME) {
                    app.session.roster.setNickname(recordId, contactValue);

                    roleMessage = LocaleStrings.getFormattedString(1004, new String[]{contactValue});
                    app.session.roster.save();
                    typeCorrect = true;
                }

                // Preferences change only here, after the server accepted the registration; a
                // failed request leaves them as they were.
                if (actionType == ACTION_SETTINGS) {
                    roleMessage = LocaleStrings.getString(1096);

                    Prefs.setString((short) 138, savedSetting);
                    Prefs.setInt((short) 7, savedIndex);
                    Prefs.setInt((short) 129, savedOrder);

                    app.session.sendStatusUpdate(null);
                    app.menuScreen.reload();
                }

                // Add refreshes the menu entry with its group, while block, unblock, nickname edit
                // and reject refresh it without one. A nickname edit also marks the menu for
                // redrawing.
                if (typeCorrect && (app.menuScreen != null)) {
                    if (isSet) {
                        app.menuScreen.setValue(recordId, groupName);
                    } else {
                        app.menuScreen.setValue(recordId, null);
                    }

                    if (actionType == ACTION_EDIT_NICKNAME) {
                        app.menuScreen.markDirty();
                    }
                }
                // Shows resultMessage when it is set, otherwise the message for this reply, and
                // only once the reject flow has no replies left.
                if (!ConnectionManager.stopped && retryCount <= 0) {
                    FormScreen.showAlert(((resultMessage == null) ? roleMessage : resultMessage),
                            AlertType.CONFIRMATION, listener);
                }
                return;
            }
        }

        if (!ConnectionManager.stopped) {
            onRequestFailed();
        }
    }

    /**
     * Searches the reply's UN list from its last entry to its first for an address matching
     * recordId. An entry is either a bare address string, which gives an empty id, or a vector
     * holding the id and then the address. The id of the first match found is returned normalized.
     * A missing list, a wrong element type or no match leaves the name empty before normalization.
     */
    private String lookupName(IncomingMessage iq, String recordId) {
        String name = "";

        try {
            Vector idAddresses;

            for (int i = (idAddresses = (Vector) iq.getField("UN")).size();
                    i != 0;) {

                // Decrementing i inside elementAt both advances the loop and gives the zero-based
                // index; the loop stops once i reaches zero.
                Object idEntry = idAddresses.elementAt(--i);

                String address;
                String id;

                if (idEntry instanceof String) {
                    address = (String) idEntry;
                    id = "";
                } else {
                    id = (String) ((Vector) idEntry).elementAt(0);
                    address = (String) ((Vector) idEntry).elementAt(1);
                }

                if (Prefs.matches(address, recordId)) {
                    name = id;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return Prefs.normalizeAddress(name);
    }

    /**
     * Handles this screen's dialog answers. A negative answer always finishes through the
     * listener. Command 0 runs the confirmed action and command 100 runs the reject flow. Any
     * other command treats value as an address and asks for a nickname for it.
     */
    public final void onResult(String value, int selection,
            int command, boolean yes) {
        if (yes) {
            if (command == 0) {
                if (actionType == ACTION_BLOCK) {
                    Navigator.show(FormScreen.createLabeledForm(null,
                            LocaleStrings.getString(1035),
                            null, this));

                    // Only the set-flag request passes this object as the callback, so a single
                    // reply completes the block; the blocklist entry and the subscription are sent
                    // without one.
                    app.session.sendSetFlag(recordId, true, this, 0, true);
                    app.session.addNickname("~PEP1.0_blocklist", "", recordId, null, 0, false);

                    app.session.sendSubscribe(recordId, null, 0, false);

                    return;

                } else if (actionType == ACTION_UNBLOCK) {
                    Navigator.show(FormScreen.createLabeledForm(null,
                            LocaleStrings.getString(1035),
                            null, this));

                    // As with block, only the first request reports back.
                    app.session.sendSetFlag(recordId, false, this, 0, true);
                    app.session.removeNickname("~PEP1.0_blocklist", "", recordId, null, 0, false);

                    app.session.sendUnsubscribe(recordId, null, 0, false);

                    return;

                } else if (actionType == ACTION_REMOVE) {
                    Navigator.show(FormScreen.createLabeledForm(null,
                            LocaleStrings.getString(1035),
                            null, this));

                    // Each removal request reports back here, so the count returned decides how
                    // many replies the reply handler waits for.
                    pendingCount = app.session.deleteContact("", recordId, this, 0, true);

                    return;

                } else if (actionType == ACTION_EDIT_NICKNAME) {
                    // value is the text from the nickname input; it is kept so the reply handler
                    // can store it once the server accepts it.
                    contactValue = value;

                    Navigator.show(FormScreen.createLabeledForm(null,
                            LocaleStrings.getString(1035),
                            null, this));

                    app.session.addNickname(groupName,
                            contactValue,
                            recordId, this, 0, true);

                    return;

                } else if (actionType == ACTION_ADD) {
                    // Add is submitted through handleCommand, so a command 0 answer for it does
                    // nothing here.
                    return;

                } else if (actionType == ACTION_SETTINGS) {
                    savedSetting = settingField.getText();

                    int userChoice = optionChoice.getSelectedIndex();
                    int[] ids = Prefs.getFilterIds();

                    // The selected position maps to a filter id. Id -1 sends an empty filter code,
                    // and any other id indexes Prefs.filterCodes.
                    savedIndex = ids[userChoice];

                    String typeEvents;
                    if (savedIndex != -1) {
                        typeEvents = Prefs.filterCodes[savedIndex];
                    } else {
                        typeEvents = "";
                    }

                    savedOrder = this.orderChoice.getSelectedIndex();
                    String order = Prefs.sortOrderCodes[savedOrder];

                    Navigator.show(FormScreen.createLabeledForm(null,
                            LocaleStrings.getString(1095),
                            null, this));

                    // The reply arrives in the other onResult with context 0, which then stores
                    // the saved values in Prefs.
                    app.session.sendRegister("T", typeEvents,
                            savedSetting,
                            typeEvents, order,
                            true, null, true, true,
                            true, this, 0, false);

                    return;
                }

                // Command 0 for an action without its own branch, such as info or the reject flow,
                // just finishes.
                listener.onFinish();
                return;

            } else if (command == 100) {
                Navigator.show(FormScreen.createLabeledForm(null,
                            LocaleStrings.getString(1035),
                            null, this));
                // Selection 1 also sends a set-flag request, so one extra reply is counted.
                // Deletion replies carry context 1 and the set-flag reply carries 0.
                if (selection == 1) {
                    app.session.sendSetFlag(recordId, true, this, 0, true);

                    retryCount = app.session.deleteContact("", recordId, this, 1, true);
                    retryCount++;

                } else {
                    retryCount = app.session.deleteContact("", recordId, this, 1, true);
                }
                return;
            }

            // value is taken as an address and normalized. A nickname input then opens for it,
            // prefilled with any existing nickname.
            if (startIndex < 0) {
                startIndex = selection;
            }

            recordId = Prefs.normalizeAddress(value);
            FormScreen form = new FormScreen(app, this);
            String nickname = app.session.roster.getNickname(recordId);

            form.openTextInputWithLabel(LocaleStrings.getString(1000),
                    LocaleStrings.getString(39),
                   nickname, LocaleStrings.getString(44),
                    TextField.ANY, 20, false, null, 0, false, true);

            form.display();

        } else {
            listener.onFinish();
        }
    }
}
