/*
 * Shared base for dialogs that load a package: it reports load success or failure to the user with
 * a toast, then to an optional PackageCallback held in resultListener. Toasts go to the activity
 * from getHostActivity rather than the dialog's own, and are skipped when that activity is null or
 * finishing. When the dialog is shown, a hidden toggle for the app storage's legacy mode is
 * attached to one view, but only if storage permission is already cached as granted.
 */
package app.dialogs;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AppUtils;
import app.cache.DocumentUriUtils;
import app.cache.PermissionUtils;
import app.dialog.CommonDialog;
import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;
import utils.StringUtils;
import app.utils.ViewUtils;
import com.android.qmaker.core.uis.views.LayoutManagerFactory;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

public abstract class BasePackageDialog extends CommonDialog {
    /**
     * May stay null; every use checks it before calling.
     */
    protected PackageCallback resultListener;

    @Override
    protected void onDialogShown(View dialogView) {
        super.onDialogShown(dialogView);
        if(dialogView != null) {
            View button = dialogView.findViewById(ResIdsBlockF.storageModeToggle);
            // The toggle is attached only when the layout has that view and the cached storage
            // check passes; otherwise taps on it do nothing special.
            if(button != null && PermissionUtils.isStorageGrantedCached(getActivity())){
                // Tapping the view 10 times toggles the storage management mode
                LayoutManagerFactory.attach(button, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each completed tap sequence vibrates for 45 ms and flips the
                                // current legacy flag, so two sequences bring back the first mode.
                                ViewUtils.vibrate(v.getContext(), 45L);
                                boolean storageModeLegacy = QcmMaker.getAppStorage().isLegacyMode();
                                QcmMaker.getAppStorage().setLegacyMode(!storageModeLegacy);
                                ToastUtils.makeToast(getActivity(), "Storage management: "+ (storageModeLegacy ? "Legacy" : "Safe")+ " mode", Toast.LENGTH_SHORT).show();
                            }
                        }, 10);
            }
        }
    }

    /**
     * Logs e when it is non-null, toasts the failure with name put into the format string, then
     * informs the listener. The listener is called even when no live host activity is there for
     * the toast.
     */
    protected void reportError(String name, Uri uri, Throwable e){
        if(e != null)
            e.printStackTrace();
        final FragmentActivity owner = getHostActivity();
        if( owner != null && !owner.isFinishing())
            ToastUtils.makeToast(owner, String.format(owner.getString(ResourceIds.packageLoadFailedMessage), name), Toast.LENGTH_LONG).show();
        if( resultListener != null)
            resultListener.onPackageError(name, uri, e);
    }

    protected void notifyPackageLoaded(QPackage qPackage){
        final FragmentActivity owner = getHostActivity();

        // With no live host the method returns early, so the listener is not called either.
        if( owner == null || owner.isFinishing())
            return;


        String message = owner.getString(ResourceIds.packageLoadedMessage);
        String title = null;
        // title is only looked up for document URIs. A document URI whose display name is Maths
        // gives the 'loaded from' message filled with Maths; any other URI, or an empty name,
        // gives the plain message plus '...'.
        if(DocumentUriUtils.isDocumentUri(qPackage.getUriString()) && !StringUtils.isEmpty(title = AppUtils.getPackageDisplayName(owner, qPackage)))
            message = owner.getString(ResourceIds.packageLoadedFromMessage, title);
        else message = message+"...";

        ToastUtils.makeToast(owner, message, Toast.LENGTH_LONG).show();

        if( resultListener != null) resultListener.onPackageLoaded(qPackage);
    }

    /**
     * Callers null-check the result; the cast assumes the returned activity is a FragmentActivity.
     */
    protected FragmentActivity getHostActivity(){ return (FragmentActivity)QcmMaker.getInstance().getLastActivityIgnoringClass(FragmentActivity.class);}

    public interface PackageCallback
    {
        void onPackageLoaded(QPackage file);
        /**
         * uri may be null, since OpenFileDialog passes null, and e may be null when reportError is
         * given none.
         */
        void onPackageError(String uri_or_name, Uri uri, Throwable e);
    }
}
