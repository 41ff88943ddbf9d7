package com.solrozo.qcm.entities;

/**
 * What the player remembers for one package: its play mode (0 exam, 1 quiz); null when never set.
 */
public class QPackageConfig {
    Integer playMode;

    public QPackageConfig() {
    }

    public static QPackageConfig defaultOne() {
        QPackageConfig config = new QPackageConfig();
        config.playMode = 0;
        return config;
    }

    public Integer getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }
}
