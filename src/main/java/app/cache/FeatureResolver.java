/*
 * Finds which features used in a package's summary this resolver can't supply. Features are
 * registered by reference with a version, and ignore sets references aside. resolve sorts each
 * remaining unmet feature into the required or optional list of a Result.
 */
package app.cache;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class resolve dependencies between a Questionnaire and it's system
 * It helps in knowing which features a questionnaire uses and are absent in the real system
 * <p>
 * Features used by a questionnaire are required or optional.
 */
public class FeatureResolver {
    /**
     * May hold duplicates; only membership is tested.
     */
    final List<String> ignored = new ArrayList();
    final HashMap<String, Integer> versions = new HashMap<>();
    final HashMap<String, QSummary.Feature> features = new HashMap<>();


    private void register(QSummary.Feature feature) {
        String reference = feature.getReference();
        // A later registration of the same reference replaces the earlier one in both maps.
        versions.put(reference, feature.getVersion());
        features.put(reference, feature);
    }

    private FeatureResolver() {

    }

    public static FeatureResolver ofReferences(List<String> featureList) {
        FeatureResolver resolver = new FeatureResolver();

        for (String reference : featureList) {
            // Each reference is registered through Feature.create with a null second argument, so
            // its version is whatever that feature reports.
            resolver.register(QSummary.Feature.create(reference, null));
        }

        return resolver;
    }

    public static FeatureResolver of(String... featureList) {
        return ofReferences(Arrays.asList(featureList));
    }

    public Result resolve(QPackage pack) {
        Result dep = new Result();

        for (QSummary.Feature feature : pack.getSummary().getUsedFeatures()) {
            String reference = feature.getReference();
            // Features without a reference can't be matched, so they are skipped rather than
            // reported.
            if (reference == null || ignored.contains(reference))
                continue;
            Integer version = versions.get(reference);
            // A feature is met when the registered version is at least the one used. Registered 2
            // and used 3 is unmet; registered 3 and used 2 is met. An unregistered reference is
            // never met.
            boolean resolved = version != null && version >= feature.getVersion();

            if (resolved)
                continue;

            if (feature.isRequired()) {
                dep.required.add(feature);
            } else {
                dep.optional.add(feature);
            }
        }

        return dep;
    }

    public FeatureResolver ignore(List<String> feature) {
        ignored.addAll(feature);
        return this;
    }

    public static final class Result {
        List<QSummary.Feature> optional = new ArrayList<>();
        List<QSummary.Feature> required = new ArrayList<>();

        public List<QSummary.Feature> getRequired() {
            return required;
        }

        public List<QSummary.Feature> getOptional() {
            return optional;
        }

        public boolean hasRequired() {
            return !required.isEmpty();
        }

        public boolean hasOptional() {
            return !optional.isEmpty();
        }

        public boolean isEmpty() {
            return optional.isEmpty() && required.isEmpty();
        }

        /** Nothing to resolve: the package may be used at once. */
        public boolean isAllowed() {
            // Any unmet feature, even an optional one, makes this false.
            return isEmpty();
        }
    }
}
