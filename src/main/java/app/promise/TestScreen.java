/*
 * Exposes a TestManager and controls reset, refresh, finishing, advancing and progress.
 */
package app.promise;

import com.quasatro.core.engines.TestManager;

public interface TestScreen {
    TestManager getTestManager();

    boolean reset();

    void refresh();

    void finish();

    boolean canAdvance();

    void setProgress(int progress);
}
