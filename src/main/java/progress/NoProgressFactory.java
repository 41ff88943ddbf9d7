package progress;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a task in a given dialog that has no progress bar of its own.
 */
public class NoProgressFactory extends DialogProgress {
    public NoProgressFactory(DialogFragment dialog) {
        super(dialog);
    }
}
