import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * LoaderScreen shows a progress gauge with a stop command
 * while a request is running.
 *
 */
public final class LoaderScreen extends Form implements Runnable {
    private Strings strings = Strings.getInstance();
    private ClientMIDlet midlet;
    /**
     * Static, so each new screen replaces the gauge that getProgressGauge returns; a screen must
     * exist before PostRequest.post runs.
     */
    private static Gauge progressGauge;
    private boolean woken;
    
    /**
     * Constructs a new LoaderScreen
     * @param midlet The ClientMIDlet instance
     * @param title This Form's title
     */
    public LoaderScreen(ClientMIDlet midlet, String title) {
        super(title);
        this.midlet = midlet;

        // Non-interactive, range 0 to 10; PostRequest steps it through 1 to 8.
        progressGauge = new Gauge(strings.get(Strings.LOADING), false, 10, 0);
        append(progressGauge);
        addCommand(new Command(strings.get(Strings.CANCEL), Command.STOP, 1));
    }

    /**
     * Shows this screen and waits until it is woken.
     */
    public final synchronized void run() {
        // a request that ended before this thread ran has woken it already
        if (woken) {
            return;
        }
        Display.getDisplay(midlet).setCurrent(this);
        
        try {
            wait();
        } catch(InterruptedException e) {
        }
    }
    
    /**
     * Gets an instance to the progress gauge so that 
     * other classes can dynamically manipulate its appearance.
     */
    public static final Gauge getProgressGauge() { return progressGauge; }
    
    /**
     * Wakes the thread waiting in run().
     */
    public final synchronized void wake() {
        // Set before notify so a wake that comes before run still makes run return at once.
        woken = true;
        notify();
    }
}
