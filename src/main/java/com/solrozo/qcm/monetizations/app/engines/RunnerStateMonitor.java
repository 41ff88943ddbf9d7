/*
 * Watches the test runner so that a reset can be gated by monetization. onAttach registers the
 * module as a runner state listener. On a reset, onResetRunner emits a test_reset event to the
 * current fragment activity and remembers whether a handler took it. The next onStartRunning then
 * pauses the runner if so and clears the flag. Every callback returns false.
 */
package com.solrozo.qcm.monetizations.app.engines;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.MonetizationManager;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

public class RunnerStateMonitor extends MonetizationManager.ManagerModule implements QRunner.StateListener {

    /**
     * Carries the emit result from a reset to the next start. It is cleared on every start,
     * whether or not it was set.
     */
    boolean resetPending = false;

    @Override
    public void onAttach(MonetizationManager manager, Application application) {
        QRunner.getInstance().registerStateListener(this);
    }

    @Override
    public boolean onRunnerPrepare(String examId) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {
        return false;
    }

    @Override
    public boolean onStartRunning(QPackage pack, Test test) {
        // Only a start that follows an accepted reset is paused. A second start runs normally
        // because the flag is already cleared.
        if (resetPending)
            QRunner.getInstance().pause();
        this.resetPending = false;
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage pack, Test test) {
        resetPending = emit((FragmentActivity) QcmMaker.getInstance().getActivityOfClass(FragmentActivity.class), "test_reset", pack, test);
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage pack, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage pack, Test test, Exercise exercise, int index) {
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage pack, Test test) {
        return false;
    }
}
