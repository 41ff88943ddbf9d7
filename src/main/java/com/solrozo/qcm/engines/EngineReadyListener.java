/*
 * Stores the component pair delivered by the engine promise for ComponentStateListener to apply.
 * The constructor registers that listener on the QcmMaker singleton at once, so visibility changes
 * seen before the promise resolves find result null and do nothing.
 */
package com.solrozo.qcm.engines;

import androidx.core.util.Pair;

import app.promise.Task2;

class EngineReadyListener implements Task2.TaskHost {

    Pair<Class, Class> result;
    final QcmMaker.EnsureEngineStartedProcess process;

    EngineReadyListener(QcmMaker.EnsureEngineStartedProcess process) {
        this.process = process;
        QcmMaker.getInstance().addVisibilityListener(new ComponentStateListener(this));
    }

    public void setResult(Pair<Class, Class> result) {
        this.result = result;
    }

    @Override
    public void onPromise(Object result) {
        setResult((Pair<Class, Class>) result);
    }
}
