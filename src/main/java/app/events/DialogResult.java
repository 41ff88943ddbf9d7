package app.events;

/**
 * What a dialog that acts on the user's confirmation reports when it is done.
 */
public abstract class DialogResult {
    /**
     * Whether the dialog's action was confirmed and carried out.
     */
    public abstract boolean isConfirmed();
}
