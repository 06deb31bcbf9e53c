import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/* midlet's main class
 * 
 * handle the user interface */
public class ClientMIDlet extends MIDlet {

	private Strings strings;

	/* request codes handled by save():
	 * 0 for login, fetches the lists
	 * 1 for sending a new note
	 * 2 for getting a note
	 * 3 for sending an edited note */
	short step;

	// set while a note received from the server is edited
	private boolean editing;

	private boolean workerFinished;

	// display to show the screens on
	private Display display;

	// forms:
	// form handling login
	private Form loginForm;
	// form handling the notes
	private Form editForm;
	// form handling additional data on a note
	private Form detailsForm;
	// show an about text - the back command puts back editForm
	private final Form aboutForm;
	// list to choose the account shown beside the user in the title
	private List accountList;
	// list of flags
	private List flagsList;
	// list of categories
	private List categoryList;
	// the menu list
	private List menuList;

	private TextField userField, passwordField, titleField, bodyField, subjectField, nameField, serverField,
			remarkField;

	// two menu commands at the moment
	private Command clearCommand, flagsCommand;

	private DateField dateField;

	// choice list for note types
	private ChoiceGroup typeGroup;
	// choice list for options
	private ChoiceGroup optionsGroup;

	private LoaderScreen loader;

	private SyncWorker worker;

	// the current note record to manipulate by form
	NoteRecord currentRecord;

	private StoreManager store;

	Settings settings;

	public ClientMIDlet() {
		strings = Strings.getInstance();
		clearCommand = new Command(strings.get(Strings.CLEAR), Command.SCREEN, 1);
		aboutForm = new Form(strings.get(Strings.ABOUT));
		flagsCommand = new Command(strings.get(Strings.FLAGS), Command.SCREEN, 3);
		workerFinished = false;
		editing = false;
		display = Display.getDisplay(this);
		store = new StoreManager();
		settings = new Settings(store);
		listener = new CommandHandler();
	}

	// things to do at MIDlet start
	public final void startApp() {
		// A store that cannot be opened is created anew, so a first start runs with empty stored
		// data.
		try {
			store.openStore();
		} catch (RecordStoreException e) {
			store.resetStore();
		}
		settings.setVersion(getAppProperty("MIDlet-Version"));
		// While logged in, the lists are built from the stored data before the edit form, because
		// buildEditForm, buildFlagsList and fillEditForm all read settings and lists that must
		// already exist.
		if (store.isAutoLogin()) {// data from an earlier session is stored
			// restore the data from the store -- allow users to re-read notes
			// without logging
			settings.setUser(store.getUserName());
			settings.setPassword(store.getPassword());
			settings.setSelectedAccount(store.getUserName());
			settings.setAccounts(store.getCommunities());
			settings.setFlagNames(store.getFriends());
			settings.setFlagValues(store.getFlagValues());
			settings.setCategories(store.getMoods());
			settings.setLoggedIn(true);
			buildAccountList();
			buildFlagsList();
			buildCategoryList();
			buildDetailsForm();
		}
		// The worker is started on every start, so it needs the display and settings already set
		// up.
		worker = new SyncWorker(this);
		worker.start();// start the send/receive thread
		buildLoginForm();// show the login form
		buildEditForm();
		buildMenu();
		buildAboutForm();
		// After a login has been stored, the login form is skipped.
		display.setCurrent(settings.isLoggedIn() ? editForm : loginForm);
	}

	// pause the thread when the MIDlet is stopped by manager
	public final void pauseApp() {
		autoSave();// the user did not explicitly choose a command
		store.closeStore();
		// The store is closed before the worker pauses, so the worker must not use the store while
		// paused.
		worker.pauseWork();
		notifyPaused();
	}

	// clean up before shutting down
	public final void destroyApp(boolean unconditional) {
		autoSave();// the user did not explicitly choose a command
		store.closeStore();
	}

	// clean up and exit
	public final void exit() {
		destroyApp(false);
		notifyDestroyed();
	}

	// show an error screen with an OK button, this will return to the original
	// screen
	public final void showError(String msg, Displayable next) {
		Alert alert = new Alert(strings.get(Strings.ERROR), msg, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, next);
	}

	// show an info screen with an OK button, this will return to the original
	// screen
	public final void showInfo(String msg, Displayable next) {
		Alert alert = new Alert(strings.get(Strings.INFO), msg, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, next);
	}

