/*
 * Lists the proposition shortcuts kept in PropositionShortcutStore and lets the user add, edit and
 * delete them. newInstance configures a CommonDialog with a title, message, icon and dismiss
 * button, then shows it. onPostLayout fills a RecyclerView adapter from the store and wires the
 * hint text, which starts a new shortcut. Row actions from ShortcutAdapter either confirm and
 * delete a shortcut or open the edit dialog, whose result is checked and then saved through a new
 * store. Pressing a dialog button reports null to the listener passed to newInstance.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CommonDialog;

import app.promise.CompletionCallback;

import app.qcm.util.PropositionShortcutStore;

import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.StringResIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.android.quasatro.creator.entities.PropositionShortcut;

import app.widget.ConfirmDialog;
import app.widget.DividerDecoration;

import app.adapter.ShortcutAdapter;

import utils.IconUtils;

import app.events.Analytics;

public class ShortcutManagerDialog extends CommonDialog implements View.OnClickListener, ShortcutAdapter.ActionListener {

    private CompletionCallback listener;
    RecyclerView recyclerView;
    ShortcutAdapter adapter;
    private TextView hintView;
    /**
     * Used only to load the list; saves and removals each create their own store.
     */
    PropositionShortcutStore shortcutStore;



    public static ShortcutManagerDialog newInstance(FragmentActivity activity, CompletionCallback listener) {
        ShortcutManagerDialog dialog = new ShortcutManagerDialog();
        dialog.listener = listener;
        dialog.setTitle(activity.getString(StringResIds.shortcutManagerTitle));
        dialog.setContentLayout(LayoutResIds.shortcutManagerLayout);
        dialog.setMessage(activity.getString(StringResIds.shortcutEditMessage));
        dialog.setIcon(DrawableResIds.shortcutIcon);
        dialog.setPositiveButtonText(activity.getString(StringResIds.dismissLabel));
        dialog.show(activity.getSupportFragmentManager(), "ShortcutManagerDialog");


        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onPostLayout reads this store to fill the list.
        shortcutStore = new PropositionShortcutStore();

    }

    @Override
    public void onClick(View v) {

        // Tapping the hint starts a new shortcut by passing null to editShortcut.
        if(v == hintView)
            editShortcut(null);
    }

    @Override
    protected void onPostLayout(View contentView) {
        super.onPostLayout(contentView);

        // Nothing is bound when there is no content view.
        if(contentView == null)
            return;

        adapter = new ShortcutAdapter();
        adapter.setActionListener(this);
        adapter.setItems(shortcutStore.findAll());

        recyclerView = contentView.findViewById(IdResIds.shortcutListId);
        hintView = contentView.findViewById(IdResIds.emptyHintId);
        // The hint resource is HTML, rendered through Html.fromHtml.
        hintView.setText(Html.fromHtml(getString(StringResIds.shortcutHintText)));


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setClipToPadding(true);
        hintView.setOnClickListener(this);
    }

    @Override
    public void onItemAction(View view, PropositionShortcut shortcut, int pos) {
       // The row is closed through the adapter before the delete confirmation opens.
       if(view.getId() == IdResIds.deleteActionId) {
           adapter.closeItem(pos);
           showDeleteDialog(pos, shortcut);
       }


       else if(view.getId() == IdResIds.editActionId) {
           editShortcut(shortcut);
       }
    }



    /**
     * A null shortcut means a new one. The result needs a name and a proposition; otherwise only a
     * toast is shown and nothing is saved.
     */
    private void editShortcut(final PropositionShortcut shortcut) {
        final FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        CommonDialog dialog = ShortcutPropositionEditDialog.show(getActivity(), shortcut, new CompletionCallback<PropositionShortcut>() {
            @Override
            public void onComplete(PropositionShortcut edited) {
                if(TextUtils.isEmpty(edited.getName())) {
                    ToastUtils.makeToastFromResource(activity, StringResIds.shortcutNameRequired, Toast.LENGTH_LONG)
                            .show();
                }

                else {
                    if(edited.hasProposition()) {

                        PropositionShortcutStore s = new PropositionShortcutStore();
                        s.saveShortcut(edited);


                        // An existing shortcut with a changed name is saved under the new name
                        // first, then its old entry is removed; an unchanged name is saved again
                        // with no removal.
                        if(shortcut != null) {
                            // The shortcut was renamed: the entry under its former name goes.
                            if(!TextUtils.isEmpty(shortcut.getName()) && !shortcut.getName().equals(edited.getName())) {
                                s.remove(shortcut.getName());
                            }




                            ToastUtils.makeToastFromResource(activity, StringResIds.shortcutUpdatedMessage, Toast.LENGTH_LONG)
                                    .show();
                        }

                        else {
                            ToastUtils.makeToastFromResource(activity, StringResIds.shortcutAddedMessage, Toast.LENGTH_LONG)
                                    .show();
                        }


                    }

                    else {
                        ToastUtils.makeToastFromResource(activity, StringResIds.noPropositionMessage, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            }
        });


        // Once the edit dialog appears, this manager dismisses itself if it is still shown, so
        // only the editor stays on screen.
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {


                if(isShown())
                    dismiss();
            }
        });

        // Records the edit request as an "editor.signal" event, with the edit dialog attached.
        Analytics.getInstance().dispatch("editor.signal", null, "request_edit_shortcut", dialog);
    }

    private void showDeleteDialog(final int pos, final PropositionShortcut shortcut) {

        if(getActivity() == null)
            return;

        // The title shows the name passed through IconUtils.shorten with a limit of 10. The click
        // listener removes the row from the adapter, and the confirm listener removes the stored
        // entry by name; ConfirmDialog decides when each runs.
        ConfirmDialog.show(getActivity(),
                getString(StringResIds.deleteConfirmFormat, IconUtils.shorten(shortcut.getName(), 10))
                ,
                getString(StringResIds.deleteConfirmText),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.removeItem(pos, shortcut);
                    }
                },

                new ConfirmDialog.Listener() {
                    @Override
                    public void onConfirmed(PopupWindow window) {
                        PropositionShortcutStore store = new PropositionShortcutStore();
                        store.remove(shortcut.getName());
                    }
                }
        );
    }

    @Override
    protected void onDialogShown(View contentView) {
        super.onDialogShown(contentView);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // Any button reports null; no shortcut data is passed back.
        if(listener != null)
            listener.onComplete(null);
    }
}
