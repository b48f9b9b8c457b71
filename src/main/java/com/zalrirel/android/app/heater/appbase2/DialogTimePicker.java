/*
 * Shows a 24-hour time picker that starts at the current time and reports the outcome to its
 * target fragment through onActivityResult with the target request code. A chosen time sends
 * RESULT_OK with hour and minute extras, and a dismissal without a choice sends RESULT_CANCELED
 * with no data, so a target fragment must be set before showing.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import com.zalrirel.android.app.base.app.AbstractDialogFragment;

import java.util.Calendar;

public class DialogTimePicker extends AbstractDialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    public static final String TAG = "DialogTimePicker";

    public static final String KEY_HOUR_OF_DAY = "key.hour_of_day";
    public static final String KEY_MINUTE = "key.minute";

    private boolean mHasTimeSet;

    public DialogTimePicker() {
        // Not cancelable, so back or outside touches can't close it without the picker's own
        // buttons.
        setCancelable(false);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Set before sending the result so the later onDismiss doesn't also send a cancel.
        mHasTimeSet = true;

        Intent data = new Intent();
        data.putExtra(KEY_HOUR_OF_DAY, hourOfDay);
        data.putExtra(KEY_MINUTE, minute);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Exactly one result reaches the target: OK from onTimeSet or CANCELED here.
        if (!mHasTimeSet) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }
}
