package com.solrozo.qcm.monetizations.core;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

/**
 * The trial information of this instance, as the trial server (or the local store) gives it: when
 * the trial was created, how long it lasts, the server time last known and when the device last
 * touched it. TrialManager keeps it encrypted under {@link #TAG}.
 */
public class Receipt {
    public static final String TAG = "trial_info";

    public enum ReceiptSource {
        LOCAL, SYNCHRONIZED, RECOVERED, STARTED, UNKNOWN
    }

    @SerializedName("instanceId")
    public String instanceId;
    @SerializedName("createdTime")
    public long createdTimeMillis;
    @SerializedName("serverTime")
    public long lastKnownServerTimeMillis;
    @SerializedName("fetchTime")
    public long fetchTimeMillis;
    @SerializedName("lastInTouchTime")
    public long lastInTouchTimeMillis;
    @SerializedName("trialDurationDays")
    public int trialDurationDays;
    @SerializedName("refreshInterval")
    public long refreshIntervalMillis;
    public transient ReceiptSource source = ReceiptSource.UNKNOWN;
    public transient int sourceFlags;

    public Receipt() {
    }

    public Receipt(Receipt other, ReceiptSource source) {
        this.instanceId = other.instanceId;
        this.createdTimeMillis = other.createdTimeMillis;
        this.lastKnownServerTimeMillis = other.lastKnownServerTimeMillis;
        this.fetchTimeMillis = other.fetchTimeMillis;
        this.lastInTouchTimeMillis = other.lastInTouchTimeMillis;
        this.trialDurationDays = other.trialDurationDays;
        this.refreshIntervalMillis = other.refreshIntervalMillis;
        this.sourceFlags = other.sourceFlags;
        this.source = source;
    }

    public static Receipt fromJson(String json) {
        return fromJsonWithFlags(json, ReceiptSource.UNKNOWN, 0);
    }

    public static Receipt fromJsonWithSource(String json, ReceiptSource source) {
        return fromJsonWithFlags(json, source, 0);
    }

    /**
     * Null for empty or unreadable text. A receipt read without a fetch time takes the present
     * as the moment its server time was known.
     */
    public static Receipt fromJsonWithFlags(String json, ReceiptSource source, int flags) {
        if (TextUtils.isEmpty(json)) return null;
        Receipt receipt;
        try {
            receipt = new Gson().fromJson(json, Receipt.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (receipt == null) return null;
        if (receipt.fetchTimeMillis <= 0) receipt.fetchTimeMillis = System.currentTimeMillis();
        receipt.source = source;
        receipt.sourceFlags = flags;
        return receipt;
    }

    /** Records that the device used the trial now. */
    public void touch() {
        lastInTouchTimeMillis = Math.max(lastInTouchTimeMillis, System.currentTimeMillis());
    }

    public long getLastKnownServerTime() {
        return lastKnownServerTimeMillis;
    }

    public long getLastInTouchTime() {
        return lastInTouchTimeMillis;
    }

    public long getCreatedTime() {
        return createdTimeMillis;
    }

    public int getTrialDurationDays() {
        return trialDurationDays;
    }

    public int getPeriodDays() {
        return trialDurationDays;
    }

    public long getTrialEndTime() {
        return createdTimeMillis + TimeUnit.DAYS.toMillis(trialDurationDays);
    }

    /** The server time now, from the last known server time and the local time elapsed since. */
    public long estimateCurrentServerTime() {
        long elapsed = System.currentTimeMillis() - fetchTimeMillis;
        return lastKnownServerTimeMillis + Math.max(0, elapsed);
    }

    public boolean isExpired() {
        return trialDurationDays <= 0 || estimateCurrentServerTime() >= getTrialEndTime();
    }

    /** Expired, or the device clock was set back behind a moment already seen. */
    public boolean isInvalid() {
        return isExpired() || System.currentTimeMillis() < lastInTouchTimeMillis;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
