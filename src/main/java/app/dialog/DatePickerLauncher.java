/*
 * Shows a date picker dialog fragment preset to today's date and passes the chosen date to a
 * DateSetListener.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

public class DatePickerLauncher
{
    public void show(FragmentManager fm, DateSetListener listener)
    {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.show(fm, "datePicker");
        // The listener is assigned after show, because the fragment transaction commits later and
        // no date can be set before then.
        fragment.listener = listener;
    }

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        DateSetListener listener;

        @Override
        public Dialog onCreateDialog(Bundle bundle)
        {
            Calendar instance = Calendar.getInstance();
            // The month from Calendar is zero-based, which is the form DatePickerDialog takes and
            // passes back to onDateSet.
            int year = instance.get(1);
            int month = instance.get(2);
            int day = instance.get(5);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day)
        {
            // The listener is not kept in the fragment's arguments. After the system recreates the
            // fragment it is null, and the date is dropped.
            if (listener != null)
                listener.onDateSelected(datePicker, year, month, day);
        }
    }

    public abstract static class DateSetListener
    {
        public abstract void onDateSelected(View view, int year, int month, int day);
    }
}
