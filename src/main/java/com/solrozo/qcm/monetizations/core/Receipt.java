/*
 * Holds a trial backend's timing state, read from JSON by Gson, with the source and flags set
 * after parsing rather than taken from the JSON. Server time is estimated by shifting device time
 * by the gap between deviceCreatedTime and createdTime. The receipt expires at the last known
 * server time plus the refresh interval, which defaults to 60000 ms. The trial ends at createdTime
 * plus the trial days, which default to 3.
 */
package com.solrozo.qcm.monetizations.core;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

/**
 * Free trial backend Service configurations
 */
public final class Receipt {
    public static String TAG = "Info";

    long lastInTouchTimeMillis;
    long refreshIntervalMillis;
    long lastKnownServerTime;
    long deviceCreatedTime;
    long createdTime;
    int trialDurationDays;
    ReceiptSource source = ReceiptSource.UNKNOWN;
    int sourceFlags = 0;
    String instanceId;


    public Receipt(Receipt info) {
        this.lastInTouchTimeMillis = System.currentTimeMillis();
        this.source = info.source;
        this.instanceId = info.instanceId;
        this.createdTime = info.createdTime;
        this.deviceCreatedTime = info.deviceCreatedTime;
        this.lastKnownServerTime = info.lastKnownServerTime;
        this.refreshIntervalMillis = info.refreshIntervalMillis;
        this.lastInTouchTimeMillis = info.lastInTouchTimeMillis;
        this.trialDurationDays = info.trialDurationDays;
        this.sourceFlags = info.sourceFlags;
    }

    public Receipt(Receipt info, ReceiptSource source) {
        this(info);
        this.source = source;
    }

    public static Receipt fromJson(String response) {
        return fromJsonWithSource(response, ReceiptSource.UNKNOWN);
    }

    public static Receipt fromJsonWithSource(String response, ReceiptSource source) {
        return fromJsonWithFlags(response, source, 0);
    }

    /**
     * Gson returns null for null or empty text, so source and flags are only set on a parsed
     * receipt. Malformed JSON throws instead of returning null.
     */
    public static Receipt fromJsonWithFlags(String response, ReceiptSource source, int flags) {
        Gson mapper = new Gson();
        Receipt i = mapper.fromJson(response, Receipt.class);
        if (i != null) {
            i.sourceFlags = flags;
            i.source = source;
        }
        return i;
    }

    /**
     * With no known server time, the argument is ignored and the device's current time is
     * returned. Otherwise, with deviceCreatedTime 10000 and createdTime 9000, the device is 1000
     * ms ahead, so 20000 maps to 19000.
     */
    public long estimateServerTime(long timeInMills) {
        if (lastKnownServerTime <= 0) {
            return getCurrentTimeMillis();
        }
        return timeInMills - (getDeviceCreatedTime() - getCreatedTime());
    }

    public long estimateCurrentServerTime() {
        return estimateServerTime(System.currentTimeMillis());
    }

    public long getDeviceCreatedTime() {
        return deviceCreatedTime;
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long getExpirationTime() {
        return getLastKnownServerTime() + getRefreshInterval();
    }

    /**
     * For example, lastKnownServerTime 100000 with no refresh interval gives an expiration of
     * 160000. An estimated now of 130000 leaves 30000 ms, which is 30 in SECONDS. A result at or
     * past expiry is clamped to 0 rather than going negative.
     */
    public long getRemainingTimeIn(TimeUnit unit) {
        long endTime = getExpirationTime() - estimateCurrentServerTime();
        if (endTime <= 0) {
            return 0;
        }
        return unit.convert(endTime, TimeUnit.MILLISECONDS);
    }

    public long getRemainingTime() {
        return getRemainingTimeIn(TimeUnit.MILLISECONDS);
    }

    public long getLastInTouchTime() {
        return lastInTouchTimeMillis;
    }

    public long getLastKnownServerTime() {
        return lastKnownServerTime;
    }

    public long getRefreshInterval() {
        return getRefreshIntervalOr(60000L);
    }

    public long getRefreshIntervalOr(long defaultValue) {
        if (refreshIntervalMillis > 0) {
            return refreshIntervalMillis;
        }
        return defaultValue;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public ReceiptSource getSource() {
        return source;
    }

    public int getTrialDurationDays() {
        return getTrialDurationDaysOr(3);
    }

    /** The trial length in days (the period of the trial "plan"). */
    public int getPeriodDays() {
        return getTrialDurationDays();
    }

    public int getTrialDurationDaysOr(int defaultValue) {
        if (trialDurationDays > 0) {
            return trialDurationDays;
        }
        return defaultValue;
    }

    public long getTrialEndTime() {
        // The 24L makes the product a long, so large day counts do not overflow int. For example,
        // 3 days gives 259200000 ms.
        return getCreatedTime() + ((getTrialDurationDays() * 24L * 60 * 60 * 1000));
    }

    /**
     * A negative estimated time or expiration counts as expired. Exactly at the expiration time
     * the receipt is still valid.
     */
    public boolean isExpired() {
        long now = estimateCurrentServerTime();
        if (now < 0) {
            return true;
        }
        long time = getExpirationTime();
        if (time < 0) {
            return true;
        }
        return (now > time);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Independent of isExpired: this is true once either the last server time or the current
     * estimate passes the trial end.
     */
    public boolean isInvalid() {
        long endTime = getTrialEndTime();
        return (getLastKnownServerTime() > endTime || estimateCurrentServerTime() > endTime);
    }

    void touch() {
        lastInTouchTimeMillis = System.currentTimeMillis();
    }


    public enum ReceiptSource {
        RECOVERED, STARTED, SYNCHRONIZED, LOCAL, UNKNOWN,
    }
}
