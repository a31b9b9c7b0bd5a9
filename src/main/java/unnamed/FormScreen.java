package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

/**
 * Screen that builds option lists, text and number input forms, message forms
 * and alert forms on a <code>Menu</code>.
 */
public final class FormScreen extends BaseScreen {
	/** Form built by the list, message and alert screens */
	private Menu		form;
	
	private Command		optionsCommand = new Command(LocaleStrings.getString(1067), 
														Command.SCREEN, 30);
	private Command		addCommand;
	private Command		newCommand;
	
	private FormItem	inputField;
	private FormItem	listField;
	
	private boolean		showConfirm = false;
	private int			resultCode = 0;
	private int			mode = 0;
	private String		confirmText;
	
	private boolean		closeOnDone = true;
	private short		prefKey;
	private boolean		required = false;
	private boolean		checkInput = false;

	private Command		okCommand = Menu.okCommand;
	private Command		altCommand;
	private Command		backCommand;
	
	public FormScreen(MainController app, SelectionListener listener) {
		super(app, listener);
		super.defaultCommand = Menu.backCommand;
	}
	
	public final void onClose() {
	}
	
	private void buildTextInput(String title, String label, String text, String btnLabel,
			int constraints, int maxLength, boolean confirm, String confirmMessage, 
			int resultCode, boolean close, String altBtnLabel, short key) {
		this.showConfirm = confirm;
		this.resultCode = resultCode;
		this.mode = 1;
		this.confirmText = confirmMessage;
		this.closeOnDone = close;
		this.prefKey = key;
		if (text == null)
			text = "";
		String text0 = text;
		// A stored preference value replaces the given text. If none is stored, the given text, or
		// "" when null, is used.
		if (prefKey != -1 && (text0 = Prefs.getString(prefKey)) == null)
			text0 = text;
		// The field cannot hold more than maxLength characters, so a longer value is cut. With
		// maxLength 10, a 14-character value keeps its first 10.
		if (text0.length() > maxLength) {
			// value is longer than editable length
			text0 = text0.substring(0, maxLength);
		}
		// Create empty form
		Menu form = new Menu(this);
		// Add label for input field if provided
		if (!AppResources.isBlank(title)) {
			form.append(FormItem.createLabel(form, title));
		}
		// Create input field with the initial value
		inputField = FormItem.createInputItem(form, label, text0, constraints, maxLength);
		form.append(inputField);
		// Focus the input field
		form.setCurrent(inputField);
		// Add default Ok command
		if (!(AppResources.isBlank(btnLabel))) {
			// A blank label keeps the current okCommand, initially Menu.okCommand. A label set by
			// an earlier call on this instance also stays.
			this.okCommand = form.createCommand(btnLabel);
		}
		form.addCommand(this.okCommand);
		// Create alternative command if defined
		if (altBtnLabel != null) {
			this.altCommand = form.createCommand(altBtnLabel);
			form.addCommand(this.altCommand);
		}
		// Set default commands
		form.setDefaultCommand(super.defaultCommand);
		// Setup and activate display
		this.current = form;
	}
	
	/**
	 * Displays a text input UI without the field label.
	 * @param title				title of input screen
	 * @param initialText		optional initial text of input field
	 * @param btnLabel			optional Ok button label
	 * @param constraints		input field constraints
	 * @param maxLength			input field maximum length
	 * @param showConfirmation	whether to show a confirmation dialog
	 * @param confirmLabel		label of confirmation dialog
	 * @param code				screen result code
	 * @param close				whether the screen is closed as result is returned
	 * @param required			whether the text field must not be empty
	 */
	public final void openTextInput(String title, String initialText, String btnLabel,
			int constraints, int maxLength, boolean showConfirmation, String confirmLabel,
			int code, boolean close, boolean required) {
		this.required = required;
		buildTextInput(title, null, initialText, btnLabel, constraints, maxLength, 
						showConfirmation, confirmLabel, code, close, null, (short)-1);
	}
	
