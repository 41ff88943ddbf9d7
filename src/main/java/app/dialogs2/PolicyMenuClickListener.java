/*
 * Acts on the popup menu item chosen for one row of the policy list. It keeps the owning dialog,
 * the row's position and definition, and whether the row may be changed. Blocked edit or delete,
 * delete and reorder each dismiss the list, show a message dialog and reopen the same list dialog
 * through a dismiss listener. Edit and copy hand over to the dialog's showEditor instead. Only the
 * blocked case returns true; every other path returns false.
 */
package app.dialogs2;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.dialog.Dialogs;

import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.StringResIds;

import com.quasatro.core.entities.RatingPolicyDefinition;

class PolicyMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Comes from the store's isModifiable check, and is true when that check itself failed.
     */
    final boolean allowed;
    final FragmentActivity activity;
    final int position;
    final RatingPolicyDefinition definition;
    final RatingPolicyEditDialog dialog;

    PolicyMenuClickListener(RatingPolicyEditDialog dialog, boolean allowed, FragmentActivity activity, int position, RatingPolicyDefinition definition) {
        this.dialog = dialog;
        this.allowed = allowed;
        this.activity = activity;
        this.position = position;
        this.definition = definition;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Copy and reorder stay open to rows that cannot be modified; only edit and delete are
        // blocked.
        if (!allowed && (item.getItemId() == IdResIds.menuEdit || item.getItemId() == IdResIds.menuDelete)) {
            dialog.dismiss();
            Dialogs.createMessageDialog(activity, DrawableResIds.messageIcon, activity.getString(StringResIds.notAllowedTitle) + "!", activity.getString(StringResIds.notAllowedMessage), new String[]{activity.getString(StringResIds.okButton)}, null)
                    .setDismissListener(new ReloadOnDismissListener(this));
            return true;
        }

        if (item.getItemId() == IdResIds.menuEdit) {
            // Edits the adapter's item at the stored position, not the definition captured when
            // the menu opened.
            dialog.showEditor((RatingPolicyDefinition) dialog.policyAdapter.getItem(position));
        } else if (item.getItemId() == IdResIds.menuCopy) { //New policy from copy
            RatingPolicyDefinition policy = (RatingPolicyDefinition) dialog.policyAdapter.getItem(position);
            // Clears the title so the copy starts untitled. The editor then shows a Create button
            // and a hint that asks for a new title.
            policy = policy.buildUpon().setTitle(null).build();
            dialog.showEditor(policy)
                    .setPositiveButtonText(dialog.getString(StringResIds.createButton))
                    .setInputHint(dialog.getString(StringResIds.policyTitleHint));
        } else if (item.getItemId() == IdResIds.menuDelete) { //Remove
            // The list is dismissed first and then reopened by ReloadAfterDismissListener, so a
            // deletion shows up once the confirm dialog closes.
            dialog.dismiss();
            Dialogs.createMessageDialog(activity, DrawableResIds.messageIcon, "Delete scoring policies", "You are about to delete the selected scoring policy. By continuing this scoring policy will be permanently deleted.",
                    new String[]{dialog.getString(StringResIds.deleteLabel), dialog.getString(StringResIds.cancelButton)}, new DeleteConfirmListener(this))
                    .setDismissListener(new ReloadAfterDismissListener(this));
        } else if (item.getItemId() == IdResIds.menuReorder) { //Reorder
            dialog.dismiss();
            Dialogs.createMessageDialog(activity, DrawableResIds.messageIcon, "Reorder scoring policies", "To reorder available scoring policies, just make a long click on the item you are willing to reorder, then drag up or down to proceed to the reordering")
                    .setDismissListener(new ReorderDismissListener(this));

        }
        return false;
    }
}
