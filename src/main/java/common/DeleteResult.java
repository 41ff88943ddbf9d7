/*
 * Collects the packages a deletion removed and those it failed on, each with its error, through
 * the Builder, which hands out an immutable snapshot. Example: two packages deleted and one failed
 * give a total count of 3, a deleted count of 2, and a confirmed result.
 */
package common;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of deleting packages: those deleted and those that failed, with the error of each.
 */
public class DeleteResult extends app.events.DialogResult {
    final List<QPackage> deleted;
    final Map<QPackage, Throwable> failures;

    DeleteResult(List<QPackage> deleted, Map<QPackage, Throwable> failures) {
        this.deleted = deleted;
        this.failures = failures;
    }

    /**
     * The deletion was confirmed and carried out (something was deleted).
     */
    @Override
    public boolean isConfirmed() {
        return hasDeleted();
    }

    public boolean hasDeleted() {
        return !deleted.isEmpty();
    }

    public int getDeletedCount() {
        return deleted.size();
    }

    public int getTotalCount() {
        return deleted.size() + failures.size();
    }

    public List<QPackage> getDeletedPackages() {
        return Collections.unmodifiableList(deleted);
    }

    public static class Builder {
        final List<QPackage> deleted = new ArrayList<>();
        final Map<QPackage, Throwable> failures = new LinkedHashMap<>();

        public Builder addDeleted(QPackage pack) {
            deleted.add(pack);
            return this;
        }

        /**
         * A package equal to one already added replaces its error but keeps its first position, so
         * the failure count can be lower than the number of calls.
         */
        public Builder addFailure(QPackage pack, Throwable error) {
            failures.put(pack, error);
            return this;
        }

        public DeleteResult build() {
            // Copies both collections, so later Builder calls do not change a result already
            // built.
            return new DeleteResult(new ArrayList<>(deleted), new LinkedHashMap<>(failures));
        }
    }
}
