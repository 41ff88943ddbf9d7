/*
 * Package filters for subject membership, usable as SortOrder predicates. WITHOUT_SUBJECT is one
 * shared instance, while withSubject builds a new filter for each id. apply casts its argument to
 * QPackage, so any other object type throws ClassCastException.
 */
package app.analytics;

import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;

import functions.SortOrder;

public abstract class PackageFilters {
    public static final SortOrder WITHOUT_SUBJECT = new SortOrder() {
        public boolean accepts(QPackage pack) {

            return pack.getSummary().getSubject() == null;
        }

        @Override
        public boolean apply(Object o) {
            return accepts((QPackage) o);
        }
    };

    public static SortOrder withSubject(final String subjectId){
        return new SortOrder() {
            public boolean accepts(QPackage pack) {
                Subject subject = pack.getSummary().getSubject();
                // Matches by subject id; packages with no subject never match.
                return subject != null && subject.getId().equals(subjectId);
            }

            @Override
            public boolean apply(Object o) {
                return accepts((QPackage) o);
            }
        };
    }
}
