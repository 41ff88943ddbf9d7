/*
 * Models an immutable licence record (sku, type, target, signature, creation and expiry times in
 * epoch milliseconds, renewal and grace flags, plus a read-only extras map) and derives time-based
 * answers from it. Constructors accept raw values, a copy, or are reached through factories that
 * build one from a PurchaseInfo or a Receipt. Duration, remaining time, expiry and period labels
 * are all computed on demand from createdAt, expiresAt and the current clock. The receipt factory
 * returns an anonymous subclass whose remaining time and expiry come from the receipt itself
 * rather than the device clock.
 */
package com.solrozo.qcm.monetizations.core;

import com.quasatro.core.utils.Bundle;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import json.JsonMapper;

public class Subscription {
    public static String
            TYPE_ACTIVATION = "activation",
            TYPE_TRIAL = "trial";
    public final String sku, type, target, signature;
    public final long createdAt, expiresAt;
    public final boolean autoRenewal;
    public final boolean inGrace;
    public final Map<String,Object> extras;

    public Subscription(Subscription subscription){
        this.sku = subscription.sku;
        this.type = subscription.type;
        this.target = subscription.target;
        this.signature = subscription.signature;
        this.createdAt = subscription.createdAt;
        this.expiresAt = subscription.expiresAt;
        this.autoRenewal = subscription.autoRenewal;
        this.inGrace = subscription.inGrace;
        // A null extras map becomes an empty one, so getExtra and toBundle never dereference null.
        Map<String, Object> extras = subscription.extras;
        if(extras == null)
            extras = new HashMap<>();
        this.extras = Collections.unmodifiableMap(extras);
    }

    public Subscription(String target, String type, String sku, String signature, boolean autoRenewal, long createdAt, long expiresAt, boolean inGrace){
        this(target, type, sku, signature, autoRenewal, createdAt, expiresAt, inGrace, null);
    }

    public Subscription(String target, String type, String sku, String signature, boolean autoRenewal, long createdAt, long expiresAt, boolean inGrace, HashMap extras){

        this.sku = sku;
        this.type = type;
        this.signature = signature;
        this.target = target;
        this.autoRenewal = autoRenewal;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.inGrace = inGrace;
        // Wrapping makes extras read-only through this object; a null argument yields an empty
        // map.
        this.extras = Collections.unmodifiableMap(extras == null ? new HashMap() : extras);
    }

    public Date getCreatedAt(){
        // A non-positive timestamp is treated as unset and reported as null.
        return createdAt > 0 ? new Date(createdAt) : null;
    }

    public Date getExpiresAt(){
        return expiresAt > 0 ? new Date(expiresAt) : null;
    }

    public Object get(String name){
        return getExtra(name);
    }

    public Object getExtra(String name){
        return extras.get(name);
    }

    public Bundle toBundle(){
        return new Bundle(extras);
    }

    public long getDuration(TimeUnit unit){
        if(null == unit)
            throw new IllegalArgumentException("The given time unit can't be Null");
        // A span of zero or less yields 0; convert truncates, so 89,999,000 ms in HOURS gives 24.
        long millis = expiresAt - createdAt;
        if(millis > 0)
            return unit.convert(millis, TimeUnit.MILLISECONDS);
        else
            return 0;
    }

    public long getDurationMillis(){
        return getDuration(TimeUnit.MILLISECONDS);
    }

    public String toIsoPeriod(){
        // Lifetime is tested first because Long.MAX_VALUE minus createdAt would otherwise fall
        // into P1Y. The day thresholds are lower bounds checked from longest down, so 30 days
        // gives P1M, 200 days gives P6M and 5 days gives NONE.
        if(isLifetime())
            return "limitless";
        else if(getDuration(TimeUnit.DAYS) >= 364)
            return "P1Y";
        else if(getDuration(TimeUnit.DAYS) >= 168)
            return "P6M";
        else if(getDuration(TimeUnit.DAYS) >= 84)
            return "P3M";
        else if(getDuration(TimeUnit.DAYS) >= 28)
            return "P1M";
        else if(getDuration(TimeUnit.DAYS) >= 7)
            return "P1W";
        else
            return "NONE";
    }

