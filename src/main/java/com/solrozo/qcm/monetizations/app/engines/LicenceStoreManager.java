/*
 * Keeps one store, named l_shop_m, for activation-code generation, exposed as a process-wide
 * instance that must be created once through initialize before getInstance is used. Pending
 * generated codes are kept under a single store key; while it holds a value,
 * requestActivationCodesGeneration rejects at once. Otherwise it creates a deferred, sends it in
 * an analytics event together with the product and request, and attaches a CodeGenerationHandler
 * that takes over when the deferred delivers code entries.
 */
package com.solrozo.qcm.monetizations.app.engines;

import errors.NullArgumentException;
import errors.StoreStateException;

import promise.Promise;

import async.Deferred;
import async.PromiseResult;
import async.Promises;

import android.content.Context;
import android.text.TextUtils;

import com.solrozo.qcm.monetizations.core.BaseStore;
import com.solrozo.qcm.monetizations.core.PurchaseEngine;
import com.solrozo.qcm.monetizations.core.ShopProduct;
import com.solrozo.qcm.monetizations.core.StoreAccount;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.events.Analytics;

public class LicenceStoreManager extends BaseStore {
    /**
     * Store key shared with CodeGenerationHandler, which writes the entries under it before
     * registering them with the purchase engine.
     */
    static final String MAPPED_KEY_PENDING_ACTIVATION_CODE_GENERATIONS = "pending_generated_codes";

    public static interface ResultCallback{
        void onResult(Throwable error, PromiseResult<PurchaseEngine.GeneratedCodes> promise);
    }

    static LicenceStoreManager instance;

    static public LicenceStoreManager getInstance() {
        if(instance == null)
            throw new StoreStateException("LStore not yet initialized, you should call initialize(cotext) method first");
        return instance;
    }

    static public LicenceStoreManager getInstance2() {
        return getInstance();
    }

    static public boolean isInitialized(){
        return instance != null;
    }

    /**
     * Throws for a null context and for any second call; a null or empty distribution reference is
     * simply not set.
     */
    static public LicenceStoreManager initialize(Context context, String appDistributionReference){
        if(context == null )
            throw new NullArgumentException("given context can't be null");

        if(instance != null && isInitialized()){
            throw new StoreStateException("The LicenceManager is already initialized, you should call getInstance() first.");
        }

        instance = new LicenceStoreManager(context);
        if(!TextUtils.isEmpty(appDistributionReference))
            instance.setAppDistributionReference(appDistributionReference, false);
        instance.afterInitialize();
        return instance;
    }

    private LicenceStoreManager(Context c) {
        super(c, "l_shop_m");
    }

    private void afterInitialize(){

    }

    public void clearPendingGeneratedCodes(){
        setValue(MAPPED_KEY_PENDING_ACTIVATION_CODE_GENERATIONS, null);
    }

    public boolean hasPendingGeneratedCodes(){
        return hasValue(MAPPED_KEY_PENDING_ACTIVATION_CODE_GENERATIONS);
    }

    public Promise<List<PurchaseEngine.GeneratedCodes.Entry>> getPendingGeneratedCodes(){
        // The Gson TypeToken keeps the list's element type, which erasure would otherwise lose, so
        // stored entries deserialize as GeneratedCodes.Entry.
        return readValue(MAPPED_KEY_PENDING_ACTIVATION_CODE_GENERATIONS, new TypeToken<List<PurchaseEngine.GeneratedCodes.Entry>>(){}.getType());
    }

    /**
     * request must not be null, as its account is read at once; callback may be null. The returned
     * promise is the same deferred the handler later resolves with the code list.
     */
    public Promise<PurchaseEngine.GeneratedCodes> requestActivationCodesGeneration(ShopProduct product, PurchaseEngine.PurchaseRequest request, ResultCallback callback){
        if(hasPendingGeneratedCodes()){
            return Promises.reject(new StoreStateException("There is pending generated activation code waiting to be exported"));
        }
        StoreAccount account = request.getAccount();

        Deferred promise = new Deferred<>();
        Analytics.getInstance().dispatch("request_activation_codes_generation", new Object[]{product, request, promise});

        CodeGenerationHandler finisher = new CodeGenerationHandler(this, account, promise, callback);
        promise.then(finisher);
        return promise;
    }
}
