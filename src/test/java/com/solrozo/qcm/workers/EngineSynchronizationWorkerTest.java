/*
 * Starts EngineSynchronizationWorker directly, with fresh WorkerParameters, and polls its future.
 * Each round drains the main looper and sleeps 10 ms, for up to 200 rounds, about 2 s. The test
 * then asserts the work finished with a success result.
 */
package com.solrozo.qcm.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineSynchronizationWorkerTest {

    @Test
    public void theWorkSucceedsOnceTheEngineIsReady() throws Exception {
        EngineSynchronizationWorker worker = new EngineSynchronizationWorker(RuntimeEnvironment.getApplication(),
                new WorkerParameters(UUID.randomUUID()));
        ListenableFuture<ListenableWorker.Result> work = worker.startWork();
        for (int i = 0; i < 200 && !work.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(work.isDone());
        // Comparing the result classes accepts any success result, whatever output data it
        // carries.
        assertEquals(ListenableWorker.Result.success().getClass(), work.get().getClass());
    }
}
