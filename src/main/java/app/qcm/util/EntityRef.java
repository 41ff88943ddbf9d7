package app.qcm.util;

import com.quasatro.core.entities.Qcm;

/**
 * Where an entity sits in its question: type 0 the question, 1 a proposition, 2 a comment, with
 * its index among its kind. Its value numbers the entities of a question in one range: the
 * question 0, the propositions from 1, the comments after the propositions.
 */
public class EntityRef {
    public final int type;
    public final int index;
    final int totalPropositions;

    EntityRef(int type, int index, int totalPropositions) {
        this.type = type;
        this.index = index;
        this.totalPropositions = totalPropositions;
    }

    public static EntityRef from(Qcm qcm, Qcm.QcmEntity entity, int totalQuestion, int totalPropositions) {
        if (entity instanceof Qcm.Proposition)
            return new EntityRef(1, qcm != null ? qcm.indexOfProposition((Qcm.Proposition) entity) : 0, totalPropositions);
        if (entity instanceof Qcm.Comment)
            return new EntityRef(2, qcm != null ? qcm.indexOfComment((Qcm.Comment) entity) : 0, totalPropositions);
        return new EntityRef(0, 0, totalPropositions);
    }

    public int getValue() {
        switch (type) {
            case 1:
                return 1 + index;
            case 2:
                return 1 + totalPropositions + index;
            default:
                return 0;
        }
    }
}
