/*
 * Lets the user rename one heater. The current name is shown in an edit field, and on Save the new
 * name's byte length is checked against minimum and maximum values from resources. A valid,
 * changed name is sent to the device, and the later NAME update, or an ERROR update, is reported
 * with a toast. The screen closes on back, when the device starts disconnecting, or when it is
 * deleted.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.heater.appbase.AbstractOneDeviceFragment;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.util.Utils;

public class FragmentRename extends AbstractOneDeviceFragment implements View.OnClickListener {
    public static final String TAG = "FragmentRename";
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onStartInternal() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rename, container, false);

        view.findViewById(R.id.back).setOnClickListener(this);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.name_change);

        TextView action = (TextView) view.findViewById(R.id.action);
        action.setText(R.string.save);
        action.setOnClickListener(this);

        TextView oldName = (TextView) view.findViewById(R.id.new_name_label);
        // The label shows the minimum and maximum name lengths taken from integer resources, the
        // same values used when checking on Save.
        oldName.setText(getActivity().getResources().getString(
                R.string.name_change_hint,
                getActivity().getResources().getInteger(R.integer.name_min_length),
                getActivity().getResources().getInteger(R.integer.name_max_length)));

        EditText t = (EditText) view.findViewById(R.id.rename);
        t.setText(mHeater.getName());
        t.addTextChangedListener(new RemoveErrorTextWatcher(t));

        return view;
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int event, Object param) {
        // Updates from any other device are ignored.
        if (mHeater != device) {
            return;
        }

        switch (event) {
            // state changed
            case BleDevice.UpdateType.STATE: {
                // disconnected
                if (mHeater.getState() == BleDevice.State.DISCONNECTING) {
                    quit();
                }
                break;
            }
            // name changed
            case BleDevice.UpdateType.NAME: {
                Utils.showToast(getContext(), R.string.name_change_success);
                break;
            }
            // command error
            case BleDevice.UpdateType.ERROR: {
                // For ERROR updates the param is unboxed to an int error code. Codes other than
                // these two show nothing.
                switch((int)param) {
                    case AbstractPasswordBleDevice.Error.SET_NAME_FAIL: {
                        Utils.showToast(getContext(), R.string.name_change_error, Toast.LENGTH_LONG);
                        break;
                    }
                    case AbstractPasswordBleDevice.Error.SET_NAME_WRONG_VALUE: {
                        Utils.showToast(getContext(), R.string.name_change_error_invalid_name, Toast.LENGTH_LONG);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        if (mDevice == device) {
            quit();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            hideKeyboard();
            quit();
        } else if (id == R.id.action) {
            int minSize = getActivity().getResources().getInteger(R.integer.name_min_length);
            int maxSize = getActivity().getResources().getInteger(R.integer.name_max_length);

            // The field is found through the activity, so the fragment's view must be attached at
            // this point.
            EditText newName = (EditText) getActivity().findViewById(R.id.rename);
            String newHeaterName = newName.getText().toString();

            // Length is counted in bytes of the platform default charset, which is UTF-8 on
            // Android, not in characters. For example, with a maximum of 20, ten 2-byte characters
            // make 20 bytes and pass, while eleven make 22 and are rejected.
            if(newHeaterName.getBytes().length < minSize) {
                showError(newName, getActivity().getText(R.string.name_too_short));
            } else if(newHeaterName.getBytes().length > maxSize) {
                showError(newName, getActivity().getText(R.string.name_too_long));
            } else {
                hideKeyboard();
                // If the name is unchanged, nothing is sent to the device, so no NAME update or
                // success toast follows.
                if(!newHeaterName.equals(mHeater.getName())){
                    mHeater.setName(newHeaterName);
                }
            }
        }
    }

    private void showError(EditText text, CharSequence error) {
        // Focus is moved to the field first so the error is shown on it.
        text.requestFocus();
        text.setError(error);
    }

    @Override
    public void onDeviceAdded(BleDevice device) {

    }
}
