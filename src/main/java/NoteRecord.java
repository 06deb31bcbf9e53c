import java.util.Date;

/**
 * NoteRecord holds one note: its texts, date, type, category, flags and options.
 * The store also keeps the user's profile (name, city, email, birthday) in one.
 *
 */
public final class NoteRecord {
    /**
     * Texts start empty rather than null because Settings encodes each one into the request.
     */
    private String title = "", body = "", subject = "", remark = "", name = "";
    private String city = "", email = "", birthday = "";
    /**
     * Type and category stay null until set. A null type matches no label in addRecord and is sent
     * as public.
     */
    private String type, category;
    private int flags;
    private Date date;
    /**
     * Each option is sent as "1" or "0" and read back from props with the same values.
     */
    private boolean noComments, noEmail, backdated;

    /**
     * @param date Date of the note.
     */
    public NoteRecord(Date date) {
        // Only year, month, day, hour and minute reach the server, so seconds and milliseconds are
        // dropped.
        this.date = date;
    }

    /**
     * The server names these fields differently: title is subject, subject is taglist, remark is
     * current_location, name is current_music and category is current_mood.
     */
    public final String getTitle() { return title; }
    public final void setTitle(String title) { this.title = title; }

    public final String getBody() { return body; }
    public final void setBody(String body) { this.body = body; }

    public final String getSubject() { return subject; }
    public final void setSubject(String subject) { this.subject = subject; }

    public final String getRemark() { return remark; }
    public final void setRemark(String remark) { this.remark = remark; }

    public final String getName() { return name; }
    public final void setName(String name) { this.name = name; }

    public final String getCity() { return city; }
    public final void setCity(String city) { this.city = city; }

    public final String getEmail() { return email; }
    public final void setEmail(String email) { this.email = email; }

    public final String getBirthday() { return birthday; }
    public final void setBirthday(String birthday) { this.birthday = birthday; }

    /**
     * @return The label of the note's type.
     */
    public final String getType() { return type; }
    public final void setType(String type) { this.type = type; }

    /**
     * @return The name of the note's category.
     */
    public final String getCategory() { return category; }
    public final void setCategory(String category) { this.category = category; }

    /**
     * @return The flags code: bit 0 for all, bit N for flag group N.
     */
    public final int getFlags() { return flags; }
    /**
     * Sent as allowmask only when the type is groups; friends always sends 1 and other types send
     * 0.
     */
    public final void setFlags(int flags) { this.flags = flags; }

    public final Date getDate() { return date; }
    public final void setDate(Date date) { this.date = date; }

    public final boolean isNoComments() { return noComments; }
    public final void setNoComments(boolean option) { noComments = option; }

    public final boolean isNoEmail() { return noEmail; }
    public final void setNoEmail(boolean option) { noEmail = option; }

    public final boolean isBackdated() { return backdated; }
    public final void setBackdated(boolean option) { backdated = option; }
}
