import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settings holds the login and the lists of the user, builds each request
 * to the server from the step and the current record, and applies the reply.
 *
 */
public final class Settings {
    // request modes by step: 0 login, 1 new note, 2 latest note, 3 edited note
    private final static String[] MODES = { "login", "postevent", "getevents", "editevent" };
    // security by type: public, friends, private, flags
    private final static String[] SECURITY = { "public", "usemask", "private", "usemask" };
    private Strings strings = Strings.getInstance();
    private StoreManager store;
    private String version, user, password, selectedAccount, itemId;
    private String[] accounts, flagNames, flagValues, categories;
    private boolean loggedIn;
    private PostRequest request;
    /**
     * Starts empty, so any apply method called before a send finds no "success" and throws.
     */
    private Hashtable reply;

    /**
     * @param store The store that holds the server URL.
     */
    public Settings(StoreManager store) {
        this.store = store;
        user = "";
        password = "";
        selectedAccount = "";
        accounts = new String[0];
        flagNames = new String[0];
        flagValues = new String[0];
        categories = new String[0];
        loggedIn = false;
        reply = new Hashtable();
    }

    /**
     * @param version The MIDlet's version, sent to the server.
     */
    public final void setVersion(String version) { this.version = version; }

    public final String getUser() { return user; }
    public final void setUser(String user) { this.user = user; }

    public final String getPassword() { return password; }
    public final void setPassword(String password) { this.password = password; }

    /**
     * @return The journal that notes go to: the user or another account.
     */
    public final String getSelectedAccount() { return selectedAccount; }
    public final void setSelectedAccount(String account) { selectedAccount = account; }

    /**
     * @return The user followed by the other journals the user may post to.
     */
    public final String[] getAccounts() { return accounts; }
    public final void setAccounts(String[] accounts) { this.accounts = accounts; }

    public final String[] getFlagNames() { return flagNames; }
    public final void setFlagNames(String[] names) { flagNames = names; }

    /**
     * @return The friend group number of each flag.
     */
    public final String[] getFlagValues() { return flagValues; }
    public final void setFlagValues(String[] values) { flagValues = values; }

    public final String[] getCategories() { return categories; }
    public final void setCategories(String[] categories) { this.categories = categories; }

    public final boolean isLoggedIn() { return loggedIn; }
    public final void setLoggedIn(boolean loggedIn) { this.loggedIn = loggedIn; }

    /**
     * @return One less than the number of the friend group that flag i names.
     */
    public final int flagBit(int i) {
        // Values come from group numbers, so "3" gives 2. A value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(flagValues[i]) - 1;
    }

    /**
     * Sends the request of a step to the server and keeps its reply.
     * @param step 0 login, 1 new note, 2 latest note, 3 edited note.
     * @param record The note to send.
     */
    public final void send(short step, NoteRecord record) throws LjException {
        // "ver=1" goes first so that every later add can begin with '&'.
        StringBuffer params = new StringBuffer("ver=1");
        // A step outside 0..3 throws ArrayIndexOutOfBoundsException.
        add(params, "mode", MODES[step]);
        add(params, "user", user);
        add(params, "password", password);
        if (step == 0) {
            add(params, "clientversion", version);
            add(params, "getmoods", "0");
        } else if (!selectedAccount.equals(user)) {
            add(params, "usejournal", selectedAccount);
        }
        // Step 2 asks for the single latest event and does not read the record.
        if (step == 2) {
            add(params, "selecttype", "one");
            add(params, "itemid", "-1");
            add(params, "lineendings", "unix");
        } else if (step != 0) {
            // itemId is the one kept by the last readReceivedRecord.
            if (step == 3) add(params, "itemid", itemId);
            addRecord(params, record);
        }

        // Kept in a field so that cancelRequest, called from another thread, can reach the running
        // request.
        request = new PostRequest(store.getServerUrl(), version);
        String[] lines = StringUtil.split(request.post(params.toString()), '\n');
        // Replaced only after post returns. If post throws, the previous reply stays in place.
        reply = new Hashtable();
        // The reply alternates name and value lines. A trailing line without a partner is dropped.
        for (int i = 0; i + 1 < lines.length; i += 2) reply.put(lines[i], lines[i + 1]);
    }

    /**
     * Cancels the request that is running.
     */
    public final void cancelRequest() {
        // request is null until the first send.
        if (request != null) request.cancel();
    }

    /**
     * Forgets the login.
     */
    public final void logout() {
        // Only the flag is cleared; user, password, accounts and lists stay.
        loggedIn = false;
    }

    /**
     * Applies the reply to a login: the accounts, flags and categories.
     */
    public final void applyReceivedData() throws SaveException {
        checkReply();
        int count = number("access_count");
        // accounts[0] is always the user, so there are count + 1 entries. With no access_count the
        // array holds just the user.
        accounts = new String[count + 1];
        accounts[0] = user;
        for (int i = 1; i <= count; i++) accounts[i] = value("access_" + i);

        Vector names = new Vector(), values = new Vector();
        // Group numbers can have gaps, and only named groups are kept. With groups 1 and 3 named,
        // flagNames has two entries and flagValues is {"1","3"}.
        for (int n = 1; n <= number("frgrp_maxnum"); n++) {
            String name = value("frgrp_" + n + "_name");
            if (name != null) {
                names.addElement(name);
                values.addElement(Integer.toString(n));
            }
        }
        flagNames = new String[names.size()];
        names.copyInto(flagNames);
        flagValues = new String[values.size()];
        values.copyInto(flagValues);

        // Category i comes from mood_(i+1). A missing name leaves that entry null.
        categories = new String[number("mood_count")];
        for (int i = 0; i < categories.length; i++) categories[i] = value("mood_" + (i + 1) + "_name");

        // After a login, notes go to the user's own journal until another account is chosen.
        selectedAccount = user;
        loggedIn = true;
    }

