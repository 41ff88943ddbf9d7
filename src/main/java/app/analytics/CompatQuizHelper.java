/*
 * Reads and writes per-quiz compatibility flags on a package. Only one flag name is known.
 * Applying it writes a quiz definition with fixed limits, and clearing it writes zeros. The flag
 * counts as set while either limit is above zero. getCompatFlags suggests the flag from the build
 * tools version in the package config.
 */
package app.analytics;

import com.quasatro.core.io.QPackage;
import com.quasatro.quizzer.core.entities.Quiz;

import java.util.ArrayList;
import java.util.List;

public abstract class CompatQuizHelper {

    public static String[] applyCompatFlags(QPackage pack, String... flags) {
        Quiz quiz = Quiz.from(pack);
        // Without a quiz in the package, nothing is written and an empty array comes back.
        if (quiz == null)
            return new String[0];

        List<String> list = new ArrayList<>();
        // Unknown names are dropped, and a name given twice is applied and returned twice, so the
        // result lists exactly the flags acted on.
        for (String flag : flags) {
            if ("compat_bt_3_and_lower".equals(flag)) {
                applyLegacyDefinition(pack);
                list.add(flag);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    private static void applyLegacyDefinition(QPackage pack) {
        new Quiz.DefinitionBuilder()
                .setMaxPropositionPerCountExercise(4)
                .setMaxTrueAnswerCountPerExercise(1)
                .create(pack);
    }

    private static boolean hasLegacyLimits(QPackage pack) {
        Quiz quiz = Quiz.from(pack);
        if (quiz == null)
            return false;
        // Zero in both limits means no legacy limits, which is what resetLegacyDefinition writes.
        return quiz.getMaxPropositionPerCountExercise() > 0 || quiz.getMaxTrueAnswerCountPerExercise() > 0;
    }

    public static boolean isLegacyFlagSet(QPackage pack, String flag){
        if("compat_bt_3_and_lower".equals(flag))
            return hasLegacyLimits(pack);
        return false;
    }

    public static String[] clearCompatFlags(QPackage pack, String... flags) {
        Quiz quiz = Quiz.from(pack);
        if (quiz == null)
            return new String[0];

        List<String> list = new ArrayList<>();
        for (String flag : flags) {
            if ("compat_bt_3_and_lower".equals(flag)) {
                resetLegacyDefinition(pack);
                list.add(flag);
            }
        }

        return list.toArray(new String[list.size()]);
    }

    private static void resetLegacyDefinition(QPackage pack) {
        new Quiz.DefinitionBuilder()
                .setMaxPropositionPerCountExercise(0)
                .setMaxTrueAnswerCountPerExercise(0)
                .create(pack);
    }

    public static String[] getCompatFlags(QPackage pack) {
        if(pack == null)
            return new String[0];
        Quiz quiz = Quiz.from(pack);
        if (quiz == null)
            return new String[0];
        float bt = pack.getSummary().getConfig().getBuildToolsVersion();

        // Versions below 4 yield the flag: 3.5 returns it, while 4.0 returns an empty array.
        return bt < 4 ? new String[]{"compat_bt_3_and_lower"} : new String[0];
    }
}
