/*
 * Holds monetization settings as named values in a Bundle, built from JSON by fromJson and turned
 * back into JSON by toString. Getters and setters read and write fixed string keys, so a getter
 * and its setter must keep the same key. Some getters combine keys: trial-period ads deactivation
 * is vetoed by the activation requirement, enforcement at start is also granted by the
 * keep-enforced flag, and the editor and exercise internet flags fall back to the general one.
 * Reading the ads-granted feature names writes defaults back when none are set.
 */
package com.solrozo.qcm.monetizations.app.models;

import json.JsonMapper;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.quasatro.core.utils.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MonetizationConfiguration extends Bundle {
    /**
     * Key of a nested bundle that maps feature tags to their premium point cost, read by
     * getFeatureRequiredPremiumPoint.
     */
    public static final String FIELD_FEATURE_POINT_COST = "featurePointCost";
    /**
     * Key of a nested bundle returned by getMaxRewardSuggestedPremiumPointBundle; nothing else in
     * this class reads it.
     */
    public static final String FIELD_FEATURE_MAX_REWARD_SUGGESTED_PREMIUM_POINTS = "maxRewardSuggestedPremiumPoints";

    public double getFeatureRequiredPremiumPoint(String featureTag){
        // A feature with no configured cost counts as costing 0 points.
        return getFeatureRequiredPremiumPoint(featureTag, 0);
    }

    public Monetizer.RewardProfile getInitialRewardConfiguration(){
        return getInitialRewardConfiguration(null);
    }

    public Monetizer.RewardProfile getProductRewardConfiguration(){
        return getProductRewardConfiguration(null);
    }

    /**
     * When the nested featurePointCost bundle is absent the default comes back directly; otherwise
     * the tag and default go to getDouble. Example: with featurePointCost {"search_q_and_a": 5},
     * asking for search_q_and_a gives 5.0.
     */
    public double getFeatureRequiredPremiumPoint(String featureTag, double defaultValue){
        Bundle b = getFeatureRequiredPremiumPointBundle();
        return b != null ? b.getDouble(featureTag, defaultValue) : defaultValue;
    }

    public Monetizer.RewardProfile getInitialRewardConfiguration(Monetizer.RewardProfile defaultValue){
        // Reads initialRewardProfile as a RewardProfile, handing the default to the bundle lookup;
        // the no-argument form passes null.
        return get("initialRewardProfile", Monetizer.RewardProfile.class, defaultValue);
    }

    public Monetizer.RewardProfile getProductRewardConfiguration(Monetizer.RewardProfile defaultValue){
        return get("productRewardProfile", Monetizer.RewardProfile.class, defaultValue);
    }

    public static MonetizationConfiguration fromJson(String json){
        return (MonetizationConfiguration) new JsonMapper().fromJson(json, MonetizationConfiguration.class);
    }

    @Deprecated
    public String getActivationCodeShopPlaceUri() {
        return getString("activationCodeShopPlaceUrl");
    }

    public List<String> getAdsBasedFreeGrantedFeatureNames() {
        // Any path that finds no usable list ends with an empty list, which the finally block then
        // fills.
        List<String> names = new ArrayList<>();
        try {
            Object g = get("adsBasedFreeGrantedFeatureNames");
            // A value that is not a List, including a missing key, counts as absent; a List is
            // returned as the same stored object, and its elements are not checked to be strings.
            names = g instanceof List? (List<String>)g : null;
            if(names == null)
                names = new ArrayList<>();
        } catch (Exception e) {
            names = new ArrayList<>();
        } finally {
            // falls back to the default feature names and stores them
            if (names.isEmpty()) {
                // An explicitly stored empty list is replaced too, since only emptiness is tested.
                // Because the defaults are put into the bundle, later reads and toString include
                // them.
                names.add("edit_q_entity_picture_layout");
                names.add("reorder_answer_proposal");
                names.add("reorder_q_and_a");
                names.add("search_q_and_a");
                put("adsBasedFreeGrantedFeatureNames", names);
            }
        }
        return names;
    }

    public Bundle getFeatureRequiredPremiumPointBundle() {
        // Returns the nested bundle itself; the cost of a single feature is read through
        // getFeatureRequiredPremiumPoint instead.
        return getBundle(FIELD_FEATURE_POINT_COST);
    }

    public Bundle getMaxRewardSuggestedPremiumPointBundle(){
        return getBundle(FIELD_FEATURE_MAX_REWARD_SUGGESTED_PREMIUM_POINTS);
    }

    public Monetizer.TrialStrategy getTrialStrategy() {
        return get("trialStrategy", Monetizer.TrialStrategy.class);
    }

    public boolean isActivationCodeShopEnabled() {
        // Unlike most flags here, this one names its own default: true when the key is absent.
        return getBoolean("activationCodeShopEnabled", true);
    }

    @Deprecated
    public boolean isActivationCodeShopPlaceUriDefined() {
        return containsKey("activationCodeShopPlaceUrl");
    }

    public boolean isAdsUserFreeDeactivationAllowed() {
        return getBoolean("adsUserFreeDeactivationAllowed");
    }

    public boolean isAllowAdsDeactivationOnTrialPeriod() {
        // The requirement wins: allow true with require true gives false; allow true with require
        // false gives true.
        return getBoolean("allowAdsDeactivationOnTrialPeriod") && !isRequireAdsActivationOnTrialPeriod();
    }

    public boolean isAllowAppliedRewardProfileDynamization() {
        // Reads the key allowAppliedRewardProductDynamization, not a Profile-named key; its setter
        // writes the same one.
        return getBoolean("allowAppliedRewardProductDynamization");
    }

    public boolean isAllowAutomaticRewardSuggestionOptOutOption() {
        // Stored under allowAutoRewardSuggestionOptOutOption, the key its setter also uses.
        return getBoolean("allowAutoRewardSuggestionOptOutOption");
    }

    public boolean isAllowEditorAccessRestrictionOnNoPlanRunning() {
        return getBoolean("allowEditorAccessRestrictionOnNoPlanRunning");
    }

    public boolean isAllowFreeAppDistributionPromotion() {
        return getBoolean("allowFreeAppDistributionPromotion");
    }

    public boolean isAllowIgnoreAppDistributionJugglingPenalty() {
        return getBoolean("allowIgnoreAppDistributionJugglingPenalty");
    }

    public boolean isAllowInterstitialAdsReward() {
        return getBoolean("allowInterstitialAdsReward");
    }

    public boolean isAllowPremiumPointMonetizationEnforcementAtStarting() {
        // Also true whenever keepPremiumPointMonetizationEnforcedAtStarting is set, even if the
        // allow flag itself is false.
        return getBoolean("allowPremiumPointMonetizationEnforcementAtStarting") || shouldKeepPremiumPointMonetizationEnforcedAtStarting() ;
    }

    public boolean isAuthorizeAppDistributionJugglingPenalty() {
        return getBoolean("authorizeAppDistributionJugglingPenalty");
    }

    public boolean isConsiderFreeAppAsMonetizationAlternative() {
        return getBoolean("considerFreeAppAsMonetizationAlternative");
    }

    public boolean isEnforceInterstitialAdsMonetizationEnabled() {
        return getBoolean("enforceInterstitialAdsMonetizationEnabled");
    }

    public boolean isEnforcePremiumPointMonetizationSuggestionOnNoPlanAllowed() {
        return getBoolean("enforcePremiumPointMonetizationSuggestionOnNoPlanAllowed");
    }

    public boolean isPremiumPointsMonetizationAvailable() {
        return getBoolean("premiumPointsMonetizationAvailable");
    }

    public boolean isPremiumPointsUserDeactivationAllowed() {
        return getBoolean("premiumPointsUserDeactivationAllowed");
    }

    public boolean isRequireAdsActivationOnTrialPeriod() {
        // Also consulted by isAllowAdsDeactivationOnTrialPeriod, where a true value blocks ads
        // deactivation during the trial.
        return getBoolean("requireAdsActivationOnTrialPeriod");
    }

    public boolean isUnitaryFeatureMonetizationAvailable() {
        return getBoolean("unitaryFeatureMonetizationAvailable");
    }

    public Object setActivationCodeMarketPlaceUrl(String activationCodeShopPlaceUrl) {
        return put("activationCodeMarketPlaceUrl", activationCodeShopPlaceUrl);
    }

    public Object setAdsUserFreeDeactivationAllowed(boolean allowAdsDeactivationFree) {
        return put("adsUserFreeDeactivationAllowed", allowAdsDeactivationFree);
    }

    public Object setAllowAdsDeactivationOnTrialPeriod(boolean allowAdsDeactivationOnTrialPeriod) {
        return put("allowAdsDeactivationOnTrialPeriod", allowAdsDeactivationOnTrialPeriod);
    }

    public Object setAllowAppliedRewardProfileDynamization(boolean allowDynamization) {
        return put("allowAppliedRewardProductDynamization", allowDynamization);
    }

    public Object setAllowAutomaticRewardSuggestionOptOutOption(boolean allowOptOutOption) {
        return put("allowAutoRewardSuggestionOptOutOption", allowOptOutOption);
    }

    public Object setAllowEditorAccessRestrictionOnNoPlanRunning(boolean restrictEditorAccessOnPlanUsed) {
        return put("allowEditorAccessRestrictionOnNoPlanRunning", restrictEditorAccessOnPlanUsed);
    }

    public Object setAllowFreeAppDistributionPromotion(boolean promoteFreeAppDistribution) {
        return put("allowFreeAppDistributionPromotion", promoteFreeAppDistribution);
    }

    public Object setAllowIgnoreAppDistributionJugglingPenalty(boolean allowPenaltyIgnoringOnAppDistributionJuggling) {
        return put("allowIgnoreAppDistributionJugglingPenalty", allowPenaltyIgnoringOnAppDistributionJuggling);
    }

    public Object setAllowInterstitialAdsReward(boolean allowInterstitialAds) {
        return put("allowInterstitialAdsReward", allowInterstitialAds);
    }

    public Object setAllowPremiumPointMonetizationEnforcementAtStarting(boolean allowEnforcement) {
        return put("allowPremiumPointMonetizationEnforcementAtStarting", allowEnforcement);
    }

    public Object setAuthorizeAppDistributionJugglingPenalty(boolean authorizeAppDistributionJugglingPenalty) {
        return put("authorizeAppDistributionJugglingPenalty", authorizeAppDistributionJugglingPenalty);
    }

    public Object setConsiderFreeAppAsMonetizationAlternative(boolean considerFreeAppAsMonetizationAlternative) {
        return put("considerFreeAppAsMonetizationAlternative", considerFreeAppAsMonetizationAlternative);
    }

    public Object setEnforceInterstitialAdsMonetizationEnabled(boolean enforceInterstitialsAdsEnabled) {
        return put("enforceInterstitialAdsMonetizationEnabled", enforceInterstitialsAdsEnabled);
    }

    public Object setEnforcePremiumPointMonetizationSuggestionOnNoPlanAllowed(boolean noPlanPlanMonetizationEnforcementAllowed) {
        return put("enforcePremiumPointMonetizationSuggestionOnNoPlanAllowed", noPlanPlanMonetizationEnforcementAllowed);
    }

    public Object setFeatureRequiredPremiumPointBundle(Bundle featureRequiredPremiumPoint) {
        // Replaces the whole featurePointCost bundle used by getFeatureRequiredPremiumPoint.
        return put(FIELD_FEATURE_POINT_COST, featureRequiredPremiumPoint);
    }

    public Object setFreeAdsBasedPremiumFeaturesRequireInternet(boolean freeAdsBasedPremiumFeaturesRequireInternet) {
        return put("freeAdsBasedPremiumFeaturesRequireInternet", freeAdsBasedPremiumFeaturesRequireInternet);
    }

    public Object setInitialRewardConfiguration(Monetizer.RewardProfile rewardProfile){
        return put("initialRewardProfile", rewardProfile);
    }

    public Object setKeepPremiumPointMonetizationEnforcedAtStarting(boolean enforced) {
        // Setting true also sets the allow flag; setting false leaves that flag as it was, so
        // enforcement at start may stay allowed.
        if(enforced)
            setAllowPremiumPointMonetizationEnforcementAtStarting(true) ;
        return put("keepPremiumPointMonetizationEnforcedAtStarting", enforced);
    }

    public Object setPremiumPointsMonetizationAvailable(boolean premiumPointsMonetizationAvailable) {
        return put("premiumPointsMonetizationAvailable", premiumPointsMonetizationAvailable);
    }

    public Object setPremiumPointsUserDeactivationAllowed(boolean allowPPMonetizationFreeDeactivation) {
        return put("premiumPointsUserDeactivationAllowed", allowPPMonetizationFreeDeactivation);
    }

    public Object setProductRewardConfiguration(Monetizer.RewardProfile rewardProfile){
        return put("productRewardProfile", rewardProfile);
    }

    public Object setRequireAdsActivationOnTrialPeriod(boolean requireAdsActivationOnTrialPeriod) {
        return put("requireAdsActivationOnTrialPeriod", requireAdsActivationOnTrialPeriod);
    }

    public Object setTrialStrategy(Monetizer.TrialStrategy trialStrategy) {
        // Stores the strategy object as given; getTrialStrategy reads it back through a typed
        // lookup with no default.
        return put("trialStrategy", trialStrategy);
    }

    public Object setUnitaryFeatureMonetizationAvailable(boolean unitaryFeatureMonetizationEnabled) {
        return put("unitaryFeatureMonetizationAvailable", unitaryFeatureMonetizationEnabled);
    }

    public boolean shouldEditorFreeGrantedAdsBasedPremiumFeaturesRequireInternet() {
        // Falls back to the general freeGranted flag when its own key is absent. Example: with
        // only the general key true this gives true; with the editor key set false it gives false
        // whatever the general key says.
        return getBoolean("freeGrantedEditorAdsBasedPremiumFeaturesRequireInternet", shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet());
    }

    public boolean shouldExerciseFreeGrantedAdsBasedPremiumFeaturesRequireInternet() {
        // Same fallback as the editor variant, using the exercise-specific key.
        return getBoolean("freeGrantedExerciseAdsBasedPremiumFeaturesRequireInternet", shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet());
    }

    public boolean shouldFreeGrantedAdsBasedPremiumFeaturesRequireInternet() {
        return getBoolean("freeGrantedAdsBasedPremiumFeaturesRequireInternet");
    }

    public boolean shouldKeepPremiumPointMonetizationEnforcedAtStarting() {
        return getBoolean("keepPremiumPointMonetizationEnforcedAtStarting", false);
    }

    @Override
    public String toString() {
        // Serializes the whole bundle, so printing or logging a configuration yields its JSON
        // form.
        return new JsonMapper().toJson(this);
    }
}
