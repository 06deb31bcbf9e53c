/*
 * Runs the ClientMIDlet end to end in MicroEmulator's headless host against a journal server
 * process started once for the whole class, and checks the screens, stored data and server entries
 * that each user action leads to. Helpers drive the midlet as a user would: they wait for a screen
 * by title, fire commands rebuilt from their labels through the midlet's listener on the display's
 * event thread, and read alerts, form items and command lists, partly by reflection on host
 * internals. A second path posts straight to the server's flat interface to create or read entries
 * without the midlet. The server lives for the whole class, so tests compare against item ids
 * taken beforehand or the latest entry rather than exact counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/* Runs the real ClientMIDlet in MicroEmulator's headless host, each test on an empty
 * record store, against the stand-in journal server of stubs/ on a free port. */
public class ClientMIDletTest {
	/**
	 * The server's child process, shared by every test and destroyed in stopServer.
	 */
	private static Process server;
	/**
	 * Flat interface address of that server; it is typed into the login form and used by post.
	 */
	private static String url;

	private ClientMIDlet midlet;
	private Display display;

	@BeforeClass
	public static void startServer() throws Exception {
		// A free port is found by binding port 0 and closing the socket, then handed to the server
		// process.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Server output is discarded while its errors go to the test's stderr, so a server crash
		// stays visible.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/JournalServer.java",
				Integer.toString(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		url = "http://127.0.0.1:" + port + "/interface/flat";
		// Polls with a connect every 100 ms until the server accepts. After 30 seconds the last
		// connect failure is rethrown and the class fails.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void startMIDlet() {
		// Launches the host with the system class loader and the jad properties. The await then
		// makes sure the first screen is set before a test looks at the display.
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
				"src/main/jad/manifest.mf", "ClientMIDlet" });
		midlet = (ClientMIDlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		await(() -> display.getCurrent() != null);
	}

	// ---- helpers: the host's screens, commands and the server's data