	// handle action to save a note or get a note from server - the calling
	// method sets the step code for getting it right
	public final void save() throws SaveException {
		// turn off the modification marker
		editing = false;
		// The step is set by the command handler just before the request is started, and this
		// method is then called after the worker completes. Its value decides which reply gets
		// applied.
		if (step == 0) {// store the fetched lists
			settings.applyReceivedData();
			loader.wake();
			buildAccountList();
			buildFlagsList();
			buildCategoryList();
			buildEditForm();
			buildDetailsForm();
			// store the user data to store
			store.setAutoLogin(true);
			store.setCommunities(settings.getAccounts());
			store.setFriends(settings.getFlagNames());
			store.setMoods(settings.getCategories());
			store.setFlagValues(settings.getFlagValues());
			editing = false;
			showInfo(strings.get(Strings.LOGGED_IN), editForm);
		} else if (step == 1)// the new note was sent, empty the editor
		{
			settings.applySentRecord(currentRecord, false);
			loader.wake();
			buildEditForm();// clear the form
			buildDetailsForm();
			editing = false;
			showInfo(strings.get(Strings.NOTE_SENT), editForm);
		} else if (step == 2) {// store the just received record and
								// edit it
			currentRecord = new NoteRecord(new Date());
			// A fresh record is filled from the received data; the -1 is passed through to
			// readReceivedRecord as it stands.
			settings.readReceivedRecord(currentRecord, -1);
			loader.wake();
			// A received note that is too long for the fields leaves the form unchanged and
			// editing stays off, so a later send is treated as a new note (step 1).
			if (fillEditForm()) {
				editing = true;
				updateTitle();
				display.setCurrent(editForm);
				// allow to clear only if the note was received
				editForm.addCommand(clearCommand);
			} else {
				showError(strings.get(Strings.NOTE_TOO_LONG), editForm);
			}
		} else if (step == 3)
		// an edited note was sent, it may have been emptied
		{
			// This check has to come before applySentRecord, because the form is rebuilt
			// afterwards and the record may not stay the same; it tells an emptied note apart from
			// an updated one.
			boolean emptied = "".equals(currentRecord.getBody());
			settings.applySentRecord(currentRecord, true);
			loader.wake();

			buildEditForm();// clear the form
			buildDetailsForm();
			
			editing = false;
			updateTitle();
			editForm.removeCommand(clearCommand);
			showInfo(strings.get(emptied ? Strings.NOTE_EMPTIED : Strings.NOTE_UPDATED), editForm);
		}
	}

	// set when the worker has finished its request
	public final void setWorkerFinished(boolean b) {
		workerFinished = b;
	}

	// on pause, exit or sign out -- save unfinished input to the store
	private void autoSave() {
		// only if there was input, in the edit form or in its menu
		if (display.getCurrent() == editForm || display.getCurrent() == menuList) {
			if (!"".equals(bodyField.getString()) || !"".equals(titleField.getString())) {
				collectRecord();
				store.saveRecord(currentRecord);
				// The pending mark makes the next buildEditForm fill the fields from the saved
				// record and then clear the mark, so the record is restored only once.
				store.setRecordPending(true);
			}
		}
	}

	// form to handle the login/password
	private void buildLoginForm() {
		loginForm = new Form(strings.get(Strings.LOGIN));
		userField = new TextField(strings.get(Strings.USER), settings.getUser(), 32, TextField.ANY);
		passwordField = new TextField(strings.get(Strings.PASSWORD), settings.getPassword(), 32, TextField.PASSWORD);
		serverField = new TextField(strings.get(Strings.SERVER), store.getServerUrl(), 256, TextField.URL);
		loginForm.append(userField);
		loginForm.append(passwordField);
		loginForm.append(serverField);
		userField.setString(store.getUserName());
		passwordField.setString(store.getPassword());
		loginForm.addCommand(new Command(strings.get(Strings.EXIT), Command.EXIT, 3));
		loginForm.addCommand(new Command(strings.get(Strings.LOGIN), Command.SCREEN, 1));
		loginForm.addCommand(new Command(strings.get(Strings.OFFLINE), Command.SCREEN, 2));
		loginForm.setCommandListener(listener);
		loginForm.setItemStateListener(listener);
	}

