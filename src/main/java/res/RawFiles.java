package res;

import com.quasatro.quizzer.core.R;

/**
 * Raw resources. tos is the resource id; activation_code_help is the resource's name, which a
 * "raw://string/" URI carries and the reader resolves through Resources.getIdentifier.
 */
public abstract class RawFiles {
    public static String activation_code_help = "activation_code_help";
    public static int tos = R.raw.tos;
}
