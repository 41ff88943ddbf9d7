/*
 * Keeps one primary listener and a list of extra listeners, and hands each loaded value to the
 * primary first, then to each listed one in order.
 */
package app.qcm.list;

import java.util.ArrayList;
import java.util.List;

public abstract class CallbackFragment<T> extends BasePackageFragment  {
    Listener primaryListener;
    final List listeners = new ArrayList();
    public boolean claimPrimaryListener(Listener primaryListener) {
        // A listener already in the list is refused as primary, so it is not called twice per
        // notification.
        if (listeners.contains(primaryListener)) return false;
        this.primaryListener = primaryListener;
        return true;
    }


    protected void notifyListeners(Object obj) {
        if (primaryListener != null) {
            primaryListener.onLoaded(obj);
        }
        for (Listener l : (List<Listener>) listeners) {
            l.onLoaded(obj);
        }
    }


    public boolean removeListener(Listener l) {
        return listeners.remove(l);
    }

    public void setPrimaryListener(Listener primaryListener) {
        this.primaryListener = primaryListener;
    }

    public interface Listener<T> {
        public void onLoaded(T obj);

    }
}
