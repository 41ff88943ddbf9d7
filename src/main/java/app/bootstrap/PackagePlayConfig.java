/*
 * Stores and reads a package's play settings. loadPackageConfig derives a first configuration from
 * the summary's "supports" extra through computePlayMode, and setPlayMode and savePackageConfig
 * persist changes through a ConfigStorage. After each save, the analytics provider whose system
 * matches the package is told about it. PlayConfigAccess instances are cached per name, and each
 * one binds these static operations to its own store, which is ConfigStorage.DEFAULT unless
 * withStore replaces it.
 */
package app.bootstrap;

import com.solrozo.qcm.entities.QPackageConfig;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import app.core.AnalyticsProvider;
import app.storage.FileStorageBase;
import utils.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

public abstract class PackagePlayConfig {
    /**
     * Fallback mode used by computePlayMode for "all", missing or "default"-prefixed supports
     * values.
     */
    public static int defaultPlayMode;
    /**
     * Shared per-name cache, so every caller asking for the same name gets one PlayConfigAccess
     * and any store it was given.
     */
    static ConcurrentHashMap<String, PlayConfigAccess> settingsCache = new ConcurrentHashMap<>();

    /**
     * A null config is saved as a fresh QPackageConfig. A null store skips the write, but the
     * analytics update still runs. Providers are matched by reference equality of their system
     * objects.
     */
    static void savePackageConfig(QPackage qPackage, QPackageConfig config, ConfigStorage store) {
        if (qPackage == null) return;
        if (store != null)
            store.saveConfig(
                    qPackage,
                    config == null ? new QPackageConfig() : config);

        if (qPackage.getSystem() == AnalyticsProvider.getInternal().getSystem())
            AnalyticsProvider.getInternal().update(qPackage);
        else if (qPackage.getSystem() == AnalyticsProvider.getExternal().getSystem())
            AnalyticsProvider.getExternal().update(qPackage);
    }

    /**
     * Writes only when the stored mode differs; the return value says whether anything changed.
     */
    public static boolean setPlayMode(QPackage qPackage, int mode, ConfigStorage store) {
        QPackageConfig config = loadPackageConfig(qPackage, store);

        if (config.getPlayMode() != mode) {
            config.setPlayMode(mode);
            savePackageConfig(qPackage, config, store);
            return true;
        }

        return false;
    }

    /**
     * Unlike loadPackageConfig, this never builds or saves a config and simply returns the
     * caller's default when nothing is stored.
     */
    static QPackageConfig getConfigOrDefault(QPackage qPackage,
                                             QPackageConfig defConfig, ConfigStorage store) {
        if (qPackage == null || store == null)
            return defConfig;

        QPackageConfig cfg = store.loadConfig(qPackage);
        return cfg == null ? defConfig : cfg;
    }

    static QPackageConfig loadPackageConfig(QPackage qPackage, ConfigStorage store) {
        if (qPackage == null || store == null)
            return new QPackageConfig();

        QPackageConfig cfg = store.loadConfig(qPackage);

        if (cfg == null) {
            try {
                cfg = new QPackageConfig();
                int playMode = getPlayModeOf(qPackage);

                // a package limited to a single mode gets that mode stored right away
                if ((playMode & 8) == 8) {
                    // Example: supports "quiz" gives 9; bit 8 is set, 9 != 8 and bit 1 is set, so
                    // 1 is stored. Supports "default" with defaultPlayMode 2 gives 10 and stores
                    // 0. A value of exactly 8 also stores 0.
                    playMode = playMode != 8 && (playMode & 1) == 1 ? 1 : 0;
                    cfg.setPlayMode(playMode);
                    savePackageConfig(qPackage, cfg, store);
                    return cfg;
                }
                // Multi-mode packages get a config that is not saved until something calls save or
                // setPlayMode.
                cfg.setPlayMode(Math.abs(playMode));
            } catch (Exception e) {
                // Any failure while deriving the mode falls back to QPackageConfig.defaultOne().
                cfg = QPackageConfig.defaultOne();
            }
        }

        return cfg;
    }

    public static int getDefaultPlayMode() {
        return defaultPlayMode;
    }

    /**
     * Example: "quiz,exam" returns 1, "quiz" returns 9, and "default" returns defaultPlayMode with
     * bit 8 set.
     */
    public static int computePlayMode(QSummary summary) {
        String supports = summary.getStringExtra("supports");

        if (supports == null || "all".equals(supports))
            return defaultPlayMode;
        else {
            int playMode = 1;

            if (supports.startsWith("default")) {
                playMode = defaultPlayMode;
            }

            // a single supported mode is flagged with bit 8
            if (!supports.contains(","))
                playMode = playMode | 8;

            return playMode;
        }
    }

