/*
 * Shows the connected heaters that support a colour LED as a name-sorted list, with an on/off
 * switch for each heater's LED and a button that opens the colour editor. mList is rebuilt from
 * the device manager on each onStart and is then kept current by the device callbacks. A device is
 * added when it becomes CONNECTED and removed when it becomes UNAVAILABLE or is deleted. The
 * adapter reads mList directly by position, so each change is followed by notifyDataSetChanged,
 * and updateBg switches the empty-state view from the list size. Devices in OTA mode are never
 * added, because addDeviceIfNeed is the only path that appends to mList.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.graphics.Color;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDeviceFragment;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentLedList extends AbstractDeviceFragment {
    public static final String TAG = "FragmentLedList";
    private ListView mListView;
    private ListAdapter mListAdapter;
    /**
     * Backing store for the adapter; getCount and getView read it by position, so every change to
     * it is followed by a notifyDataSetChanged call.
     */
    private List<BleDevice> mList = new ArrayList<>();
    /**
     * Empty-state view, shown by updateBg only while mList has no entries.
     */
    private RelativeLayout noDevice;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_led_list, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.colour);
        mListView = (ListView) view.findViewById(R.id.color_list);
        // The adapter is created here with an empty mList; rows appear only after onStart fills
        // the list and calls sortAndNotify.
        mListView.setAdapter(mListAdapter = new ListAdapter());
        noDevice = (RelativeLayout) view.findViewById(R.id.no_device);
        return view;
    }
    /**
     * Driven only by the list size: 0 entries makes the empty view VISIBLE, 1 or more makes it
     * GONE.
     */
    private void updateBg() {
        if (mList.size() == 0) {
            noDevice.setVisibility(View.VISIBLE);
        } else {
            noDevice.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilding from scratch on every start means a return from the FragmentLed back stack
        // does not leave stale or duplicate rows.
        initDeviceList();

        sortAndNotify();
        // Runs after the rebuild, so the empty view matches the fresh list.
        updateBg();
    }

    private void initDeviceList() {
        LogExt.d(TAG, "initDeviceList()");
        mList.clear();
        for (BleDevice device : mDeviceManager.getDeviceMap().values()) {
            addDeviceIfNeed(device);
        }
    }

    /**
     * Returns true only when the device was appended, so callers re-sort and notify only on a real
     * change; the contains check keeps a device already listed from being added twice. The OTA check sits after isAvailable, so the Heater cast is reached only for devices
     * that passed its cast.
     */
    private boolean addDeviceIfNeed(BleDevice device) {
        LogExt.d(TAG, "addDeviceIfNeed(" + device.getAddress() + ")");
        if (isAvailable(device) == true && !mList.contains(device)) {
            if (Heater3.isDeviceInOtaMode((Heater) device)) {
                return false;
            }

            LogExt.d(TAG, "add device " + device.getAddress());
            mList.add(device);
            return true;
        }
        return false;
    }

    /**
     * Sorting first means the redraw triggered by notifyDataSetChanged already shows rows in name
     * order.
     */
    private void sortAndNotify() {
        sortDeviceList();
        mListAdapter.notifyDataSetChanged();
    }

    private void sortDeviceList() {
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
        // letters come first.
        Collections.sort(mList, new Comparator<BleDevice>() {
            @Override
            public int compare(BleDevice device1, BleDevice device2) {
                return device1.getName().compareTo(device2.getName());
            }
        });
    }

    /**
     * Returns true only for a CONNECTED device that is a Heater2 whose newer heater object reports
     * colour LED support; every other state returns false.
     */
    private boolean isAvailable(BleDevice device) {
        int state = device.getState();
        LogExt.d(TAG, "isAvailable(" + state + ")");
        // Only devices in state 3 that support a color LED are listed
        if (state == BleDevice.State.CONNECTED) {
            Heater heater = (Heater) device;
            // A connected heater that is not a Heater2 falls through to false and is never listed.
            if (heater instanceof Heater2) {
                return ((Heater2) heater).getNewHeater().isColorLedSupported();
            }
        }
        return false;
    }

    @Override
    public void onDeviceAdded(BleDevice device) {
        // The list is re-sorted only when a device was actually appended, so duplicates and
        // rejected devices cause no redraw.
        if (addDeviceIfNeed(device)) {
            sortAndNotify();
        }
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object obj) {
        // 10000: state change, obj holds the new state
        if (what == BleDevice.UpdateType.STATE) {
            int state = (int) obj;
            switch (state) {
                // remove is a no-op for a device that is not listed, but the empty view and the
                // rows are still refreshed.
                case BleDevice.State.UNAVAILABLE:
                    mList.remove(device);
                    updateBg();
                    mListAdapter.notifyDataSetChanged();
                    break;
                case BleDevice.State.CONNECTED:
                    // addDeviceIfNeed rejects devices that are already listed, unsupported, or in
                    // OTA mode. States other than these two are ignored, so a listed device stays
                    // until it is UNAVAILABLE or deleted.
                    if (addDeviceIfNeed(device)) {
                        sortAndNotify();
                        updateBg();
                    }
                    break;
            }
        } else if (what == BleDevice.UpdateType.NAME) {
            // Rows are redrawn with the new name but not re-sorted, so the order can drift from
            // name order until the next sortAndNotify.
            mListAdapter.notifyDataSetChanged();
        } else if (what == AbstractPowerControlDevice.UpdateType.CHANNEL_VALUE) {
            // A channel value change can flip the LED on or off, so the rows are redrawn to update
            // the switch icon.
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        removeDevice(device);
    }

    private void removeDevice(BleDevice device) {
        if (mList.contains(device) == true) {
            mList.remove(device);
            mListAdapter.notifyDataSetChanged();
        }
    }

    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter() {
            this.mInflater = LayoutInflater.from(getActivity());
        }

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
            // The position is used as the id, so ids are not stable across re-sorts.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_led, parent, false);
            }
            final Heater heater = (Heater) mList.get(position);
            // led is null for a non-Heater2 device or for one without a ColorLed at index 0; the
            // row then shows the switch as off.
            final AbstractW31xDevice.ColorLed led = getLed(heater);
            final boolean isOn = led != null ? led.isOn() : false;
            updateLightButton(convertView, isOn);
            ((TextView) convertView.findViewById(R.id.name)).setText(heater.getName());
            ImageView switchLight = (ImageView) convertView.findViewById(R.id.switch_light);
            // A new listener is set on every bind, so a recycled row always acts on its current
            // heater and LED.
            switchLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A heater with no LED module at index 0 has nothing to switch.
                    if (led == null) {
                        return;
                    }
                    // If the LED is on, it is switched off with mode 0 and black. If it is off and
                    // its mode is 0, it is turned on with MODE_MUSIC and its current colour; any
                    // other mode is sent back as mode 0 with its current colour.
                    if (led.isOn() == true) {
                        led.change(0, Color.BLACK);
                    } else {
                        if (led.getMode() == 0) {
                            led.change(AbstractW31xDevice.ColorLed.MODE_MUSIC, led.getColor());
                        } else {
                            led.change(0, led.getColor());
                        }
                    }
                }
            });
            ImageView pickColor = (ImageView) convertView.findViewById(R.id.pick_color);
            pickColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor finds its device by the address under "key.device.address". It
                    // replaces this list in the colour tab container and is added to the back
                    // stack, so Back returns here and onStart rebuilds the list.
                    FragmentLed fragment = new FragmentLed();
                    Bundle args = new Bundle();
                    args.putString("key.device.address", heater.getAddress());
                    fragment.setArguments(args);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.tab_color_container, fragment, "FragmentLed")
                            .addToBackStack("FragmentLed")
                            .commit();
                }
            });
            return convertView;
        }

        private void updateLightButton(View view, boolean isOn) {
            ImageView switchLight = (ImageView) view.findViewById(R.id.switch_light);
            // The switch image must be a LevelListDrawable; level 1 draws the on state and level 0
            // the off state.
            LevelListDrawable drawable = (LevelListDrawable) switchLight.getDrawable();
            drawable.setLevel(isOn ? 1 : 0);
        }

        /**
         * Scans the Heater2's newer heater module list and returns the first ColorLed whose index
         * is 0. It returns null for a non-Heater2 device or when there is no such module.
         */
        private AbstractW31xDevice.ColorLed getLed(Heater heater) {
            List<AbstractPowerControlDevice.Module> moduleList;
            if (heater instanceof Heater2) {
                moduleList = ((Heater2) heater).getNewHeater().getModuleList();
                for (AbstractPowerControlDevice.Module module : moduleList) {
                    if (module instanceof AbstractW31xDevice.ColorLed) {
                        AbstractW31xDevice.ColorLed led = (AbstractW31xDevice.ColorLed) module;
                        if (led.getIndex() == 0) {
                            return led;
                        }
                    }
                }
            }
            return null;
        }
    }
}
