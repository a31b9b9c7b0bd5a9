/*
 * Shows one conversation's stored messages in a Menu and lets the user compose, send and manage
 * it. The constructor marks a path containing "/" as remote, then buildForm creates the commands
 * and lays out the history from PageStore, and getCommands picks which of them to offer for the
 * focused item. Writing opens a MIDP TextBox whose commands arrive in commandAction, while picker
 * and confirmation results come back through onResult keyed by request id. The static current
 * field points at the open screen so that the static appendMessage can both store a line and draw
 * it live; closing clears current and dispatches the saved args to MobileClient.controller.
 */
package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditorScreen extends BaseScreen implements CommandListener {
    private Menu editor;

    private FormItem composer;

    public String path;

    public String name;

    public Object[] args;

    public Command insertCommand;

    private Command sendCommand;

    private Command backCommand;

    private Command attachCommand;

    private Command deleteCommand;

    private Command renameCommand;

    private Command exportCommand;

    private Command moveCommand;

    private Command removeCommand;

    private Command editCommand;

    private Command viewCommand;

    private Command insertCharCommand;

    private Command checkCommand;

    private Command deleteAllCommand;

    private Command mailCommand;

    private Command webCommand;

    private Command callCommand;

    private Command enableCommand;

    private Command disableCommand;

    public TextBox textBox;

    public TextBoxScreen textScreen;

    public String text;

    public Command writeCommand;

    /**
     * Set once the save-or-cancel prompt has been answered with SAVE, so later sends from the text
     * box skip that prompt.
     */
    public boolean saved;

    /**
     * Stays true until a message is laid out or sent; while true, getCommands leaves out
     * deleteCommand.
     */
    private boolean pristine;

    private boolean readOnly;

    /**
     * True when the path contains "/"; it changes the title, which commands buildForm creates, and
     * how appendMessage prefixes lines.
     */
    private boolean remote;

    /**
     * The screen currently open, or null; appendMessage and isCurrent read it, and each close path
     * sets it to null before dispatching args.
     */
    private static TextEditorScreen current;

    /**
     * Index carried from a request-113 result to the request-114 confirmation that follows it.
     */
    private int pendingIndex;

    // params: [1] path, [2] name, [3] read-only flag, [4] arguments handed back to the controller on close
    public TextEditorScreen(Object[] params) {
        super(MainController.instance, null);
        this.text = "";
        this.saved = false;
        this.pristine = true;
        this.readOnly = false;
        this.pendingIndex = 0;
        super.listener = this;
        this.path = (String)params[1];
        this.name = (String)params[2];
        this.readOnly = (Boolean)params[3];
        this.args = (Object[])params[4];
        this.remote = false;
        // Any "/" in the path, at any position, marks it remote.
        if (this.path.indexOf("/") >= 0) {
            this.remote = true;
        }

        this.buildForm();
        current = this;
        // In read-only mode the path is split by Selector and each part is laid out as a line
        // through setText, after buildForm has skipped the stored history.
        if (this.readOnly) {
            String[] parts = Selector.instance.split(this.path);

            for(int index = 0; index < parts.length; ++index) {
                this.setText(this.path, parts[index]);
            }
        }

    }

    private void buildForm() {
        this.editor = null;
        // A fresh Menu each time, so calling buildForm again (as the enable and disable commands
        // do) drops the old items and lays out the history again.
        this.editor = new Menu(this, 33816576);
        this.editor.scrollable = false;
        String title = this.path;
        // Remote paths are titled with GroupScreen.extractName instead of the raw path.
        if (this.remote) {
            int slash = title.indexOf("/");
            if (slash != -1) {
                title = GroupScreen.extractName(this.path);
            }
        }

        this.editor.append(InputField.create(this.editor, title, this.remote));
        this.writeCommand = this.editor.commandById(124);
        this.sendCommand = this.editor.commandById(1079);
        this.backCommand = this.editor.commandByLabel(LocaleStrings.getString(122));
        this.insertCommand = this.editor.commandById(1042);
        this.insertCharCommand = this.editor.commandById(1044);
        this.checkCommand = this.editor.commandById(1072);
        this.deleteCommand = this.editor.commandById(46);
        // Attach, edit and view are created only for local paths, so for remote paths these fields
        // stay null and getCommands offers nothing in those slots.
        if (!this.remote) {
            this.attachCommand = this.editor.commandById(1000);
            this.editCommand = this.editor.commandById(1026);
            this.viewCommand = this.editor.commandById(1050);
        }

        this.mailCommand = this.editor.commandById(73);
        this.webCommand = this.editor.commandById(74);
        this.callCommand = this.editor.commandById(75);
        if (!this.remote) {
            this.moveCommand = this.editor.commandById(1097);
        }

        // Rename, export and remove are created only for remote paths while Prefs is not locked.
        if (!Prefs.isLocked() && this.remote) {
            this.renameCommand = this.editor.commandById(25);
            this.exportCommand = this.editor.commandById(100);
            this.removeCommand = this.editor.commandById(109);
        }

        if (!this.readOnly) {
            this.enableCommand = this.editor.commandById(107);
            this.disableCommand = this.editor.commandById(108);
        }

        this.editor.commandByLabel(LocaleStrings.getString(118));
        // Delete-all is created only when a menu screen exists, since confirming it calls
        // menuScreen.forgetContact.
        if (super.app.menuScreen != null) {
            this.deleteAllCommand = this.editor.commandById(1075);
        }

        this.editor.setDefaultCommand(Menu.backCommand);
        if (!this.readOnly) {
            // The stored page is loaded before its messages are read; in read-only mode no history
            // is shown.
            PageStore.load(this.path, false);
            String[] messages = PageStore.getMessages(this.path);
            if (MainController.instance.menuScreen != null) {
                MainController.instance.menuScreen.markDirty();
            }
            if (messages != null && messages.length > 0) {
                FormItem[] items = null;
                FormItem last = null;

                for(int index = 0; index < messages.length; ++index) {
                    items = Prefs.layoutText(this.editor, messages[index].toCharArray(), false, true, Prefs.getWidth());
                    // Capacity is reserved before appending whenever the menu reports too little
                    // room for this message's laid-out items.
                    if (!this.editor.hasRoom(items.length)) {
                        this.editor.reserve(items.length);
                    }

                    this.editor.append(items);
                    if (items.length > 0) {
                        last = items[items.length - 1];
                    }
                }

                // Focus moves to the final item so the newest message is in view.
                if (last != null) {
                    this.editor.setCurrent(last);
                }

                // Any stored history makes the conversation non-pristine, which enables
                // deleteCommand.
                this.pristine = false;
            }
        }

    }

    public final void handleCommand(Command command, Selectable item, Menu container) {
        // Every command counts as activity and resets the idle timer first.
        super.app.resetIdle();
        if (command == this.writeCommand) {
            this.openTextBox();
        } else if (command == this.sendCommand || command == List.SELECT_COMMAND) {
            // With no composer the message is empty, nothing is sent, and the screen is simply
            // redisplayed.
            String message = this.composer != null ? this.composer.getText() : "";
            if (message.length() > 0) {
                String sender = Prefs.getString((short)101);
                appendMessage(this.path, sender, message, (short)1);
                super.app.session.sendStatusChange(sender, this.path, message, "text/plain", null, super.app.session, 3, false);
                this.composer.setText("");
                this.composer.setEditable(true);
                this.pristine = false;
                // When Prefs is dirty and setting 7 is nonzero, availability is registered once
                // and setting 7 is reset to 0 so later sends skip this step.
                if (Prefs.isDirty() && Prefs.getInt((short)7) != 0) {
                    super.app.session.sendRegister("", "AVAILABLE", "", "", null, false, null, false, false, false, null, 3, false);
                    Prefs.setInt((short)7, 0);
                    if (super.app.menuScreen != null) {
                        super.app.menuScreen.reload();
                    }
                }
            }

            this.display();
        } else if (command == this.deleteCommand) {
            // An empty history shows an error instead of starting the input form.
            if (PageStore.getMessages(this.path).length < 1) {
                FormScreen.showTimedMessage(null, LocaleStrings.getString(11), AlertType.ERROR, -2, this);
                return;
            }

            // Request id 110 is handled in onResult, which queues the entered value for this path.
            this.checkLimit(this, 110);
        } else if (command == this.renameCommand) {
            GroupScreen groupScreen = new GroupScreen(super.app, this, this.path, this.name);
            groupScreen.display();
        } else if (command == this.removeCommand) {
            FormScreen formScreen = new FormScreen(super.app, this);
            formScreen.openMessageForm(null, LocaleStrings.getFormattedString(110, new String[]{GroupScreen.extractName(this.path)}), false, null, 122, false);
            formScreen.display();
        } else if (command == this.moveCommand) {
            GroupScreen groupScreen = new GroupScreen(super.app, this, this.path, this.name);
            groupScreen.showSelector(this.path);
        } else if (command == this.exportCommand) {
            GroupScreen groupScreen = new GroupScreen(super.app, this, this.path, this.name);
            groupScreen.showExtras();
        } else if (command == this.enableCommand) {
            Prefs.setInt((short)128, 1);
            this.buildForm();
            this.display();
        } else if (command == this.disableCommand) {
            Prefs.setInt((short)128, 0);
            this.buildForm();
            this.display();
        } else if (command == this.editCommand || command == this.viewCommand) {
            // 1 for edit, 2 for view, passed to ContactScreen as its mode.
            int mode = command == this.editCommand ? 1 : 2;
            if (Prefs.getInt((short)106) == 2) {
                try {
                    // When setting 106 is 2, the path must parse as an integer; a non-numeric path
                    // throws and no contact screen opens.
                    Integer.parseInt(this.path);
                    ContactScreen contactScreen = new ContactScreen(super.app, this, (short)mode, this.path, this.name, null);
                    contactScreen.display();
                } catch (Exception e) {
                }
            } else {
                ContactScreen contactScreen = new ContactScreen(super.app, this, (short)mode, this.path, this.name, null);
                contactScreen.display();
            }
        } else if (command == this.attachCommand) {
            // Attach goes straight to the request-120 branch of onResult with confirmed set, which
            // opens ContactScreen in add mode.
            this.onResult(null, -1, 120, true);
        } else if (command == this.insertCommand) {
            FormScreen formScreen = new FormScreen(super.app, this);
            formScreen.openLanguageList(LocaleStrings.getString(1043), false, 112, true, (short)-1);
            formScreen.display();
        } else if (command == this.insertCharCommand) {
            String[] choices = Prefs.getChoices();
            FormScreen formScreen = new FormScreen(super.app, this);
            formScreen.buildOptionList(LocaleStrings.getString(1045), choices, null, 0, false, 111, true, (short)-1, true);
            formScreen.display();
        } else if (command == this.checkCommand) {
            String entered = this.textBox.getString();
            if (entered.length() > 0) {
                if (Prefs.isTooLong(entered)) {
                    FormScreen.showAlert(LocaleStrings.getString(1073), AlertType.CONFIRMATION, this);
                } else {
                    FormScreen.showAlert(LocaleStrings.getString(85), AlertType.CONFIRMATION, this);
                }
            }
        } else if (command == this.deleteAllCommand) {
            FormScreen formScreen = new FormScreen(super.app, this);
            formScreen.openMessageForm(null, LocaleStrings.getString(1076), false, LocaleStrings.getString(44), 667, false);
            formScreen.display();
        } else if (command == this.mailCommand) {
            try {
                MobileClient.midlet.platformRequest("mailto:" + item.value);
            } catch (ConnectionNotFoundException e) {
            }
        } else if (command == this.webCommand) {
            try {
                String url = item.value;
                // The prefix checks are case-insensitive.
                if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                    url = "http://" + url;
                }

                MobileClient.midlet.platformRequest(url);
                // After handing the URL to the platform, the application exits.
                super.app.exitApp();
            } catch (ConnectionNotFoundException e) {
            }
        } else if (command == this.callCommand) {
            try {
                MobileClient.midlet.platformRequest("tel:" + item.value);
            } catch (ConnectionNotFoundException e) {
            }
        } else if (command == this.backCommand) {
            if (this.composer != null) {
                this.composer.submit();
            }
        } else if (command == Menu.backCommand) {
            // Back from a sub-menu returns to this screen; back from the editor itself closes the
            // conversation.
            if (container != this.editor) {
                this.display();
            } else {
                current = null;
                // current is cleared before dispatch so that appendMessage stops drawing into this
                // closed screen.
                MobileClient.controller.dispatch(this.args);
            }
        } else if (command == Menu.SAVE) {
            // SAVE from the prompt created in commandAction stores the text and sets saved, so the
            // next send from the text box skips the prompt.
            this.saveText(this.textBox.getString());
            this.saved = true;
            this.display();
        } else if (command == Menu.CANCEL) {
            // Dropping textScreen makes display return to the editor instead of the text box.
            this.textBox = null;
            this.textScreen = null;
            this.display();
        } else {
            // Any command not matched above closes the screen the same way as back from the
            // editor.
            current = null;
            MobileClient.controller.dispatch(this.args);
        }

    }

    public final void openTextBox() {
        String[] messages = PageStore.getMessages(this.path);
        StringBuffer buffer = new StringBuffer();
        // The text box is prefilled with the last stored message passed through
        // AppResources.encode; with no history it keeps this.text, which is "" or the last value
        // given to setText.
        if (messages.length > 0) {
            String last = messages[messages.length - 1];
            buffer.append(last);
            // The buffer is copied out char by char because encode takes a char array.
            char[] chars = new char[buffer.length()];

            for(int index = 0; index < buffer.length(); ++index) {
                chars[index] = buffer.charAt(index);
            }

            buffer = AppResources.encode(chars);
            this.text = buffer.toString();
        }

        // MIDP TextBox throws IllegalArgumentException when the initial text exceeds the
        // 160-character maximum.
        this.textBox = new TextBox(this.text, "", 160, TextField.ANY);
        this.textBox.addCommand(this.sendCommand);
        this.textBox.addCommand(Menu.CANCEL);
        this.textBox.addCommand(this.insertCommand);
        this.textBox.addCommand(this.insertCharCommand);
        this.textBox.addCommand(this.checkCommand);
        // This screen receives the text box's commands through commandAction.
        this.textBox.setCommandListener(this);
        this.textScreen = new TextBoxScreen(this.textBox);
        Navigator.show(this.textScreen);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only events from the open text box are handled; anything else is ignored.
        if (this.textBox != null && displayable == this.textBox) {
            if (command == this.sendCommand) {
                // For an unsaved local path that is not in the roster, a SAVE/CANCEL prompt is
                // shown first and the text box stays open behind it.
                if (!this.saved && !MainController.instance.session.roster.contains(this.path) && this.path.indexOf("/") == -1) {
                    Menu confirmForm = FormScreen.createDualCommandForm(LocaleStrings.getString(93), LocaleStrings.getString(125), Menu.SAVE, Menu.CANCEL, this);
                    Navigator.show(confirmForm);
                    return;
                }

                this.saveText(this.textBox.getString());
            } else if (command != this.insertCommand && command != this.insertCharCommand && command != this.checkCommand) {
                if (command == Menu.CANCEL) {
                    this.textBox = null;
                    this.textScreen = null;
                }
            } else {
                this.textBox.getString();
                // Insert, insert-char and check go through handleCommand, which opens the pickers
                // whose results onResult inserts at the caret.
                this.handleCommand(command, null, null);
                return;
            }

            this.display();
        }

    }

    /**
     * Reads the message from the open text box, stores it under selfId, sends it with the sender
     * from Prefs string 101, then closes the text box even when the message is empty.
     */
    private void saveText(String value) {
        if (this.textBox != null) {
            String message = this.textBox.getString();
            if (message.length() > 0) {
                appendMessage(this.path, AppResources.selfId(), message, (short)1);
                super.app.session.sendStatusChange(Prefs.getString((short)101), this.path, message, "text/plain", null, super.app.session, 3, false);
                this.pristine = false;
            }

            this.textBox = null;
            this.textScreen = null;
        }

    }

    public final void show() {
        // The menu shown for this screen is always the editor.
        super.current = this.editor;
    }

    public final void checkLimit(SelectionListener listener, int requestId) {
        boolean hasRoom = true;
        // Room exists only when Selector's count is strictly greater than the stored message
        // count; a count of 5 against 5 stored messages shows the error.
        if (Selector.instance.count() > PageStore.countMessages(this.path)) {
            hasRoom = true;
        } else {
            hasRoom = false;
        }

        if (!hasRoom) {
            FormScreen.showTimedMessage(null, LocaleStrings.getString(1080), AlertType.ERROR, -2, listener);
        } else {
            FormScreen formScreen = new FormScreen(super.app, this);
            String title = this.name;
            // For a group name the path is used as the label text instead.
            if (AppResources.isGroup(this.name)) {
                title = this.path;
            }

            String label = LocaleStrings.getString(1071);
            formScreen.openTextInputWithLabel(label, "", Prefs.getWidthText(title), LocaleStrings.getString(46), TextField.ANY, 30, false, null, requestId, false, true);
            formScreen.display();
        }

    }

    /**
     * Formats one line for a conversation, stores it unless the contact is a group, and appends it
     * to the open screen when that screen shows this contact; direction 1 is used for sent lines
     * and 2 gives the "> " marker.
     */
    public static final void appendMessage(String contact, String sender, String body, short direction) {
        boolean group = false;
        if (AppResources.isGroup(contact)) {
            group = true;
        }

        String prefix = "";
        String suffix = "";
        boolean remotePath = false;
        // With setting 128 at 1 (the enable command), every line starts with the display name in
        // brackets.
        if (Prefs.getInt((short)128) == 1) {
            prefix = prefix + " [" + AppResources.displayName() + "]";
        }

        if (contact.indexOf("/") >= 0) {
            remotePath = true;
        }

        // For local paths with flag 113 set, direction 1 yields "< hi" for body "hi"; otherwise
        // directions 1 and 2 yield "sender: hi".
        if (!remotePath && Prefs.getFlag((short)113)) {
            if (direction == 2) {
                prefix = prefix + "> ";
            } else if (direction == 1) {
                prefix = prefix + "< ";
            }
        } else if (direction == 2 || direction == 1) {
            prefix = prefix + sender + ": ";
        }

        StringBuffer buffer = new StringBuffer();
        // The direction marker goes before the wrapped text.
        AppResources.appendMarker(buffer, '\ue003', direction);
        buffer.append(AppResources.wrap((prefix + body + suffix).toCharArray()));
        String line = buffer.toString();
        // Group lines are not stored, but they are still drawn if the group is open.
        if (!group) {
            PageStore.saveMessage(contact, line);
        }

        TextEditorScreen screen = current;
        // Lines go to the open screen only when it shows this path.
        if (isCurrent(contact)) {
            FormItem[] items = Prefs.layoutText(screen.editor, line.toCharArray(), false, true, Prefs.getWidth());
            if (items.length > 0) {
                if (!screen.editor.hasRoom(items.length)) {
                    screen.editor.reserve(items.length);
                }

                screen.editor.append(items);
                FormItem last = items[items.length - 1];
                screen.editor.setCurrent(last);
            }
        }

        // The menu screen is marked dirty even when no screen is open.
        if (MainController.instance.menuScreen != null) {
            MainController.instance.menuScreen.markDirty();
        }

    }

    /**
     * True only when a screen is open and its path equals contact exactly.
     */
    public static final boolean isCurrent(String contact) {
        TextEditorScreen screen = current;
        return screen != null && screen.path.equals(contact);
    }

    public final void setText(String contact, String value) {
        this.text = value;
        if (this.pristine) {
            this.pristine = false;
        }

        // The value is laid out at the preferences width and appended after the existing items.
        FormItem[] items = Prefs.layoutText(this.editor, value.toCharArray(), false, true, Prefs.getWidth());
        if (!this.editor.hasRoom(items.length)) {
            this.editor.reserve(items.length);
        }

        this.editor.append(items);
        // The editor is refreshed only when editable; the constructor's read-only loop relies on
        // this to append lines without refreshing.
        if (!this.readOnly) {
            this.editor.refresh();
        }

    }

    public final void onResult(String value, int index, int requestId, boolean confirmed) {
        // Insertions go at the text box caret, or at 0 when no text box is open.
        int caret = 0;
        if (this.textBox != null) {
            caret = this.textBox.getCaretPosition();
        }

        FormScreen formScreen;
        if (requestId == 112 && confirmed == true) {
            String label = AppResources.encodeLabel(index);
            if (caret > 0) {
                // A leading space keeps the label apart from earlier text; with the caret at 5 in
                // "hello", " label" is inserted after it.
                label = ' ' + label;
            }

            this.textBox.insert(label, caret);
        } else if (requestId == 111 && confirmed == true) {
            // A chosen character is inserted followed by a space.
            this.textBox.insert(value + " ", caret);
        } else if (requestId == 113 && confirmed == true) {
            formScreen = new FormScreen(super.app, this);
            formScreen.openMessageForm(null, LocaleStrings.getString(1092), false, null, 114, true);
            // Kept so the request-114 branch can check this index with Prefs.isPending.
            this.pendingIndex = index;
            formScreen.display();
        } else if (requestId == 114 && confirmed == true) {
            if (Prefs.isPending(this.pendingIndex)) {
                FormScreen.showAlert(LocaleStrings.getString(1073), AlertType.CONFIRMATION, this);
            } else {
                FormScreen.showAlert(LocaleStrings.getString(86), AlertType.CONFIRMATION, this);
            }
        } else if (requestId == 110) {
            // A cancelled form or a null value returns to the editor without queuing.
            if (confirmed == true && value != null) {
                PageStore.queue(this.path, value, this, Selector.instance);
            } else {
                Navigator.show(this.editor);
            }
        } else if (requestId == 667) {
            // Confirmed delete-all forgets the contact in the menu screen and closes this screen.
            if (confirmed == true) {
                current = null;
                super.app.menuScreen.forgetContact(this.path);
                MobileClient.controller.dispatch(this.args);
            } else {
                Navigator.show(this.editor);
            }
        } else if (requestId == 120) {
            if (confirmed == true) {
                if (Prefs.getInt((short)106) == 2) {
                    try {
                        Integer.parseInt(this.path);
                        ContactScreen contactScreen = new ContactScreen(super.app, this, (short)ContactScreen.ACTION_ADD, this.path, this.name, null);

                        contactScreen.display();
                    } catch (Exception e) {
                    }
                } else {
                    ContactScreen contactScreen = new ContactScreen(super.app, this, (short)ContactScreen.ACTION_ADD, this.path, this.name, null);
                    contactScreen.display();
                }
            } else {
                Navigator.show(this.editor);
            }
        } else if (requestId == 122) {
            // Confirmed removal, prompted by removeCommand, forgets the contact and closes this
            // screen.
            if (confirmed == true) {
                current = null;
                super.app.menuScreen.forgetContact(this.path);
                MobileClient.controller.dispatch(this.args);
            } else {
                Navigator.show(this.editor);
            }
        }

    }

    public final Command[] getCommands(Selectable item, Menu container) {
        if (container != this.editor) {
            return new Command[0];
        } else {
            Command itemCommand = null;
            // Item kinds 12, 10 and 11 map to mail, web and call; any other kind gets no item
            // command.
            if (item != null && item.kind != 13) {
                if (item.kind == 12) {
                    itemCommand = this.mailCommand;
                } else if (item.kind == 10) {
                    itemCommand = this.webCommand;
                } else if (item.kind == 11) {
                    itemCommand = this.callCommand;
                }
            }

            boolean contactReadOnly = super.app.session.roster.isReadOnly(this.path);
            boolean online = super.app.session.roster.isOnline(this.path);
            boolean contactEditable = false;
            // Edit and view are withheld only while setting 106 is 3 and the contact is online.
            if (3 == Prefs.getInt((short)106) && online) {
                contactEditable = false;
            } else {
                contactEditable = true;
            }

            if (this.composer != null) {
                this.composer.getText().length();
            }

            boolean disabled = false;
            // Setting 128 at 0 offers enableCommand; any other value offers disableCommand.
            if (Prefs.getInt((short)128) == 0) {
                disabled = true;
            }

            // Thirteen slots in fixed order, with null where a command is hidden or was never
            // created by buildForm.
            return new Command[]{this.readOnly ? null : this.writeCommand, itemCommand, !this.readOnly && !this.pristine ? this.deleteCommand : null, !this.readOnly && !online ? this.attachCommand : null, contactEditable && !this.readOnly && !contactReadOnly ? this.editCommand : null, contactEditable && !this.readOnly && contactReadOnly ? this.viewCommand : null, !this.readOnly && !Prefs.isLocked() ? this.renameCommand : null, !this.readOnly && !Prefs.isLocked() ? this.exportCommand : null, !this.readOnly && !Prefs.isLocked() ? this.removeCommand : null, !this.remote && !this.readOnly && !Prefs.isLocked() ? this.moveCommand : null, !disabled ? null : this.enableCommand, disabled ? null : this.disableCommand, this.readOnly ? null : this.deleteAllCommand};
        }
    }

    public final void display() {
        // While a text box is open it is shown instead of the editor; clearing textScreen is what
        // returns the user to the conversation.
        if (this.textScreen != null) {
            Navigator.show(this.textScreen);
        } else {
            super.display();
        }

    }
}