    public long getRemaining(TimeUnit unit){
        // Uses the device clock; a past or current expiry gives 0.
        long diff = expiresAt - System.currentTimeMillis();
        if(diff <= 0)
        {
            return 0;
        }
        else
        {
            return unit.convert(diff, TimeUnit.MILLISECONDS);
        }
    }

    public long getRemainingMillis(){
        // Computes on its own rather than calling getRemaining, so the receipt subclass's
        // server-time override does not apply here.
        long diff = expiresAt - System.currentTimeMillis();
        if(diff <= 0)
        {
            return 0;
        }
        else
        {
            return diff;
        }
    }

    public long getGraceElapsed(TimeUnit unit){
        if(null == unit)
            throw new IllegalArgumentException("The given time unit can't be Null");
        // Returns -1 unless the record is both expired and flagged in grace; otherwise the result
        // is the time since expiry.
        if(isExpired() && inGrace)
            return unit.convert(System.currentTimeMillis() - getExpiresAt().getTime(), TimeUnit.MILLISECONDS);
        else
            return -1;
    }

    public boolean isExpired(){
        return isExpiredAt(expiresAt);

    }

    public boolean isInGrace(){
        return inGrace;
    }

    static boolean isExpiredAt(long time){
        // Strictly greater, so a record whose expiry equals the current millisecond is not yet
        // expired.
        return System.currentTimeMillis() > time;
    }

    /** The licence renews by itself (an auto-renewing subscription). */
    public boolean isRenewing(){
        return autoRenewal;
    }

    public boolean isLifetime(){
        return expiresAt == Long.MAX_VALUE;
    }

    public boolean hasPeriod(String period) {
        // Objects.equals makes a null period simply return false.
        return Objects.equals(period, toIsoPeriod());
    }

    @Override
    public String toString() {
        // Serialises the public state through JsonMapper; fromJson is the reverse.
        return new JsonMapper().toJson(this);
    }

    public static Subscription fromJson(String json){
        return (Subscription) new JsonMapper().fromJson(json, Subscription.class);
    }

    public static Subscription ofPurchase(PurchaseInfo purchaseInfo, String target, long now){
        return create(purchaseInfo, target, now, purchaseInfo.getTag());
    }

    public static Subscription create(PurchaseInfo purchaseInfo, String target, long now, String type){
        // Extras carry the order id and the purchase's package name under the payload key.
        HashMap extras = new HashMap();
        extras.put("orderId", purchaseInfo.getOrderId());
        extras.put("payload", purchaseInfo.getPackageName());
        // Maps purchase time to createdAt, the given now to expiresAt, and isExpiredAt(now) to
        // inGrace.
        return new Subscription(target, type, purchaseInfo.getSku(), purchaseInfo.getDeveloperPayload(), purchaseInfo.isAutoRenewing(), purchaseInfo.getPurchaseTime(), now, isExpiredAt(now), extras);
    }

    public static Subscription fromReceipt(final Receipt receipt){
        if(null == receipt)
            return null;
        // The trial length becomes the sku as an ISO day period, so 14 days gives P14D.
        int duration = receipt.getTrialDurationDays();
        HashMap extras = new HashMap();
        if(null != receipt.source)
            extras.put("source", receipt.source.name());
        if(receipt.sourceFlags != 0)
            extras.put("sourceFlags", receipt.sourceFlags);
        return new Subscription(TYPE_ACTIVATION, TYPE_TRIAL, "P"+duration+"D", receipt.instanceId, false, receipt.getCreatedTime(), receipt.getTrialEndTime(), false, extras){
            // Remaining time is measured against the receipt's estimated server time instead of the device clock.
            @Override
            public long getRemaining(TimeUnit unit) {
                // Measures against the receipt's estimated server time rather than the device
                // clock.
                long diff = expiresAt - receipt.estimateCurrentServerTime();
                if(diff <= 0)
                {
                    return 0;
                }
                else
                {
                    return unit.convert(diff, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            public boolean isExpired() {
                // Expiry is decided solely by the receipt's validity, not by expiresAt.
                return receipt.isInvalid();
            }

            @Override
            public String toString() {
                // Copies into a plain Subscription so the mapper serialises the base fields rather
                // than the anonymous subclass and its captured receipt.
                return new Subscription(this).toString();
            }
        };
    }
}
