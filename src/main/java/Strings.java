/**
 * Strings holds the texts shown to the user, one constant for each.
 * Commands are matched by their label, so every label is distinct.
 *
 */
public final class Strings {
    public final static int LOGIN = 0;
    public final static int OFFLINE = 1;
    public final static int EXIT = 2;
    public final static int USER = 3;
    public final static int PASSWORD = 4;
    public final static int SERVER = 5;
    public final static int OFFLINE_TITLE = 6;
    public final static int TITLE = 7;
    public final static int BODY = 8;
    public final static int SUBJECT = 9;
    public final static int REMARK = 10;
    public final static int NAME = 11;
    public final static int DATE = 12;
    public final static int TYPE = 13;
    /**
     * TYPE_PUBLIC, TYPE_FRIENDS, TYPE_PRIVATE and TYPE_FLAGS must stay consecutive and in this
     * order. Settings.addRecord counts a type from 3 down to 0, compares the note's type with the
     * text at TYPE_PUBLIC + type, and uses that type as the index into its SECURITY array. For
     * example, a note typed "Groups" stops at 3 and is sent as usemask with the note's own flags.
     */
    public final static int TYPE_PUBLIC = 14;
    public final static int TYPE_FRIENDS = 15;
    public final static int TYPE_PRIVATE = 16;
    public final static int TYPE_FLAGS = 17;
    public final static int OPTIONS = 18;
    public final static int OPTION_NO_COMMENTS = 19;
    public final static int OPTION_NO_EMAIL = 20;
    public final static int OPTION_BACKDATED = 21;
    public final static int SEND = 22;
    public final static int CLEAR = 23;
    public final static int CATEGORY = 24;
    public final static int FLAGS = 25;
    public final static int ACCOUNT = 26;
    public final static int DETAILS = 27;
    public final static int MENU = 28;
    public final static int NEW_NOTE = 29;
    public final static int ABOUT = 30;
    public final static int BACK = 31;
    public final static int SAVE_LOCAL = 32;
    public final static int RESTORE_LOCAL = 33;
    public final static int GET_NOTE = 34;
    public final static int LOGOUT = 35;
    public final static int CANCEL = 36;
    public final static int LOADING = 37;
    public final static int ERROR = 38;
    public final static int INFO = 39;
    public final static int LOGGED_IN = 40;
    public final static int NOTE_SENT = 41;
    public final static int NOTE_UPDATED = 42;
    public final static int NOTE_EMPTIED = 43;
    public final static int NOTE_TOO_LONG = 44;
    public final static int EMPTY_BODY = 45;
    public final static int SAVED_LOCAL = 46;
    public final static int NO_NOTE = 47;
    public final static int ABOUT_TEXT = 48;

    /**
     * Created on the first getInstance call and shared afterwards; Settings takes it in a field
     * initializer.
     */
    private static Strings instance = null;

    /**
     * Entry i is the text for the constant whose value is i, so a new text must go at the index
     * its new constant takes. The tests find screens, items, commands and alerts by these exact
     * texts, and the midlet tells commands apart only by label, so changing or duplicating a text
     * changes behaviour.
     */
    private final String[] texts = {
        "Login",
        "Offline",
        "Exit",
        "User",
        "Password",
        "Server",
        "Offline note",
        "Title",
        "Text",
        "Tags",
        "Location",
        "Music",
        "Date",
        "Type",
        "Public",
        "Friends",
        "Private",
        "Groups",
        "Options",
        "No comments",
        "No e-mail",
        "Backdated",
        "Send",
        "Clear",
        "Mood",
        "Choose groups",
        "Journal",
        "Details",
        "Menu",
        "New note",
        "About",
        "Back",
        "Save local",
        "Restore local",
        "Get latest note",
        "Log out",
        "Cancel",
        "Loading",
        "Error",
        "Info",
        "Logged in",
        "Note sent",
        "Note updated",
        "Note emptied",
        "The note is longer than the fields allow",
        "A note needs a text",
        "Note saved on the phone",
        "The journal has no note",
        "Write notes offline or online, send them to your journal, "
            + "and get, edit or empty the latest one."
    };

    /**
     * Private, so getInstance is the only way to obtain the texts.
     */
    private Strings() {
    }

    /**
     * @return The one instance of the texts.
     */
    public static final Strings getInstance() {
        // Built lazily, so the array exists only once something asks for a text.
        if(instance == null) instance = new Strings();
        return instance;
    }

    /**
     * @param id One of the constants of this class.
     * @return The text for it.
     */
    public final String get(int id) { return texts[id]; }
}