	/**
	 * Displays a text input UI with optional label.
	 * @param title				title of input screen
	 * @param fieldLabel		label of input field
	 * @param initialText		optional initial text of input field
	 * @param btnLabel			optional Ok button label
	 * @param constraints		input field constraints
	 * @param maxLength			input field maximum length
	 * @param showConfirmation	whether to show a confirmation dialog
	 * @param confirmLabel		label of confirmation dialog
	 * @param code				screen result code
	 * @param close				whether the screen is closed as result is returned
	 * @param required			whether the text field must not be empty
	 */
	public final void openTextInputWithLabel(String title, String fieldLabel, String initialText, String btnLabel,
			int constraints, int maxLength, boolean showConfirmation, String confirmLabel,
			int code, boolean close, boolean required) {
		this.required = required;
		buildTextInput(title, fieldLabel, initialText, btnLabel, constraints, maxLength, 
						showConfirmation, confirmLabel, code, close, null, (short)-1);
	}
	
	/**
	 * Creates and displays a number input UI with the default field label.
	 * @param code				screen result code
	 * @param title				title of input screen
	 * @param defaultValue		optional initial value of input field
	 */
	public final void openDefaultNumericInput(int code, String title, String defaultValue) {
		openNumericInput(code, title, LocaleStrings.getString(1021), defaultValue, 0);
	}
	
	/**
	 * Creates and displays a number input UI. The input screen only has an Ok command.
	 * @param code				screen result code
	 * @param title				title of input screen
	 * @param fieldLabel		label of input field
	 * @param defaultValue		optional initial value of input field
	 * @param hint				0 for the preferred input mode, 1 for unchecked free text
	 */
	public final void openNumericInput(int code, String title, String fieldLabel, 
														String defaultValue, int hint) {
		// Hint 0 takes the preferred mode from Prefs and checks the input. Hint 1 uses mode 0 with
		// no validity check. Any other hint keeps mode 1 with checking.
		int inputMode = 1;
		this.checkInput = true;
		if (hint == 0) {
			inputMode = Prefs.getDefault(1);
		} else if (hint == 1) {
			inputMode = 0;
			this.checkInput = false;
		}
		this.required = true;
		this.showConfirm = false;
		this.resultCode = code;
		this.mode = 7;
		
		this.confirmText = LocaleStrings.getString(44);
		// The numeric input stays open after reporting its result; the listener must close it.
		this.closeOnDone = false;
		this.prefKey = -1;

		if (defaultValue == null)
			defaultValue = "";
		else if (defaultValue.length() > 50) {
			// Cut to 50 characters to match the maximum field length passed below.
			defaultValue = defaultValue.substring(0, 50);
		}
		
		Menu form = new Menu(this);
		form.append(FormItem.createLabel(form, title));
		inputField = FormItem.createInputItem(form, fieldLabel, defaultValue, inputMode, 50);
		
		form.append(inputField);
		form.setCurrent(inputField);
		
		this.current = form;
		form.addCommand(this.okCommand);
		form.setDefaultCommand(super.defaultCommand);
	}
	
	/**
	 * Builds a choice UI from the given options and values. 
	 * @param title				title of option screen
	 * @param options			options to show in UI
	 * @param values			values associated with options (optional)
	 * @param startIndex		initial selected value
	 * @param showConfirmation	whether to show a confirmation dialog
	 * @param code				screen return code
	 * @param close				whether the screen should be closed as result is returned
	 * @param prefKey			preference key for value (optional)
	 */
	public final void openOptionList(String title, String[] options, int[] values, 
											int startIndex, boolean showConfirmation, int code, 
											boolean close, short prefKey) {
		buildOptionList(title, options, values, startIndex, showConfirmation, 
								code, close, prefKey, false);
	}

