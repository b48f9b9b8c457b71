/*
 * Lists connected heaters that support the automatic timer, each with a switch that turns the
 * timer on or off. onStart rebuilds the list from every device in the device manager and sorts it,
 * and later device events keep it current. A heater is added when it connects, removed when it
 * disconnects or is deleted, and the list is re-sorted when a name changes. The inner adapter
 * reads the shared list directly, so every change to it is followed by notifyDataSetChanged.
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

public class FragmentAutomaticTimer extends AbstractDeviceListFragment
        implements View.OnClickListener {

    public static final String TAG = "FragmentAutomaticTimer";
    /**
     * Backing data for the adapter; holds each qualifying heater at most once, in comparator order
     * after sorting.
     */
    private final List<Heater> mHeaterList = new ArrayList<>();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_automatic_timer,
                container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.title))
                .setText(R.string.automatic_timer);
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

        // Rebuilt from scratch on every start, so changes missed while stopped are picked up.
        mHeaterList.clear();
        for (BleDevice device : mDeviceManager.getDeviceMap().values()) {
            // Every managed device is cast to Heater, so the device map must hold only Heater
            // objects.
            addHeaterIfNeed((Heater) device);
        }
        Collections.sort(mHeaterList, sDeviceListComparator);
        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns true only when the heater was added, letting callers skip a refresh; a heater
     * already listed is rejected, so duplicates never appear.
     */
    private boolean addHeaterIfNeed(Heater heater) {
        // state 3: connected
        if (heater.getState() == BleDevice.State.CONNECTED
                && heater.isAutomaticTimerSupported()
                && !mHeaterList.contains(heater)) {
            mHeaterList.add(heater);
            return true;
        } else {
            return false;
        }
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
                    // A newly connected heater is appended without re-sorting, so it stays at the
                    // end until the next start or name change.
                    if (addHeaterIfNeed((Heater) device)) {
                        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                } else {
                    // Any state other than connected removes the heater; remove returns false if
                    // it was not listed, avoiding a needless refresh.
                    if (mHeaterList.remove(device)) {
                        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                }
                break;

            // list order may have changed
            case BleDevice.UpdateType.NAME:
                // Names feed the comparator, so a rename can move a heater in the list.
                Collections.sort(mHeaterList, sDeviceListComparator);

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
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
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
            // The position is the ID, so IDs are not stable across re-sorts.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.list_item_automatic_timer,
                        parent, false);
            }

            TextView nameView = (TextView) view.findViewById(R.id.name);
            Switch stateSwitch = (Switch) view.findViewById(R.id.automatic_timer_switch);
            // The old listener is cleared first, so setChecked on a recycled row doesn't fire it
            // and switch the timer of the heater that row showed before.
            stateSwitch.setOnCheckedChangeListener(null);

            Heater heater = mHeaterList.get(position);
            nameView.setText(heater.getName());

            stateSwitch.setChecked(heater.isAutomaticTimerOn());
            stateSwitch
                    .setOnCheckedChangeListener(
                            new AutomaticTimerSwitchCheckedChangeListener(heater));
            return view;
        }

        private class AutomaticTimerSwitchCheckedChangeListener
                implements CompoundButton.OnCheckedChangeListener {

            private Heater mHeater;

            public AutomaticTimerSwitchCheckedChangeListener(
                    Heater heater) {
                mHeater = heater;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Sends the new timer state straight to the heater; the switch is not reverted if
                // the device doesn't apply it.
                mHeater.setAutomaticTimer(isChecked);
            }

        }
    }
}