	// form to handle the editing
	private void buildEditForm() {
		// Every rebuild starts a new record dated now; any reference to the old form and its
		// fields is lost.
		currentRecord = new NoteRecord(new Date());
		editForm = new Form("");
		titleField = new TextField(strings.get(Strings.TITLE), null, 1024, TextField.ANY);
		bodyField = new TextField(strings.get(Strings.BODY), null, 4096, TextField.ANY);
		subjectField = new TextField(strings.get(Strings.SUBJECT), null, 256, TextField.ANY);
		remarkField = new TextField(strings.get(Strings.REMARK), null, 256, TextField.ANY);
		editForm.append(titleField);
		editForm.append(bodyField);
		editForm.append(subjectField);

		// restore the last unfinished form
		if (store.isRecordPending()) {
			titleField.setString(store.getSavedRecord().getTitle());
			bodyField.setString(store.getSavedRecord().getBody());
			subjectField.setString(store.getSavedRecord().getSubject());
			remarkField.setString(store.getSavedRecord().getRemark());
			store.setRecordPending(false);
		}

		editForm.addCommand(new Command(strings.get(Strings.NEW_NOTE), Command.SCREEN, 8));
		editForm.addCommand(new Command(strings.get(Strings.ABOUT), Command.HELP, 9));
		editForm.addCommand(new Command(strings.get(Strings.EXIT), Command.EXIT, 10));

		if (settings.isLoggedIn()) {
			String[] types;
			// the fourth type is offered only if there are flags
			if (settings.getFlagNames().length > 0) {
				types = new String[] { strings.get(Strings.TYPE_PUBLIC), strings.get(Strings.TYPE_FRIENDS),
						strings.get(Strings.TYPE_PRIVATE), strings.get(Strings.TYPE_FLAGS) };
			} else {
				types = new String[] { strings.get(Strings.TYPE_PUBLIC), strings.get(Strings.TYPE_FRIENDS),
						strings.get(Strings.TYPE_PRIVATE) };
			}
			typeGroup = new ChoiceGroup(strings.get(Strings.TYPE), Choice.EXCLUSIVE, types, null);
			editForm.append(typeGroup);

			// A stored flags type falls back to the last type when there are no flags now.
			typeGroup.setSelectedIndex(Math.min(store.getPrivacyLevel(), typeGroup.size() - 1), true);
			// The size check keeps the flags command off when there are only three types.
			if (typeGroup.size() > 3 && typeGroup.getSelectedIndex() == 3) {
				editForm.addCommand(flagsCommand);
			}

			editForm.addCommand(new Command(strings.get(Strings.SEND), Command.SCREEN, 1));
			editForm.addCommand(new Command(strings.get(Strings.CATEGORY), Command.SCREEN, 2));
			editForm.addCommand(new Command(strings.get(Strings.ACCOUNT), Command.SCREEN, 4));
			editForm.addCommand(new Command(strings.get(Strings.DETAILS), Command.SCREEN, 5));
			editForm.addCommand(new Command(strings.get(Strings.MENU), Command.SCREEN, 7));
			updateTitle();
		} else {
			editForm.addCommand(new Command(strings.get(Strings.SAVE_LOCAL), Command.SCREEN, 4));
			editForm.addCommand(new Command(strings.get(Strings.RESTORE_LOCAL), Command.SCREEN, 5));
			editForm.addCommand(new Command(strings.get(Strings.LOGIN), Command.SCREEN, 6));

			editForm.setTitle(strings.get(Strings.OFFLINE_TITLE));
		}
		// The remark field is appended after the type group so it comes last on the form.
		editForm.append(remarkField);// place remark at end of list
		editForm.setCommandListener(listener);
		editForm.setItemStateListener(listener);
	}

