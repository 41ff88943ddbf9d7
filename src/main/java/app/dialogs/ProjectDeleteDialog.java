/*
 * Asks the user to confirm deleting one project and then deletes it from the project store.
 * newProjectDialog stores the project and an optional listener before showing the dialog, and
 * onCreate builds the title and message from the project's name. On confirmation, deleteProject
 * tells the listener whether the delete succeeded and shows a toast in either case.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.promise.CompletionListener;
import resources.DrawableIds;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.io.QProject;

import utils.StringUtils;

import app.core.AnalyticsProvider;

@Deprecated
public class ProjectDeleteDialog extends CommonDialog
{
    CompletionListener callback;

    public static ProjectDeleteDialog newProjectDialog(FragmentActivity activity, QProject project, CompletionListener callback)
    {
        ProjectDeleteDialog dialog = new ProjectDeleteDialog();
        dialog.callback = callback;
        dialog.setInputEnabled(false);
        dialog.setIcon(DrawableIds.ic_delete);
        dialog.project = project;
        dialog.showDialog(activity, "QDialog");
        return dialog;


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        try
        {
            setTitle(getString(ResourceIds.title_delete_project));
            // The name is HTML-escaped before it goes into the message. If project is null,
            // getName throws, the exception is caught and the dialog dismisses itself.
            setMessage(String.format(getString(ResourceIds.message_delete_project), StringUtils.escapeHtml(project.getName())));
            setPositiveButtonText(getString(ResourceIds.action_delete));
            setNegativeButtonText(getString(ResourceIds.action_cancel));

        } catch (Exception e) {
            e.printStackTrace();
            this.dismiss();
        }

    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int button)
    {
        super.onButtonClicked(dialog, button);
        if (button == DialogInterface.BUTTON_POSITIVE)
        {
            deleteProject();
        }
    }

    private void deleteProject()
    {

        String msg = getString(ResourceIds.message_project_deleted);
        // Stays true unless delete throws. On failure the listener gets false, and the toast
        // changes to the error text with the project name.
        boolean deleted = true;
        try {

            AnalyticsProvider.getProjectStore().delete(project);
        } catch (Exception e) {
            deleted = false;
            e.printStackTrace();
            msg = String.format(getString(ResourceIds.error_delete_project), project.getName());
        }

        // The listener is called before the toast is shown, whatever the outcome.
        if (callback != null)
            callback.onComplete(deleted);

        ToastUtils.makeToast(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    QProject project;

}
