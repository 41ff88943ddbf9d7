/*
 * Age filter for cache cleanup, measured from the cleanup task's now value.
 */
package com.solrozo.qcm.engines;

import java.io.File;

import codec.ValueDecoder;

class CacheFileFilter implements ValueDecoder {

    long lastAge;
    final CacheCleanupTask cleanup;

    CacheFileFilter(CacheCleanupTask cleanup) {
        this.cleanup = cleanup;
    }

    /**
     * Directories are never outdated and leave lastAge untouched; for files lastAge keeps the
     * latest computed age, e.g. now minus lastModified of 259200000 ms (72 hours) gives true.
     */
    public Boolean isOutdated(File file) {
        if(file.isDirectory())
            return Boolean.FALSE;
        // Outdated once unmodified for three days or more.
        return (this.lastAge = cleanup.now - file.lastModified()) >= 259200000L;
    }

    @Override
    public Object decode(Object file) {
        return isOutdated((File) file);
    }
}
