/*
 * Reloads and then refreshes the project viewer when the promise delivers true; false leaves it as
 * it is.
 */
package com.solrozo.qcm.activities;

import async.AsyncTask;

class ReloadCallback implements AsyncTask.PromiseCallback<Boolean>
{
    final ProjectViewerActivity activity;

    ReloadCallback(ProjectViewerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onPromise(Boolean isEditable)
    {
        if (isEditable)
        {
            activity.reload();
            activity.refresh();
        }
    }
}
