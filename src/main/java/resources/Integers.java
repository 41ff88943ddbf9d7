package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Integers {
    public static int default_answer_proposals_text_size = R.integer.default_answer_proposals_text_size;
    public static int default_comment_text_size = R.integer.default_comment_text_size;
    public static int default_max_question_text_size = R.integer.default_max_question_text_size;
    public static int default_min_question_text_size = R.integer.default_min_question_text_size;
}
