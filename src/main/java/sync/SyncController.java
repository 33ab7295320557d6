/*
 * One shared instance holds the state of the current or last run in public fields that the runner
 * sets directly. The error list is copy-on-write, so the runner may add errors while another
 * thread reads them. start only resets that state and stores the options; it neither sets running
 * nor runs anything.
 */
package sync;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * How the app's synchronization stands: whether one is running, the errors of the last run and
 * whether the server answered a conflict. start sets up a run, which the main activity carries out
 * off the main thread, running while it does; errors are added from there.
 */
public class SyncController {

    private static SyncController instance;

    public boolean running;
    public final List<String> errors = new CopyOnWriteArrayList<>();
    public boolean conflicted;
    /**
     * Until start gives other options, a run covers every profile.
     */
    private SyncOptions options = new SyncOptions();

    public static synchronized SyncController getInstance() {
        if (instance == null) {
            instance = new SyncController();
        }
        return instance;
    }

    /**
     * Sets up a run with the options: the last run's errors and conflict are dropped. While a run
     * is running it stays as it is.
     */
    public void start(SyncOptions options) {
        if (running) {
            return;
        }
        this.options = options;
        errors.clear();
        conflicted = false;
    }

    public SyncOptions getOptions() {
        return options;
    }
}
