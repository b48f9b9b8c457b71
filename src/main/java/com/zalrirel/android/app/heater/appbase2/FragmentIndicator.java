/*
 * Lists connected heaters that support an indicator LED, each with a switch that turns that
 * heater's LED on or off. onStart rebuilds mHeaterList from the device manager's map, filtered by
 * addHeaterIfNeed and sorted by sDeviceListComparator. onDeviceUpdated and onDeviceDeleted then
 * keep the list current as heaters connect, disconnect, are renamed or are deleted, and notify the
 * adapter only when the list really changed. The inner adapter draws each row and binds a listener
 * that forwards that row's switch changes to its heater.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentIndicator extends AbstractDeviceListFragment implements View.OnClickListener {
    public static final String TAG = "FragmentIndicator";

    /**
     * Holds only heaters that pass addHeaterIfNeed, with no duplicates; it is sorted after onStart
     * and after name changes, but heaters added on connect are appended at the end until the next
     * sort.
     */
    private List<Heater> mHeaterList = new ArrayList<>();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_indicator, container, false);
        v.findViewById(R.id.back).setOnClickListener(this);
        TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(R.string.indicator_led);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(new ListAdapter(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt from scratch on every start, so devices that disconnected or vanished while the
        // fragment was stopped do not linger.
        mHeaterList.clear();

        for (BleDevice device : mDeviceManager.getDeviceMap().values()) {
            // Relies on every device in the manager's map being a Heater, since each one is cast
            // before the filter runs.
            addHeaterIfNeed((Heater) device);
        }

        Collections.sort(mHeaterList, sDeviceListComparator);

        ((ListAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Nothing is done here; a new device appears only once it reports the CONNECTED state through
     * onDeviceUpdated.
     */
    @Override
    public void onDeviceAdded(BleDevice device) {

    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object param) {
        switch(what) {
            // device state changed
            case BleDevice.UpdateType.STATE:
                // 3: connected
                if(device.getState() == BleDevice.State.CONNECTED) {
                    // A newly connected heater is listed only if it supports the indicator and is
                    // not already present; it is appended without re-sorting.
                    if(addHeaterIfNeed((Heater) device)) {
                        ((ListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                } else {
                    // Any state other than connected drops the heater; remove returns false when
                    // it was never listed, which skips a needless refresh.
                    if(mHeaterList.remove(device)) {
                        ((ListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                }
                break;

            case BleDevice.UpdateType.NAME:
                // A rename can move a heater in the comparator's order, so the list is re-sorted
                // before the refresh.
                Collections.sort(mHeaterList, sDeviceListComparator);
                ((ListAdapter)getListAdapter()).notifyDataSetChanged();
                break;
        }
    }

    /**
     * Returns true only when the heater was actually appended, letting callers skip
     * notifyDataSetChanged; for example, a connected, supported heater that is already listed
     * returns false at the contains check.
     */
    private boolean addHeaterIfNeed(Heater heater) {
        // only connected heaters
        if(heater.getState() != BleDevice.State.CONNECTED) {
            return false;
        }

        if(!heater.isIndicatorLedSupported()) {
            return false;
        }

        if(mHeaterList.contains(heater)) {
            return false;
        }

        mHeaterList.add(heater);
        return true;
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        if(mHeaterList.remove(device)) {
            ((ListAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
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
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_indicator, parent, false);
            }

            TextView nameTv = (TextView)convertView.findViewById(R.id.name);
            Switch switcher = (Switch)convertView.findViewById(R.id.indicator_switch);
            // Cleared before setChecked, otherwise setting the recycled switch's state would fire
            // the previous row's listener and send a command to the wrong heater.
            switcher.setOnCheckedChangeListener(null);

            Heater heater = mHeaterList.get(position);
            nameTv.setText(heater.getName());
            switcher.setChecked(heater.isIndicatorLedOn());
            // A fresh listener per bind ties the switch to the heater now shown in this row.
            switcher.setOnCheckedChangeListener(new IndicatorSwitchCheckedChangeListener(heater));

            return convertView;
        }

        private class IndicatorSwitchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
            private Heater mHeater;

            public IndicatorSwitchCheckedChangeListener(Heater heater) {
                mHeater = heater;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Sends the new checked state straight to the heater; the list is not refreshed
                // here because the switch already shows that state.
                mHeater.setIndicator(b);
            }
        }
    }
}
