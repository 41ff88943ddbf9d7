package app.core;

import android.content.Context;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.quizzer.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.cache.PackageImageLoader;
import app.events.EventArgs;
import app.image.ImageLoader;

/**
 * A source of the packages the screens show (the workspace, the files being previewed): it tells
 * its listeners when a package is written or deleted, and gives the image loaders of its
 * packages.
 */
public interface PreviewOptions {

    /** Told when a package of the source changes (QSystem events: 2 deleted, 4 written). */
    interface PackageEventListener {
        void onEvent(QSystem system, int event, String path, EventArgs args);
    }

    void addPackageEventListener(PackageEventListener listener);

    void removePackageEventListener(PackageEventListener listener);

    /** The loader of the package's images (its icon, its entries). */
    ImageLoader getImageLoader(QPackage pack);

    PackageImageLoader getPackageImageLoader();

    /**
     * The subjects of a list of packages, in the order first met, with how many packages each
     * has. Packages without a subject count under ALL (the default subject, "No subject").
     */
    final class SubjectFilter {
        public static final Subject ALL = createDefaultSubject();
        public static final Subject DEFAULT_SUBJECT = ALL;

        final Map<String, Subject> subjects = new LinkedHashMap<>();
        final Map<String, Integer> counts = new LinkedHashMap<>();
        int total;

        private SubjectFilter() {
        }

        private static Subject createDefaultSubject() {
            Subject subject = new Subject();
            subject.setId("");
            Context context = AnalyticsProvider.getAppContext();
            subject.setTitle(context != null ? context.getString(R.string.noSubject) : "No subject");
            return subject;
        }

        /** Counts the subjects of the items (packages, summaries or subjects). */
        public static SubjectFilter of(List<?> items) {
            SubjectFilter filter = new SubjectFilter();
            if (items != null)
                for (Object item : items)
                    filter.add(subjectOf(item));
            return filter;
        }

        static Subject subjectOf(Object item) {
            try {
                if (item instanceof Subject)
                    return (Subject) item;
                if (item instanceof QSummary)
                    return ((QSummary) item).getSubject();
                if (item instanceof QPackage)
                    return ((QPackage) item).getSummary().getSubject();
            } catch (RuntimeException e) {
                // an unreadable package counts without subject
            }
            return null;
        }

        void add(Subject subject) {
            if (subject == null || subject.getId() == null)
                subject = ALL;
            String id = subject.getId();
            if (!subjects.containsKey(id))
                subjects.put(id, subject);
            counts.put(id, countOf(subject) + 1);
            total++;
        }

        public List<Subject> getSubjects() {
            return Collections.unmodifiableList(new ArrayList<>(subjects.values()));
        }

        public int countOf(Subject subject) {
            String id = subject == null || subject.getId() == null ? ALL.getId() : subject.getId();
            Integer count = counts.get(id);
            return count != null ? count : 0;
        }

        /** The count shown beside "All subjects". */
        public String getLabel() {
            return String.valueOf(total);
        }
    }
}
