/*
 * Lets the user attach an email address to a device contact, or create a new contact for it,
 * through the PIM contact lists. run fills the static entries vector from every contact list that
 * supports email, drops repeats and sorts it by name. show then builds an edit form with a
 * new-contact row and up to ten entries; each row's text holds its index into entries. Picking a
 * row opens a replace-or-keep dialog, and replacing writes the address to the contact whose name
 * matches. The new-contact row opens a name form instead, and both paths end in goBack.
 */
package emailapp.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import emailapp.core.Navigator;
import emailapp.lang.LanguageStrings;
import emailapp.ui2.FormItem;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenListener;
import emailapp.ui2.ScreenManager;
import emailapp.util.MailUtils;

public final class ContactEmailLinker implements ScreenListener, Runnable {
	/**
	 * Form tags are compared with ==, so the tag must be this exact Integer instance and not an
	 * equal value.
	 */
	private static final Integer MODE_NEW = new Integer(1);
	private static final Integer MODE_EDIT = new Integer(2);

	/**
	 * The edit form in use when save or submit was chosen; keepCommand shows it again.
	 */
	private MenuScreen form;

	private ScreenItem searchField;

	private Command saveCommand;
	private Command returnCommand;
	private Command submitCommand;
	private Command exitCommand;
	private Command searchCommand;
	/**
	 * Both dialog commands are created again for each confirmation, and onCommand matches only the
	 * latest instances.
	 */
	private Command replaceCommand;
	private Command keepCommand;

	private String searchText;
	private String email;

	/**
	 * Set only when args[0] is a ScreenController; goBack uses it in preference to args.
	 */
	private ScreenController parent;
	private Object[] args;
	private ScreenItem nameField;

	/**
	 * Static, so every instance and run share one list; sortEntries returns a new Vector, so after
	 * sorting this field points to a different object.
	 */
	private static Vector entries = new Vector();

	/**
	 * Only searchText is changed here: it is trimmed, turned to "" when null, and cleared when it
	 * contains '@'. The result is the starting name on the new-contact form.
	 */
	public final void show(String email, String searchText, Object[] args) {
		if (args[0] instanceof ScreenController) {
			parent = (ScreenController) args[0];
		}
		this.args = args;
		this.email = email;
		this.searchText = (searchText != null) ? searchText.trim() : "";
		// an address is not a usable name suggestion
		this.searchText = (this.searchText.indexOf("@") != -1) ? "" : this.searchText;

		// A local form, separate from the field this.form, which onCommand sets later.
		MenuScreen form = new MenuScreen(this);
		form.setCompact(false);

		saveCommand = new Command(LanguageStrings.getString(163), Command.SCREEN,
				1);
		searchCommand = new Command(LanguageStrings.getString(220),
				Command.SCREEN, 1);
		buildForm(form);
	}

	/**
	 * The new-contact row is added first and its item text is LanguageStrings 144; the save
	 * handler looks for that text to tell this row from entry rows.
	 */
	private void buildForm(MenuScreen form) {
		ScreenItem choice;

		form.setTag(MODE_EDIT);
		searchField = ScreenItem.newTextField(form,
				LanguageStrings.getString(61), "", 8388608,
				25);
		searchField.enabled = false;
		form.appendItem(searchField);

		choice = ScreenItem.newOption(form, new String[] { LanguageStrings.getString(145) },
				new int[] { 1119488 }, new int[] { 2, 0 },
				true, false, (short) 4);
		choice.setText(LanguageStrings.getString(144));
		choice.setChoices(new String[] { LanguageStrings.getString(146) });
		choice.setChoiceFlags(true, false);

		form.appendItem(choice);
		// At most ten entries are shown, so the search can only focus one of these ten rows.
		for (int i = 0, n = Math.min(entries.size(), 10); i < n; ++i) {
			AccountInfo entry = (AccountInfo) entries.elementAt(i);
			choice = ScreenItem.newOption(form,
					new String[] { entry.displayName },
					new int[] { 1120512 }, new int[] { 2, 0 }, true, false,
					(short) 4);
			// the item text holds the index into entries
			choice.setText(String.valueOf(i));
			choice.setChoices(new String[] { entry.address });
			choice.setChoiceFlags(true, false);
			form.appendItem(choice);
		}

		// The back action uses the shared MenuScreen.returnCommand.
		this.returnCommand = MenuScreen.returnCommand;
		form.setBackCommand(returnCommand);
		form.addCommand(searchCommand);
		form.setFocusedItem(searchField);
		Navigator.instance.show(form);
		// choice is the last row appended, which is the new-contact row when entries is empty.
		new BatchLoader(form, choice, entries).start();
	}

