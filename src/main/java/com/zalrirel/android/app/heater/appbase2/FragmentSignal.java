/*
 * Lists heaters that are connected or available and rates each one's signal as waiting, good, fair
 * or bad. On start it rebuilds and sorts the list from the device manager and turns on RSSI
 * refresh for each listed heater, then turns that off again on stop. While the screen is shown,
 * device callbacks add, keep or remove heaters as their state changes, and every RSSI update
 * redraws the list. The back button pops the back stack.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDeviceListFragment;
import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentSignal extends AbstractDeviceListFragment implements View.OnClickListener {
    public static final String TAG = "FragmentSignal";

    /**
     * Heaters currently shown, read directly by the inner adapter.
     */
    private List<Heater> mHeaterList = new ArrayList<>();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_signal, container, false);

        root.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) root.findViewById(R.id.title)).setText(R.string.signal_strength);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(new ListAdapter(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();

        mHeaterList.clear();
        // Every device in the manager's map is cast to Heater and then filtered by
        // addHeaterIfNeed.
        for (BleDevice d : mDeviceManager.getDeviceMap().values()) {
            Heater heater = (Heater) d;
            addHeaterIfNeed(heater);
        }

        // Sorting happens only here, so heaters added later by state callbacks are appended at the
        // end.
        Collections.sort(mHeaterList, AbstractDeviceListFragment.sDeviceListComparator);
        ((ListAdapter) getListAdapter()).notifyDataSetChanged();

        for (Heater heater : mHeaterList) {
            // RSSI refresh is enabled only for listed heaters, and onStop disables it for the same
            // list.
            heater.setRefreshRssi(true);
        }
    }

    /**
     * Returns true only when the heater was added, and callers use that to decide whether to
     * redraw. A heater in any other state, or one already listed, is rejected.
     */
    private boolean addHeaterIfNeed(Heater heater) {
        if ((heater.getState() != BleDevice.State.CONNECTED && heater.getState() != BleDevice.State.AVAILABLE)
                || mHeaterList.contains(heater)) {
            return false;
        }
        mHeaterList.add(heater);

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        for (Heater heater : mHeaterList) {
            heater.setRefreshRssi(false);
        }
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object arg) {
        switch (what) {
            case BleDevice.UpdateType.STATE:
                int newState = (int) arg;
                // CONNECTING counts as staying. addHeaterIfNeed still checks getState, so a
                // connecting heater is not newly added, but one already listed is kept rather than
                // removed.
                if (newState == BleDevice.State.CONNECTED || newState == BleDevice.State.AVAILABLE || newState == BleDevice.State.CONNECTING) {
                    if (addHeaterIfNeed((Heater) device)) {
                        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                    if (newState == BleDevice.State.CONNECTED) {
                        // Only a change to CONNECTED turns on RSSI refresh here; a heater added on
                        // this path as AVAILABLE does not get it.
                        device.setRefreshRssi(true);
                    }
                } else {
                    // Any other state removes the heater, and the list is redrawn only if it was
                    // listed.
                    if (mHeaterList.remove(device)) {
                        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                }
                break;
            case BleDevice.UpdateType.RSSI:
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
    public void onDeviceAdded(BleDevice device) {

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
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_signal, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.heater_name);
            Heater d = mHeaterList.get(position);
            text.setText(d.getName());

            text = (TextView) convertView.findViewById(R.id.signal_strength);
            int rssi = d.getRssi();
            // The invalid marker is checked first. After that, a value strictly above -80 is good,
            // above -90 is fair and anything else is bad, so -75 is good, -85 is fair and -90 is
            // bad.
            if (rssi == AbstractBleDevice.INVALID_RSSI) {
                text.setText(R.string.waiting);
            } else if (rssi > -80) {
                text.setText(R.string.good);
            } else if (rssi > -90) {
                text.setText(R.string.fair);
            } else {
                text.setText(R.string.bad);
            }

            return convertView;
        }
    }
}
