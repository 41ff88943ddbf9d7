/*
 * Gates a monetization event handler so its subclass action runs at most once per interval per
 * event key, using timestamps kept in a FlagStore. handle checks the interval and can optionally
 * reject repeat calls from the same host class; only then does it call performAction. The
 * timestamp is written by markUsed when the request's promise resolves or fails, not when the
 * action starts. Setters return this so they can be chained after construction.
 */
package com.solrozo.qcm.monetizations.core;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;

import app.promise.Task2;

import com.quasatro.core.interfaces.Decoder;

import store.FlagStore;

import app.events.EventArgs;

public abstract class ThrottledAction implements MonetizationManager.EventHandler {
    long intervalMillis;
    FlagStore store;
    boolean oncePerType = false;
    /**
     * Maps an event name to its store key; the default returns the event unchanged.
     */
    Decoder decoder = new Decoder<String, String>() {
        @Override
        public String decode(String i) {
            return i;
        }
    };

    /**
     * Static, so the oncePerType check compares against the last host class seen by any
     * ThrottledAction instance.
     */
    static Class lastClass;

    public ThrottledAction(long intervalMillis, FlagStore store) {
        this.intervalMillis = intervalMillis;
        this.store = store;
    }

    @Override
    public boolean handle(FragmentActivity dialog, final String event, MonetizationManager.PurchaseRequest request, EventArgs e) {
        // A non-positive interval disables the handler entirely: it returns false without acting.
        if (AppUtils.isAppObject(dialog) && intervalMillis > 0) {
            if (oncePerType) {
                // Skip when the same host class triggered the previous call
                boolean called = false;
                if (dialog != null) {
                    called = dialog.getClass() == lastClass;
                    lastClass = dialog.getClass();
                }
                if (called) return false;
            }
            if (store != null) {
                request.getPromise().then(new Task2.TaskHost<AdManager.RewardInfo>() {
                    @Override
                    public void onPromise(AdManager.RewardInfo rewardInfo) {
                        markUsed(event);
                    }
                }).catchError(new Task2.TaskHost<Throwable>() {
                    @Override
                    public void onPromise(Throwable unused) {
                        markUsed(event);
                    }
                });
                // A failure decoding the key or reading the store is printed, and the action still
                // runs.
                try {
                    String key = (String) decoder.decode(event);
                    Long n = (Long) store.get(key);
                    // Still within the interval since the last recorded use
                    if (((n != null ? n : 0) + intervalMillis) > System.currentTimeMillis()) {
                        return false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return performAction(dialog, event, request, e);
        }
        return false;
    }

    public abstract boolean performAction(FragmentActivity dialog, final String event, MonetizationManager.PurchaseRequest request, EventArgs e);

    public ThrottledAction setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return this;
    }

    public ThrottledAction setDecoder(Decoder decoder) {
        this.decoder = decoder;
        return this;
    }

    public ThrottledAction setOncePerType(boolean oncePerType) {
        this.oncePerType = oncePerType;
        return this;
    }

    public boolean markUsed(final String event) {
        try {
            String key = (String) decoder.decode(event);
            store.put(key, System.currentTimeMillis());
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }


}
