/*
 * Lists the BLE devices from the device manager whose state is CONNECTED. The list is rebuilt and
 * sorted on each start, then kept in step by the device callbacks. mDeviceList backs the adapter,
 * and every change to it is followed by notifyDataSetChanged. Tapping a row opens FragmentFeedback
 * in the same container, with the device name and its hardware, firmware and software versions.
 */
package com.zalrirel.android.app.base.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.ble.base.device.BleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentFeedbackChooseDevice extends AbstractDeviceListFragment implements View.OnClickListener {
    public static final String TAG = "FragmentFeedbackChooseDevice";

    /**
     * This comes from the arguments and is reused to replace the next screen in the same
     * container.
     */
    private int mContainerId;

    private List<BleDevice> mDeviceList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainerId = getArguments().getInt("key.container.id");
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_feedback_choose_device, container, false);

        result.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)result.findViewById(R.id.title)).setText(R.string.feedback);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ListAdapter(getActivity()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list is rebuilt on every start, so devices that connected or dropped while this
        // screen was hidden are reflected.
        mDeviceList.clear();
        for (BleDevice device : mDeviceManager.getDeviceMap().values()) {
            addDeviceIfNeed(device);
        }
        Collections.sort(mDeviceList, sDeviceListComparator);
        ((ListAdapter)getListAdapter()).notifyDataSetChanged();
    }

    // only connected devices (state 3) are listed
    private boolean addDeviceIfNeed(BleDevice device) {
        // The contains check stops duplicates when a STATE update arrives for a device already
        // listed. The method returns true only when a device was added, so callers refresh only
        // then.
        if (device.getState() == BleDevice.State.CONNECTED && !mDeviceList.contains(device)) {
            mDeviceList.add(device);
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
            case BleDevice.UpdateType.STATE:
                if (device.getState() == BleDevice.State.CONNECTED) {
                    // A newly connected device is appended without re-sorting; order is restored
                    // on the next NAME update or onStart.
                    if (addDeviceIfNeed(device)) {
                        ((ListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                } else {
                    // Any state other than CONNECTED removes the device. remove returns false if
                    // the device was not listed, which skips the refresh.
                    if (mDeviceList.remove(device)) {
                        ((ListAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                }
                break;

            case BleDevice.UpdateType.NAME:
                // Devices are re-sorted when a name changes.
                Collections.sort(mDeviceList, sDeviceListComparator);
                ((ListAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        if (mDeviceList.remove(device)) {
            ((ListAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mDeviceList directly, because the adapter reads the same list.
        BleDevice device = mDeviceList.get(position);
        showFeedbackFragment(device);
    }

    private void showFeedbackFragment(BleDevice device) {
        FragmentFeedback fragment = new FragmentFeedback();

        Bundle bundle = new Bundle();
        // The firmware_version string gets the hardware, firmware and software versions, in that
        // order.
        String detail = getString(R.string.firmware_version,
                device.getProfile().getDeviceRevision().getHardwareVersion(),
                device.getProfile().getDeviceRevision().getFirmwareVersion(),
                device.getProfile().getDeviceRevision().getSoftwareVersion());
        String title = device.getName();

        bundle.putString(FragmentFeedback.KEY_DEVICE_DETAIL, detail);
        bundle.putString(FragmentFeedback.KEY_DEVICE_TITLE, title);
        bundle.putInt("key.container.id", mContainerId);
        fragment.setArguments(bundle);

        // This transaction is named FragmentFeedbackChooseDevice.TAG, so Back from the form
        // returns to this list.
        getFragmentManager().beginTransaction()
                .replace(mContainerId, fragment, FragmentFeedback.TAG)
                .addToBackStack(FragmentFeedbackChooseDevice.TAG)
                .commit();
    }

    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; simple_list_item_1 is inflated only when none is given.
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            }

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(mDeviceList.get(position).getName());
            return convertView;
        }
    }
}
