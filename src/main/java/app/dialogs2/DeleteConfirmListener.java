/*
 * Deletes one rating policy once the user confirms. Only the positive button does anything: it
 * looks up the policy's id through the store, which must be a PolicySerializer. If the store holds
 * that id, it removes the entry from the store, drops the row at the menu's position from the
 * adapter and shows a short toast.
 */
package app.dialogs2;

import android.app.Dialog;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;

import app.dialog.CommonDialog;

import app.res.StringResIds;

import storage.PolicySerializer;

class DeleteConfirmListener implements CommonDialog.ButtonClickListener {
    final PolicyMenuClickListener menuListener;

    DeleteConfirmListener(PolicyMenuClickListener menuClickListener) {
        this.menuListener = menuClickListener;
    }

    @Override
    public void onClick(CommonDialog dlg, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {

            PolicySerializer serializer = (PolicySerializer) menuListener.dialog.getPolicyProvider();
            Object id = serializer.getId(menuListener.definition);

            // An id the store does not hold leaves the store and the list unchanged and shows no
            // toast.
            if (menuListener.dialog.getPolicyProvider().containsKey((String) id)) {
                menuListener.dialog.getPolicyProvider().remove((String) id);
                menuListener.dialog.policyAdapter.removeItem(menuListener.position);
                menuListener.dialog.policyAdapter.notifyItemRemoved(menuListener.position);
                ToastUtils.makeToastFromResource(menuListener.activity, StringResIds.policyDeleted, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
