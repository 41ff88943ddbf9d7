package app.dialogs2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.activities.MarkdownActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.cache.ButtonSpec;
import app.cache.FileLoader;
import app.core.AnalyticsProvider;
import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.CompletionCallback;
import app.promise.Mapper;
import app.text.ClickableLinkMovement;
import qxt.QxtExtractionTask;
import qxt.QxtExtractor;

/**
 * The QXT step of the questions import (QcmImportDialog): it explains the QXT text format, lets
 * the user pick a text file, starts the extraction of its questions (through the list filters and
 * entity listeners it was given) and hands that task and the file's uri to its callback, which
 * ends the import as a direct one. showDocumentation/open show the QXT format documentation.
 */
public class BaseFragment extends CommonDialog {
    CompletionCallback callback;
    final List<Mapper> listFilters = new ArrayList<>();
    final List<FileLoader.EntityListener> entityListeners = new ArrayList<>();

    public static BaseFragment newInstance(final FragmentActivity activity, CompletionCallback callback) {
        BaseFragment dialog = new BaseFragment();
        dialog.callback = callback;
        dialog.setIcon(R.drawable.msg_in);
        dialog.setTitle(activity.getString(R.string.qxt_explanation_title));
        dialog.setMessage(activity.getString(R.string.qxt_explanation_message));
        dialog.setLinkListener(new ClickableLinkMovement.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, ClickableLinkMovement.LinkInfo linkInfo, String title) {
                showDocumentation(activity);
            }

            @Override
            public void onLongClick(String url) {
            }
        });
        dialog.setPositiveButtonText(activity.getString(R.string.action_choose_text_file));
        dialog.setNegativeButtonText(activity.getString(R.string.action_cancel));
        dialog.showDialog(activity, "QxtImportDialog");
        return dialog;
    }

    public static void showDocumentation(Activity activity) {
        MarkdownActivity.startWithTitle(activity, activity.getString(R.string.qxt_explanation_title), "raw://string/qxt_documentation");
    }

    public static void open(Activity activity) {
        showDocumentation(activity);
    }

    public void addListFilters(Collection<Mapper> filters) {
        listFilters.addAll(filters);
    }

    public void addEntityListeners(Collection<FileLoader.EntityListener> listeners) {
        entityListeners.addAll(listeners);
    }

    /**
     * The button closes this dialog, so the picker answers to an overlay of its own. Once the
     * explanation was read, the import dialog opens the picker directly.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final FragmentActivity activity = getActivity();
            AnalyticsProvider.getPreferences().putBoolean("show_qxt_explanation_dialog", true);
            Dialogs.pickMimeFile(activity, picked -> extract(activity, (Uri) ((ButtonSpec) picked).first), null, "text/*");
        }
    }

    void extract(Context context, Uri uri) {
        FileLoader.EntityListener listener = entityListeners.isEmpty() ? null : (entity, fromFile) -> {
            for (FileLoader.EntityListener l : entityListeners)
                l.onEntity(entity, fromFile);
        };
        Mapper listMapper = listFilters.isEmpty() ? null : value -> {
            Object list = value;
            for (Mapper filter : listFilters)
                list = filter.map(list);
            return list;
        };
        final QxtExtractionTask task = new QxtExtractor(context.getApplicationContext()).extract(uri.toString(), null, listener, listMapper);
        if (callback != null)
            callback.onComplete(Pair.create(task, uri));
    }
}