	/**
	 * Stores parent and args again because the submit handler calls this after a failed save. The
	 * name field starts with searchText.
	 */
	private void buildNewContactForm(Object[] args) {
		if (args[0] instanceof ScreenController) {
			parent = (ScreenController) args[0];
		}
		this.args = args;

		MenuScreen form = new MenuScreen(this);
		form.setCompact(false);
		form.setTag(MODE_NEW);
		submitCommand = form.createCommand(LanguageStrings.getString(227));
		exitCommand = MenuScreen.cancelCommand;

		form.addCommand(submitCommand);
		form.setBackCommand(exitCommand);
		// The labels are fitted to the screen width minus this margin.
		int margin = MenuScreen.ALIGN_CENTER * 10;
		int max = form.getScreenWidth() - margin;
		nameField = ScreenItem.newTextField(form,
				MenuScreen.fitLabel(LanguageStrings.getString(144), max),
				searchText,
				0, 25);
		form.appendItem(nameField);
		FormItem item = ScreenItem.newText(form,
				MenuScreen.fitLabel("Email: " + email, max),
				false, true);
		form.appendItem(item);
		Navigator.instance.show(form);
	}

	/**
	 * Overwrites the first EMAIL value when one exists and appends one otherwise, then commits. It
	 * returns false when the field is unsupported, the contact is null, or any step throws.
	 */
	private static boolean saveEmail(Contact selectedContact, String email) {
		boolean emailSaved = false;

		try {
			if (isFieldSupported(selectedContact, Contact.EMAIL)) {
				if (selectedContact.countValues(Contact.EMAIL) > 0) {
					selectedContact.setString(Contact.EMAIL, 0,
							Contact.ATTR_NONE, email);
				} else {
					selectedContact.addString(Contact.EMAIL, 0, email);
				}
				selectedContact.commit();
				emailSaved = true;
			}
		} catch (Exception e) {
		}

		return emailSaved;
	}

