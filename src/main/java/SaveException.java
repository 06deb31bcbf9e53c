/**
 * SaveException is thrown when a reply of the server cannot be applied.
 *
 */
public final class SaveException extends Exception {
    /**
     * @param message Text to show the user.
     */
    public SaveException(String message) {
        // The message is the server's errmsg, which is null when the reply lacks one.
        super(message);
    }
}
