/*
 * Caches a key for each package and hands it out encoded. The decoder set in the constructor
 * builds the raw key from the package's summary id and code version. getCached takes that key from
 * the ExpiringCache base and encodes it with the salt, and format goes through getCached.
 */
package app.analytics;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import app.crypto.KeyEncoder;
import app.storage.FileStorageBase;
import utils.StringUtils;

public class PackageCacheKeys extends ExpiringCache {
    String salt;

    public PackageCacheKeys(FileStorageBase fileStorage) {
        super(fileStorage);
        salt = QcmMaker.getIdSeed();

        // When the seed is empty the salt falls back to a fixed text, so encoding still has a
        // salt.
        if (StringUtils.isEmpty(salt)) {
            salt = "without-real-secure";
        }

        setDecoder(new Decoder<String, QPackage>() {

            String keyOf(QPackage qPackage) {
                QSummary summary = qPackage.getSummary();
                // For example, id "q42" with code version 3 gives the key "q42_3".
                return summary.getId() + "_" + summary.getConfig().getCodeVersion();
            }

            @Override
            public String decode(QPackage qPackage) {
                return keyOf(qPackage);
            }
        });

    }

    private final static KeyEncoder createKeyEncoder() {
        KeyEncoder encoder = new KeyEncoder();
        encoder.setStrength(50).setKey("REPLACE_WITH_APP_KEY");
        return encoder;
    }


    @Override
    public String format(QPackage object) {
        return getCached(object);
    }

    @Override
    public String getCached(QPackage key) {
        String keyUuid = super.getCached(key);

        try {
            // An empty key or salt, or any failure while encoding, returns the raw key unencoded.
            if (StringUtils.isEmpty(salt) || StringUtils.isEmpty(keyUuid)) return keyUuid;
            return createKeyEncoder().encode(keyUuid, salt);
        } catch (Exception e) {
            e.printStackTrace();
            return keyUuid;
        }
    }
}