	/**
	 * Save on an entry row opens a confirm dialog; replace writes the address; keep goes back to
	 * the edit form. Submit creates a new contact; return and exit leave; search moves focus.
	 */
	public final void onCommand(Command cmd, FormItem field, MenuScreen form) {
		FormItem selectedField;
		Contact selectedContact;
		if (cmd == saveCommand || cmd == replaceCommand || cmd == keepCommand) {
			if (cmd == saveCommand || cmd == replaceCommand) {
				this.form = form;
				selectedField = field;
				selectedContact = null;
				AccountInfo selectedEntry = null;
				String confirmText = null;
				int selectedIndex = -1;
				boolean matched = false;

				if (cmd == saveCommand || cmd == replaceCommand) {
					try {
						// The row index is read from the item text; a text that does not parse
						// leaves selectedIndex at -1, so no entry or contact is looked up.
						if (cmd == replaceCommand) {
							// the confirm screen carries the item it was opened for
							selectedField = (ScreenItem) form.getTag();
						}
						selectedIndex = Integer.parseInt(selectedField.getText());
					} catch (Exception e) {
					}

					if (selectedIndex > -1) {
						selectedEntry = (AccountInfo) entries.elementAt(selectedIndex);
						if (selectedEntry != null) {
							// The phone contact is found by display name only, so two contacts
							// with the same name resolve to the first one found.
							selectedContact = findContact(selectedEntry.displayName);
							if (selectedContact != null) {
								matched = true;
							}
						}
					}
				}

				if (cmd == saveCommand) {
					if (selectedField.getText() != null
							&& selectedField.getText().equals(LanguageStrings.getString(144))) {
						buildNewContactForm(args);
						return;
					}

					ScreenItem choiceField;
					if (selectedField instanceof ScreenItem) {
						choiceField = (ScreenItem) selectedField;
					} else {
						choiceField = null;
					}

					if (choiceField != null) {
						String[] params = new String[] { "", "" };
						boolean overwrite = false;
						String[] choices = choiceField.getChoices();
						// A first choice equal to LanguageStrings 148 makes overwrite true. That
						// string swaps the order of the two arguments and picks message 46 instead
						// of 57.
						if (choices != null && choices.length > 0
								&& choices[0].equals(LanguageStrings.getString(148))) {
							overwrite = true;
						}

						if (overwrite) {
							params[0] = email;
							params[1] = choiceField.getValue();
							confirmText =
									LanguageStrings.getFormattedString(46, params);
						} else {
							params[0] = choiceField.getValue();
							params[1] = email;
							confirmText =
									LanguageStrings.getFormattedString(57, params);
						}

						replaceCommand = new Command(LanguageStrings.getString(225), Command.SCREEN, 1);
						keepCommand = new Command(LanguageStrings.getString(214), Command.SCREEN, 1);
						MenuScreen confirm =
								ScreenController.createDialog(confirmText,
										replaceCommand,
										keepCommand, this,
										1114673,
										false, false, false);
						confirm.setTag(field);
						ScreenManager.setCurrent(confirm);
						ScreenManager.serviceRepaints();
						return;
					}
				} else if (cmd == replaceCommand) {
					String error = null;
					if (!matched) {
						if (cmd == saveCommand) {
							error = LanguageStrings.getString(162);
						} else {
							error = LanguageStrings.getString(239);
						}
					}

					boolean saved;
					// When the entry already holds this address, the contact is not written.
					if (selectedEntry != null && selectedEntry.address.equals(email)) {
						saved = true;
					} else {
						saved = saveEmail(selectedContact, email);
					}

					if (!saved) {
						// The notice is shown and painted, then the calling thread sleeps 2.5
						// seconds before goBack.
						MenuScreen previous = ScreenController.createNotice(1114672,
								LanguageStrings.getString(162),
								this, null);
						ScreenManager.setCurrent(previous);
						ScreenManager.serviceRepaints();
						try {
							Thread.sleep(2500);
						} catch (Exception e) {
						}
					} else {
						// Builds a new AccountInfo with the new address, keeping the display name
						// and token, and stores it at the same index.
						selectedEntry = new AccountInfo(selectedEntry.displayName,
								email,
								selectedEntry.token);
						entries.setElementAt(selectedEntry, selectedIndex);
					}

					goBack();
				}
				return;
			} else if (cmd == keepCommand) {
				ScreenManager.setCurrent(this.form);
				return;
			}
		}

		if (cmd == submitCommand) {
			this.form = form;
			String warning = null;
			AccountInfo entry;
			boolean invalid = false;
			// Only the new-contact form carries MODE_NEW, so submit does nothing on other forms.
			if (form.getTag() == MODE_NEW) {
				String contactName = nameField.getValue();
				invalid = MailUtils.isEmpty(contactName) || MailUtils.isEmpty(email);

				if (!invalid) {
					try {
						entry = new AccountInfo(contactName, email, "");
						// An identical name and address pair already in entries skips both the
						// write and the add, and the save still counts as a success.
						if (!containsEntry(entry)) {
							createContact(contactName, email);
							entries.addElement(entry);
							// Re-sorted because the new entry was added at the end.
							entries = sortEntries(entries);
						}
					} catch (PIMException pe) {
						invalid = true;
						warning = LanguageStrings.getString(150);
					}
				} else {
					warning = LanguageStrings.getString(147);
				}

				if (warning != null) {
					MenuScreen errorScreen =
							ScreenController.createNotice(1114672,
									warning,
									this, null);
					ScreenManager.setCurrent(errorScreen);
					ScreenManager.serviceRepaints();
					try {
						Thread.sleep(2500);
					} catch (Exception se) {
					}
				}

				if (!invalid) {
					goBack();
				} else {
					// On failure the form is rebuilt from args, and the name field again starts
					// with searchText rather than what was typed.
					buildNewContactForm(args);
				}
			}
			return;
		} else if (cmd == returnCommand) {
			goBack();
			return;
		} else if (cmd == exitCommand) {
			Navigator.instance.show(args);
			return;
		} else if (cmd == searchCommand) {
			// With the search field focused, search jumps to the first matching row; from any
			// other item it moves focus back to the search field.
			if (field == searchField) {
				FormItem result = findFieldByEmail(form, searchField.getValue());
				if (result != null) {
					form.setFocusedItem(result);
					return;
				}
			} else if (searchField != null) {
				form.setFocusedItem(searchField);
			}
		}
	}

