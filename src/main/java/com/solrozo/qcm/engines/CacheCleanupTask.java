/*
 * Runnable that removes outdated files from the app cache directory, then stores the current time
 * in the monetizer settings. The now value fixed at construction is the single instant that
 * CacheFileFilter ages every file against during one run.
 */
package com.solrozo.qcm.engines;

import java.io.File;

import app.utils.PathUtils;

class CacheCleanupTask implements Runnable {

    final QcmMaker.EnsureEngineStartedProcess process;
    final long now;

    CacheCleanupTask(QcmMaker.EnsureEngineStartedProcess process, long now) {
        this.process = process;
        this.now = now;
    }

    @Override
    public void run() {
        final File cacheDir = QcmMaker.getInstance().getCacheDir();
        if (PathUtils.getLength(cacheDir) > -2147483648L) {
            PathUtils.delete(cacheDir, true, new CacheFileFilter(CacheCleanupTask.this));
            QcmMaker.getInstance().monetizerSettings().putLong("last_environment_regularization_time", System.currentTimeMillis());
        }
    }
}
