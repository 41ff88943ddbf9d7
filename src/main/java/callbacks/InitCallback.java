package callbacks;

import app.promise.Task2;

/**
 * Given to the monetization bootstrap (TrialBootstrap, MonetizationManager, AdManager) by the
 * application: supplies, when asked, a promise of the Activity that may show the ads consent
 * form, or null when there is none.
 */
public interface InitCallback {
    Task2 get();
}
