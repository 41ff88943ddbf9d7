/*
 * A map of the log-store entries written when an evaluated test is left: the current time, the
 * score, the questionnaire id and the test's state, where state 1 is stored as 2.
 */
package app.analytics;

import com.quasatro.core.entities.Test;

import java.util.HashMap;

class TestFinishedParams extends HashMap {

    final AnalyticsTracker outer;
    final double score;
    final Test test;

    TestFinishedParams(AnalyticsTracker outer, double score, Test test) {
        this.outer = outer;
        this.score = score;
        this.test = test;
        put("last_player_left_time", System.currentTimeMillis());
        put("last_play_reached_score", score);
        put("last_played_qid", test.getQuestionnaire().getId());
        put("last_test_finalization_cause", (test.state == 1 ? 2 : test.state));

    }
}
