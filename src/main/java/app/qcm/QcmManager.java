package app.qcm;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.Subject;

import app.core.AnalyticsProvider;
import data.BaseRepository;

/**
 * Entry point of the quiz library: the user's space (its folders, their .qcm packages) and the
 * catalog of the subjects and levels its packages use.
 */
public class QcmManager {
    static Catalog catalog;

    public static Workspace getWorkspace() {
        return Workspace.getInstance();
    }

    public static synchronized Catalog getCatalog() {
        if (catalog == null)
            catalog = new Catalog();
        return catalog;
    }

    /**
     * The newest version seen of each subject and level of the packages (by id), kept across
     * restarts.
     */
    public static class Catalog {
        final BaseRepository subjects = new EntityRepository("catalog_subjects", Subject.class);
        final BaseRepository levels = new EntityRepository("catalog_levels", KnowledgeLevel.class);

        public BaseRepository getSubjects() {
            return subjects;
        }

        public BaseRepository getLevels() {
            return levels;
        }
    }

    static class EntityRepository extends BaseRepository {
        EntityRepository(String name, Class type) {
            super(AnalyticsProvider.getAppContext(), name, type, null);
        }

        @Override
        public Object getKey(Object entity) {
            return ((Subject) entity).getId();
        }
    }
}
