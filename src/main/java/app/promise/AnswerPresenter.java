package app.promise;

import app.action.Actions;

/**
 * Receives an int reason together with the action to perform.
 */
public interface AnswerPresenter {
    void perform(int reason,Actions.Action action);
}
