package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockL {
    /**
     * 2132148229 is 0x7F160005, and idB is the next entry, 0x7F160006.
     */
    public static int idA = 2132148229;
    public static int idB = 2132148230;

    // Named resources read by callers: values from aapt's R.
    public static int main_settings = R.xml.main_settings;
    public static int workspace_settings = R.xml.workspace_settings;
    // End of named resources.
}
