package com.solrozo.qcm.monetizations.app.engines;

/**
 * The record written to the database for a batch of generated activation codes: the encrypted
 * codes and when they were written. Stored through its public fields.
 */
class UploadCallback {
    public final String data;
    public final long createdAt;

    UploadCallback(CodeGenerationHandler handler, String encrypted) {
        this.data = encrypted;
        this.createdAt = System.currentTimeMillis();
    }
}
