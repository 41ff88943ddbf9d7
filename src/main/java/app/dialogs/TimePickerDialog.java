/*
 * Lets the user pick a duration in hours, minutes and ten-second steps, along with one of two
 * modes, and returns both on confirm. newInstance stores the mode and starting time and shows the
 * dialog. onPostLayout ties a slide switch to the mode and inflates three spinners, once, preset
 * from the starting time. The positive button sends a Pair of mode and Duration to the callback.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.math.Matrix;
import app.promise.CompletionCallback;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;
import app.res.DialogConstants;
import app.res.DialogDefaults;
import app.res2.IdRes;
import resources.Strings;
import app.widget.SlideListener;
import app.widget.SlideSwitch;

import com.quasatro.core.utils.ToolKits;

public class TimePickerDialog extends CommonDialog {
    Spinner hoursSpinner, minutesSpinner, secondsSpinner;
    protected CompletionCallback callback;
    /**
     * 0 or 1, following the slide switch (left 0, right 1); updated as the switch moves, so it
     * holds the chosen mode at confirm.
     */
    protected int initialMode;
    /**
     * Starting duration in milliseconds; a negative value selects the hours position 5 and zero
     * minutes and seconds.
     */
    protected long initialTime;

    public TimePickerDialog() {

    }

    public static TimePickerDialog newInstance(FragmentActivity activity, int initialMode, long initTimeMillis, CompletionCallback callback) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.setContentLayout(ResIdsBlockG.dialog_time_picker);
        dialog.callback = callback;
        dialog.initialTime = initTimeMillis;
        dialog.initialMode = initialMode;
        dialog.setIcon(DialogConstants.ic_timer);
        dialog.setShowIndicator(false);
        dialog.setInputEnabled(false);
        dialog.showDialog(activity, "QDialog");
        // The message follows the mode, and onPostLayout sets it again as HTML.
        dialog.setMessage(activity.getString(initialMode == 0 ? ResourceIds.msg_time_mode_left : ResourceIds.msg_time_mode_right));
        dialog.setPositiveButtonText(activity.getString(Strings.button_positive));
        dialog.setNegativeButtonText(activity.getString(Strings.button_negative));

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        // super is not called; only the positive button with a callback set produces a result.
        if (which == DialogInterface.BUTTON_POSITIVE && callback != null) {
            callback.onComplete(new Pair<>(initialMode, getSelectedTime()));
        }
    }

    @Override
    protected void onPostLayout(View contentView) {
        SlideSwitch slideSwitch = contentView.findViewById(ResIdsBlockF.slide_switch);
        slideSwitch.setState(initialMode == 1);
        slideSwitch.setSlideListener(new SlideListener() {
            @Override
            public void onSlideLeft() {
                TimePickerDialog.this.initialMode = 0;
                TimePickerDialog.this.refreshViews();
            }

            @Override
            public void onSlideRight() {
                TimePickerDialog.this.initialMode = 1;
                TimePickerDialog.this.refreshViews();
            }
        });

        getMessageView().setText(Html.fromHtml(getString(initialMode == 0 ? ResourceIds.msg_time_mode_left : ResourceIds.msg_time_mode_right)));

        // Spinners are inflated into content_container only when time_picker_root is absent, so a
        // repeated layout pass keeps the current selections.
        if (contentView.findViewById(IdRes.time_picker_root) == null) { // Init view only if not already initialized
            ViewGroup parent = contentView.findViewById(IdRes.content_container);
            getActivity().getLayoutInflater().inflate(DialogDefaults.layout_time_spinners, parent);
            hoursSpinner = parent.findViewById(IdRes.spinner_hours);
            minutesSpinner = parent.findViewById(IdRes.spinner_minutes);
            secondsSpinner = parent.findViewById(IdRes.spinner_seconds);

            if (initialTime >= 0L) {
                Matrix matrix = ToolKits.getMatrixFromTime(initialTime);

                // Hours above 4 map to position 5, the position getSelectedTime turns into -1
                // hours.
                if (matrix.get(2, 1) > 4) {
                    hoursSpinner.setSelection(5);
                } else {
                    hoursSpinner.setSelection(matrix.get(2, 1));
                }

                // Seconds are divided by ten for the spinner, so 45 seconds selects position 4 and
                // reads back as 40.
                minutesSpinner.setSelection(matrix.get(3, 1));
                // the seconds spinner steps by ten seconds
                secondsSpinner.setSelection(matrix.get(4, 1) / 10);
            } else {
                hoursSpinner.setSelection(5);
                minutesSpinner.setSelection(0);
                secondsSpinner.setSelection(0);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Reads spinner positions, not values: an hours position of 5 or more becomes -1, and seconds
     * stay a count of ten-second steps.
     */
    public Duration getSelectedTime() {
        int hours = hoursSpinner.getSelectedItemPosition();
        return new Duration(hours >= 5 ? -1 : hours, minutesSpinner.getSelectedItemPosition(), secondsSpinner.getSelectedItemPosition());
    }


    public class Duration {
        final int hours, minutes, seconds;

        public Duration(int h, int m, int s) {
            hours = h;
            minutes = m;
            seconds = s;
        }

        /**
         * Hours of -1 give -1 whatever the rest. Otherwise positions 1, 30 and 3 give 3,600,000 +
         * 1,800,000 + 30,000 = 5,430,000 ms.
         */
        public long toMillis() {
            return hours < 0 ? -1 : (long) (hours * 1000 * 60 * 60 + minutes * 1000 * 60 + seconds * 1000 * 10);
        }
    }


}
