/*
 * Shows every heater that is in a reachable state or has a stored record, sorted by name. Each row
 * has a connect switch and a progress bar for transitions; recorded devices also get a long-click
 * delete menu, and connected devices in OTA mode get a warning icon. mDeviceList is rebuilt from
 * the device manager in onStart and is then kept current by the device callbacks. The fragment
 * itself is the listener for long clicks, menu items, switch changes and clicks, and each row
 * stores its device in view tags that these handlers read back. mLongClickedDevice carries the
 * chosen device from the long click to the popup menu's item click.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDeviceFragment;
import com.zalrirel.android.app.base.app.DialogOk;
import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentList extends AbstractDeviceFragment implements View.OnLongClickListener,
        PopupMenu.OnMenuItemClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final String TAG = "FragmentList";
    private List<BleDevice> mDeviceList = new ArrayList<>();
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Set by onLongClick and read by onMenuItemClick; it is not cleared after a delete.
     */
    private Heater mLongClickedDevice;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.heaters);

        ListView deviceListView = (ListView) view.findViewById(R.id.device_list);
        // ListView shows this view on its own whenever the adapter count is 0, so this fragment
        // needs no empty-state code of its own.
        deviceListView.setEmptyView(view.findViewById(R.id.empty_view));
        deviceListView.setAdapter(mDeviceListAdapter = new DeviceListAdapter());

        // The footer button uses the fragment's onClick, which tells it apart from the warning
        // icons by view id.
        view.findViewById(R.id.action_fail_to_find_device).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // initDeviceList clears the list before refilling it, so repeated starts do not duplicate
        // entries.
        initDeviceList();
        sortAndNotify();
    }

    private void initDeviceList() {
        LogExt.d(TAG, "initDeviceList()");

        mDeviceList.clear();
        for (BleDevice device : mDeviceManager.getDeviceMap().values()) {
            addDeviceIfNeed(device);
        }
    }

    /**
     * This method has no contains check. Callers guard against duplicates: initDeviceList clears
     * first, and onDeviceAdded and the AVAILABLE branch check contains. Example: an UNAVAILABLE
     * device with a record is still added and is drawn grey.
     */
    private boolean addDeviceIfNeed(BleDevice device) {
        LogExt.d(TAG, "addDeviceIfNeed(" + device.getAddress() + ")");

        if (isAvailable(device) || device.hasRecord()) {
            LogExt.d(TAG, "add device " + device.getAddress());
            mDeviceList.add(device);
            return true;
        }
        return false;
    }

    /**
     * True for AVAILABLE, CONNECTING, CONNECTED, PAUSED and DISCONNECTING; UNAVAILABLE, DESTROYED
     * and any other state give false.
     */
    private boolean isAvailable(BleDevice device) {
        int state = device.getState();
        LogExt.d(TAG, "isAvailable(" + state + ")");
        if (state == BleDevice.State.AVAILABLE ||
                state == BleDevice.State.CONNECTING ||
                state == BleDevice.State.CONNECTED ||
                state == BleDevice.State.PAUSED ||
                state == BleDevice.State.DISCONNECTING) {
            return true;
        }
        return false;
    }

    private void sortAndNotify() {
        sortDeviceList();
        mDeviceListAdapter.notifyDataSetChanged();
    }

    private void sortDeviceList() {
        Collections.sort(mDeviceList, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice device1, BleDevice device2) {
                return device1.getName().compareTo(device2.getName());
            }
        });
    }

    @Override
    public void onDeviceAdded(BleDevice device) {
        // This guard is needed because addDeviceIfNeed would append a second copy of a listed
        // device.
        if (mDeviceList.contains(device) == false) {
            if (addDeviceIfNeed(device)) {
                sortAndNotify();
            }
        }
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object obj) {
        LogExt.d(TAG, "onDeviceUpdated(" + device.getAddress() + ", " + what + ", " + obj + ")");
        // 10000: state change, obj holds the new state
        if (what == BleDevice.UpdateType.STATE) {
            int state = (int) obj;
            switch (state) {
                // A recorded device stays listed and is redrawn greyed out; a device without a
                // record is dropped.
                case BleDevice.State.UNAVAILABLE:
                    if (mDeviceList.contains(device)) {
                        if (device.hasRecord()) {
                            mDeviceListAdapter.notifyDataSetChanged();
                        } else {
                            mDeviceList.remove(device);
                            mDeviceListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // A listed device is just redrawn; an unlisted one goes through addDeviceIfNeed
                // and triggers a re-sort only if it was added.
                case BleDevice.State.AVAILABLE:
                    if (mDeviceList.contains(device)) {
                        mDeviceListAdapter.notifyDataSetChanged();
                    } else {
                        if (addDeviceIfNeed(device) == true) {
                            sortAndNotify();
                        }
                    }
                    break;
                // CONNECTING and CONNECTED only redraw rows and never add a missing device; other
                // states such as PAUSED or DISCONNECTING cause no redraw here.
                case BleDevice.State.CONNECTING:
                    mDeviceListAdapter.notifyDataSetChanged();
                    break;
                case BleDevice.State.CONNECTED:
                    mDeviceListAdapter.notifyDataSetChanged();
                    break;
            }
        } else if (what == BleDevice.UpdateType.NAME) {
            // Names are redrawn without re-sorting, so the order may lag until the next
            // sortAndNotify.
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        if (mDeviceList.contains(device) == true) {
            mDeviceList.remove(device);
            mDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only name TextViews of recorded devices get this listener in getView, and their tag
        // holds the device. Returning true consumes the long click.
        if (v instanceof TextView) {
            mLongClickedDevice = (Heater) v.getTag();
            showDeviceMenu(v);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (mLongClickedDevice != null) {
            // The row is not removed here; onDeviceDeleted removes it when it is invoked for this
            // device.
            mDeviceManager.deleteDevice(mLongClickedDevice);
            return true;
        }
        return false;
    }

    private void showDeviceMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu menu = popup.getMenu();
        // The menu has a single item, so onMenuItemClick treats any item as delete.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.delete);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // getView sets the device as the tag and detaches this listener while it sets the checked
        // state, so this runs only when the user toggles the switch.
        Heater heater = (Heater) compoundButton.getTag();
        if (compoundButton.isChecked() == true) {
            heater.connect();
        } else {
            heater.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.warning) {
            // The warning view's tag is set to the device only when the icon is shown for a
            // connected device in OTA mode.
            Heater3 heater = (Heater3) v.getTag();
            // The warning id depends on whether the device can be force-updated.
            int warningId =
                    FirmwareUpdateHelper.canForceUpdate(heater) ?
                            R.string.warning_ota :
                            R.string.warning_ota_update_app_first;
            showWarningDialog(heater, warningId);
        } else if (v.getId() == R.id.action_fail_to_find_device) {
            showFailToFindDeviceDialog();
        }
    }

    private void showFailToFindDeviceDialog() {
        DialogFailToFindDevice dialog = new DialogFailToFindDevice();
        dialog.show(getActivity().getSupportFragmentManager(), "DialogFailToFindDevice");
    }

    private void showWarningDialog(BleDevice device, int warningId) {
        DialogOk dialog = new DialogOk();
        Bundle args = new Bundle();
        // The device name becomes the dialog title, and the chosen warning string is resolved to
        // text before it is passed as the content.
        args.putString("key.title", device.getName());
        args.putString("key.content", getActivity().getString(warningId));
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "DialogOk");
    }

    private class DeviceListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        /**
         * Default name colour, captured from each freshly inflated row; it restores rows that were
         * greyed out before recycling.
         */
        private int mTextColor;

        DeviceListAdapter() {
            this.mInflater = LayoutInflater.from(getActivity());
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device_list, parent, false);
                // This is read before any setTextColor call, so it holds the layout's own colour
                // and not a grey left by an earlier bind.
                mTextColor = ((TextView) convertView.findViewById(R.id.name)).getCurrentTextColor();
            }
            BleDevice device = mDeviceList.get(position);

            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(device.getName());
            if (device.hasRecord()) {
                // Recycled rows have their tag and long-click listener cleared below when the
                // device has no record.
                name.setTag(device);
                name.setOnLongClickListener(FragmentList.this);
            } else {
                name.setTag(null);
                name.setOnLongClickListener(null);
            }

            Switch connectSwitch = (Switch) convertView.findViewById(R.id.connect_switch);
            // The listener is removed before the checked state is set, so rebinding a recycled row
            // cannot trigger connect or disconnect.
            connectSwitch.setOnCheckedChangeListener(null);
            connectSwitch.setTag(device);
            int state = device.getState();
            // AVAILABLE gives an off, enabled switch, and CONNECTING or CONNECTED give an on,
            // enabled switch. DISCONNECTING keeps the default colour with an off, disabled switch.
            // PAUSED, UNAVAILABLE and DESTROYED grey the name and show an off, disabled switch;
            // for example, a recorded UNAVAILABLE heater appears grey and cannot be toggled.
            switch (state) {
                case BleDevice.State.AVAILABLE:
                    updateUi(convertView, mTextColor, false, true);
                    break;
                case BleDevice.State.CONNECTING:
                    updateUi(convertView, mTextColor, true, true);
                    break;
                case BleDevice.State.CONNECTED:
                    updateUi(convertView, mTextColor, true, true);
                    break;
                case BleDevice.State.DISCONNECTING:
                    updateUi(convertView, mTextColor, false, false);
                    break;
                case BleDevice.State.PAUSED:
                    updateUi(convertView, Color.GRAY, false, false);
                    break;
                case BleDevice.State.UNAVAILABLE:
                    updateUi(convertView, Color.GRAY, false, false);
                    break;
                case BleDevice.State.DESTROYED:
                    updateUi(convertView, Color.GRAY, false, false);
                    break;
            }
            updateStateUi(convertView, device);
            // The listener is attached again only after every setChecked call above.
            connectSwitch.setOnCheckedChangeListener(FragmentList.this);

            // isConnected is tested first, so the Heater cast and the OTA query run only for
            // connected devices.
            boolean isWarningShow = device.isConnected() && Heater3.isDeviceInOtaMode((Heater) device);
            View warningView = convertView.findViewById(R.id.warning);
            if (isWarningShow) {
                warningView.setTag(device);
                warningView.setOnClickListener(FragmentList.this);
                warningView.setVisibility(View.VISIBLE);
            } else {
                warningView.setVisibility(View.GONE);
            }

            return convertView;
        }

        private void updateUi(View view, int textColor, boolean isOn, boolean isEnabled) {
            TextView name = (TextView) view.findViewById(R.id.name);
            Switch connectSwitch = (Switch) view.findViewById(R.id.connect_switch);
            // The listener is cleared again so that setChecked below cannot fire it; getView
            // attaches it again afterwards.
            connectSwitch.setOnCheckedChangeListener(null);

            name.setTextColor(textColor);
            connectSwitch.setChecked(isOn);
            connectSwitch.setEnabled(isEnabled);
        }

        private void updateStateUi(View view, BleDevice device) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.state_progress_bar);
            // The bar is hidden first so a recycled row does not keep a spinner from its previous
            // device; it becomes visible only for CONNECTING and DISCONNECTING.
            progressBar.setVisibility(View.GONE);

            int state = device.getState();
            switch (state) {
                case BleDevice.State.CONNECTING:
                case BleDevice.State.DISCONNECTING:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
