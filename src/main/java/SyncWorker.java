import javax.microedition.lcdui.Displayable;

/**
 * SyncWorker sends the midlet's requests to the server in a thread of its own,
 * one at a time, and hands each reply to the midlet's save().
 *
 */
public final class SyncWorker extends Thread {
    private ClientMIDlet midlet;
    private Displayable nextScreen, loginScreen;
    /**
     * Both are read and written only inside synchronized methods.
     */
    private boolean requested, paused;

    /**
     * @param midlet The ClientMIDlet whose step and record are sent.
     */
    public SyncWorker(ClientMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Takes a request for the midlet's current step.
     * @param next Screen shown under an error, and after a cancel.
     * @param login Screen shown under a refused login.
     */
    public final synchronized void request(Displayable next, Displayable login) {
        // Marked unfinished before the request is flagged, so the midlet sees it busy from this
        // call on.
        midlet.setWorkerFinished(false);
        nextScreen = next;
        loginScreen = login;
        // A boolean rather than a count, so requests made before the worker wakes run once.
        requested = true;
        notify();
    }

    /**
     * @return The screen to show after the request that was taken last.
     */
    public final Displayable getNextScreen() { return nextScreen; }

    /**
     * Ends the work of this thread once the running request is done.
     */
    public final synchronized void pauseWork() {
        paused = true;
        notify();
    }

    /**
     * Sends each request taken and applies its reply.
     */
    public final void run() {
        while (waitForRequest()) {
            try {
                // Step and record are read when the request runs, not when it was taken.
                midlet.settings.send(midlet.step, midlet.currentRecord);
                midlet.save();
            } catch (LjException e) {
                // Code 5 means cancelled, so no error is shown.
                if (e.getCode() != 5) midlet.showError(e.getMessage(), nextScreen);
            } catch (SaveException e) {
                // A refused login goes back to the login screen; other failures go to the next
                // screen.
                midlet.showError(e.getMessage(), (midlet.step == 0) ? loginScreen : nextScreen);
            } finally {
                // Runs on success and on both errors, so the midlet never stays busy.
                midlet.setWorkerFinished(true);
            }
        }
    }

    private synchronized boolean waitForRequest() {
        while (!requested && !paused) {
            try {
                // An interrupt is ignored, and the loop checks the flags again.
                wait();
            } catch (InterruptedException e) {
            }
        }
        requested = false;
        // A pause wins over a waiting request: it returns false, which ends run.
        return !paused;
    }
}
