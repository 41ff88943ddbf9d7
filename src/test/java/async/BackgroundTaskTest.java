/*
 * Tests BackgroundTask.start, which runs an AsyncTask's doInBackground on a worker thread and
 * returns a Task2 promise. It also tests ObjectCache refusing a second task under a tag whose
 * first task still runs. A returned value reaches then on the main looper's thread, and a thrown
 * exception reaches catchError instead of then. A cancel made while the work is blocked leads to
 * onCancel and onSettled but never to then. Because delivery is posted to the main looper, each
 * test drives it with idleUntil and the shadow looper instead of waiting on the promise.
 */
package async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.BackgroundTask;
import app.promise.Task2;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    /** Runs the main looper until the condition holds (the work itself runs on another thread). */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 5 ms sleep and a looper idle, about two and a half seconds; on
        // timeout it returns quietly and the asserts report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resultArrivesOnTheMainThread() throws Exception {
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Thread> delivery = new AtomicReference<>();
        Task2 promise = BackgroundTask.start(new AsyncTask<String>() {
            @Override
            protected String doInBackground(PromiseArgs args) {
                worker.set(Thread.currentThread());
                // args.getString(0) is the first extra argument given to start, here "quiz.qcm",
                // which produces the expected "saved quiz.qcm".
                return "saved " + args.getString(0);
            }
        }, "quiz.qcm");
        promise.then(result -> {
            value.set(result);
            delivery.set(Thread.currentThread());
        });

        idleUntil(() -> value.get() != null);

        assertEquals("saved quiz.qcm", value.get());
        // Delivery must happen on the main looper's thread, and that thread must differ from the
        // worker that ran doInBackground.
        assertSame(Looper.getMainLooper().getThread(), delivery.get());
        assertTrue(worker.get() != delivery.get());
        assertTrue(promise.isSettled());
    }

    @Test
    public void errorReachesTheErrorCallback() throws Exception {
        AtomicReference<Object> error = new AtomicReference<>();
        AtomicReference<Object> value = new AtomicReference<>();
        BackgroundTask.start(new AsyncTask<String>() {
            @Override
            protected String doInBackground(PromiseArgs args) throws IOException {
                throw new IOException("disk full");
            }
        }).then(value::set).catchError(error::set);

        idleUntil(() -> error.get() != null);

        assertEquals("disk full", ((IOException) error.get()).getMessage());
        assertNull(value.get());
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Object> settled = new AtomicReference<>();
        boolean[] cancelled = {false};
        Task2 promise = BackgroundTask.start(new AsyncTask<String>() {
            @Override
            protected String doInBackground(PromiseArgs args) throws InterruptedException {
                started.countDown();
                // The worker blocks here until the test releases it, bounded at 5 s so that a
                // failing test cannot leave the thread waiting forever.
                release.await(5, TimeUnit.SECONDS);
                return "late";
            }
        });
        promise.then(value::set).onSettled(settled::set).onCancel(v -> cancelled[0] = true);
        // Cancelling only after started has counted down ensures the task is already inside
        // doInBackground when cancel is called.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        assertTrue(promise.cancel());
        // Releasing the worker after the cancel lets doInBackground return "late", a value that
        // must then be dropped instead of delivered.
        release.countDown();
        idleUntil(() -> cancelled[0]);
        // The extra 50 ms and a last idle give any late delivery of the value a chance to appear
        // before the test asserts that none did.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cancelled[0]);
        assertTrue(promise.isCancelled());
        assertNull(value.get());
        // The finally callback still runs, with the cancelled state and no value.
        assertEquals(95, ((Task2.TaskResult) settled.get()).getState());
        assertNull(((Task2.TaskResult) settled.get()).getValue());
    }

    /**
     * The expected CacheException comes from the second execute under "sync" while the first task
     * is still blocked. The finally block releases that first task either way so that its worker
     * ends.
     */
    @Test(expected = ObjectCache.CacheException.class)
    public void aTagIsRefusedWhileItsTaskRuns() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        ObjectCache cache = CacheFactory.getInstance("test-tags");
        AsyncTask<Void> first = new AsyncTask<Void>() {
            @Override
            protected Void doInBackground(PromiseArgs args) throws InterruptedException {
                release.await(5, TimeUnit.SECONDS);
                return null;
            }
        };
        try {
            cache.execute("sync", first);
            cache.execute("sync", new AsyncTask<Void>() {});
        } finally {
            release.countDown();
        }
    }
}
