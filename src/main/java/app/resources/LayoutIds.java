package app.resources;

/**
 * Layout ids that callers read by name. The layouts come with the screens that inflate them.
 */
public abstract class LayoutIds {
    public static int item_package = com.quasatro.quizzer.core.R.layout.item_package;
    public static int item_project = com.quasatro.quizzer.core.R.layout.item_project;
    public static int item_contribution = com.quasatro.quizzer.core.R.layout.item_contribution;
    public static int dialogAuthorContribution = com.quasatro.quizzer.core.R.layout.dialog_author_contribution;
    public static int dialogSubjectEditor = com.quasatro.quizzer.core.R.layout.dialog_subject_editor;
    public static int subscriptionOptions = com.quasatro.quizzer.core.R.layout.subscription_options;
}