    /**
     * Checks the reply to a new or an edited note.
     */
    public final void applySentRecord(NoteRecord record, boolean edited) throws SaveException {
        checkReply();
    }

    /**
     * Fills a record from a reply to getevents.
     * @param record The record to fill.
     * @param index Number of the event in the reply, -1 for the last.
     */
    public final void readReceivedRecord(NoteRecord record, int index) throws SaveException {
        checkReply();
        int count = number("events_count");
        if (count == 0) throw new SaveException(strings.get(Strings.NO_NOTE));

        // A negative index counts from the end: -1 with five events gives events_5_. Otherwise the
        // index is 1-based.
        String event = "events_" + ((index < 0) ? count + 1 + index : index) + "_";
        itemId = value(event + "itemid");
        // The event text arrives URL-encoded, so it is read raw and URL-decoded before the UTF-8
        // decode.
        record.setBody(StringUtil.decodeUtf8(StringUtil.urlDecode((String) reply.get(event + "event"))));
        record.setTitle(value(event + "subject"));
        record.setDate(StringUtil.parseDate(value(event + "eventtime")));
        String security = value(event + "security");
        int mask = number(event + "allowmask");
        record.setFlags(mask);
        // "private" maps to private and anything other than "usemask" maps to public. usemask with
        // mask 1 is friends; any other mask is groups.
        record.setType(strings.get("private".equals(security) ? Strings.TYPE_PRIVATE
                : !"usemask".equals(security) ? Strings.TYPE_PUBLIC
                : (mask == 1) ? Strings.TYPE_FRIENDS : Strings.TYPE_FLAGS));

        // Props of every returned event arrive in one list. Only those with this itemId apply, and
        // unknown names are ignored.
        for (int i = 1; i <= number("prop_count"); i++) {
            if (!itemId.equals(value("prop_" + i + "_itemid"))) continue;
            String name = value("prop_" + i + "_name");
            String prop = value("prop_" + i + "_value");
            if ("taglist".equals(name)) record.setSubject(prop);
            else if ("current_location".equals(name)) record.setRemark(prop);
            else if ("current_music".equals(name)) record.setName(prop);
            else if ("current_mood".equals(name)) record.setCategory(prop);
            else if ("opt_nocomments".equals(name)) record.setNoComments("1".equals(prop));
            else if ("opt_noemail".equals(name)) record.setNoEmail("1".equals(prop));
            else if ("opt_backdated".equals(name)) record.setBackdated("1".equals(prop));
        }
    }

    // the note's fields as the server names them
    private void addRecord(StringBuffer params, NoteRecord record) {
        // Counts down from 3 and matches labels TYPE_PUBLIC+3 to +1. No match leaves 0 (public).
        // This relies on the type constants being consecutive and in SECURITY's order.
        int type = 3;
        while (type > 0 && !strings.get(Strings.TYPE_PUBLIC + type).equals(record.getType())) type--;
        Calendar cal = Calendar.getInstance();
        cal.setTime(record.getDate());

        add(params, "event", record.getBody());
        add(params, "subject", record.getTitle());
        add(params, "security", SECURITY[type]);
        add(params, "allowmask", Integer.toString((type == 1) ? 1 : (type == 3) ? record.getFlags() : 0));
        add(params, "year", Integer.toString(cal.get(Calendar.YEAR)));
        // Calendar.MONTH is zero-based, so February (1) is sent as 2.
        add(params, "mon", Integer.toString(cal.get(Calendar.MONTH) + 1));
        add(params, "day", Integer.toString(cal.get(Calendar.DATE)));
        // HOUR_OF_DAY runs 0 to 23, so 11 pm is sent as 23.
        add(params, "hour", Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
        add(params, "min", Integer.toString(cal.get(Calendar.MINUTE)));
        add(params, "prop_taglist", record.getSubject());
        add(params, "prop_current_location", record.getRemark());
        add(params, "prop_current_music", record.getName());
        add(params, "prop_current_mood", record.getCategory());
        add(params, "prop_opt_nocomments", record.isNoComments() ? "1" : "0");
        add(params, "prop_opt_noemail", record.isNoEmail() ? "1" : "0");
        add(params, "prop_opt_backdated", record.isBackdated() ? "1" : "0");
    }

    private static void add(StringBuffer params, String name, String value) {
        // Values are UTF-8 encoded, then URL-encoded, so '&' or '=' in a text cannot split the
        // parameters. Names are appended as they are.
        params.append('&').append(name).append('=').append(StringUtil.urlEncode(StringUtil.encodeUtf8(value)));
    }

    private void checkReply() throws SaveException {
        // A missing "success" also fails, and the message is then null when errmsg is missing too.
        if (!"OK".equals(value("success"))) throw new SaveException(value("errmsg"));
    }

    // a value of the reply, decoded from UTF-8, or null
    private String value(String name) {
        String raw = (String) reply.get(name);
        return (raw != null) ? StringUtil.decodeUtf8(raw) : null;
    }

    private int number(String name) {
        String raw = (String) reply.get(name);
        // A missing value counts as 0. A non-numeric one throws NumberFormatException.
        return (raw != null) ? Integer.parseInt(raw) : 0;
    }
}
