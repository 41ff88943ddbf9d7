/*
 * Finishes an activation-code generation request once a list of generated code entries arrives
 * through onPromise. The entries are first saved in the store as pending, then registered for the
 * account with the purchase engine. On success the request's deferred is resolved with them, and
 * an encrypted JSON copy is uploaded in the background to the Firebase path
 * activations/generations/<node key>. On failure the optional callback gets the error and a result
 * that, when evaluated, runs the export again for the same entries.
 */
package com.solrozo.qcm.monetizations.app.engines;

import promise.Promise;

import json.JsonMapper;

import async.AsyncPromise;
import async.Deferred;
import async.PromiseResult;

import com.solrozo.qcm.monetizations.core.BaseStore;
import com.solrozo.qcm.monetizations.core.PurchaseEngine;
import com.solrozo.qcm.monetizations.core.StoreAccount;
import com.solrozo.qcm.utils.KeyUtils;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import app.crypto.CryptoHelper;

class CodeGenerationHandler implements Promise.Listener<List<PurchaseEngine.GeneratedCodes.Entry>>{
    final LicenceStoreManager store;
    final StoreAccount account;
    final Deferred deferred;
    final LicenceStoreManager.ResultCallback callback;

    CodeGenerationHandler(LicenceStoreManager store, StoreAccount account, Deferred deferred, LicenceStoreManager.ResultCallback callback) {
        this.store = store;
        this.account = account;
        this.deferred = deferred;
        this.callback = callback;
    }

    private Object uploadGeneratedCodes(StoreAccount account, List<PurchaseEngine.GeneratedCodes.Entry> codes) {
        final String appName = account.getAppName();
        // Both the encryption key and the database node name are derived from the account's app
        // name.
        final String encryptionKey = KeyUtils.getEncryptionKey(appName);
        final String reference = BaseStore.buildNodeKey(appName);
        String json = new JsonMapper().toJson(codes);
        final String encrypted = new CryptoHelper().encrypt(json, encryptionKey);

        FirebaseDatabase.getInstance().getReference("activations")
                .child("generations")
                .child(reference).setValue(new UploadCallback(this, encrypted));
        return null;
    }

    private void onCodesSaved(Deferred deferred, List<PurchaseEngine.GeneratedCodes.Entry> codes, StoreAccount account, Void unused) {
        deferred.resolve(codes);

        // The deferred is resolved before the upload is started, so callers receive the codes
        // whatever happens to the upload afterwards.
        AsyncPromise.execute((() -> this.uploadGeneratedCodes(account, codes)));
    }

    private Promise<PurchaseEngine.GeneratedCodes> wrapCodesPromise(List<PurchaseEngine.GeneratedCodes.Entry> codes) {
        return new AsyncPromise<>(this.exportPendingCodes(codes));
    }

    /**
     * Does nothing when no callback was given. The result passed along is lazy: only evaluating it
     * calls exportPendingCodes again, which re-saves and re-registers the same entries.
     */
    private void notifyCallback(LicenceStoreManager.ResultCallback callback, List<PurchaseEngine.GeneratedCodes.Entry> codes, Throwable error) {
        if(callback != null)
            callback.onResult(error, PromiseResult.from(()-> this.wrapCodesPromise(codes)));
    }

    PurchaseEngine.GeneratedCodes exportPendingCodes(List<PurchaseEngine.GeneratedCodes.Entry> codes) {
        // Saving first marks a generation as pending, and LicenceStoreManager rejects new
        // generation requests while this entry exists.
        store.saveValue(LicenceStoreManager.MAPPED_KEY_PENDING_ACTIVATION_CODE_GENERATIONS, codes);

        return (PurchaseEngine.GeneratedCodes) PurchaseEngine
                .getInstance()
                .registerGeneratedCodes(account)
                .onSuccess((unused -> this.onCodesSaved(deferred, codes, account, (Void) unused)))
                .onFailure((error -> this.notifyCallback(callback, codes, (Throwable) error)));
    }

    public void onCodesGenerated(List<PurchaseEngine.GeneratedCodes.Entry> codes) {
        exportPendingCodes(codes);
    }

    @Override
    public void onPromise(List<PurchaseEngine.GeneratedCodes.Entry> data) {
        onCodesGenerated(data);
    }
}