	// form for additional data
	private void buildDetailsForm() {
		detailsForm = new Form(strings.get(Strings.DETAILS));
		String[] options = { strings.get(Strings.OPTION_NO_COMMENTS), strings.get(Strings.OPTION_NO_EMAIL),
				strings.get(Strings.OPTION_BACKDATED) };
		dateField = new DateField(strings.get(Strings.DATE), DateField.DATE_TIME);
		optionsGroup = new ChoiceGroup(strings.get(Strings.OPTIONS), Choice.MULTIPLE, options, null);
		nameField = new TextField(strings.get(Strings.NAME), store.getProfile().getName(), 256, TextField.ANY);
		detailsForm.append(dateField);
		detailsForm.append(optionsGroup);
		detailsForm.append(nameField);
		detailsForm.addCommand(new Command(strings.get(Strings.BACK), Command.BACK, 1));
		detailsForm.setCommandListener(listener);
		detailsForm.setItemStateListener(listener);

		// set the initial values
		dateField.setDate(new Date());
		boolean[] bits = { false, false, false };
		// Only bit 2 is read back from the stored options; the first two checkboxes always start
		// unchecked here. The matching loop in the details-form handler writes only bit 2 as well.
		for (int i = 2; i < 3; i++) {
			bits[i] = ((store.getOptions() & (1 << i)) == (1 << i));
		}
		optionsGroup.setSelectedFlags(bits);
	}

	// form for display of the about text
	private void buildAboutForm() {
		// the form is kept from an earlier start, so it is filled only once
		if (aboutForm.size() > 0) {
			return;
		}
		aboutForm.append(strings.get(Strings.ABOUT_TEXT));
		aboutForm.addCommand(new Command(strings.get(Strings.BACK), Command.BACK, 1));
		aboutForm.setCommandListener(listener);
	}

	// menu for edit options
	private void buildMenu() {
		menuList = new List(strings.get(Strings.MENU), Choice.IMPLICIT);
		menuList.addCommand(new Command(strings.get(Strings.BACK), Command.BACK, 1));
		// logged in user
		if (settings.isLoggedIn()) {
			menuList.append(strings.get(Strings.GET_NOTE), null);
		}
		menuList.append(strings.get(Strings.SAVE_LOCAL), null);
		menuList.append(strings.get(Strings.RESTORE_LOCAL), null);
		if (settings.isLoggedIn()) {
			menuList.append(strings.get(Strings.LOGOUT), null);
		}
		menuList.setCommandListener(listener);
	}

	// accounts
	private void buildAccountList() {
		accountList = new List(strings.get(Strings.ACCOUNT), Choice.EXCLUSIVE, settings.getAccounts(), null);
		accountList.addCommand(new Command(strings.get(Strings.BACK), Command.BACK, 1));
		accountList.setCommandListener(listener);
	}

	// flags
	private void buildFlagsList() {
		flagsList = new List(strings.get(Strings.FLAGS), Choice.MULTIPLE, settings.getFlagNames(), null);
		flagsList.addCommand(new Command(strings.get(Strings.BACK), Command.BACK, 1));
		flagsList.setCommandListener(listener);
		setFlagSelection(store.getFlags());
	}

	// categories
	private void buildCategoryList() {
		categoryList = new List(strings.get(Strings.CATEGORY), Choice.EXCLUSIVE, settings.getCategories(), null);
		// a stored index beyond a shorter list of a new login falls back to the first entry
		categoryList.setSelectedIndex(store.getCategoryIndex() < categoryList.size() ? store.getCategoryIndex() : 0, true);
		categoryList.addCommand(new Command(strings.get(Strings.BACK), Command.BACK, 1));
		categoryList.setCommandListener(listener);
	}

	// this waiting screen is shown during request is sent to server
	private void startLoader(String command) {
		loader = new LoaderScreen(this, command);
		loader.setCommandListener(listener);
		new Thread(loader).start();
	}

	// add a star to editForm titles when marker is on
	private void updateTitle() {
		String star = (editing ? "* " : "");
		// When the chosen account is the user itself, only the user name is shown; otherwise the
		// title is "user/account", with a leading "* " while a received note is being edited.
		if (settings.getSelectedAccount().equals(settings.getUser())) {
			editForm.setTitle(star + settings.getUser());
		} else {
			editForm.setTitle(star + settings.getUser() + "/" + settings.getSelectedAccount());
		}
	}

	// build the flags code from the checked flag items
	private int collectFlags() {
		int flags = 1;

		// The first three types always send the plain open flag, whatever is checked in the flags
		// list.
		if (typeGroup.getSelectedIndex() < 3) {
			return flags;// this flag replaces all others
		}

		for (int i = 0; i < flagsList.size(); i++) {
			if (flagsList.isSelected(i)) {
				// Each chosen flag is shifted one place up, because bit 0 is held by the open
				// flag. A flagBit of 2 sets bit 3 (value 8).
				flags |= (1 << (settings.flagBit(i) + 1));
			}
		}
		// clear open flag if something was selected
		if ((flags ^ 1) > 0) {
			flags ^= 1;
		}

		return flags;
	}