	private static void await(BooleanSupplier condition) {
		// Polls every 20 ms and fails with "timed out" after 10 seconds instead of hanging the
		// build; interrupts are ignored.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	// runs a user's action on the host's event thread, as the phone does
	private void ui(Runnable action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		// callSerially runs the action on the host's event thread, where the midlet's listener
		// normally runs. The latch blocks the test for up to 10 seconds until the action ends.
		display.callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			done.countDown();
		});
		assertTrue("timed out", done.await(10, TimeUnit.SECONDS));
		// Errors, including assertion failures, are rethrown as they are; anything else is
		// wrapped, so the failure surfaces in the calling test rather than the event thread.
		if (failure[0] instanceof Error) throw (Error) failure[0];
		if (failure[0] != null) throw new RuntimeException(failure[0]);
	}

	/**
	 * Titles identify states: "alice" is the edit form after alice logs in, "* alice" the form
	 * holding a received note, "alice/club" the form for another journal.
	 */
	private Displayable screen(String title) {
		await(() -> display.getCurrent() != null && title.equals(display.getCurrent().getTitle()));
		return display.getCurrent();
	}

	// a command with this label on the screen with this title
	private void command(String title, String label) throws Exception {
		Displayable d = screen(title);
		// A new Command is built for each call, which works only because the midlet matches
		// commands by their label. Only "Exit" is given the EXIT type.
		ui(() -> midlet.listener.commandAction(
				new Command(label, "Exit".equals(label) ? Command.EXIT : Command.SCREEN, 1), d));
	}

	/**
	 * Opens the Menu list, selects the entry whose text matches, and fires the list's implicit
	 * select command. If no entry matches, nothing is selected before the select fires.
	 */
	private void menu(String title, String item) throws Exception {
		command(title, "Menu");
		List menu = (List) screen("Menu");
		ui(() -> {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getString(i).equals(item)) menu.setSelectedIndex(i, true);
			}
			midlet.listener.commandAction(List.SELECT_COMMAND, menu);
		});
	}

	// picks entries of the list that a command of the edit form opens
	private void choose(String title, String list, int... indexes) throws Exception {
		// The command that opens a list carries the list's title, e.g. "Journal" or "Mood".
		// Indexes count from 0, so for alice Journal 1 is club and 2 is news.
		command(title, list);
		List choices = (List) screen(list);
		ui(() -> {
			for (int i : indexes) choices.setSelectedIndex(i, true);
		});
		command(list, "Back");
	}

	// the alert on display: its text, after which the screen it stands over is shown
	private String alert(String title) throws Exception {
		Alert alert = (Alert) screen(title);
		// The alert's nextDisplayable is read through reflection as a static field. Showing it at
		// once skips the alert's timeout, and the await makes sure the alert has left the display
		// before its text is returned.
		Field next = Alert.class.getDeclaredField("nextDisplayable");
		next.setAccessible(true);
		display.setCurrent((Displayable) next.get(null));
		await(() -> display.getCurrent() != alert);
		return alert.getString();
	}

	private static ArrayList<String> labels(Displayable d) throws Exception {
		// The host keeps a Displayable's commands in a private Vector behind getCommands; the
		// labels are read from it.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		ArrayList<String> labels = new ArrayList<>();
		for (Object c : (Vector<?>) commands.invoke(d)) labels.add(((Command) c).getLabel());
		return labels;
	}

	private static Item item(Displayable form, String label) {
		for (int i = 0; i < ((Form) form).size(); i++) {
			// Returns the first item with that label and fails the test if there is none.
			if (label.equals(((Form) form).get(i).getLabel())) return ((Form) form).get(i);
		}
		throw new AssertionError("no item " + label);
	}

	private static String text(Displayable form, String label) {
		return ((TextField) item(form, label)).getString();
	}

	private void type(Displayable form, String label, String text) throws Exception {
		TextField field = (TextField) item(form, label);
		ui(() -> {
			// setString from code does not notify the form's listener in MIDP, so itemStateChanged
			// is called by hand as a user's edit would cause.
			field.setString(text);
			midlet.listener.itemStateChanged(field);
		});
	}

	/**
	 * Returns the login form so callers can check that a failed login goes back to that same form.
	 */
	private Displayable login(String user, String password, String server) throws Exception {
		Displayable form = screen("Login");
		type(form, "User", user);
		type(form, "Password", password);
		type(form, "Server", server);
		command("Login", "Login");
		return form;
	}

	private Displayable loggedIn() throws Exception {
		// alice/secret is accepted by the server. Her edit form is titled with her name once the
		// "Logged in" alert is dismissed.
		login("alice", "secret", url);
		assertEquals("Logged in", alert("Info"));
		return screen("alice");
	}

	// the host ends the running midlet and starts it anew
	private void restart() throws Exception {
		// Calls the host's private startMidlet with the current MIDletAccess. Replacing midlet and
		// display makes later helpers drive the new instance, so tests can check what the record
		// store kept.
		Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		start.setAccessible(true);
		MIDletContext context = (MIDletContext) start.invoke(MIDletBridge.getMicroEmulator(), ClientMIDlet.class,
				MIDletBridge.getMIDletAccess());
		midlet = (ClientMIDlet) context.getMIDlet();
		display = Display.getDisplay(midlet);
	}

	private static Map<String, String> post(String fields) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(fields.getBytes(StandardCharsets.UTF_8));
		}
		String[] lines;
		try (InputStream in = c.getInputStream()) {
			// The reply is read as alternating name and value lines, as Settings.send does, and a
			// trailing odd line is dropped. For example, "success\nOK\nitemid\n7" gives success=OK
			// and itemid=7.
			lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
		}
		Map<String, String> reply = new HashMap<>();
		for (int i = 0; i + 1 < lines.length; i += 2) reply.put(lines[i], lines[i + 1]);
		return reply;
	}

	// the latest entry of a journal on the server, with its props by name; empty if none
	private static Map<String, String> latest(String journal) throws Exception {
		// Asks for the single latest event of the given journal, logged in as alice.
		Map<String, String> reply = post("mode=getevents&user=alice&password=secret&selecttype=one&itemid=-1&usejournal="
				+ journal);
		Map<String, String> entry = new HashMap<>();
		// With no events the map is empty, so callers' get("itemid") returns null.
		if (reply.get("events_count").equals("0")) return entry;
		for (String name : new String[] { "itemid", "eventtime", "event", "subject", "security", "allowmask" }) {
			entry.put(name, reply.get("events_1_" + name));
		}
		// The event text comes URL-encoded while the other fields come raw, so only the event is
		// decoded.
		entry.put("event", URLDecoder.decode(entry.get("event"), "UTF-8"));
		// Props are stored under their own names, e.g. "taglist" or "current_mood", next to the
		// event fields.
		for (int i = 1; i <= Integer.parseInt(reply.get("prop_count")); i++) {
			entry.put(reply.get("prop_" + i + "_name"), reply.get("prop_" + i + "_value"));
		}
		return entry;
	}

	// a note posted to alice's journal by another client
	private static String postNote(String body) throws Exception {
		// allowmask 8 is not 1, so Settings.readReceivedRecord gives the received note the Groups
		// type. Returns the new entry's item id.
		return post("mode=postevent&user=alice&password=secret&security=usemask&allowmask=8&year=2025&mon=3&day=4"
				+ "&hour=5&min=6&subject=Greeting&prop_taglist=tag&prop_current_mood=sad&prop_opt_noemail=1&event="
				+ URLEncoder.encode(body, "UTF-8")).get("itemid");
	}

	// ---- one test a job

	@Test
	public void firstStartShowsTheLoginForm() throws Exception {
		Displayable form = screen("Login");
		assertEquals("", text(form, "User"));
		assertEquals(TextField.PASSWORD, ((TextField) item(form, "Password")).getConstraints() & TextField.PASSWORD);
		item(form, "Server");
		assertTrue(labels(form).containsAll(Arrays.asList("Login", "Offline", "Exit")));
		assertEquals(0, new StoreManager().getMoodIds().length);
	}

	@Test
	public void loginAppliesTheListsAndAWrongPasswordIsRefused() throws Exception {
		// A refused login goes back to the login form, because SyncWorker uses loginScreen for
		// errors in step 0.
		Displayable loginForm = login("alice", "wrong", url);
		assertEquals("Invalid password", alert("Error"));
		assertTrue(display.getCurrent() == loginForm);

		Displayable edit = loggedIn();
		// alice's Type choice has four entries here, while bob's has three in
		// typeFlagsAndCategoryAreSentAndRemembered. The account list starts with the user,
		// followed by the other journals in reply order.
		assertEquals(4, ((ChoiceGroup) item(edit, "Type")).size());
		command("alice", "Journal");
		List accounts = (List) screen("Journal");
		assertEquals("alice club news", accounts.getString(0) + " " + accounts.getString(1) + " " + accounts.getString(2));
		command("Journal", "Back");
		command("alice", "Mood");
		List moods = (List) screen("Mood");
		assertEquals("happy sad tired", moods.getString(0) + " " + moods.getString(1) + " " + moods.getString(2));
	}

	@Test
	public void cancelEndsTheRequestAndShowsItsNextScreen() throws Exception {
		Displayable loginForm = login("alice", "secret", url);
		// Waits until the loader screen shows and the request is under way before cancelling.
		await(() -> display.getCurrent() instanceof LoaderScreen);
		Thread.sleep(100);
		command("Login", "Cancel");
		await(() -> display.getCurrent() == loginForm);
		// A cancelled request ends with code 5, for which SyncWorker shows no error. The pause
		// checks that no late alert replaces the form.
		Thread.sleep(500);
		assertTrue(display.getCurrent() == loginForm);
	}

	@Test
	public void offlineOpensTheEditFormWithTheSavedNote() throws Exception {
		// Exercises the save path through the command; the restart proves the note lives in the
		// record store.
		command("Login", "Offline");
		Displayable edit = screen("Offline note");
		type(edit, "Text", "kept offline");
		command("Offline note", "Save local");
		assertEquals("Note saved on the phone", alert("Info"));
		restart();
		command("Login", "Offline");
		edit = screen("Offline note");
		assertEquals("kept offline", text(edit, "Text"));
		assertTrue(labels(edit).containsAll(Arrays.asList("Save local", "Restore local", "Login")));
	}

	@Test
	public void saveAndRestoreLocally() throws Exception {
		command("Login", "Offline");
		Displayable edit = screen("Offline note");
		// A non-ASCII title checks that saving locally keeps it. Save and Restore are each tried
		// once as a command and once through the menu.
		type(edit, "Title", "T\u00e9");
		type(edit, "Text", "first");
		menu("Offline note", "Save local");
		assertEquals("Note saved on the phone", alert("Info"));
		type(edit, "Text", "changed");
		command("Offline note", "Restore local");
		await(() -> "first".equals(text(edit, "Text")));
		type(edit, "Text", "second");
		command("Offline note", "Save local");
		alert("Info");
		type(edit, "Text", "changed");
		menu("Offline note", "Restore local");
		await(() -> "second".equals(text(edit, "Text")));
		assertEquals("T\u00e9", text(edit, "Title"));
	}

	@Test
	public void sendANewNoteAndRefuseAnEmptyBody() throws Exception {
		String before = latest("alice").get("itemid");
		Displayable edit = loggedIn();
		type(edit, "Title", "Hello");
		command("alice", "Send");
		// The empty body is refused before any request: the latest item id stays what it was.
		assertEquals("A note needs a text", alert("Error"));
		assertEquals(before, latest("alice").get("itemid"));

		// The text includes an ampersand, a newline and multi-byte characters, to check UTF-8 plus
		// URL encoding of the event.
		type(edit, "Text", "Gr\u00fc\u00dfe, \u20ac 5 & more\nline two");
		type(edit, "Tags", "walk");
		type(edit, "Location", "Park");
		command("alice", "Send");
		assertEquals("Note sent", alert("Info"));
		assertEquals("", text(screen("alice"), "Text"));
		Map<String, String> entry = latest("alice");
		assertEquals("Gr\u00fc\u00dfe, \u20ac 5 & more\nline two", entry.get("event"));
		assertEquals("Hello", entry.get("subject"));
		assertEquals("walk", entry.get("taglist"));
		assertEquals("Park", entry.get("current_location"));
		// No mood was picked, yet "happy" is sent, and the default type yields usemask with mask
		// 1.
		assertEquals("happy", entry.get("current_mood"));
		assertEquals("usemask 1", entry.get("security") + " " + entry.get("allowmask"));
	}

	@Test
	public void getTheLatestNote() throws Exception {
		postNote("Caf\u00e9\nsecond line");
		Displayable edit = loggedIn();
		menu("alice", "Get latest note");
		// Receiving a note changes the form title to "* alice" and adds Clear.
		screen("* alice");
		assertEquals("Caf\u00e9\nsecond line", text(edit, "Text"));
		assertEquals("Greeting", text(edit, "Title"));
		assertEquals("tag", text(edit, "Tags"));
		assertTrue(labels(edit).contains("Clear"));

		assertEquals("caf\u00e9", StringUtil.decodeUtf8("caf\u00e9"));
		// A 5000-character body exceeds what the form fields hold, so receiving it ends in an
		// error alert.
		postNote(new String(new char[5000]).replace('\0', 'x'));
		menu("* alice", "Get latest note");
		assertEquals("The note is longer than the fields allow", alert("Error"));
	}

	@Test
	public void getFromAnEmptyJournalIsAnError() throws Exception {
		loggedIn();
		// Index 2 selects news, a journal with no entries, so Settings raises the no-note error.
		choose("alice", "Journal", 2);
		menu("alice/news", "Get latest note");
		assertEquals("The journal has no note", alert("Error"));
	}

	@Test
	public void updateAReceivedNote() throws Exception {
		String itemId = postNote("old text");
		Displayable edit = loggedIn();
		menu("alice", "Get latest note");
		screen("* alice");
		type(edit, "Text", "new text");
		// Sending a received note edits the same item: the id, mask 8 and the noemail option are
		// kept, and the title returns to "alice".
		command("* alice", "Send");
		assertEquals("Note updated", alert("Info"));
		screen("alice");
		Map<String, String> entry = latest("alice");
		assertEquals(itemId, entry.get("itemid"));
		assertEquals("new text", entry.get("event"));
		assertEquals("usemask 8", entry.get("security") + " " + entry.get("allowmask"));
		assertEquals("1", entry.get("opt_noemail"));
	}

	@Test
	public void clearEmptiesTheReceivedNote() throws Exception {
		String itemId = postNote("to be emptied");
		loggedIn();
		menu("alice", "Get latest note");
		command("* alice", "Clear");
		assertEquals("Note emptied", alert("Info"));
		// After Clear, the latest entry no longer has the id of the note that was posted.
		assertFalse(itemId.equals(latest("alice").get("itemid")));
	}

	@Test
	public void accountSetsTheJournal() throws Exception {
		loggedIn();
		// Index 1 selects club; the title and the server's club journal show that notes go there.
		choose("alice", "Journal", 1);
		type(screen("alice/club"), "Text", "for the club");
		command("alice/club", "Send");
		alert("Info");
		assertEquals("for the club", latest("club").get("event"));
	}

	@Test
	public void typeFlagsAndCategoryAreSentAndRemembered() throws Exception {
		// bob first, to check the three-entry Type and that logout allows another login.
		login("bob", "hunter2", url);
		alert("Info");
		assertEquals(3, ((ChoiceGroup) item(screen("bob"), "Type")).size());
		menu("bob", "Log out");
		Displayable edit = loggedIn();
		ChoiceGroup types = (ChoiceGroup) item(edit, "Type");
		// Choosing Groups opens the group list at once; picking its second entry yields allowmask
		// 8.
		ui(() -> {
			types.setSelectedIndex(3, true);
			midlet.listener.itemStateChanged(types);
		});
		List flags = (List) screen("Choose groups");
		ui(() -> flags.setSelectedIndex(1, true));
		command("Choose groups", "Back");
		choose("alice", "Mood", 2);
		type(edit, "Text", "for work");
		command("alice", "Send");
		alert("Info");
		Map<String, String> entry = latest("alice");
		assertEquals("usemask 8", entry.get("security") + " " + entry.get("allowmask"));
		assertEquals("tired", entry.get("current_mood"));

		// After a restart the type, chosen groups and mood come back from the record store.
		// Logging in as bob then gives index 2 in his three-entry Type.
		restart();
		Displayable next = screen("alice");
		assertEquals(3, ((ChoiceGroup) item(next, "Type")).getSelectedIndex());
		assertTrue(labels(next).contains("Choose groups"));
		command("alice", "Choose groups");
		List chosen = (List) screen("Choose groups");
		assertTrue(!chosen.isSelected(0) && chosen.isSelected(1));
		command("Choose groups", "Back");
		command("alice", "Mood");
		assertEquals(2, ((List) screen("Mood")).getSelectedIndex());
		command("Mood", "Back");
		menu("alice", "Log out");
		login("bob", "hunter2", url);
		assertEquals("Logged in", alert("Info"));
		assertEquals(2, ((ChoiceGroup) item(screen("bob"), "Type")).getSelectedIndex());
	}

	@Test
	public void eachTypeMapsToItsSecurityAndBack() throws Exception {
		Displayable edit = loggedIn();
		// Types 0 to 2 in order: public with mask 0, usemask with mask 1, private with mask 0.
		String[] security = { "public 0", "usemask 1", "private 0" };
		for (int type = 0; type < 3; type++) {
			ChoiceGroup types = (ChoiceGroup) item(edit, "Type");
			int chosen = type;
			ui(() -> {
				types.setSelectedIndex(chosen, true);
				midlet.listener.itemStateChanged(types);
			});
			type(edit, "Text", "type " + type);
			command("alice", "Send");
			alert("Info");
			Map<String, String> entry = latest("alice");
			assertEquals(security[type], entry.get("security") + " " + entry.get("allowmask"));

			Displayable received = screen("alice");
			ChoiceGroup other = (ChoiceGroup) item(received, "Type");
			// Sets a different type first, so the check below proves that receiving the note
			// restores the type from the server's security and mask.
			ui(() -> other.setSelectedIndex((chosen + 1) % 3, true));
			menu("alice", "Get latest note");
			screen("* alice");
			assertEquals(type, other.getSelectedIndex());
			// New note leaves the received state; the loop then works on the fresh form.
			command("* alice", "New note");
			await(() -> display.getCurrent() != received);
			edit = screen("alice");
		}
	}

	@Test
	public void detailsAreSentAndBackdatedAndNameRemembered() throws Exception {
		loggedIn();
		command("alice", "Details");
		Displayable details = screen("Details");
		Calendar date = Calendar.getInstance();
		// A leap-day date at 23:59 checks that the month is sent counted from 1 and the hour on
		// the 24-hour clock.
		date.set(2024, Calendar.FEBRUARY, 29, 23, 59);
		DateField dateField = (DateField) ((Form) details).get(0);
		ChoiceGroup options = (ChoiceGroup) item(details, "Options");
		ui(() -> {
			dateField.setDate(date.getTime());
			midlet.listener.itemStateChanged(dateField);
			// Options order is no comments, no e-mail, backdated; this sets the first and third.
			options.setSelectedFlags(new boolean[] { true, false, true });
		});
		type(details, "Music", "Song");
		command("Details", "Back");
		type(screen("alice"), "Text", "backdated");
		command("alice", "Send");
		alert("Info");
		Map<String, String> entry = latest("alice");
		assertEquals("2024-02-29 23:59:00", entry.get("eventtime"));
		assertEquals("1 0 1", entry.get("opt_nocomments") + " " + entry.get("opt_noemail") + " " + entry.get("opt_backdated"));
		assertEquals("Song", entry.get("current_music"));

		command("alice", "Details");
		details = screen("Details");
		boolean[] chosen = new boolean[3];
		((ChoiceGroup) item(details, "Options")).getSelectedFlags(chosen);
		// After sending, only backdated is still set and the music text is kept for the next note.
		assertTrue(!chosen[0] && !chosen[1] && chosen[2]);
		assertEquals("Song", text(details, "Music"));
	}

	@Test
	public void aboutShowsTheTextAndBackReturns() throws Exception {
		command("Login", "Offline");
		Displayable edit = screen("Offline note");
		command("Offline note", "About");
		assertTrue(((Form) screen("About")).size() > 0);
		command("About", "Back");
		// Back from About returns to the same form object, not a new one.
		await(() -> display.getCurrent() == edit);
	}

	@Test
	public void logoutForgetsTheLoginAndKeepsTheUnfinishedText() throws Exception {
		type(loggedIn(), "Text", "unfinished");
		menu("alice", "Log out");
		// Logging out keeps the typed text for the next login. After logging out and restarting,
		// the login form is shown again.
		assertEquals("unfinished", text(loggedIn(), "Text"));
		menu("alice", "Log out");
		restart();
		screen("Login");
	}

	@Test
	public void unfinishedTextIsSavedOnPauseAndRestoredOnce() throws Exception {
		type(loggedIn(), "Text", "unfinished");
		// pauseApp stores the state. The restart must open the logged-in edit form with its text
		// and the three journals, and New note then empties it, so the text comes back only once.
		midlet.pauseApp();
		restart();
		Displayable next = screen("alice");
		assertEquals("unfinished", text(next, "Text"));
		command("alice", "Journal");
		assertEquals(3, ((List) screen("Journal")).size());
		command("Journal", "Back");
		command("alice", "New note");
		await(() -> display.getCurrent() != next);
		assertEquals("", text(screen("alice"), "Text"));
	}

	@Test
	public void exitSavesTheTextAndEndsTheMIDlet() throws Exception {
		command("Login", "Offline");
		type(screen("Offline note"), "Text", "left on exit");
		command("Offline note", "Exit");
		// Exit stores the text before the midlet ends; the await waits until the host no longer
		// runs this instance.
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		restart();
		command("Login", "Offline");
		assertEquals("left on exit", text(screen("Offline note"), "Text"));
	}

	@Test
	public void aReplyThatIsNotPlainTextIsAnError() throws Exception {
		// The local page answers 200 with text/html and no body. The error alert shows that
		// content type and returns to the login form.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		page.start();
		try {
			Displayable loginForm = login("alice", "secret", "http://127.0.0.1:" + page.getAddress().getPort() + "/");
			assertEquals("text/html", alert("Error"));
			assertTrue(display.getCurrent() == loginForm);
		} finally {
			page.stop(0);
		}
	}
}
