package popup;

import android.view.View;

/**
 * Passes the item picked in a popup to the listener set on it; the listener's return value says
 * whether it consumed the pick.
 */
public class PopupItemListener {

    public interface Listener {
        boolean onItemSelected(View anchor, Object item, int position);
    }

    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Called by the popup when an item is picked; false when no listener consumed it. */
    public boolean onItemSelected(View anchor, Object item, int position) {
        return listener != null && listener.onItemSelected(anchor, item, position);
    }
}
