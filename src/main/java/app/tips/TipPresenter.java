package app.tips;

import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

/**
 * A hidden action on a view: once the view is tapped the given number of times in a row (taps
 * less than 2 s apart), the message is shown and the listener told; the count starts again.
 */
public final class TipPresenter {

    static final long MAX_TAP_INTERVAL_MS = 2000;

    public interface TipListener {
        void onTipClick(View view);
    }

    private TipPresenter() {
    }

    public static void show(View view, final int taps, final String message, final TipListener listener) {
        if (view == null)
            return;
        view.setOnClickListener(new View.OnClickListener() {
            int count;
            long lastTap;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                count = now - lastTap <= MAX_TAP_INTERVAL_MS ? count + 1 : 1;
                lastTap = now;
                if (count < taps)
                    return;
                count = 0;
                if (message != null)
                    Toast.makeText(v.getContext(), message, Toast.LENGTH_SHORT).show();
                if (listener != null)
                    listener.onTipClick(v);
            }
        });
    }
}
