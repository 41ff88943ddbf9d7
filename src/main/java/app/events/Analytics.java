package app.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus: parts of the app tell what happens (a named event with its values) and
 * the listeners that subscribed to that name (or to every name) react. dispatch returns true when
 * no listener took the event over, so the teller goes on with its action; false when one did.
 */
public class Analytics {

    /** Reacts to an event; returns true when it takes the event over (the teller then stops). */
    public interface EventListener {
        boolean onEvent(String event, EventArgs args);
    }

    public interface EventHandler extends EventListener {
    }

    public interface EventCallback extends EventListener {
    }

    private static final Analytics INSTANCE = new Analytics();

    private static final class Subscription {
        final EventListener listener;
        final Set<String> events;

        Subscription(EventListener listener, String[] events) {
            this.listener = listener;
            this.events = events == null || events.length == 0 ? null : new HashSet<>(Arrays.asList(events));
        }

        boolean wants(String event) {
            return events == null || events.contains(event);
        }
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    // ---- subscribing ----

    /** Subscribes listener to the events of these names (to every event when none is given). */
    public void subscribe(EventListener listener, String... events) {
        if (listener != null)
            subscriptions.add(new Subscription(listener, events));
    }

    /** Drops every subscription of listener. */
    public void unsubscribe(EventListener listener) {
        List<Subscription> gone = new ArrayList<>();
        for (Subscription s : subscriptions)
            if (s.listener == listener)
                gone.add(s);
        subscriptions.removeAll(gone);
    }

    // ---- telling ----

    /**
     * Tells the subscribers of event, in the order they subscribed; returns true when none of them
     * took it over, false when one did (every subscriber is told either way).
     */
    public boolean dispatch(String event, Object... args) {
        EventArgs eventArgs = new EventArgs(args);
        boolean handled = false;
        for (Subscription s : subscriptions)
            if (s.wants(event))
                handled |= s.listener.onEvent(event, eventArgs);
        return !handled;
    }

    public boolean logEvent(String event, Object... args) {
        return dispatch(event, args);
    }

    public boolean logPremiumFeature(String event, Object... args) {
        return dispatch(event, args);
    }
}