	public final Command[] getCommands(FormItem item, MenuScreen form) {
		Vector cmds = new Vector();
		// The save command is offered only on the edit form and only for items whose command type
		// is not 2.
		if (form.getTag() == MODE_EDIT && item.getCommandType() != 2) {
			cmds.addElement(saveCommand);
		}

		Command[] commands = new Command[cmds.size()];
		cmds.copyInto(commands);
		return commands;
	}

	public final synchronized boolean isSelectable() {
		return true;
	}

	public final void onItemChanged(FormItem item) {
	}

	/**
	 * Keeps the entries whose address is not empty and is not equal to LanguageStrings 148, in
	 * their current order.
	 */
	public static Vector getUniqueEntries() {
		Vector uniqueEntries = new Vector();
		AccountInfo aInfo = null;
		boolean addEntry = false;

		for (int i = 0; i < entries.size(); i++) {
			aInfo = (AccountInfo) entries.elementAt(i);
			addEntry = (!MailUtils.isEmpty(aInfo.address) &&
					!aInfo.address.equals(LanguageStrings.getString(148)));

			if (addEntry && !uniqueEntries.contains(aInfo.address)) {
				uniqueEntries.addElement(aInfo);
			}
		}
		return uniqueEntries;
	}

	/**
	 * Reads the first EMAIL value and trims it; a missing contact, field or value, or any
	 * exception, gives "".
	 */
	private static String readEmail(PIMItem item) {
		String email = "";

		if (item != null) {
			if (isFieldSupported(item, Contact.EMAIL)) {
				if (item.countValues(Contact.EMAIL) > 0) {
					try {
						email = item.getString(Contact.EMAIL, 0);
					} catch (Exception e) {
					}
				}
			}
		}

		return email.trim();
	}

