/*
 * Lets the user view and change one heater's tilt sensitivity with a seek bar. In onStartInternal
 * the heater's current value fills both the current-value label and the seek bar, while the seek
 * bar listener copies the bar's position into a second label. Save sends the bar's value to the
 * heater only when it differs, and later TILT_SENSITIVITY updates refresh just the current-value
 * label. The screen quits on back, when the heater starts disconnecting or when the device is
 * deleted, and it shows a toast on any error update.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.heater.appbase.AbstractOneDeviceFragment;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.util.Utils;

public class FragmentTiltSensitivity extends AbstractOneDeviceFragment implements View.OnClickListener {
    public static final String TAG = "FragmentTiltSensitivity";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tilt_sensitivity, container, false);


        root.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.tilt_sensitivity);
        TextView action = (TextView) root.findViewById(R.id.action);
        action.setText(R.string.save);
        action.setOnClickListener(this);

        SeekBar seekBar = (SeekBar) root.findViewById(R.id.tilt_sensitivity_seekbar);
        TextView seekbarText = (TextView) root.findViewById(R.id.tilt_sensitivity_seekbar_value);
        // The listener holds the value label, so it needs no lookup on each change.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(seekbarText));

        return root;
    }

    @Override
    protected void onStartInternal() {
        initAll(getView());
    }

    private void initAll(View root) {
        updateSensitivity(root);
    }

    private void updateSensitivity(View root) {
        int sensitivity = mHeater.getTiltSensitivity();
        TextView current = (TextView) root.findViewById(R.id.current_tilt_sensitivity);
        SeekBar seekBar = (SeekBar) root.findViewById(R.id.tilt_sensitivity_seekbar);

        current.setText(getActivity().getResources().getString(R.string.tilt_sensitivity_current_value, sensitivity));
        // When this moves the bar to a different value, the listener fires and updates the value
        // label too.
        seekBar.setProgress(sensitivity);
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object arg) {
        // Updates for other devices are ignored.
        if (mHeater != device) {
            return;
        }

        switch (what) {
            case BleDevice.UpdateType.STATE:
                // Checks the heater's own state rather than arg, and only DISCONNECTING closes the
                // screen.
                if (mHeater.getState() == BleDevice.State.DISCONNECTING) {
                    quit();
                }
                break;
            case Heater.UpdateType.TILT_SENSITIVITY:
                // Only the current-value label is refreshed, so a bar position the user has not
                // saved stays as it is.
                TextView current = (TextView) getActivity().findViewById(R.id.current_tilt_sensitivity);
                current.setText(getActivity().getResources().getString(R.string.tilt_sensitivity_current_value, mHeater.getTiltSensitivity()));
                break;
            case BleDevice.UpdateType.ERROR:
                // Any error update is reported as a failed tilt sensitivity write.
                Utils.showToast(getContext(), R.string.tilt_sensitivity_set_error, Toast.LENGTH_LONG);
                break;
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        if (mDevice == device) {
            quit();
        }
    }

    @Override
    public void onDeviceAdded(BleDevice device) {

    }

    @Override
    public void onClick(View v) {
        int rid = v.getId();
        if (rid == R.id.back) {
            quit();
        } else if (rid == R.id.action) {
            SeekBar seekBar = (SeekBar) getActivity().findViewById(R.id.tilt_sensitivity_seekbar);
            // Skips the write when the bar already matches the heater's value, so saving an
            // untouched bar sends nothing.
            if (seekBar.getProgress() != mHeater.getTiltSensitivity()) {
                mHeater.setTiltSensitivity(seekBar.getProgress());
            }
        }
    }

    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private TextView mText;

        public SeekBarChangeListener(TextView text) {
            mText = text;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also runs for changes made in code, since fromUser is not checked.
            mText.setText(getString(R.string.int_value, progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
