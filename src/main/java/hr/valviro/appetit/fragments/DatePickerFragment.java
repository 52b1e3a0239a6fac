package hr.valviro.appetit.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Use this fragment for selecting date. This fragment must be used within a UI thread.<br/>
 * Sample:<br/>
 * <br/>
 * DatePickerFragment datePickerFragment = DatePickerFragment.show(this, calendar);<br/>
 * datePickerFragment.setOnDateSetListener(new DatePickerFragment.OnFormattedDateSetListener() {<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;@Override<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;public void onDateSet(Calendar cal, String formattedDate) {<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;// callback<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;}<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;});<br/>
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Interface OnFormattedDateSetListener is callback of DatePickerFragment.
     */
    public interface OnFormattedDateSetListener {
        /**
         * This method will be called when {@link DatePickerFragment#onDateSet(DatePicker, int, int, int)} is called
         *
         * @param cal           the cal
         * @param formattedDate the formatted date
         */
        void onDateSet(Calendar cal, String formattedDate);
    }

    private OnFormattedDateSetListener onDateSetListener;
    private static final String FRAGMENT_TAG = "date_picker";
    private static final String KEY_CALENDAR = "keyCalendar";

    /**
     * Use this method to build dialog
     *
     * @param activity    activity base on {@link AppCompatActivity}
     * @param setCalendar date the dialog opens at, today if null
     *
     * @return DatePickerFragment object
     */
    public static DatePickerFragment show(AppCompatActivity activity, Calendar setCalendar) {
        // The calendar travels in the arguments bundle rather than a field, so the fragment
        // manager restores it when the dialog is recreated.
        DatePickerFragment datePickerFragment = new DatePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CALENDAR, setCalendar);
        datePickerFragment.setArguments(bundle);
        datePickerFragment.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);

        return datePickerFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are always set when the fragment is created through show().
        Calendar setCalendar = (Calendar)getArguments().getSerializable(KEY_CALENDAR);

        Calendar newCal = Calendar.getInstance();
        if(setCalendar == null)
            setCalendar = Calendar.getInstance();
        // The latest selectable date is the end of the day 15 days ahead. Opened on the 1st at
        // 10:00, the limit is the 16th at 23:59:59.999.
        newCal.add(Calendar.DATE, 15);
        newCal.set(Calendar.HOUR_OF_DAY, newCal.getMaximum(Calendar.HOUR_OF_DAY));
        newCal.set(Calendar.MINUTE, newCal.getMaximum(Calendar.MINUTE));
        newCal.set(Calendar.SECOND, newCal.getMaximum(Calendar.SECOND));
        newCal.set(Calendar.MILLISECOND, newCal.getMaximum(Calendar.MILLISECOND));

        //set DatePicker dialog to open at set calendar value
        int year = setCalendar.get(Calendar.YEAR);
        int month = setCalendar.get(Calendar.MONTH);
        int day = setCalendar.get(Calendar.DAY_OF_MONTH);

        //user can not select past date
        Calendar newCalMinimum = Calendar.getInstance();
        newCalMinimum.set(Calendar.HOUR_OF_DAY, newCalMinimum.getMinimum(Calendar.HOUR_OF_DAY));
        newCalMinimum.set(Calendar.MINUTE, newCalMinimum.getMinimum(Calendar.MINUTE));
        newCalMinimum.set(Calendar.SECOND, newCalMinimum.getMinimum(Calendar.SECOND));
        newCalMinimum.set(Calendar.MILLISECOND, newCalMinimum.getMinimum(Calendar.MILLISECOND));

        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        //set min date and max date
        dateDialog.getDatePicker().setMinDate(newCalMinimum.getTimeInMillis());
        dateDialog.getDatePicker().setMaxDate(newCal.getTimeInMillis());
        return dateDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        // Only the date fields are set; hour, minute and second keep the current time. monthOfYear
        // is 0-based, as Calendar expects.
        cal.set(year, monthOfYear, dayOfMonth);
        // Uses the default date style and default locale, so the text differs between devices.
        DateFormat dateFormat = DateFormat.getDateInstance();
        // If no listener is set, the selected date is dropped.
        if (onDateSetListener != null)
            onDateSetListener.onDateSet(cal, dateFormat.format(cal.getTime()));
    }

    /**
     * Set a listener which will be called when a date is set.
     *
     * @param onDateSetListener the OnFormattedDateSetListener callback
     */
    public void setOnDateSetListener(OnFormattedDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }
}
