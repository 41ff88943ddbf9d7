package formatting;

import android.content.Context;

import com.quasatro.quizzer.core.R;

/**
 * A cost in premium points as shown to the user ("12 pts"); no cost shows as free.
 */
public final class CostFormatter {
    private CostFormatter() {
    }

    public static String format(Context context, Integer points) {
        if (points == null || points <= 0) return context.getString(R.string.label_free);
        return points + " pts";
    }
}
