/*
 * Edits a proposition shortcut, made of a name typed into the dialog's input field and a list of
 * propositions in an editable recycler view. show sets up texts and icon and shows the dialog as a
 * fragment. onPostLayout fills the name and list from the given shortcut, or starts with one empty
 * field, and installs an observer that keeps at least one field in the list. Confirming builds a
 * new PropositionShortcut from the input and the list, caches the propositions through FileLoader,
 * and passes the shortcut to the callback.
 */
package app.dialogs2;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.PropositionAdapter;

import app.cache.FileLoader;
import app.dialog.CommonDialog;
import app.promise.CompletionCallback;
import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.StringResIds;

import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;
import com.android.quasatro.creator.entities.PropositionShortcut;

public class ShortcutPropositionEditDialog extends CommonDialog implements View.OnClickListener, View.OnLayoutChangeListener {

    private NestedScrollView scrollView;
    PropositionEditableRecycleView propositionsView;
    /**
     * Input to prefill the views before layout; after confirmation it is replaced by the newly
     * built shortcut.
     */
    private PropositionShortcut shortcut;
    private TextView clearButton;
    private CompletionCallback callback;

    /**
     * All settings are applied before show because CommonDialog builds its views from them when
     * the fragment is created.
     */
    public static ShortcutPropositionEditDialog show(FragmentActivity activity, PropositionShortcut shortcut, CompletionCallback callback) {
        ShortcutPropositionEditDialog dialog = new ShortcutPropositionEditDialog();
        dialog.setShortcut(shortcut);
        dialog.callback = callback;
        dialog.setTitle(activity.getString(StringResIds.shortcutEditTitle));
        dialog.setContentLayout(LayoutResIds.shortcutEditLayout);
        dialog.setMessage(activity.getString(StringResIds.shortcutEditMessage));
        dialog.setInputHint(activity.getString(StringResIds.shortcutNameHint));
        dialog.setAutoFocus(false);
        dialog.setShowKeyboard(false);
        dialog.setIcon(DrawableResIds.shortcutIcon);
        dialog.setNegativeButtonText(activity.getString(StringResIds.shortcutNegativeLabel));
        dialog.setPositiveButtonText(activity.getString(StringResIds.shortcutPositiveLabel));
        dialog.setKeyboardVisible(true);
        dialog.show(activity.getSupportFragmentManager(), "ShortcutPropositionEditDialog");
        return dialog;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // A new object is built instead of editing the one passed to show.
                shortcut = new PropositionShortcut();
                shortcut.setName(getInputView().getText().toString());
                shortcut.setPropositions(propositionsView.getPropositions());
                // The list from getPropositions is fetched again here for caching.
                FileLoader.cachePropositions(propositionsView.getPropositions());
                if (callback != null) {
                    callback.onComplete(shortcut);
                }
                break;
        }
    }

    @Override
    protected void onPostLayout(View dialogLayout) {
        super.onPostLayout(dialogLayout);
        if (dialogLayout != null) {
            scrollView = dialogLayout.findViewById(IdResIds.scrollView);
            propositionsView = dialogLayout.findViewById(IdResIds.propositionsView);
            clearButton = dialogLayout.findViewById(IdResIds.clearButton);
            clearButton.setText(Html.fromHtml(getString(StringResIds.shortcutActionHtml)));
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            propositionsView.setLayoutManager(layoutManager);
            propositionsView.setClipToPadding(true);
            propositionsView.setTextHint(getString(StringResIds.propositionHint));
            propositionsView.setItemSelectorType(PropositionAdapter.SelectorType.NONE);
            // Without a shortcut, the list starts with one empty proposition so there is always a
            // field to type into.
            if (shortcut != null) {
                getInputView().setText(shortcut.getName());
                propositionsView.setPropositions(shortcut.getPropositions());
            } else {
                propositionsView.appendProposition();
            }
            propositionsView.setDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {

                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    int size = propositionsView.getAdapter().getItemCount();
                    if (size > 1) {
                        propositionsView.setFieldRequestFocusOnAppendEnable(true);
                    }
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    int size = propositionsView.getItemCount();
                    // Always keep at least one editable proposition field
                    if (size == 0) {
                        // Puts an empty field back when the last one is removed; the list is then
                        // refreshed so the new field appears.
                        propositionsView.appendProposition();
                        propositionsView.refreshItems();
                    }
                }
            });

            propositionsView.setAdapterItemLayout(LayoutResIds.propositionItemLayout);
            // Set after the observer is installed, so focus on appended fields stays off until the
            // observer turns it on.
            propositionsView.setFieldRequestFocusOnAppendEnable(false);

            clearButton.setOnClickListener(this);
            dialogLayout.addOnLayoutChangeListener(this);

        }
    }

    @Override
    protected void onDialogShown(View dialogLayout) {
        super.onDialogShown(dialogLayout);
    }

    @Override
    public void onClick(View v) {
        // Clicking clearButton appends a new empty proposition field.
        if (v == clearButton) {
            propositionsView.appendProposition();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

    /**
     * Only affects the views if called before onPostLayout, which reads the shortcut once to
     * prefill them.
     */
    public void setShortcut(PropositionShortcut shortcut) {
        this.shortcut = shortcut;
    }
}
