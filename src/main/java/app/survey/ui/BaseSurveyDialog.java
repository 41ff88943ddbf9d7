/*
 * A survey-named subtype of ResultDialogSupport that adds no members.
 */
package app.survey.ui;

import app.results.ResultDialogSupport;

public class BaseSurveyDialog extends ResultDialogSupport {}
