package suspension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The gate of the app's in-app messages (MessagingService): while suspended they are held back.
 * Listeners are told when a message is shown, callbacks when the user acts on one.
 */
public class SuspendController {
    static final SuspendController instance = new SuspendController();

    volatile boolean suspended;
    final List<SuspendListener> listeners = new CopyOnWriteArrayList<>();
    final List<SuspendCallback> callbacks = new CopyOnWriteArrayList<>();

    public static SuspendController getInstance() {
        return instance;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void addListener(SuspendListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SuspendListener listener) {
        listeners.remove(listener);
    }

    public void addCallback(SuspendCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(SuspendCallback callback) {
        callbacks.remove(callback);
    }
}