	/**
	 * Builds a choice UI from the given options and values.
	 * @param title Title of option screen
	 * @param options Options to show in UI
	 * @param values Values associated with options (optional)
	 * @param startValue Index of initially selected option
	 * @param confirmDone Whether to show a confirmation dialog when selection is done
	 * @param code Screen result code
	 * @param closeDone Whether to close screen at result
	 * @param key Optional preference key
	 * @param unchecked Passed to the created choice items when no values are given
	 */
	public final void buildOptionList(String title, String[] options, int[] values, 
				int startValue, boolean confirmDone, int code, boolean closeDone, short key, boolean unchecked) {
		this.showConfirm = confirmDone;
		this.resultCode  = code;
		this.mode = 0;
		
		this.closeOnDone = closeDone;
		this.startIndex = startValue;
		this.prefKey = key;
		// A stored preference index overrides startValue when a key is given.
		if (this.prefKey != -1)
			this.startIndex  = Prefs.getInt(prefKey);
		
		this.form = new Menu(this);
		form.titled = false;
		form.append(FormItem.createLabel(form, title));
		appendChoiceItems(form, options, values, startIndex, unchecked);
		
		form.setDefaultCommand(super.defaultCommand);
		if (options != null && options.length > 0) {
			form.addCommand(Menu.selectCommand);
			// Only lists opened with result code 111 get the options command. Choosing it changes
			// the code to 113, which keeps the list open after the result.
			if (resultCode == 111) {
				form.addCommand(this.optionsCommand);
			}
		}
		
		this.current = form;
	}

	public final void openLanguageList(String title, boolean confirmDone, int code, boolean closeDone, short key) {
		if (AppResources.names == null)
			AppResources.init();
	
		this.showConfirm = confirmDone;
		this.resultCode  = code;
		this.mode = 9;
		
		this.closeOnDone = closeDone;
		this.prefKey = key;
		if (this.prefKey != -1)
			this.startIndex  = Prefs.getInt(prefKey);
		
		this.form = new Menu(this);
		this.form.titled = false;
		// No item is focused initially.
		this.form.focusIndex = -1;
		this.form.append(FormItem.createLabel(this.form, AppResources.names[0] + " " + AppResources.getValue(0)));

		for (int i = 0; i < AppResources.count; i++) {
			FormItem item = FormItem.createIcon(this.form, 0x60000, null, i,
						AppResources.count, false, true, true);
			// The item value holds the language index as text. handleCommand and buildCommands
			// parse it back.
			item.value = String.valueOf(i);
			item.style = 3;
			item.selectable = true;
			this.form.append(item);
		}
		
		this.form.addCommand(Menu.selectCommand);
		this.form.setDefaultCommand(Menu.backCommand);

		this.current = this.form;
	}
	
	/**
	 * Displays a message with ok button.
	 * @param title			screen title
	 * @param message		message to display
	 * @param confirmDone	show a confirmation dialog when leaving screen
	 * @param confirmLabel	confirmation dialog text
	 * @param code			screen result code
	 * @param close			whether to keep or close screen with result
	 */
	public final void openMessageForm(String title, String message, boolean confirmDone, 
								String confirmLabel, int code, boolean close) {
		this.showConfirm = confirmDone;
		this.resultCode  = code;
		this.confirmText = confirmLabel;
		this.closeOnDone = close;
		
		this.mode = 2;
		
		// The close command replaces the default command for the rest of this instance's life, so
		// choosing it reports select=false.
		super.defaultCommand = Menu.closeCommand;
		this.form = createTextForm(title, message, super.defaultCommand, this);

		this.okCommand = Menu.okCommand;
		this.form.addCommand(this.okCommand);
		this.current = this.form;
	}
	
	/**
	 * Builds an alert form.
	 * @param title			optional alert title
	 * @param text			optional alert text
	 * @param itemType		type of an additional item, or -1 for none
	 * @param alertType		alert type
	 * @param time			alert timeout, or -2 for none
	 * @param listener		listener of the alert
	 */
	public final void showAlertForm(String title, String text, int itemType, AlertType alertType, 
								int time, SelectionListener listener) {
		this.mode = 8;
		this.form = new Menu(this);
		if (title != null) {
			this.form.append(FormItem.createLabel(this.form, title));
		}
		if (itemType != -1) {
			this.form.append(FormItem.createItem(this.form, itemType, "", true));
		}
		if (text != null) {
			this.form.append(FormItem.createTexts(this.form, text, false, false, -1, false, false));
		}
		if (alertType == AlertType.ERROR) {
			this.form.addCommand(Menu.okCommand);
		}
		// A timeout is set unless time is -2, or the alert is an error and the preferences keep
		// error alerts. Such alerts stay until their Ok command is chosen.
		if (time != -2 && (!Prefs.keepErrorAlerts() || alertType != AlertType.ERROR)) {
			this.form.setTimeout(time);
		}
		// The listener given here replaces the one from the constructor; it receives onFinish when
		// the alert is dismissed.
		this.listener = listener;
		this.current = this.form;
	}
	
