package resources;

/**
 * Layout ids that callers read by name. The layouts come with the screens that inflate them.
 */
public abstract class Layouts {
    public static int activity_qcm_file = com.quasatro.quizzer.core.R.layout.activity_qcm_file;
}
