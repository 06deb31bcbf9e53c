/**
 * LjException is thrown when a request to the server fails.
 * Its code tells why: 1 I/O, 2 HTTP status, 3 content type, 5 cancelled.
 *
 */
public final class LjException extends Exception {
    /**
     * Code 5 marks a cancelled request; SyncWorker shows no error for it.
     */
    private short code;

    /**
     * @param code Reason of the failure.
     */
    public LjException(short code) {
        // Without a message getMessage() returns null, and SyncWorker passes that on to showError.
        this(code, null);
    }

    /**
     * @param code Reason of the failure.
     * @param message Text to show the user.
     */
    public LjException(short code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @return Reason of the failure.
     */
    public final short getCode() { return code; }
}