	// forget the login in the store
	public final void closeStore() {
		store.setAutoLogin(false);
	}

	// get the record data from the editors
	private void collectRecord() {
		// the date field exists only once the details form was built
		if (dateField != null) {
			currentRecord.setDate(dateField.getDate());
		}
		currentRecord.setTitle(titleField.getString());
		currentRecord.setBody(bodyField.getString());
		currentRecord.setSubject(subjectField.getString());
		currentRecord.setRemark(remarkField.getString());
	}

	// restore record data by filling the form values
	private boolean fillEditForm() {
		// refuse texts longer than the fields allow
		if (currentRecord.getTitle() != null && currentRecord.getTitle().length() > titleField.getMaxSize()) {
			return false;
		}
		if (currentRecord.getBody() != null && currentRecord.getBody().length() > bodyField.getMaxSize()) {
			return false;
		}

		titleField.setString(currentRecord.getTitle());
		bodyField.setString(currentRecord.getBody());
		subjectField.setString(currentRecord.getSubject());
		remarkField.setString(currentRecord.getRemark());

		// these are only shown to logged in users
		if (settings.isLoggedIn()) {
			dateField.setDate(currentRecord.getDate());
			// set the new selection state
			for (int i = 0; i < typeGroup.size(); i++) {
				if (typeGroup.getString(i).equals(currentRecord.getType())) {
					typeGroup.setSelectedIndex(i, true);
				}
			}
			// restore categories
			for (int j = 0; j < categoryList.size(); j++) {
				if (categoryList.getString(j).equals(currentRecord.getCategory())) {
					categoryList.setSelectedIndex(j, true);
				}
			}
			// restore the flags
			setFlagSelection(currentRecord.getFlags());

			// The option checkboxes are set here, but nothing in this method saves them to the
			// store.
			optionsGroup.setSelectedIndex(0, currentRecord.isNoComments());
			optionsGroup.setSelectedIndex(2, currentRecord.isBackdated());
			optionsGroup.setSelectedIndex(1, currentRecord.isNoEmail());
		}

		return true;
	}

	// restore previous choices from stored flags
	private void setFlagSelection(int flags) {
		// drop the open flag
		flags = (flags >> 1);
		// The array is sized from the flag names, so a stored code with bits beyond that count is
		// ignored.
		boolean[] bits = new boolean[settings.getFlagNames().length];
		for (int i = 0; i < bits.length; i++) {
			bits[i] = ((flags & (1 << settings.flagBit(i))) != 0);
		}
		flagsList.setSelectedFlags(bits);
	}

	public CommandHandler listener;

	final class CommandHandler implements CommandListener, ItemStateListener {
		private final ClientMIDlet midlet;

		CommandHandler() {
			midlet = ClientMIDlet.this;
		}

