package toolkit;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.List;

/**
 * The app distributions (package ids of the apps) a quiz package went through, oldest first, as
 * its summary keeps them in the extra "distributions".
 */
public final class DistributionInfo {
    public static final String EXTRA_DISTRIBUTIONS = "distributions";

    private DistributionInfo() {
    }

    static List<?> distributions(QPackage file, List<?> fallback) {
        QSummary summary = file != null ? file.getSummary() : null;
        Object value = summary != null && summary.getExtras() != null ? summary.getExtras().get(EXTRA_DISTRIBUTIONS) : null;
        return value instanceof List ? (List<?>) value : fallback;
    }

    /** Where that app is in the package's distributions, -1 when absent. */
    public static int indexOf(QPackage file, String packageName, List<?> fallback) {
        List<?> list = distributions(file, fallback);
        return list != null ? list.indexOf(packageName) : -1;
    }

    public static int count(QPackage file) {
        List<?> list = distributions(file, null);
        return list != null ? list.size() : 0;
    }
}
