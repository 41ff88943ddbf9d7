package app.survey.timer;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts on construction and calls the owner's onTimeout unless the latch is counted down in time.
 * The owner is held weakly, so a collected owner is never called.
 */
final class TimeoutThread extends Thread {

    final CountDownLatch latch;
    private final long timeout;
    boolean timedOut;
    private final WeakReference ownerRef;

    /**
     * Creates a new timer and starts it.
     *
     * @param owner   the timer owner.
     * @param TIMEOUT the timeout in milliseconds.
     */
    public TimeoutThread(TimeoutOwner owner, long TIMEOUT) {
        ownerRef = new WeakReference(owner);
        timeout = TIMEOUT;
        latch = new CountDownLatch(1);
        timedOut = false;

        start();
    }

    private final void notifyOwnerTimeout() {
        final TimeoutOwner owner = (TimeoutOwner) ownerRef.get();

        if (owner != null) {
            owner.onTimeout();
            // Set only when a live owner was actually notified.
            timedOut = true;
        }
    }

    @Override
    public final void run() {
        try {
            // the latch is counted down when the work finishes in time
            final boolean await = latch.await(timeout, TimeUnit.MILLISECONDS);
            if (!await)
                notifyOwnerTimeout();
        } catch (InterruptedException e) {
            // An interrupt is treated as a timeout.
            notifyOwnerTimeout();
        }
    }
}
