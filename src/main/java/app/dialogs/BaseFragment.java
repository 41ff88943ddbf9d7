package app.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.EditableIconItem;

import app.dialog.CommonDialog;
import app.promise.CompletionCallback;

/**
 * Base of the dialogs that name an icon item (SubjectIconDialog, KnowledgeLevelDialog2): the item's
 * title is typed in the dialog's input. On the positive button the trimmed text becomes the item's
 * title, onItemUpdated(item) runs and the callback receives the item.
 */
public abstract class BaseFragment<T extends Subject> extends CommonDialog {

    CompletionCallback<T> callback;
    T editableItem;
    String inputLabel;
    String sessionId;

    public BaseFragment<T> setEditableItem(T item) {
        this.editableItem = item;
        return this;
    }

    public BaseFragment<T> setLevel(T item) {
        return setEditableItem(item);
    }

    public T getItem() {
        return editableItem;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The input's label, given to the input field as its description. */
    public BaseFragment<T> setInputLabel(String label) {
        this.inputLabel = label;
        EditText input = getInputView();
        if (input != null)
            input.setContentDescription(label);
        return this;
    }

    public BaseFragment<T> setHint(String label) {
        return setInputLabel(label);
    }

    public Button getPositiveButton() {
        return getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public Button getSaveButton() {
        return getPositiveButton();
    }

    protected void onItemUpdated(EditableIconItem item) {
    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        if (inputLabel != null && getInputView() != null)
            getInputView().setContentDescription(inputLabel);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE && editableItem != null) {
            String title = getInputText();
            if (title != null)
                editableItem.setTitle(title.trim());
            onItemUpdated(editableItem);
            if (callback != null)
                callback.onComplete(editableItem);
        }
    }
}
