/*
 * Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime, not served here): a small
 * Lifecycle that its owner moves with handleLifecycleEvent and that brings every observer (through
 * lifecycle-common's Lifecycling adapters) to the owner's state, in order.
 */
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    /**
     * Held by a strong reference in this stub; the library's LifecycleRegistry keeps its owner
     * through a weak reference.
     */
    private final LifecycleOwner owner;
    private final Map<LifecycleObserver, Entry> observers = new LinkedHashMap<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observers.containsKey(observer)) return;
        Entry e = new Entry(Lifecycling.lifecycleEventObserver(observer), state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        observers.put(observer, e);
        e.sync();
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        Entry e = observers.remove(observer);
        if (e != null) e.gone = true;
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /**
     * This stub has no main-thread check; the library's registry by default throws when it is
     * moved off the main thread.
     */
    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (Entry e : new ArrayList<>(observers.values())) e.sync();
    }

    private final class Entry {
        final LifecycleEventObserver observer;
        State at;
        boolean gone;

        Entry(LifecycleEventObserver observer, State at) {
            this.observer = observer;
            this.at = at;
        }

        void sync() {
            while (!gone && at.compareTo(state) < 0 && at != State.DESTROYED) step(Event.upFrom(at));
            while (!gone && at.compareTo(state) > 0) {
                Event down = Event.downFrom(at);
                if (down == null) at = state;
                else step(down);
            }
        }

        private void step(Event event) {
            at = event.getTargetState();
            observer.onStateChanged(owner, event);
        }
    }
}
