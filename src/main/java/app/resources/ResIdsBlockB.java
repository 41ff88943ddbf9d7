package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockB {
    /**
     * 2130903042 is 0x7F030002, and idB, 0x7F030004, has the same type byte 0x03.
     */
    public static int idA = 2130903042;
    public static int idB = 2130903044;

    // Named resources read by callers: values from aapt's R.
    public static int languages = R.array.languages;
    // End of named resources.
}
