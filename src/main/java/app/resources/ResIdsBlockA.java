package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockA {
    /**
     * 2130771980 is 0x7F01000C, with package byte 0x7F, type byte 0x01 and entry 0x000C.
     */
    public static int idA = 2130771980;

    // Named resources read by callers: values from aapt's R.
    public static int blink = R.anim.blink;
    public static int fadeIn = R.anim.fade_in;
    // End of named resources.
}
