/*
 * Exercises TimeoutThread under plain JUnit, where the tests only construct and join it. They rely
 * on the constructor starting the thread, which calls the owner's onTimeout once if its latch is
 * not counted down within the given milliseconds. When the latch is released first, the thread
 * exits without calling it.
 */
package app.survey.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeoutThreadTest {

    static class Owner implements TimeoutOwner {
        final AtomicInteger timeouts = new AtomicInteger();

        @Override
        public void onTimeout() {
            timeouts.incrementAndGet();
        }
    }

    @Test
    public void theOwnerIsToldWhenTheTimeRunsOut() throws InterruptedException {
        Owner owner = new Owner();
        TimeoutThread timer = new TimeoutThread(owner, 50);
        // The 2000 ms bound on join is far above the 50 ms limit, so the thread should have
        // finished before the asserts run.
        timer.join(2000);

        assertTrue(timer.timedOut);
        assertEquals(1, owner.timeouts.get());
    }

    @Test
    public void workDoneInTimeStopsTheTimer() throws InterruptedException {
        Owner owner = new Owner();
        TimeoutThread timer = new TimeoutThread(owner, 5000);
        // Counting the latch down well before the 5000 ms limit plays the part of work that
        // finished in time.
        timer.latch.countDown();
        timer.join(2000);

        assertFalse(timer.timedOut);
        assertEquals(0, owner.timeouts.get());
    }
}
