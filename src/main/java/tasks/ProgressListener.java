package tasks;

import app.cache.ButtonSpec;
import app.promise.DialogHost;

/**
 * The progress host of a PromiseRunner, with its message and the delay before it shows (none
 * given: at once).
 */
public class ProgressListener extends ButtonSpec<DialogHost, String, Long> {
    public ProgressListener(DialogHost host, String message, Long delayMs) {
        super(host, message, delayMs != null ? delayMs : 0L);
    }
}
