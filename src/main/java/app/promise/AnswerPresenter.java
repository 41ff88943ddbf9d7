/*
 * Lets callers schedule an int action together with a paging callback.
 */
package app.promise;

import paging.Actions;

public interface AnswerPresenter {
    void scheduleAction(int action, Actions.PageCallback callback);
}
