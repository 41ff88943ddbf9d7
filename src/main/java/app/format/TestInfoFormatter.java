package app.format;

import android.content.Context;
import android.text.TextUtils;

import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Test;

/**
 * Texts about a test for the result screens.
 */
public final class TestInfoFormatter {

    private TestInfoFormatter() {
    }

    /** The title of the manager's test; the default label when there is no test or no title. */
    public static String getTestLabel(Context context, TestManager manager, String defaultLabel) {
        Test test = manager != null ? manager.getCurrentTest() : null;
        String title = test != null ? test.getTitle() : null;
        return TextUtils.isEmpty(title) ? defaultLabel : title;
    }
}
