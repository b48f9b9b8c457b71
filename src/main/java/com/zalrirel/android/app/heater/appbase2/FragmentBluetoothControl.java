/*
 * Lists connected heaters that support Bluetooth control, each with a switch and a line of text
 * showing whether control is enabled. onStart rebuilds the list from every device in the device
 * manager and sorts it. Device events then add heaters that connect, remove those that disconnect
 * or are deleted, re-sort on name changes and redraw rows when a heater reports a Bluetooth
 * control change. The adapter reads the shared list directly, and its switches write the new
 * setting straight to the heater.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDeviceListFragment;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentBluetoothControl extends AbstractDeviceListFragment
        implements View.OnClickListener {

    public static final String TAG = "FragmentBluetoothControl";
    /**
     * Backing data for the adapter; each qualifying heater appears at most once.
     */
    private List<Heater> mHeaterList = new ArrayList<>();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_control, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.device_bluetooth_control);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(new ListAdapter(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt on every start so the list matches the device manager after the fragment was
        // stopped.
        mHeaterList.clear();
        for (BleDevice device : mDeviceManager.getDeviceMap().values()) {
            // Every managed device is cast to Heater, so a device of any other type would throw
            // here.
            addHeaterIfNeed((Heater) device);
        }
        Collections.sort(mHeaterList, sDeviceListComparator);
        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns true only when the heater was actually added; connected heaters without Bluetooth
     * control support, and ones already listed, are skipped.
     */
    private boolean addHeaterIfNeed(Heater heater) {
        // state 3: connected
        if (heater.getState() == BleDevice.State.CONNECTED
                && heater.isBluetoothControlSupported()
                && !mHeaterList.contains(heater)) {
            mHeaterList.add(heater);
            return true;
        }
        return false;
    }

    @Override
    public void onDeviceAdded(BleDevice device) {

    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object param) {
        switch (what) {
            // connection state changed
            case BleDevice.UpdateType.STATE:
                if (device.getState() == BleDevice.State.CONNECTED) {
                    // A heater that connects is appended at the end without re-sorting.
                    if (addHeaterIfNeed((Heater) device)) {
                        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                } else {
                    // Any state other than connected drops the heater; the list is refreshed only
                    // when it was actually listed.
                    if (mHeaterList.remove(device)) {
                        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                }
                break;

            // list order may have changed
            case BleDevice.UpdateType.NAME:
                // The comparator uses names, so a rename can change a heater's position.
                Collections.sort(mHeaterList, sDeviceListComparator);

                ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                break;

            // bluetooth control status changed
            case AbstractW31xDevice.UpdateType.BLUETOOTH_CONTROL:
                ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        if (mHeaterList.remove(device)) {
            ((ListAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            getFragmentManager().popBackStack();
        }
    }

    private class ListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mHeaterList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHeaterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.list_item_bluetooth_control, parent, false);
            }

            TextView nameView = (TextView) view.findViewById(R.id.name);

            Switch stateSwitch = (Switch) view.findViewById(R.id.bluetooth_control_switch);
            // Cleared before setChecked so a recycled row's old listener doesn't send the new
            // heater's value to the previous heater.
            stateSwitch.setOnCheckedChangeListener(null);

            TextView desc = (TextView) view.findViewById(R.id.desc_bluetooth_control);

            Heater heater = mHeaterList.get(position);
            nameView.setText(heater.getName());

            stateSwitch.setChecked(heater.isBluetoothControl());
            stateSwitch.setOnCheckedChangeListener(new SwitchCheckedChangeListener(heater));

            // The text follows the heater's current setting, so after a toggle it updates only
            // when the row is redrawn, e.g. on a BLUETOOTH_CONTROL event.
            desc.setText(heater.isBluetoothControl()
                    ? R.string.desc_bluetooth_control_enabled
                    : R.string.desc_bluetooth_control_disabled);

            return view;
        }

        private class SwitchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

            private Heater mHeater;

            SwitchCheckedChangeListener(Heater heater) {
                mHeater = heater;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sends the request straight to the heater; the row redraws when the device
                // reports BLUETOOTH_CONTROL.
                mHeater.setBluetoothControl(isChecked);
            }

        }
    }
}
