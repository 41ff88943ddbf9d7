/*
 * A map of the three log-store entries written after questions are added in the editor: the latest
 * batch size, the running total and, when the package has a summary with a config, its question
 * count. AnalyticsTracker writes it with the store's putAll.
 */
package app.analytics;

import com.quasatro.core.io.QPackage;

import java.util.HashMap;

class QnaAddedParams extends HashMap {

    final AnalyticsTracker outer;
    final int addedCount, totalCount;
    final QPackage qp;

    QnaAddedParams(AnalyticsTracker outer, final int addedCount, final int totalCount, final QPackage qp) {
        this.outer = outer;
        this.addedCount = addedCount;
        this.totalCount = totalCount;
        this.qp = qp;

        put("editor_last_added_q_and_a", addedCount);
        put("qna_added_count", totalCount);
        if (qp.getSummary() != null && qp.getSummary().getConfig() != null)
            put("editor_last_edited_qp_q_and_a", qp.getSummary().getConfig().getTotalQuestionCount());

    }
}
