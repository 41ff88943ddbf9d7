/*
 * Wires the monetization managers together at application start and exposes their singletons
 * through static getters. initialize creates the billing, product, licence, trial, monetization
 * and premium-point managers for one instance id, then links two of them. A trial listener copies
 * a recovered trial into the licence manager, and the licence manager resolves product ids through
 * the product manager. isInitialized reports whether initialize has finished.
 */
package com.solrozo.qcm.monetizations.core;

import android.app.Application;

import callbacks.InitCallback;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.quasatro.core.interfaces.Provider;

/**
 * This class is the bootstrap of all managers of Money making and trial related features.
 * Make calling of {@link #initialize(Application, String, Provider, InitCallback)} in the onCreate() method in your
 * {@link android.app.Application} class, to prepare the trial, manage in-app payment & purchaces.
 */
public abstract class TrialBootstrap {
    static boolean initialized;

    public static BillingManager getServices() {
        return QcmMaker.getInstance().getMonetizationProfile();
    }

    public static LicenceManager getBilling() {
        return LicenceManager.getInstance();
    }

    public static AdManager getSubscriptions() {
        return AdManager.getInstance();
    }

    public static MonetizationManager getLocalStore() {
        return MonetizationManager.getInstance();
    }

    public static void initialize(Application context, String instanceId, Provider<TrialManager, Integer> trialDurationProvider, InitCallback callback) {
        BillingManager.initializeWithSku(context, instanceId);

        final BillingProductManager productManager = BillingProductManager.initialize(context, instanceId);
        final LicenceManager licenceManager = LicenceManager.initialize3(context, instanceId);
        // TrialManager.initialize4 already starts trial preparation here, passing the provider's
        // value as its preparation flags.
        final TrialManager trialManager = TrialManager.initialize4(context, instanceId, trialDurationProvider);
        MonetizationManager.create(context, instanceId, callback);
        PremiumPointManager.initialize5(context, instanceId);

        // Index 0 is the position asked for this listener in the trial manager's listener queue,
        // ahead of the default position used by the one-argument addListener.
        trialManager.addListener(state -> {
            restoreRecovered(trialManager, licenceManager, state);
        }, 0);
        licenceManager.setLicenceResolver((id, tag) -> findProductInfo(productManager, id, tag));
        // Set last, so isInitialized turns true only after every manager exists and both links are
        // in place.
        initialized = true;
    }

    /** The licences (LicenceManager), as the products screen asks for them. */
    public static LicenceManager getInstance() {
        return getBilling();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs for each receipt the trial manager announces, including null after a reset. Only a
     * RECOVERED receipt that also passes the clock checks becomes the licence manager's trial
     * licence. Licence listeners hear of it only when Subscription.fromReceipt gives a non-null
     * subscription.
     */
    private static void restoreRecovered(TrialManager trialManager, LicenceManager licenceManager, Receipt state) {
        if (trialManager.isValidNow() && state != null && state.source == Receipt.ReceiptSource.RECOVERED) {
            Subscription subscription = Subscription.fromReceipt(state);
            licenceManager.trialLicence = subscription;
            if (subscription != null) {
                // Notify a trial subscription
                licenceManager.notifyListeners(subscription);
            }
        }
    }

    /**
     * Resolver for the licence manager: wraps the product found by sku and tag, or gives null when
     * the product manager has none.
     */
    private static LicenceManager.ResolvedLicence findProductInfo(BillingProductManager productManager, String sku, String tag) {
        ProductItem item = productManager.getProduct(sku, tag);
        if (item != null) {
            return new LicenceManager.ResolvedLicence(item);
        } else return null;
    }
}