	/**
	 * Callback handler for command selection.
	 * @param cmd			command to handle
	 * @param item			current item
	 * @param currentForm	form that is currently displayed
	 */
	public final void handleCommand(Command cmd, Selectable item, Menu currentForm) {
		app.resetIdle();
		try {
			// The language list reports to this screen with code 112, and onResult appends the
			// chosen label to the input field.
			if (cmd == this.newCommand) {
				FormScreen screen = new FormScreen(this.app, this);
				screen.openLanguageList(LocaleStrings.getString(1043), 
					false, 112, true, (short)-1);
				screen.onFinish();
			} else if (cmd == this.addCommand) {
				String [] options = new String[] {
					LocaleStrings.getString(58), 
					LocaleStrings.getString(59), 
					LocaleStrings.getString(60), 
					LocaleStrings.getString(61),
					LocaleStrings.getString(62), 
					LocaleStrings.getString(63),
					LocaleStrings.getString(64), 
					LocaleStrings.getString(65),
					LocaleStrings.getString(66),
					LocaleStrings.getString(67)
				};
				FormScreen screen = new FormScreen(this.app, this);
				// The option list reports to this screen with code 111, and onResult appends the
				// chosen option text to the input field.
				screen.openOptionList(LocaleStrings.getString(1045), 
					options, null, 0, false, 111, true, (short)-1);
				screen.onFinish();
			} else if (cmd == super.defaultCommand || cmd == this.backCommand) {
				this.listener.onResult(null, 0, this.resultCode, false);
				if (this.closeOnDone)
					this.listener.onFinish();
			} else {
				if (this.mode == 0 || this.mode == 9) {
					if (cmd == List.SELECT_COMMAND || cmd == Menu.selectCommand || 
								cmd == this.optionsCommand || cmd == this.cancelCommand) {
						this.app.onResume();
						
						// The cast requires every selectable item in list and language modes to be
						// a FormItem whose value is a decimal string. A failed cast or parse is
						// caught below and closes the screen.
						FormItem selected = (FormItem) this.form.focused;
						String text = selected.getText();
						// The reported status is the option's position, because appendChoiceItems
						// overwrites each item's value with its index, even when a values array is
						// given.
						int value = Integer.parseInt(selected.value);
						
						if (cmd == this.optionsCommand) {
							this.resultCode = 113;
						}
						// With a preference key, the value is stored and the listener gets no
						// onResult. It still gets onFinish or the confirmation alert.
						if (this.prefKey != -1) {
							Prefs.setInt(this.prefKey, value);	
						} else {
							this.listener.onResult(text, value, this.resultCode, true);
						}
						// The confirmation alert is given the listener, so closing the alert is
						// what calls onFinish. This branch and the closeOnDone branch never both
						// run.
						if (this.showConfirm) {
							showAlert(text, AlertType.CONFIRMATION, this.listener);
						} else if (this.closeOnDone && this.resultCode != 113)
							this.listener.onFinish();
					}
				} else if (this.mode == 1 || this.mode == 4 || this.mode == 7) {
					if (cmd == this.okCommand || cmd == altCommand) {
						this.app.onResume();
						// The text is trimmed before the length and required checks, so a field of
						// only spaces counts as empty. Empty required input or too-long input
						// leaves the screen open without a message.
						String text = this.inputField.getText().trim();
						int maxLen = this.inputField.maxSize;
						if (!this.checkInput || Prefs.isValid(text)) {
							if (text.length() <= maxLen && (!this.required || text.length() != 0)) {
								if (this.prefKey != -1) {

									if (this.prefKey == 103 && !text.toLowerCase().startsWith("http://")) {
										text = "http://" + text;
									}
									Prefs.setString(this.prefKey, text);
								} else if (cmd == this.okCommand) {
									// Status tells the listener which button was used: 0 for the
									// Ok command, 1 for the alternative command.
									this.listener.onResult(text, 0, this.resultCode, true);
								} else {
									this.listener.onResult(text, 1, this.resultCode, true);
								}
								if (this.showConfirm) {
									showAlert(this.confirmText, AlertType.CONFIRMATION, this.listener);
								} else if (this.closeOnDone)
									this.listener.onFinish();
							}
						} else {
							 // This screen is the alert's listener, so dismissing the error alert
							 // calls this screen's onFinish.
							 showAlert(LocaleStrings.getString(1009), 
									 							AlertType.ERROR, this);
						}
					}
				} else if (this.mode == 2) {
					if (cmd == this.okCommand || cmd == List.SELECT_COMMAND) {
						this.app.onResume();
						this.listener.onResult(null, 0, this.resultCode, true);
						if (this.showConfirm)
							showAlert(this.confirmText, AlertType.CONFIRMATION, this.listener);
						else if (this.closeOnDone)
							this.listener.onFinish();
					}
				} else if (this.mode == 5) {
					if (cmd == this.okCommand) {
						this.app.onResume();
						int result = 0;
						// Result is 1 when any entry is selected, otherwise 0.
						if (this.listField.getSelectedIndex() >= 0)
							result = 1;
						this.listener.onResult(null, result, this.resultCode, true);
						if (this.showConfirm)
							showAlert(this.confirmText, AlertType.CONFIRMATION, this.listener);
						else if (this.closeOnDone)
							this.listener.onFinish();
					}
				} else if (this.mode == 8) {
					// Any command on an alert form finishes it, whether it is the Ok command or
					// one produced by the timeout.
					this.listener.onFinish();
			    }
			}
		} catch (Throwable t) {
			this.onFinish();
		}
	}
	
