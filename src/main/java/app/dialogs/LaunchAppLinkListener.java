/*
 * Link listener that opens another installed app: a click shows a long toast naming appName, then
 * starts the launch intent of the package in packageInfo.
 */
package app.dialogs;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resources.ResourceIds;
import app.text.ClickableLinkMovement;

import com.android.quasatro.core.uis.views.ToastUtils;

class LaunchAppLinkListener implements ClickableLinkMovement.LinkClickListener {
    final FragmentActivity fragmentActivity;
    /**
     * Only fills the toast text; the package to launch comes from packageInfo.
     */
    final String appName;
    final PackageInfo packageInfo;

    LaunchAppLinkListener(FragmentActivity fragmentActivity, String appName, PackageInfo packageInfo) {
        this.fragmentActivity = fragmentActivity;
        this.appName = appName;
        this.packageInfo = packageInfo;
    }

    @Override
    public void onLinkClicked(String linkId, ClickableLinkMovement.LinkInfo linkInfo, String linkText) {
        ToastUtils.makeToast(fragmentActivity, fragmentActivity.getString(ResourceIds.opening_app_message, appName), Toast.LENGTH_LONG).show();
        // PackageManager returns null when the package has no launchable activity; the toast has
        // already shown, and nothing starts.
        Intent intent = this.fragmentActivity.getPackageManager().getLaunchIntentForPackage(this.packageInfo.packageName);
        if (intent != null) {
            this.fragmentActivity.startActivity(intent);
        }
    }

    /**
     * Long clicks on the link are ignored.
     */
    @Override
    public void onLongClick(String linkId) {
    }
}
