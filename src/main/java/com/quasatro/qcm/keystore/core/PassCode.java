/*
 * Models a pass code record and the key material attached to it. Nested types cover the key itself
 * (Key, built through KeyBuilder), the owner snapshot (OwnerInfo) and a Builder for the record.
 * Key material is held as seed, raw or encrypted strings, and setting the raw or encrypted form to
 * a non-null value clears the other two. The setters and eraseKey all go through notifyModified,
 * which drops the cached signature and key TTL so that the next getter recomputes them from the
 * new state. Usage tracking stamps firstUseAt on the first use or when the first owner is
 * assigned.
 */
package com.quasatro.qcm.keystore.core;

import U5.d_2;

import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.utils.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import p9.f_2;

import s9.h_2;

public class PassCode implements JSONable, f_2 {

    @Override
    public Map<String, Object> toMap() {
        try {
            // Any exception from the conversion is swallowed and turned into an empty map, so
            // callers cannot tell a failure from a record with no fields.
            return s9.f_2.i(this);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public Map<String, Object> toMap(boolean includeNonSavedFields) {
        try {
            // The argument is passed negated, and as with the no-argument form, any exception
            // yields an empty map.
            return s9.f_2.l(this, true, null, !includeNonSavedFields);
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * A password plus an expiresAt whose meaning depends on its sign, as getPersistenceTtl reads
     * it; extras carries additional named values.
     */
    public static class Key {
        private final Bundle extras;
        public final String password;
        public final Long expiresAt;

        public Key(String password, Long expiresAt) {
            this(password, expiresAt, null);
        }

        public Key(String password) {
            this(password, null, null);
        }

        public Key(String password, Long expiresAt, Bundle extras) {
            this.password = password;
            this.expiresAt = expiresAt;
            // A null bundle is replaced by an empty one, so a Key built through this constructor
            // never holds null extras.
            this.extras = extras != null ? extras : new Bundle();
        }

        /**
         * The result depends on the sign of expiresAt. Null gives null. A negative value such as
         * -5000 gives now + 5000, which is an epoch time rather than a duration. Zero gives 0. A
         * positive deadline gives the milliseconds left, so a deadline of now + 60000 gives 60000,
         * and a deadline already passed gives -1.
         */
        public Long getPersistenceTtl() {
            if (expiresAt == null) return null;
            if (expiresAt < 0) return (System.currentTimeMillis() + Math.abs(expiresAt));
            if (expiresAt == 0) return 0L;
            final long ttl = expiresAt - System.currentTimeMillis();
            if (ttl <= 0) return -1L;
            return ttl;
        }

        public KeyBuilder buildUpon() {
            // The builder receives this key's own extras Bundle instance, not a copy, so the two
            // share extras.
            return new KeyBuilder(password, expiresAt, extras);
        }

        public Bundle getExtraBundle() {
            // Returns a new Bundle built from extras rather than the key's own field instance.
            return extras != null ? new Bundle(extras) : new Bundle();
        }

        @Override
        public String toString() {
            return (new d_2()).u(this);
        }

        public static Key fromJson(String jsonString) {
            return (new d_2()).l(
                    jsonString, Key.class
            );
        }
    }

    /**
     * Expiry is set either as an absolute time (setExpiresAt) or as a lifetime
     * (setLifeTimeMillis). Whichever setter runs last wins, because setLifeTimeMillis works by
     * writing the marker -1 into expiresAt.
     */
    public static class KeyBuilder {
        private long lifeTimeMillis = 0;
        String password;
        Long expiresAt;
        Bundle extras;

        KeyBuilder(String password, Long expiresAt, Bundle extras) {
            this.password = password;
            this.expiresAt = expiresAt;
            this.extras = extras != null ? extras : new Bundle();
        }

        /**
         * Leaves extras null, so setExtras must run before putExtra or removeExtra, which use the
         * field directly.
         */
        public KeyBuilder() {
        }

        public Key create() {
            // Any negative expiresAt is read as the lifetime marker. For example,
            // setLifeTimeMillis(30000) at time T yields T + 30000. Because the computed deadline
            // overwrites the builder's field, a second create() reuses it instead of recomputing.
            if (expiresAt != null && expiresAt < 0) {
                this.expiresAt = System.currentTimeMillis() + lifeTimeMillis;
            }
            return new Key(password, expiresAt, extras);
        }


        public KeyBuilder putExtra(String name, Object value) {
            extras.put(name, value);
            return this;
        }

        public Object removeExtra(String name) {
            return extras.remove(name);
        }

        public KeyBuilder setExpiresAt(long millis) {
            this.expiresAt = millis;
            return this;
        }

        public KeyBuilder setExtras(Bundle extras) {
            // Null is accepted here and later replaced by an empty Bundle in the Key constructor.
            this.extras = extras;
            return this;
        }

        public KeyBuilder setLifeTimeMillis(long millis) {
            this.expiresAt = -1L;
            this.lifeTimeMillis = millis;
            return this;
        }
    }

    /**
     * ownedAt is taken from the clock when either constructor runs, and nothing in this class
     * changes it afterward.
     */
    public static class OwnerInfo implements f_2 {
        String deviceIdHash;
        String deviceName;
        String deviceBrand;
        String deviceModel;
        String deviceManufacturer;
        String appPackageName;
        long ownedAt = System.currentTimeMillis();

        /**
         * Leaves every descriptive field null, so only ownedAt gets a value.
         */
        OwnerInfo() {
        }

        public OwnerInfo(String deviceIdHash, String deviceName, String deviceBrand, String deviceModel, String deviceManufacturer, String appPackageName) {
            this.deviceIdHash = deviceIdHash;
            this.deviceName = deviceName;
            this.deviceBrand = deviceBrand;
            this.deviceModel = deviceModel;
            this.deviceManufacturer = deviceManufacturer;
            this.appPackageName = appPackageName;
        }

        public String getAppPackageName() {
            return appPackageName;
        }

        public String getDeviceBrand() {
            return deviceBrand;
        }

        public String getDeviceIdHash() {
            return deviceIdHash;
        }

        public String getDeviceManufacturer() {
            return deviceManufacturer;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public long getOwnedAt() {
            return ownedAt;
        }

        @Override
        public Map<String, Object> toMap() {
            try {
                return s9.f_2.i(this);
            } catch (Exception e) {
                return new HashMap<>();
            }
        }

        @Override
        public String toString() {
            return (new d_2()).u(this);
        }
    }

    String value;
    /**
     * After setRawKeyString or setEncryptedKeyString is called with a non-null value, that form is
     * the only one of these three still set; the constructors can still set all three at once.
     */
    String encryptedKeyString;
    String rawKeyString;
    String seedKeyString;
    long createdAt;
    Long expiresAt;
    Long lastModified;
    Long firstUseAt;
    Integer usageLimit = null;
    int usageCount = 0;
    OwnerInfo ownerInfo;
    /**
     * Cache for getKeyPersistenceTtl, cleared by notifyModified; volatile so that a value written
     * by one thread is visible to others.
     */
    volatile Long licenceDuration;
    /**
     * True only for the no-argument constructor; the 11-argument constructor passes false and
     * Builder also starts at false.
     */
    boolean multipleOwnerSupported = true;
    String generationKey;
    /**
     * Cache for getSignature, cleared by notifyModified.
     */
    volatile String signature;
    /**
     * May become null through the full constructor; getFlags and getSignature both treat null like
     * 0.
     */
    Integer flags = 0;


    /**
     * Leaves createdAt at 0, unlike the public constructors, which default it to the current time.
     */
    PassCode() {

    }


    public PassCode(String value,
                    String seedKeyString,
                    String rawKeyString,
                    String encryptedKeyString,
                    Long createdAt,
                    Long expiresAt,
                    Long lastModified,
                    Long firstUseAt,
                    Integer usageLimit,
                    int usageCount,
                    OwnerInfo ownerInfo
    ) {
        this(value, seedKeyString, rawKeyString, encryptedKeyString, createdAt, expiresAt, lastModified, firstUseAt, usageLimit, usageCount, ownerInfo, false);
    }

    public PassCode(String value,
                    String seedKeyString,
                    String rawKeyString,
                    String encryptedKeyString,
                    Long createdAt,
                    Long expiresAt,
                    Long lastModified,
                    Long firstUseAt,
                    Integer usageLimit,
                    int usageCount,
                    OwnerInfo ownerInfo,
                    boolean multipleOwnerSupported
    ) {
        this(value, seedKeyString, rawKeyString, encryptedKeyString, createdAt, expiresAt, lastModified, firstUseAt, usageLimit, usageCount, ownerInfo, multipleOwnerSupported, null);
    }

    public PassCode(String value,
                    String seedKeyString,
                    String rawKeyString,
                    String encryptedKeyString,
                    Long createdAt,
                    Long expiresAt,
                    Long lastModified,
                    Long firstUseAt,
                    Integer usageLimit,
                    int usageCount,
                    OwnerInfo ownerInfo,
                    boolean multipleOwnerSupported,
                    String generationKey) {

        this(value, seedKeyString, rawKeyString, encryptedKeyString, createdAt, expiresAt, lastModified, firstUseAt, usageLimit, usageCount, ownerInfo, multipleOwnerSupported, generationKey, null);
    }

    public PassCode(String value,
                    String seedKeyString,
                    String rawKeyString,
                    String encryptedKeyString,
                    Long createdAt,
                    Long expiresAt,
                    Long lastModified,
                    Long firstUseAt,
                    Integer usageLimit,
                    int usageCount,
                    OwnerInfo ownerInfo,
                    boolean multipleOwnerSupported,
                    String generationKey,
                    Integer flags) {
        this.value = value;
        this.seedKeyString = seedKeyString;
        this.rawKeyString = rawKeyString;
        this.encryptedKeyString = encryptedKeyString;
        // A null createdAt means now. Builder always passes its primitive createdAt, so a Builder
        // without setCreatedAt produces 0 rather than the current time.
        this.createdAt = createdAt != null ? createdAt : System.currentTimeMillis();
        this.expiresAt = expiresAt;
        this.lastModified = lastModified;
        this.firstUseAt = firstUseAt;
        this.usageLimit = usageLimit;
        this.usageCount = usageCount;
        this.ownerInfo = ownerInfo;
        this.multipleOwnerSupported = multipleOwnerSupported;
        this.generationKey = generationKey;
        this.flags = flags;
    }

    /**
     * Clearing both caches forces getSignature and getKeyPersistenceTtl to recompute from the
     * changed fields, and lastModified records when the change happened.
     */
    private void notifyModified() {
        this.licenceDuration = null;
        this.signature = null;
        this.lastModified = System.currentTimeMillis();
    }

    public PassCode copy() {
        // ownerInfo is the same instance, not a new one. flags is carried over to the copy.
        return new PassCode(
                value,
                seedKeyString,
                rawKeyString,
                encryptedKeyString,
                createdAt,
                expiresAt,
                lastModified,
                firstUseAt,
                usageLimit,
                usageCount,
                ownerInfo,
                multipleOwnerSupported,
                generationKey,
                flags
        );
    }

    /**
     * Only the key material is removed; value, usage data and owner remain. Returns this for
     * chaining.
     */
    public PassCode eraseKey() {
        seedKeyString = null;
        rawKeyString = null;
        encryptedKeyString = null;
        notifyModified();

        return this;
    }

    /**
     * Decodes rawKeyString with SecurityTools.staticDecode and parses the result as a Key. It
     * returns null when the raw string or its decoded content is absent, so a record holding only
     * encrypted or seed key material has no attached key here.
     */
    public Key getAttachedKey() {
        if (h_2.a(rawKeyString)) return null;
        final String rawContent = SecurityTools.staticDecode(rawKeyString);
        if (h_2.a(rawContent)) return null;
        return Key.fromJson(rawContent);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getEncryptedKeyString() {
        return encryptedKeyString;
    }

    public Date getExpirationDate() {
        return expiresAt == null ? null : new Date(expiresAt);
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public Long getFirstUseAt() {
        return firstUseAt;
    }

    public int getFlags() {
        return flags != null ? flags : 0;
    }

    public String getGenerationKey() {
        return generationKey;
    }

    public Long getKeyPersistenceTtl() {
        // The TTL is computed once from the attached key and cached until notifyModified. For a
        // positive deadline, the cached value is the time left at the first call and stays fixed
        // after that. With no attached key nothing is cached, and every call decodes again.
        if (this.licenceDuration == null) {
            final Key key = getAttachedKey();
            if (key != null) {
                this.licenceDuration = key.getPersistenceTtl();
            }
        }
        return this.licenceDuration;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    public String getRawKeyString() {
        return rawKeyString;
    }

    public String getSeedKeyString() {
        return seedKeyString;
    }

    // Concatenates the non-null identifying fields and sorts the resulting characters.
    public String getSignature() {
        if (signature != null) return signature;

        // Example: value "ab", createdAt 10, no expiry, no usage limit, multipleOwnerSupported
        // true, no generation key and flags 0 give "ab10true", whose sorted characters are
        // "01abertu". Flags 0 and null both drop out, and usageCount, the owner and the key
        // strings never take part.
        return (signature = Stream.of(
                value,
                createdAt,
                expiresAt,
                usageLimit,
                multipleOwnerSupported,
                generationKey,
                flags == null || flags == 0 ? null : flags
        ).filter(Objects::nonNull)
                .map(e -> "" + e)
                .reduce("", (acc, one) -> acc + one).chars()
                .mapToObj(item -> "" + (char) item)
                .sorted()
                .reduce("", (char1, char2) -> char1 + char2));
    }

    public int getUsageCount() {
        return usageCount;
    }

    public Integer getUsageLimit() {
        return usageLimit;
    }

    public String getValue() {
        return value;
    }

    public boolean hasEncryptedKeyString() {
        return !h_2.a(encryptedKeyString);
    }

    public boolean hasKey() {
        return hasEncryptedKeyString() || hasRawKeyString();
    }

    public boolean hasKeyString() {
        return hasEncryptedKeyString() || hasRawKeyString();
    }

    public boolean hasOwner() {
        return ownerInfo != null;
    }

    public boolean hasRawKeyString() {
        return !h_2.a(rawKeyString);
    }

    public boolean hasSeedKey() {
        return !h_2.a(seedKeyString);
    }

    public int incrementUsageCount() {
        // Stamps firstUseAt only on the very first use, when the count is 0 and no time is
        // recorded. It does not call notifyModified, so lastModified stays as it was.
        if (usageCount == 0 && firstUseAt == null) {
            firstUseAt = System.currentTimeMillis();
        }
        return ++usageCount;
    }

    public boolean isExpired() {
        // Strictly later than the deadline, so at exactly expiresAt the code still counts as
        // valid, and a null deadline never expires.
        return (this.expiresAt != null && System.currentTimeMillis() > this.expiresAt);
    }

    public boolean isMultipleOwnerSupported() {
        return multipleOwnerSupported;
    }

    public PassCode setEncryptedKeyString(String encryptedKeyString) {
        this.encryptedKeyString = encryptedKeyString;
        // A null argument clears only the encrypted form and leaves the raw and seed strings
        // untouched.
        if (encryptedKeyString != null) {
            this.rawKeyString = null;
            this.seedKeyString = null;
        }

        notifyModified();
        return this;
    }

    public PassCode setOwnerInfo(OwnerInfo ownerInfo) {
        // firstUseAt is stamped only when an owner is first assigned to a record that has none and
        // has no recorded first use; replacing or clearing the owner leaves it unchanged.
        if (ownerInfo != null && (this.ownerInfo == null) && firstUseAt == null) {
            firstUseAt = System.currentTimeMillis();
        }
        this.ownerInfo = ownerInfo;
        notifyModified();
        return this;
    }

    public PassCode setRawKeyString(String rawKeyString) {
        this.rawKeyString = rawKeyString;
        // As with the encrypted form, a null argument clears only the raw string.
        if (rawKeyString != null) {
            this.encryptedKeyString = null;
            this.seedKeyString = null;
        }

        notifyModified();
        return this;
    }

    public PassCode setUsageCount(int usageCount) {
        final int previousUsageCount = this.usageCount;
        this.usageCount = usageCount;
        notifyModified();

        // Compares against the count from before the assignment. A move from zero or below to a
        // positive count overwrites firstUseAt even if it was already set, so setting 0 and then 3
        // stamps it again.
        if (usageCount > 0 && (previousUsageCount <= 0)) {
            this.firstUseAt = System.currentTimeMillis();
        }
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Parses the toString output, so that text must be a JSON object or a JSONException is
        // thrown.
        return new JSONObject(toString());
    }

    @Override
    public String toString() {
        return (new d_2()).u(this);
    }

    /**
     * Passes every collected field to the full constructor and applies none of the setter side
     * effects, such as clearing other key forms or stamping firstUseAt.
     */
    public static class Builder {
        boolean multipleOwnerSupported = false;
        String value;
        String seedKeyString;
        String rawKeyString;
        String encryptedKeyString;
        long createdAt;
        Long expiresAt;
        Long lastModified;
        Long firstUseAt;
        Integer usageLimit = null;
        int usageCount = 0;
        OwnerInfo ownerInfo;
        String generationKey;
        Long persistenceTtl;
        /**
         * Null unless set, so create passes null flags to the record, and getFlags reads that as
         * 0.
         */
        Integer flags = null;

        public Builder appendFlags(int flags) {
            if (this.flags != null) {
                // Combines the flags with bitwise OR: setFlags(1) followed by appendFlags(4)
                // leaves 5.
                return setFlags(flags | this.flags);
            }
            return setFlags(flags);
        }

        public PassCode create() {
            return new PassCode(
                    value,
                    seedKeyString,
                    rawKeyString,
                    encryptedKeyString,
                    createdAt,
                    expiresAt,
                    lastModified,
                    firstUseAt,
                    usageLimit,
                    usageCount,
                    ownerInfo,
                    multipleOwnerSupported,
                    generationKey,
                    flags
            );
        }

        public Builder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder setEncryptedKeyString(String encryptedKeyString) {
            this.encryptedKeyString = encryptedKeyString;
            return this;
        }


        public Builder setExpiresAt(Long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder setFirstUseAt(Long firstUseAt) {
            this.firstUseAt = firstUseAt;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setGenerationKey(String generationKey) {
            this.generationKey = generationKey;
            return this;
        }

        public Builder setLastModified(Long lastModified) {
            this.lastModified = lastModified;
            return this;
        }


        public Builder setMultipleOwnerSupported(boolean multipleOwnerSupported) {
            this.multipleOwnerSupported = multipleOwnerSupported;
            return this;
        }

        public Builder setOwnerInfo(OwnerInfo ownerInfo) {
            this.ownerInfo = ownerInfo;
            return this;
        }

        public Builder setPersistenceTtl(Long persistenceTtl) {
            this.persistenceTtl = persistenceTtl;
            return this;
        }

        public Builder setRawKeyString(String rawKeyString) {
            this.rawKeyString = rawKeyString;
            return this;
        }

        public Builder setSeedKeyString(String seedKeyString) {
            this.seedKeyString = seedKeyString;
            return this;
        }

        public Builder setUsageCount(int usageCount) {
            this.usageCount = usageCount;
            return this;
        }

        public Builder setUsageLimit(Integer usageLimit) {
            this.usageLimit = usageLimit;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }
    }
}
