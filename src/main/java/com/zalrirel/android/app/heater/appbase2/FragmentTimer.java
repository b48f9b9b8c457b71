/*
 * Lists the heaters that are connected and not in OTA mode, one row each, showing the name, the
 * remaining countdown and a switch. Turning a switch on remembers that heater in mSelectedHeater
 * and opens a time picker. onActivityResult then passes the chosen clock time to onTimeSet, which
 * converts it to the seconds until that time next occurs and writes it to the heater. Turning a
 * switch off writes zero. Device callbacks add, remove, re-sort and refresh rows, and each change
 * to mList is followed by notifyDataSetChanged.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDeviceFragment;
import com.zalrirel.android.app.base.app.AbstractDeviceListFragment;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class FragmentTimer extends AbstractDeviceFragment implements
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "FragmentTimer";

    private static final int REQUEST_CODE_PICK_TIME = 0;

    /**
     * The heaters the adapter reads directly, kept sorted by the shared device comparator; only
     * STATE updates for connected heaters add to it.
     */
    private List<Heater> mList = new ArrayList<Heater>();

    private TimerAdapter mTimerAdapter;

    /**
     * Set when a switch is turned on and read when the picker result arrives; it holds the last
     * heater chosen.
     */
    private Heater mSelectedHeater;
    /**
     * The currently shown picker, or null when none; dismissTimePickerDialog relies on this.
     */
    private DialogTimePicker mTimePickerDialog;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_timer, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.timer);

        ListView lvTimers = (ListView) view.findViewById(R.id.timer_list);
        lvTimers.setEmptyView(view.findViewById(R.id.empty_view));
        lvTimers.setAdapter(mTimerAdapter = new TimerAdapter());

        return view;
    }

    private class TimerAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (mInflater == null) {
                    mInflater = (LayoutInflater) getActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = mInflater.inflate(R.layout.list_item_timer,
                        parent, false);
            }

            TextView tvName = (TextView) convertView
                    .findViewById(R.id.name);
            TextView tvTimer = (TextView) convertView
                    .findViewById(R.id.timer_text);
            Switch timerSwitch = (Switch) convertView
                    .findViewById(R.id.timer_switch);
            // The listener is detached before setChecked so that rebinding a row does not fire
            // onCheckedChanged, which would open the picker or clear the timer.
            timerSwitch.setOnCheckedChangeListener(null);

            Heater heater = mList.get(position);
            int timerSeconds = heater.getHeaterTimerSeconds();
            int power = heater.getPower();
            tvName.setText(heater.getName());
            tvTimer.setText(timerSeconds == 0 ? "" : getTimerString(heater,
                    timerSeconds));

            // The switch shows on only while a timer runs. It is enabled if a timer is set or the
            // heater has power, so an unpowered heater with no timer cannot start one.
            timerSwitch.setChecked(timerSeconds > 0);
            timerSwitch.setEnabled(timerSeconds != 0 || power != 0);

            // The tag tells the shared listener which heater the row belongs to.
            timerSwitch.setTag(heater);
            timerSwitch.setOnCheckedChangeListener(FragmentTimer.this);

            return convertView;
        }

        private String getTimerString(Heater heater, int timerSeconds) {
            LogExt.d(TAG, "getTimerString(" + timerSeconds + ")");
            // With the timer unit on, the raw value counts 15-second steps, e.g. 4 becomes 60
            // seconds.
            if (heater.isTimerUnitSupported()) {
                if (heater.isTimerUnitOn()) {
                    timerSeconds *= 15;
                }
            }
            // Any leftover seconds round up to a whole minute: 3601 s gives 60 + 1 = 61 minutes,
            // shown as 1 hour and 1 minute.
            int minutes = (timerSeconds / 60) + (timerSeconds % 60 > 0 ? 1 : 0);
            return getString(R.string.timer_value, minutes / 60, minutes % 60);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list starts empty each time, and rows return only through STATE updates.
        mList.clear();
        mTimerAdapter.notifyDataSetChanged();

        // Closes a picker left open from before.
        dismissTimePickerDialog();
    }

    @Override
    public void onDeviceUpdated(BleDevice d, int what, Object obj) {
        Heater heater = (Heater) d;

        switch (what) {
        case BleDevice.UpdateType.STATE: {
            // A disconnected heater is removed, while a heater in OTA mode is ignored: it is
            // neither added nor removed.
            if (heater.getState() != BleDevice.State.CONNECTED) {
                removeDevice(d);
            } else if (Heater3.isDeviceInOtaMode(heater)) {
                return;
            } else {
                if (!mList.contains(heater)) {
                    mList.add(heater);
                }
                Collections.sort(mList,
                        AbstractDeviceListFragment.sDeviceListComparator);
                mTimerAdapter.notifyDataSetChanged();
            }
            break;
        }
        case BleDevice.UpdateType.ERROR: {
            int error = (Integer) obj;
            switch (error) {
            // Refreshing reverts the switch to the heater's actual timer value.
            case Heater.Error.SET_TIMER_FAIL:
                mTimerAdapter.notifyDataSetChanged();
                break;
            case Heater.Error.SET_TIMER_WRONG_VALUE:
                mTimerAdapter.notifyDataSetChanged();
                // The maximum is shown in whole hours; integer division drops any remaining
                // minutes.
                Utils.showToast(getContext(), getString(R.string.timer_value_wrong, 
                        heater.getHeaterTimerMaxMinutes() / 60));
                break;
            }
        }
        // falls through: the list is refreshed once more
        case Heater.UpdateType.POWER:
        case Heater.UpdateType.HEATER_TIMER: {
            mTimerAdapter.notifyDataSetChanged();
            break;
        }
        case BleDevice.UpdateType.NAME: {
            // A renamed heater may move under the comparator, so the list is sorted again.
            Collections.sort(mList,
                    AbstractDeviceListFragment.sDeviceListComparator);
            mTimerAdapter.notifyDataSetChanged();
            break;
        }
        }
    }

    @Override
    public void onDeviceAdded(BleDevice d) {
    }

    private void removeDevice(BleDevice d) {
        if (mList.contains(d)) {
            mList.remove(d);
            mTimerAdapter.notifyDataSetChanged();
            // Closes the picker opened for a heater that is no longer listed.
            if (mSelectedHeater == d) {
                dismissTimePickerDialog();
            }
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice d) {
        removeDevice(d);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Heater heater = (Heater) buttonView.getTag();
        // On: pick a time for this heater. Off: a zero timer clears it.
        if (isChecked) {
            mSelectedHeater = heater;
            showTimePickerDialog();
        } else {
            heater.setHeaterTimerSeconds(0);
        }
    }

    private void showTimePickerDialog() {
        (mTimePickerDialog = new DialogTimePicker()).setTargetFragment(this,
                REQUEST_CODE_PICK_TIME);
        mTimePickerDialog.show(getFragmentManager(),
                "DialogTimePicker");
    }

    private void dismissTimePickerDialog() {
        if (mTimePickerDialog != null) {
            mTimePickerDialog.dismiss();
            mTimePickerDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_PICK_TIME: {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra comes through as -1.
                int hourOfDay = data.getIntExtra(
                        "key.hour_of_day", -1);
                int minute = data.getIntExtra("key.minute",
                        -1);
                onTimeSet(mSelectedHeater, hourOfDay, minute);
            } else {
                // Cancelling refreshes the row, so the switch follows the heater's unchanged
                // timer.
                mTimerAdapter.notifyDataSetChanged();
            }
            dismissTimePickerDialog();
            break;
        }
        }
    }

    private void onTimeSet(Heater heater, int hourOfDay, int minute) {
        LogExt.d(TAG, "onTimeSet(..., " + hourOfDay + ", " + minute + ")");
        // The dialog has finished, and onActivityResult dismisses it too.
        mTimePickerDialog = null;
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.set(Calendar.YEAR, now.get(Calendar.YEAR));
        target.set(Calendar.MONTH, now.get(Calendar.MONTH));
        target.set(Calendar.DATE, now.get(Calendar.DATE));
        target.set(Calendar.HOUR_OF_DAY, hourOfDay);
        target.set(Calendar.MINUTE, minute);
        // A time not later than now means the next day. For example, at 22:30 picking 06:00
        // targets tomorrow, which is 27000 seconds away.
        if (!target.after(now)) {
            target.add(Calendar.DATE, 1);
        }
        LogExt.d(TAG, "target=" + target);
        int seconds = (int) ((target.getTimeInMillis() - now.getTimeInMillis()) / 1000);
        // In 15-second units the count rounds up: 27000 s gives 1800, and 100 s gives 6 + 1 = 7.
        heater.setHeaterTimerSeconds(heater.isTimerUnitSupported()
                && heater.isTimerUnitOn() ? seconds / 15
                + ((seconds % 15) > 0 ? 1 : 0) : seconds);
    }
}
