package host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host fix for the tests: Robolectric's Environment has no external storage volume for
 * isExternalStorageManager() to look at and throws; here, as on a device where the user has not
 * granted all-files access, it answers false.
 */
@Implements(Environment.class)
public class ShadowStorageEnvironment extends ShadowEnvironment {

    @Implementation
    protected static boolean isExternalStorageManager() {
        return false;
    }
}
