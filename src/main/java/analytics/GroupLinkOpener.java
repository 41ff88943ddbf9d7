package analytics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the users' community group page in a browser.
 */
public final class GroupLinkOpener {
    static final String GROUP_URL = "https://web.facebook.com/groups/example-app-group/";

    private GroupLinkOpener() {
    }

    public static void openGroup(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(GROUP_URL)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