	/**
	 * Builds the commands for the current item. In the language list, the
	 * label of the selected language is inserted at the top of the form.
	 * @param item			current item
	 * @param form			current form
	 */
	public final Command[] getCommands(Selectable item, Menu form) {
		if (this.mode == 9) {
			if (item != null && item.type == 6) {
				int index = Integer.parseInt(item.value);
				
				// The label is inserted at position 1, directly below the title label added in
				// openLanguageList, in place of the one an earlier focus inserted there.
				if (this.form.item(1).type != 6)
					this.form.remove(this.form.item(1));
				this.form.insert(1, FormItem.createLabel(this.form, AppResources.names[index] 
				                              + " " + AppResources.getValue(index)));
			}
		}
		return super.getCommands(item, form);
	}
	
	// static helper methods
	
	public static final Menu createTextForm(String header, String text, Command defaultCommand, ActionHandler handler) {
		Menu form = new Menu(handler);
		form.append(FormItem.createLabel(form, header));
		FormItem [] items = FormItem.createTexts(form, text, false, true, -1, false, false);
		if (items != null)
			form.append(items);
		if (defaultCommand != null)
			form.setDefaultCommand(defaultCommand);
		return form;
	}
	
	public static final Menu createLabeledForm(String title, String label, Command defaultCommand, ActionHandler handler) {
		Menu form = new Menu(handler);
		fillWaitForm(form, title, label, defaultCommand);
		return form;
	}
	
	public static final FormItem fillWaitForm(Menu form, String title, String label, Command defaultCommand) {
		form.clear();
		form.append(FormItem.createLabel(form, title));
		Prefs.getInt((short)106);
		
		if (!Prefs.isLoaded()) {
			Prefs.load();
		}
		Prefs.isLoaded();
		
		FormItem item = FormItem.createItem(form, 0x10000, "", false);
		form.append(item);
		if (label != null)
			form.append(FormItem.createTexts(form, label, false, false, -1, false, false));
		if (defaultCommand != null)
			form.setDefaultCommand(defaultCommand);
		return item;
	}
	
	public static final Menu createDualCommandForm(String header, String text, 
								Command cmd1, Command cmd2, ActionHandler handler) {
		Menu form = new Menu(handler);
		form.append(FormItem.createLabel(form, header));
		if (text != null)
			form.append(FormItem.createTexts(form, text, false, false, -1, false, false));
		form.addCommand(cmd1);
		form.setDefaultCommand(cmd2);
		return form;
	}

	public static final Selectable createNumberField(Menu form, String fieldLabel, String defaultValue) {
		int inputMode = Prefs.getDefault(1);

		if (defaultValue == null)
			defaultValue = "";
		else if (defaultValue.length() > 50) {
			defaultValue = defaultValue.substring(0, 50);
		}
		
		return FormItem.createInputItem(form, fieldLabel, defaultValue, inputMode, 50);
	}
	
