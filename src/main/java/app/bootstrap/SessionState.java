/*
 * Keeps one lazily created SessionState that holds the first Context passed and copies
 * globalSequence when it is built; later getInstance calls ignore their context argument, and
 * creation is not synchronized.
 */
package app.bootstrap;

import android.content.Context;

public class SessionState {
    public static int globalSequence;
    static SessionState instance;


    Context context;
    String label = null;
    int sequence;

    SessionState(Context context) {
        this.context = context;
        sequence = globalSequence;
    }

    public static SessionState getInstance(Context context) {

        if (instance == null) {
            instance = new SessionState(context);
            instance.init();

        }
        return instance;
    }

    private void init() {

    }

}