    public static int getPlayModeOf(QPackage qp) {
        if (qp != null)
            return computePlayMode(qp.getSummary());
        return defaultPlayMode;
    }

    static boolean hasPackageConfig(QPackage qp, ConfigStorage store) {
        return qp != null && store != null && store.hasConfig(qp);
    }

    /**
     * Returns null for an empty name. putIfAbsent resolves concurrent first requests to the
     * instance that won, so no caller keeps a duplicate.
     */
    public static PlayConfigAccess getSettings(String name) {
        if (StringUtils.isEmpty(name))
            return null;
        PlayConfigAccess access = settingsCache.get(name);

        if (access == null) {
            access = new PlayConfigAccess(name);
            PlayConfigAccess existing = settingsCache.putIfAbsent(name, access);
            if (existing != null)
                access = existing;
        }
        return access;
    }

    public static PlayConfigAccess getDefaultSettings() {
        return getSettings("default");
    }

    public static class PlayConfigAccess {
        String name;
        /**
         * Changing the store through withStore affects every holder of this cached instance.
         */
        ConfigStorage store = ConfigStorage.DEFAULT;

        PlayConfigAccess(String name) {
            this.name = name;
        }

        public void save(QPackage qp, QPackageConfig cfg) {
            PackagePlayConfig.savePackageConfig(qp, cfg, store);
        }

        public boolean setPlayModeFor(QPackage qp, int mode) {
            return PackagePlayConfig.setPlayMode(qp, mode, store);
        }

        public QPackageConfig load(QPackage qp) {
            return PackagePlayConfig.loadPackageConfig(qp, store);
        }

        public QPackageConfig loadOrDefault(QPackage qp, QPackageConfig def) {
            return PackagePlayConfig.getConfigOrDefault(qp, def, store);
        }

        /**
         * With the default store this is true only while the static defaultPlayMode is positive; a
         * null store gives false.
         */
        public boolean hasPlayMode() {
            return store != null && store.getDefaultPlayMode() > 0;
        }

        public boolean hasConfig(QPackage qp) {
            return PackagePlayConfig.hasPackageConfig(qp, store);
        }

        /** The play settings of the package (the defaults when none were saved). */
        /** The play configuration of the package (the default one when none is stored). */
        public QPackageConfig forPackage(QPackage qp) {
            return getConfig(qp);
        }

        public QPackageConfig getConfig(QPackage qp) {
            return load(qp); // the mode the previewer shows (a new QPackageConfig has none: NPE in the callers)
        }

        /** The lists hint at the play mode button until a default play mode is chosen. */
        public boolean isHintDisabled() {
            return hasPlayMode();
        }

        /**
         * Mutates and returns this instance rather than a copy. A null store makes load return a
         * fresh config, skips writes and makes hasConfig false.
         */
        public PlayConfigAccess withStore(ConfigStorage store) {
            this.store = store;
            return this;
        }
    }

    /**
     * A storage backend for per-package configs, with the default play mode that decides
     * hasPlayMode.
     */
    public interface ConfigStorage {
        ConfigStorage DEFAULT = new ConfigStorage() {
            // Keys combine package URI and summary id, so the same URI with a different summary id
            // gets separate settings. The package must be non-null.
            private String keyOf(QPackage qp) {
                return qp.getUriString() + "@" + qp.getSummary().getId();
            }

            // Looked up on every call rather than held, so each operation goes through
            // AnalyticsProvider's storage for that name.
            private FileStorageBase storage() {
                return AnalyticsProvider.getStorage("qp_play_settings_default");
            }

            @Override
            public boolean hasConfig(QPackage qPackage) {
                String key = keyOf(qPackage);
                return StringUtils.isEmpty(key) ? false : storage().contains(key);
            }

            @Override
            public int getDefaultPlayMode() {
                return PackagePlayConfig.getDefaultPlayMode();
            }

            @Override
            public void saveConfig(QPackage qPackage, QPackageConfig cfg) {
                String key = keyOf(qPackage);
                if (StringUtils.isEmpty(key)) return;
                storage().put(key, cfg);
            }

            @Override
            public QPackageConfig loadConfig(QPackage qPackage) {
                String key = keyOf(qPackage);
                return StringUtils.isEmpty(key) ? null : storage().get(key, QPackageConfig.class);
            }
        };

        boolean hasConfig(QPackage qp);

        int getDefaultPlayMode();

        void saveConfig(QPackage qp, QPackageConfig cfg);

        QPackageConfig loadConfig(QPackage qp);
    }
}
