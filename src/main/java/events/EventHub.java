package events;

import app.events.Analytics;

/**
 * The app's event bus (app.events.Analytics) as the guards use it: subscribers register for
 * event names and are told of each event dispatched under one of them.
 */
public final class EventHub {

    /** Reacts to an event; returns true when it takes the event over. */
    public interface Subscriber extends Analytics.EventListener {
    }

    private static final EventHub INSTANCE = new EventHub();

    private EventHub() {
    }

    public static EventHub getInstance() {
        return INSTANCE;
    }

    /** Subscribes to the events of these names (to every event when none is given). */
    public void register(Subscriber subscriber, String... events) {
        Analytics.getInstance().subscribe(subscriber, events);
    }

    /** Tells the subscribers; true when none of them took the event over. */
    public boolean dispatch(String event, Object... args) {
        return Analytics.getInstance().dispatch(event, args);
    }
}
