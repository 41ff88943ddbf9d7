package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class Xmls {
    public static int editor_settings = R.xml.editor_settings;
    public static int player_settings = R.xml.player_settings;
}
