package services;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;

import java.util.List;

/**
 * Helpers on questionnaires.
 */
public final class Questionnaires {

    private Questionnaires() {
    }

    /**
     * Properties of questions, read from a QXT text (one question per entry, in the order of the
     * questionnaire).
     */
    public static final class Properties {

        private Properties() {
        }

        /**
         * Merges each entry into the question at the same index: its type when it names one, its
         * comments when the question has none, and its extras.
         */
        public static void apply(Questionnaire questionnaire, List<Qcm> properties) {
            List<Qcm> qcms = questionnaire.getQcms();
            for (int i = 0; i < properties.size() && i < qcms.size(); i++) {
                Qcm source = properties.get(i), target = qcms.get(i);
                if (source.getType() != null)
                    target.setType(source.getType());
                if (!target.hasComment())
                    for (Qcm.Comment comment : source.getComments())
                        target.addComment(comment);
                target.getExtras().putAll(source.getExtras());
            }
        }
    }
}
