/*
 * Verifies that values written through a named FileStorageBase store are visible to a fresh
 * instance opened under the same name. It covers ints, increments, booleans and a plain object
 * read back by class. The reading instance is built separately from the writing one, so the
 * asserts only pass if the data reached storage and was not merely held in the first object.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Named stores keep their values in the app's files, so a new instance reads them back. */
@RunWith(RobolectricTestRunner.class)
public class FileStorageBaseTest {

    static class PlayConfig {
        int playMode;
    }

    @Test
    public void valuesKeptInANamedStoreAreReadBackByANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        FileStorageBase store = new FileStorageBase(context).named("log_quiz_play_count");
        store.putInt("quiz-1", 2);
        // increment raises the stored 2 to 3, which is the value the new instance expects.
        store.increment("quiz-1");
        store.putBoolean("first_init", false);
        PlayConfig config = new PlayConfig();
        config.playMode = 9;
        // The object is stored whole and later read back by its class, so its int field of 9 must
        // survive the round trip.
        store.put("a.qcm@7", config);

        FileStorageBase again = new FileStorageBase(context).named("log_quiz_play_count");
        assertEquals(3, again.getInt("quiz-1", 0));
        assertFalse(again.getBoolean("first_init", true));
        assertEquals(9, again.get("a.qcm@7", PlayConfig.class).playMode);
        Map<String, Object> all = again.getAll();
        // Three keys were written (the int, the boolean and the object), so getAll must hold
        // exactly three entries.
        assertEquals(3, all.size());
        assertTrue(again.remove("quiz-1"));
        // A third instance confirms that the removal was persisted: the missing key falls back to
        // the default of -1.
        assertEquals(-1, new FileStorageBase(context).named("log_quiz_play_count").getInt("quiz-1", -1));
        // Another name is another store.
        assertFalse(new FileStorageBase(context).named("log").contains("first_init"));
    }
}