	public static final Menu createCommandForm(String header, String text, 
											Command defaultCommand, ActionHandler handler) {
		Menu form = new Menu(handler);
		form.append(FormItem.createLabel(form, header));
		if (text != null)
			form.append(FormItem.createTexts(form, text, false, false, -1, false, false));
		form.addCommand(defaultCommand);
		return form;
	}
	
	/**
	 * Shows a message alert with a timeout of 1500.
	 * @param message
	 * @param mode
	 */
	public static final void showAlert(String message, AlertType mode, SelectionListener listener) {
		// The timeout is 1500, passed to Menu.setTimeout.
		showTimedMessage(null, message, mode, 1500, listener);
	}
	
	public static final void showTimedMessage(
					String title, String text, AlertType alertType, 
					int time, SelectionListener listener) {
		// A fresh FormScreen is built for each alert and shown at once through Navigator.
		FormScreen alertForm = new FormScreen(MainController.instance, listener);
		alertForm.showAlertForm(title, text, -1, alertType, time, listener);
		Navigator.show(alertForm.getScreen());
	}
	
	public static final Menu createChoiceForm(String title, String [] options, 
							Command selectCommand, ActionHandler handler) {
		return createValueChoiceForm(title, options, null, selectCommand, handler);
	}
	
	public static final Menu createValueChoiceForm(String title, String [] options, int [] values, 
			Command selectCommand, ActionHandler handler) {
		Menu form = new Menu(handler);
		form.append(FormItem.createLabel(form, title));
		appendChoices(form, options, values, 0);
		form.setDefaultCommand(selectCommand);
		return form;
	}
	
	private static void appendChoices(Menu form, String [] options, int [] values, int activeOption) {
		appendChoiceItems(form, options, values, activeOption, false);
	}
	
	private static void appendChoiceItems(Menu form, String [] options, 
									int [] values, int activeOption, boolean unchecked) {
		if (options == null)
			return;
		// An empty array shows a note instead of choices; null adds nothing.
		if (options.length == 0) {
			form.append(FormItem.createNote(form, LocaleStrings.getString(56)));
			return;
		}
		for (int i = 0; i < options.length; i++) {
			Selectable item = null;
			
			// values must be at least as long as options, or the lookup throws.
			if (values != null)
				item = FormItem.createChoiceItem(form, options[i], values[i]);
			else
				item = FormItem.createChoiceItem(form, options[i], unchecked);
			item.value = String.valueOf(i);
			form.append(item);
			// If activeOption is outside the option range, no item gets focus here.
			if (activeOption == i)
				form.setCurrent(item);
		}
	}
	
	public static final String truncateText(String message, int width, int offset) {
		Font font = Prefs.getFont();
		return Menu.truncate(font, message, width -  offset);
	}
	
	
	public static final String formatLabel(int labelID, String name, int width, Font font) {
		// The offset is the width the label adds around the name. For a 90 px label with a 14 px
		// "%1", the offset is 76, and a width of 200 leaves the name 124 px.
		int offset = font.stringWidth(LocaleStrings.getString(labelID)) - font.stringWidth("%1");
		String content = truncateText(name, width, offset);
		return LocaleStrings.getFormattedString(labelID, new String[] { content });
	}
	
	/**
	 * Callback handler for results of child screens.
	 */
	public final void onResult(String result, int status, int command, boolean select) {
		if (command == 112 && select) {
			String title = null;
		
			// Status 0 maps to the first label; status n maps through labelIndices[n-1]. An index
			// outside labels leaves title null, and the field as it is.
			if (status == 0) {
				title = " " + AppResources.labels[0];
			} else if ( status - 1 < AppResources.labelIndices.length) {
				try {
					title = " " + AppResources.labels[AppResources.labelIndices[status - 1]];
				} catch (ArrayIndexOutOfBoundsException e) {
					// no label for this index
				}
			}
			if (title != null)
				inputField.setText(inputField.getText() + title);
		} else if (command == 111 && select) {
			inputField.setText(inputField.getText() + result);
		}
	}
}