		public final void commandAction(Command c, Displayable d) {
			// Exit does not return, so the checks below still run on the same displayable.
			if (c.getCommandType() == Command.EXIT) {
				midlet.exit();
			}
			// enter a username/password pair
			if (d.equals(midlet.loginForm)) {
				// log in
				if (c.getLabel().equals(midlet.strings.get(Strings.LOGIN))) {
					midlet.step = 0;
					midlet.settings.setUser(midlet.userField.getString());
					midlet.settings.setPassword(midlet.passwordField.getString());
					// save current input
					midlet.store.setUserName(midlet.userField.getString());
					midlet.store.setPassword(midlet.passwordField.getString());
					midlet.startLoader(midlet.strings.get(Strings.LOGIN));
					midlet.worker.request(midlet.loginForm, midlet.loginForm);
				}
				// give the user a chance to edit offline
				else if (c.getLabel().equals(midlet.strings.get(Strings.OFFLINE))) {
					midlet.buildEditForm();
					midlet.titleField.setString(midlet.store.getSavedRecord().getTitle());
					midlet.bodyField.setString(midlet.store.getSavedRecord().getBody());
					midlet.subjectField.setString(midlet.store.getSavedRecord().getSubject());
					midlet.remarkField.setString(midlet.store.getSavedRecord().getRemark());
					midlet.display.setCurrent(midlet.editForm);
				}
			}
			// fill and edit some note
			else if (d.equals(midlet.editForm)) {
				// initiate transfer of currently edited note
				if (c.getLabel().equals(midlet.strings.get(Strings.SEND))) {
					// A note received from the server (editing on) is sent back as an update (step
					// 3); any other note is sent as new (step 1).
					midlet.step = midlet.editing ? (short) 3 : (short) 1;
					midlet.collectRecord();
					// these fields are only shown to logged in users
					midlet.currentRecord.setType(midlet.typeGroup.getString(midlet.typeGroup.getSelectedIndex()));
					midlet.currentRecord.setName(midlet.store.getProfile().getName());
					midlet.currentRecord.setFlags(midlet.collectFlags());
					midlet.currentRecord.setCategory(midlet.categoryList.getString(midlet.categoryList.getSelectedIndex()));

					// Only the body decides whether a note may be sent; a note with a title and no
					// body is refused.
					if (midlet.bodyField.getString() != null && !"".equals(midlet.bodyField.getString())) {
						midlet.startLoader(midlet.strings.get(Strings.SEND));
						midlet.worker.request(midlet.editForm, midlet.loginForm);
					} else {
						midlet.showError(midlet.strings.get(Strings.EMPTY_BODY), midlet.editForm);
					}
				} else if (c.getLabel().equals(midlet.strings.get(Strings.CLEAR))) {
					// empty the note and send the empty record to server
					midlet.step = 3;
					midlet.currentRecord.setBody("");
					midlet.startLoader(midlet.strings.get(Strings.CLEAR));
					midlet.worker.request(midlet.editForm, midlet.loginForm);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.MENU))) {
					midlet.buildMenu();
					midlet.display.setCurrent(midlet.menuList);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.DETAILS))) {
					midlet.display.setCurrent(midlet.detailsForm);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.LOGIN))) {
					// save the record locally if it has a body
					midlet.collectRecord();
					if (midlet.bodyField.getString() != null && !"".equals(midlet.bodyField.getString())) {
						midlet.store.saveRecord(midlet.currentRecord);
					}
					midlet.display.setCurrent(midlet.loginForm);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.CATEGORY))) {
					// choose a category
					midlet.display.setCurrent(midlet.categoryList);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.FLAGS))) {
					midlet.display.setCurrent(midlet.flagsList);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.ACCOUNT))) {
					midlet.display.setCurrent(midlet.accountList);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.NEW_NOTE))) {
					// clear the form
					midlet.buildEditForm();
					midlet.display.setCurrent(midlet.editForm);
					if (midlet.settings.isLoggedIn()) {
						midlet.editing = false;
						midlet.updateTitle();
					}
				} else if (c.getLabel().equals(midlet.strings.get(Strings.ABOUT))) {
					midlet.display.setCurrent(midlet.aboutForm);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.RESTORE_LOCAL))) {
					// restore the locally saved record
					midlet.currentRecord = midlet.store.getSavedRecord();
					midlet.fillEditForm();
					midlet.display.setCurrent(midlet.editForm);
				} else if (c.getLabel().equals(midlet.strings.get(Strings.SAVE_LOCAL))) {
					// force save current record
					midlet.collectRecord();
					midlet.store.saveRecord(midlet.currentRecord);
					midlet.showInfo(midlet.strings.get(Strings.SAVED_LOCAL), midlet.editForm);
				}
			} else if (d.equals(midlet.loader)) {
				// cancel the request and wait for the worker, then
				// display the next screen
				midlet.settings.cancelRequest();
				// The loader's cancel command blocks the UI thread until the worker reports it has
				// finished, polling every 200 ms; the next screen is read only after that, so it
				// matches the request that was running.
				while (!midlet.workerFinished) {// delay so workerFinished gets set true
					try {
						Thread.yield();
						Thread.sleep(200L);
					} catch (InterruptedException ie) {
					}
				}
				midlet.loader.wake();
				midlet.display.setCurrent(midlet.worker.getNextScreen());
			} else if (d.equals(midlet.accountList)) {
				// handle the list of accounts
				midlet.settings.setSelectedAccount(midlet.accountList.getString(midlet.accountList.getSelectedIndex()));
				midlet.updateTitle();
				midlet.display.setCurrent(midlet.editForm);
			} else if (d.equals(midlet.flagsList)) {
				// store the chosen flags
				midlet.store.setFlags(midlet.collectFlags());
				midlet.display.setCurrent(midlet.editForm);
			} else if (d.equals(midlet.categoryList)) {
				midlet.store.setCategoryIndex(midlet.categoryList.getSelectedIndex());
				midlet.display.setCurrent(midlet.editForm);
			} else if (d.equals(midlet.menuList)) {
				// Items are matched by their shown text, which is the same as the text from the
				// strings table, because the menu is built from those entries.
				if (c.equals(List.SELECT_COMMAND)) {
					String value = midlet.menuList.getString(midlet.menuList.getSelectedIndex());
					if (value.equals(midlet.strings.get(Strings.GET_NOTE))) {
						midlet.step = 2;
						// get one single note from server
						midlet.startLoader(midlet.strings.get(Strings.GET_NOTE));
						midlet.worker.request(midlet.editForm, midlet.loginForm);
					} else if (value.equals(midlet.strings.get(Strings.SAVE_LOCAL))) {
						midlet.collectRecord();
						midlet.store.saveRecord(midlet.currentRecord);
						midlet.showInfo(midlet.strings.get(Strings.SAVED_LOCAL), midlet.editForm);
					} else if (value.equals(midlet.strings.get(Strings.RESTORE_LOCAL))) {
						midlet.currentRecord = midlet.store.getSavedRecord();
						midlet.fillEditForm();
						midlet.display.setCurrent(midlet.editForm);
					} else if (value.equals(midlet.strings.get(Strings.LOGOUT))) {
						// sign out of server, save unfinished input and
						// go back to the login form
						midlet.settings.logout();
						midlet.autoSave();
						midlet.closeStore();
						midlet.display.setCurrent(midlet.loginForm);
					}
				} else if (c.getCommandType() == Command.BACK) {
					midlet.display.setCurrent(midlet.editForm);
				}
			} else if (d.equals(midlet.detailsForm)) {
				// handle details form
				midlet.currentRecord.setDate(midlet.dateField.getDate());
				boolean[] bits = new boolean[3];
				midlet.optionsGroup.getSelectedFlags(bits);
				midlet.currentRecord.setNoComments(bits[0]);
				midlet.currentRecord.setNoEmail(bits[1]);
				midlet.currentRecord.setBackdated(bits[2]);
				// convert booleans to int
				int options = 0;
				// Only the backdated option is kept in the stored options code, as bit 2 (value 4);
				// the first two are stored on the record only, so they are not remembered for the
				// next form.
				for (int k = 2; k < 3; k++) {
					if (bits[k]) {
						options |= (1 << k);
					}
				}
				midlet.store.setOptions(options);
				midlet.display.setCurrent(midlet.editForm);
			} else if (d.equals(midlet.aboutForm)) {
				midlet.display.setCurrent(midlet.editForm);
			}
		}

		// callback for changes of the form items
		public final void itemStateChanged(Item item) {
			if (item.equals(midlet.typeGroup)) {
				midlet.store.setPrivacyLevel(midlet.typeGroup.getSelectedIndex());
				// Choosing the flag type opens the flags list at once and adds the command to
				// return to it later.
				if (midlet.typeGroup.getSelectedIndex() == 3) {
					midlet.editForm.addCommand(midlet.flagsCommand);
					// choose now
					midlet.display.setCurrent(midlet.flagsList);
				} else {
					midlet.editForm.removeCommand(midlet.flagsCommand);
				}
			} else if (item.equals(midlet.titleField)) {
				midlet.currentRecord.setTitle(midlet.titleField.getString());
			} else if (item.equals(midlet.bodyField)) {
				midlet.currentRecord.setBody(midlet.bodyField.getString());
			} else if (item.equals(midlet.subjectField)) {
				midlet.currentRecord.setSubject(midlet.subjectField.getString());
			} else if (item.equals(midlet.remarkField)) {
				midlet.currentRecord.setRemark(midlet.remarkField.getString());
			} else if (item.equals(midlet.nameField)) {
				midlet.store.getProfile().setName(midlet.nameField.getString());
				midlet.store.setProfile(midlet.store.getProfile());
			} else if (item.equals(midlet.serverField)) {
				midlet.store.setServerUrl(midlet.serverField.getString());
			} else if (item.equals(midlet.dateField)) {
				midlet.currentRecord.setDate(midlet.dateField.getDate());
			}
		}

	}
}