	/**
	 * Uses NAME first, read as a single string or as a string array, and falls back to
	 * FORMATTED_NAME when that gives nothing. Any exception keeps whatever was built so far.
	 */
	private static String readName(PIMItem item) {
		StringBuffer displayName = new StringBuffer();
		try {
			if (item != null) {
				if (isFieldSupported(item, Contact.NAME)) {
					if (item.countValues(Contact.NAME) > 0) {
						if (item.getPIMList().getFieldDataType(Contact.NAME) == PIMItem.STRING) {
							try {
								displayName = new StringBuffer(item.getString(Contact.NAME, 0));
							} catch (Exception e) {
							}
						} else if (item.getPIMList().getFieldDataType(Contact.NAME) == PIMItem.STRING_ARRAY) {
							String values[] = null;
							try {
								values = item.getStringArray(Contact.NAME, 0);
							} catch (Exception e) {
							}
							// Non-null parts are joined with a space only before a part that is
							// non-null and not empty. For {"Ann", null, "Lee"}, index 1 adds no
							// space before null, and index 1 adds one before "Lee", giving "Ann
							// Lee". A literal "null" part counts as empty.
							for (int i = 0; values != null && i < values.length; ++i) {
								if (values[i] != null) {
									values[i] = (values[i].equals("null")) ? "" : values[i];
									displayName.append(values[i]);
								}
								if (i < (values.length - 1)
										&& values[i + 1] != null
										&& !"".equals(values[i + 1])) {
									displayName.append(' ');
								}
							}
						}
					}
				}
				// fall back to the formatted name
				if (MailUtils.isEmpty(displayName.toString())) {
					if (isFieldSupported(item, Contact.FORMATTED_NAME)) {
						if (item.countValues(Contact.FORMATTED_NAME) > 0) {
							displayName = new StringBuffer(item.getString(Contact.FORMATTED_NAME, 0));
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return displayName.toString().trim();
	}

	private static String readPhone(PIMItem item) {
		String phone = "";
		if (item != null) {
			if (isFieldSupported(item, Contact.TEL)) {
				if (item.countValues(Contact.TEL) > 0) {
					try {
						phone = item.getString(Contact.TEL, 0);
					} catch (Exception e) {
					}
				}
			}
		}
		return phone;
	}

	/**
	 * Any exception, or a null item, counts as not supported.
	 */
	private static boolean isFieldSupported(PIMItem item, int field) {
		boolean supported = false;
		try {
			supported = (item != null) && item.getPIMList().isSupportedField(field);
		} catch (Exception e) {
		}
		return supported;
	}

	/**
	 * Opens every contact list read-write and returns the first contact whose trimmed name equals
	 * the trimmed displayName. The list stays open, which commit needs later in saveEmail. It
	 * returns null when no contact matches or any call throws.
	 */
	private static Contact findContact(String displayName) {
		Contact nextContact = null;

		try {
			PIM pimInstance = PIM.getInstance();
			String[] list = pimInstance.listPIMLists(PIM.CONTACT_LIST);
			ContactList phoneList = null;

			for (int i = 0, n = list.length; i < n; ++i) {
				phoneList = (ContactList) pimInstance.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, list[i]);
				if (phoneList != null) {
					Enumeration contacts = phoneList.items();
					String contactNameStr = null;
					while (contacts.hasMoreElements()) {
						nextContact = (Contact) contacts.nextElement();
						readEmail(nextContact);
						contactNameStr = readName(nextContact);
						if (contactNameStr.equals(displayName.trim())) {
							return nextContact;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Follows getParent links from the first item and skips items whose command type is 2. The
	 * match is a case-insensitive prefix match on the trimmed value, so an empty query matches the
	 * first candidate.
	 */
	private static FormItem findFieldByEmail(MenuScreen form, String emailStr) {
		FormItem lastField = form.getFirstItem();
		FormItem selectedField = null;
		String fieldValue = "";
		emailStr = (emailStr != null) ? emailStr.toLowerCase().trim() : "";

		for (; lastField != null; lastField = lastField.getParent()) {
			if ((lastField instanceof ScreenItem) && lastField.getCommandType() != 2) {
				fieldValue = ((ScreenItem) lastField).getValue();
				fieldValue = (fieldValue != null) ? fieldValue.toLowerCase().trim() : "";
				if (fieldValue.startsWith(emailStr)) {
					selectedField = lastField;
					break;
				}
			}
		}

		return selectedField;
	}

	/**
	 * Counts a match only when both the display name and the address are equal, so one contact
	 * with two names gives two entries.
	 */
	private static boolean containsEntry(AccountInfo aInfo) {
		AccountInfo anEntry = null;
		for (int i = 0; i < entries.size(); ++i) {
			anEntry = (AccountInfo) entries.elementAt(i);
			if ((anEntry.displayName != null && anEntry.displayName.equals(aInfo.displayName))
					&& (anEntry.address != null && anEntry.address.equals(aInfo.address))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws PIMException when the list cannot store an address, or supports neither NAME nor
	 * FORMATTED_NAME, or when writing is not permitted (SecurityException). The list is closed in
	 * every case.
	 */
	private static Contact createContact(String name, String email) throws PIMException {
		ContactList phoneList = null;
		Contact newContact = null;

		try {
			PIM pimInstance = PIM.getInstance();
			// Opens the default contact list for writing. When that gives null, nothing is saved
			// and null is returned without an exception.
			phoneList = (ContactList) pimInstance.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
			if (phoneList == null) {
				phoneList = null;
				newContact = null;
			} else {
				newContact = phoneList.createContact();
				if (!phoneList.isSupportedField(Contact.EMAIL)) {
					throw new PIMException("Contact.EMAIL is not supported");
				}
				newContact.addString(Contact.EMAIL,
						0, email);

				if (phoneList.isSupportedField(Contact.NAME)) {
					if (newContact.getPIMList().getFieldDataType(Contact.NAME) ==
							PIMItem.STRING) {
						newContact.addString(Contact.NAME,
								0, name);
					} else if (newContact.getPIMList().getFieldDataType(Contact.NAME) ==
							PIMItem.STRING_ARRAY) {
						// The name array keeps the list's declared size. Only the given-name slot
						// is filled, and only when it is supported and the array has more than one
						// slot; every other slot stays null.
						String[] nameStr = new String[phoneList.stringArraySize(Contact.NAME)];
						if (phoneList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN) && nameStr.length > 1) {
							nameStr[Contact.NAME_GIVEN] = name;
						}
						newContact.addStringArray(Contact.NAME,
								0, nameStr);
					}
				}

				if (phoneList.isSupportedField(Contact.FORMATTED_NAME)) {
					newContact.addString(Contact.FORMATTED_NAME,
							0, name);
				}

				// This check comes after the fields are added, but it throws before commit, so
				// nothing is stored.
				if (!phoneList.isSupportedField(Contact.NAME) && !phoneList.isSupportedField(Contact.FORMATTED_NAME)) {
					throw new PIMException("Contact.NAME or Contact.FORMATTED_NAME is not supported");
				}

				newContact.commit();
			}
		} catch (PIMException pime) {
			throw pime;
		} catch (SecurityException se) {
			throw new PIMException(se.getMessage());
		} finally {
			if (phoneList != null) {
				phoneList.close();
			}
		}

		return newContact;
	}

	/**
	 * Reads only lists whose supported fields include EMAIL. Each contact gives its name, first
	 * email and first phone as a name, address and token entry.
	 */
	public final void run() {
		try {
			PIM pimInstance = PIM.getInstance();
			ContactList phoneList = null;

			try {
				String[] list = pimInstance.listPIMLists(PIM.CONTACT_LIST);
				AccountInfo aInfo = null;
				Contact contact = null;
				Enumeration contacts = null;
				String contactName = null;
				String contactEmail = null;
				String contactPhone = null;
				int count = (list != null) ? list.length : 0;

				for (int i = 0; i < count; ++i) {
					phoneList = (ContactList) pimInstance.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, list[i]);
					if (phoneList != null) {
						Vector supportedFieldVector = new Vector();
						int[] supportedFields = phoneList.getSupportedFields();

						for (int j = 0; j < supportedFields.length; ++j) {
							supportedFieldVector.addElement(new Integer(supportedFields[j]));
						}

						if (supportedFieldVector.contains(new Integer(Contact.EMAIL))) {
							contacts = phoneList.items();
							while (contacts != null && contacts.hasMoreElements()) {
								contact = (Contact) contacts.nextElement();
								contactName = readName(contact);
								contactEmail = readEmail(contact);
								contactPhone = readPhone(contact);
								aInfo = new AccountInfo(contactName, contactEmail, contactPhone);

								if (!containsEntry(aInfo)) {
									// The size is checked before each add, so the vector grows to
									// at most 3001 entries. break leaves only the current list;
									// the next list stops at its first new entry.
									if (entries.size() > 3000) {
										break;
									}
									entries.addElement(aInfo);
								}
							}
						}
					}
				}

				entries = sortEntries(entries);
			} catch (Exception e) {
				entries = new Vector();
				return;
			}
		} catch (Exception e) {
		}
	}

	private static Vector sortEntries(Vector entriesVector) {
		if (entriesVector == null) {
			return entriesVector;
		}

		String[] names = new String[entriesVector.size()];
		for (int i = 0; i < names.length; ++i) {
			names[i] = ((AccountInfo) entriesVector.elementAt(i)).displayName;
		}
		// ranks[i] is read as the index of the entry placed at position i. For names
		// {"Cy","Al","Bo"}, ranks {1,2,0} gives Al, Bo, Cy.
		int[] ranks = MailUtils.sortIndexes(names, true);
		Vector sortedEntries = new Vector(ranks.length);
		for (int i = 0; i < ranks.length; ++i) {
			sortedEntries.addElement(entriesVector.elementAt(ranks[i]));
		}
		return sortedEntries;
	}

	/**
	 * Returns to the parent controller's target list when show or buildNewContactForm found a
	 * controller in args[0], and otherwise shows the stored args.
	 */
	private void goBack() {
		if (parent != null) {
			parent.showListAfterSave(parent.target, true);
		} else {
			Navigator.instance.show(args);
		}
	}
}
