package resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class ResDrawables {
    public static int woman_askin = R.drawable.woman_askin;
}
