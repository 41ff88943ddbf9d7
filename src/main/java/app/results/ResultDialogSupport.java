package app.results;

/**
 * ResultDialogFactory under the name BaseSurveyDialog extends.
 */
public class ResultDialogSupport extends ResultDialogFactory {
}
