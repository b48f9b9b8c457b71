/*
 * Shows a power panel for connected heaters made of a multi-thumb seek bar, a checkable list and a
 * master on/off switch, all driven by device-manager callbacks that the fragment relays to two
 * controllers. Each heater address gets a small integer id that keys both its seek-bar thumb and
 * its list row, so choosing a row selects the matching thumb and choosing a thumb checks the
 * matching row. Dragging a thumb writes power to one heater, or to every listed heater while all
 * thumbs are in use. The master switch keeps heaters sorted into on and off lists and acts on one
 * of those lists when tapped. Both controllers are built on the first start and only cleared on
 * later starts.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalrirel.android.app.base.app.AbstractDeviceFragment;
import com.zalrirel.android.app.base.app.DeviceManager;
import com.zalrirel.android.app.heater.appbase2.widget.AbstractPowerSeekBar;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentPower extends AbstractDeviceFragment {
    public static final String TAG = "FragmentPower";
    /**
     * The controllers look up their views through the activity rather than through the inflated
     * fragment view, so they are created in onStart, once that view sits in the activity's
     * hierarchy.
     */
    private PowerPanelController mPowerPanelController;
    private MasterSwitchController mMasterSwitchController;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_power, container, false);
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // On the first start the master switch gets a reference to the panel so that tapping it
        // can leave select-all mode. Later starts keep the same controller objects and only clear
        // their thumbs, rows and switch state, which later connection updates then refill.
        if (mPowerPanelController == null) {
            mPowerPanelController = new PowerPanelController(getActivity(), getFragmentManager());
            mMasterSwitchController = new MasterSwitchController(getActivity());
            mMasterSwitchController.setPowerPanelController(mPowerPanelController);
        } else {
            mPowerPanelController.onStart();
            mMasterSwitchController.onStart();
        }
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int event, Object param) {
        // The controllers are null until onStart has run, so device callbacks are expected only
        // after that.
        mPowerPanelController.onDeviceUpdated(device, event, param);
        mMasterSwitchController.onDeviceUpdated(device, event, param);
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
        mPowerPanelController.onDeviceDeleted(device);
        mMasterSwitchController.onDeviceDeleted(device);
    }

    @Override
    public void onDeviceAdded(BleDevice device) {
    }
    private static class PowerPanelController implements DeviceManager.Listener, View.OnClickListener {
        private CircleController mCircleController;
        private ListController mListController;
        /**
         * True while the seek bar is in all-thumb mode and every row is checked. The select-all
         * button, a row tap, the master switch and the loss of the last heater can each clear it.
         */
        private boolean mSelectAll;
        private View mSelectAllView;
        /**
         * Read from a boolean resource. The select-all icon is swapped only when this is true and
         * the view is an ImageView.
         */
        private final boolean mNeedChangeSelectAllImage;

        /**
         * Maps id to heater address. Ids start at 1, are handed out in order, and entries are
         * never removed, so a heater that reconnects gets its old id back. For example, if A gets
         * 1 and B gets 2, and A then drops and reconnects, it is found at index 0 and reuses key
         * 1.
         */
        private SparseArray<String> mIdArray = new SparseArray<>();
        private int mNextId = 1;
        public PowerPanelController(Activity activity, FragmentManager fragmentManager) {
            mCircleController = new CircleController(activity);
            mListController = new ListController(activity, fragmentManager);

            mCircleController.setListener(mListController);
            mListController.setListener(mCircleController);

            mSelectAllView = activity.findViewById(R.id.select_all);
            mSelectAllView.setOnClickListener(this);
            mNeedChangeSelectAllImage = activity.getResources().getBoolean(R.bool.need_change_select_all_image);
        }
        @Override
        public void onDeviceUpdated(BleDevice device, int event, Object param) {
            // Every device reported to this listener is cast to Heater.
            Heater heater = (Heater) device;
            switch (event) {
                // state changed
                case BleDevice.UpdateType.STATE: {
                    // connected
                    if (heater.getState() == BleDevice.State.CONNECTED) {
                        // A heater in OTA mode gets no id and is not added to the seek bar or the
                        // list.
                        if (Heater3.isDeviceInOtaMode(heater)) {
                            return;
                        }
                        int index = getIndexOfAddress(heater.getAddress());
                        int id;
                        if(index < 0) {
                            id = mNextId++;
                            mIdArray.put(id, heater.getAddress());
                        } else {
                            id = mIdArray.keyAt(index);
                        }
                        mCircleController.onConnectedHeater(id, heater);
                        mListController.onConnectedHeater(id, heater);
                    } else {
                        // Any state other than CONNECTED takes the heater out of both views, but
                        // its id mapping stays.
                        removeDevice(device);
                    }
                    break;
                }
                // power changed
                case Heater.UpdateType.POWER: {
                    // Power updates for an address that has never been given an id are ignored.
                    // The seek bar moves only that heater's thumb, while the list redraws every
                    // row.
                    int index = getIndexOfAddress(heater.getAddress());
                    if (index >= 0) {
                        int id = mIdArray.keyAt(index);
                        mCircleController.onPowerChange(id);
                        mListController.onPowerChange();
                    }
                    break;
                }
                // name changed
                case BleDevice.UpdateType.NAME:{
                    int index = getIndexOfAddress(heater.getAddress());
                    if (index >= 0) {
                        mListController.onNameChange();
                    }
                    break;
                }
                // swing changed
                case Heater.UpdateType.SWING:{
                    // Swing changes redraw the list with no id lookup.
                    mListController.onSwingChanged();
                    break;
                }
            }
        }

        /**
         * Returns the position in mIdArray, not the id. Callers pass it to keyAt to get the id,
         * and -1 means the address has no id yet.
         */
        private int getIndexOfAddress(String address) {
           for(int i = 0;i<mIdArray.size();i++) {
               if(mIdArray.valueAt(i).equals(address)) {
                   return i;
               }
           }

            return -1;
        }

        private void removeDevice(BleDevice device) {
            int index = getIndexOfAddress(device.getAddress());
            if(index >= 0) {
                int id = mIdArray.keyAt(index);
                mCircleController.onDisconnectedHeater(id);
                mListController.onDisconnectedHeater(id);
            }

            // Once the last row is gone, select-all mode is left so the panel does not stay in
            // all-thumb mode with nothing listed. This reads the list controller's own heater map.
            if (mListController.mHeaterArray.size() == 0 && mSelectAll) {
                unselectAll();
            }
        }
        @Override
        public void onDeviceDeleted(BleDevice device) {
            removeDevice(device);
        }

        @Override
        public void onClick(View v) {
            // Does nothing while no heaters are listed. Otherwise it toggles between all-thumb
            // mode with every row checked and no selection at all, swapping the icon first when
            // that is enabled.
            if (mListController.mHeaterArray.size() > 0) {
                if (mSelectAll) {
                    if (mNeedChangeSelectAllImage && mSelectAllView instanceof ImageView) {
                        ((ImageView) mSelectAllView).setImageResource(R.drawable.power_select_all_ic);
                    }

                    mCircleController.unselectAll();
                    mListController.unselectAll();
                } else {
                    if (mNeedChangeSelectAllImage && mSelectAllView instanceof ImageView) {
                        ((ImageView) mSelectAllView).setImageResource(R.drawable.power_select_all_selected_ic);
                    }

                    mCircleController.selectAll();
                    mListController.selectAll();
                }
                mSelectAll = !mSelectAll;
            }
        }

        /**
         * A no-op unless select-all is on. Row taps, the master switch and removeDevice call it so
         * that any action on a single heater, or on the whole group, starts from a normal
         * selection.
         */
        public void unselectAll() {
            if (mSelectAll) {
                mCircleController.unselectAll();
                mListController.unselectAll();
                mSelectAll = !mSelectAll;
            }
        }

        /**
         * Clears both views but keeps mIdArray, so ids handed out earlier stay attached to their
         * addresses.
         */
        public void onStart() {
            mCircleController.onStart();
            mListController.onStart();
        }

        @Override
        public void onDeviceAdded(BleDevice device) {
        }

        /**
         * Keeps its own id-to-heater map matching the thumbs on the seek bar, so a thumb id can be
         * turned back into the heater to write power to.
         */
        private class CircleController implements OnSelectionChangeListener, AbstractPowerSeekBar.Listener {
            private AbstractPowerSeekBar mSeekBar;
            private SparseArray<Heater> mHeaterArray = new SparseArray<>();
            private OnSelectionChangeListener mListener;

            public CircleController(Activity activity) {
                mSeekBar = (AbstractPowerSeekBar) activity.findViewById(R.id.seekbar);
                mSeekBar.setListener(this);
            }

            public void setListener(OnSelectionChangeListener listener) {
                mListener = listener;
            }

            public void onConnectedHeater(int id, Heater heater) {
                mHeaterArray.put(id, heater);
                // The new thumb starts at the heater's current power.
                mSeekBar.addThumb(id, heater.getPower());
            }

            public void onDisconnectedHeater(int id) {
                // Unknown ids are ignored, so a heater removed twice, or one that never connected,
                // does not touch the seek bar.
                if (mHeaterArray.indexOfKey(id) >= 0) {
                    mSeekBar.removeThumb(id);
                    mHeaterArray.remove(id);
                }
            }

            public void onPowerChange(int id) {
                Heater heater = mHeaterArray.get(id);
                if (heater != null) {
                    mSeekBar.updateThumb(id, heater.getPower());
                }
            }

            @Override
            public void onSelectionChange(int id) {
                // Called by the list when a row is chosen, so the thumb with the same id becomes
                // the selected one.
                mSeekBar.selectThumb(id);
            }

            @Override
            public void onProgressChanged(int id, int power) {
                // -100 means all thumbs are in use
                if (id != AbstractPowerSeekBar.ID_ALL_THUMB) {
                    // A single-thumb drag writes power only to the heater with that id.
                    mHeaterArray.get(id).setPower(power);
                } else {
                    // In all-thumb mode the same power value goes to every heater in the map.
                    for (int i = 0; i < mHeaterArray.size(); i++) {
                        mHeaterArray.valueAt(i).setPower(power);
                    }
                }
            }

            @Override
            public void onThumbSelected(int id) {
                // A thumb picked on the seek bar is forwarded to the list, which checks that row
                // alone.
                if (mListener != null) {
                    mListener.onSelectionChange(id);
                }
            }

            public void selectAll() {
                mSeekBar.startUsingAllThumb();
            }

            public void unselectAll() {
                mSeekBar.stopUsingAllThumb();
            }

            public void onStart() {
                mSeekBar.removeAllThumb();
                mHeaterArray.clear();
            }
        }

        /**
         * Rows are the positions of mHeaterArray. Because SparseArray keeps its keys sorted, rows
         * appear in ascending id order. For example, with ids 1 and 3 present, row 1 has item id
         * 3.
         */
        private class ListController implements OnSelectionChangeListener, AdapterView.OnItemClickListener {
            private SparseArray<Heater> mHeaterArray = new SparseArray<>();
            private OnSelectionChangeListener mListener;

            private ListView mListView;
            private ListAdapter mListAdapter;
            private boolean mSwingUiSupported;
            private boolean mMusicUiSupported;

            private final FragmentManager mFragmentManager;
            public ListController(Activity activity, FragmentManager fragmentManager) {
                mListView = (ListView) activity.findViewById(R.id.power_list);
                mListView.setEmptyView(activity.findViewById(R.id.power_list_empty_view));
                mListAdapter = new ListAdapter(activity);
                mListView.setAdapter(mListAdapter);
                // Multiple choice lets select-all check every row. For single selection,
                // setChecked clears all other checks itself.
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mListView.setOnItemClickListener(this);
                // These two resource flags, together with what each heater supports, decide the
                // row layout and whether the swing and music controls appear.
                mSwingUiSupported = activity.getResources().getBoolean(R.bool.support_swing_ui);
                mMusicUiSupported = activity.getResources().getBoolean(R.bool.support_bt_speaker_ui);
                mFragmentManager=fragmentManager;
            }

            public void setListener(OnSelectionChangeListener listener) {
                mListener = listener;
            }


            public void onConnectedHeater(int id, Heater heater) {
                mHeaterArray.put(id, heater);
                mListAdapter.notifyDataSetChanged();
            }

            public void onDisconnectedHeater(int id) {
                if (mHeaterArray.indexOfKey(id) >= 0) {
                    // The position is read before the entry is removed, so the check that is
                    // cleared is the one on the row this heater occupied.
                    int index = mHeaterArray.indexOfKey(id);
                    mListView.setItemChecked(index, false);
                    mHeaterArray.remove(id);
                    mListAdapter.notifyDataSetChanged();
                }
            }

            public void onPowerChange() {
                mListAdapter.notifyDataSetChanged();
            }

            public void onNameChange() {
                mListAdapter.notifyDataSetChanged();
            }
            public void onSwingChanged() {
                mListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSelectionChange(int id) {
                // Turns the thumb id into the row position of that id in the sorted map.
                setChecked(mHeaterArray.indexOfKey(id));
            }

            private void setChecked(int index) {
                // Unchecks every checked row and then checks the one given, which makes a single
                // selection inside a multiple-choice list. setSelection then scrolls that row into
                // view.
                SparseBooleanArray array = mListView.getCheckedItemPositions();
                for (int i = 0; i < mListView.getCount(); i++) {
                    if (array.get(i)) {
                        mListView.setItemChecked(i, false);
                    }
                }

                mListView.setItemChecked(index, true);
                mListView.setSelection(index);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap first leaves select-all mode, then checks just this row. The adapter's
                // item id is the heater id, so the seek bar selects the matching thumb.
                PowerPanelController.this.unselectAll();

                setChecked(position);
                if (mListener != null) {
                    mListener.onSelectionChange((int) id);
                }
            }

            public void selectAll() {
                // Works by position over every row the list currently reports.
                for (int i = 0; i < mListView.getCount(); i++) {
                    mListView.setItemChecked(i, true);
                }
            }

            public void unselectAll() {
                for (int i = 0; i < mListView.getCount(); i++) {
                    mListView.setItemChecked(i, false);
                }
            }

            public void onStart() {
                // Checks are cleared before the rows go, so no checked positions carry over to
                // rows added later.
                unselectAll();

                mHeaterArray.clear();
                mListAdapter.notifyDataSetChanged();
            }

            private class ListAdapter extends BaseAdapter {
                private LayoutInflater mInflater;
                private final Activity mActivity;

                public ListAdapter(Activity activity) {
                    mActivity = activity;
                    mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public int getCount() {
                    // Count, item and id are all read by position from the same sorted map, so
                    // position n always refers to the same heater in all three.
                    return mHeaterArray.size();
                }

                @Override
                public Object getItem(int position) {
                    return mHeaterArray.valueAt(position);
                }

                @Override
                public long getItemId(int position) {
                    return mHeaterArray.keyAt(position);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Heater heater = mHeaterArray.valueAt(position);
                    View listItemView = null;
                    AbstractW31xDevice newHeater = null;
                    boolean support_speaker = false;
                    boolean speaker_on =false;
                    // Only a Heater2 exposes the underlying W31x device. Its speaker support comes
                    // from that device, and the speaker state comes from the Relay module at index
                    // 1. Any other heater is treated as having no speaker, switched off.
                    if(heater instanceof Heater2) {
                        newHeater = ((Heater2) heater).getNewHeater();
                        support_speaker = newHeater.isSpeakerSupported();
                        for(AbstractPowerControlDevice.Module m:newHeater.getModuleList()) {
                            if(m instanceof AbstractW31xDevice.Relay) {
                                if(m.getIndex() == 1) {
                                    speaker_on = ((AbstractW31xDevice.Relay) m).isOn();
                                }

                            }


                        }
                    }

                    // The swing-and-music layout is used when swing UI is enabled and the device
                    // supports swing, or whenever music UI is enabled. Otherwise the plain layout
                    // is used.
                    if (newHeater != null&&mSwingUiSupported && newHeater.isSwingSupported()) {
                        listItemView = mInflater.inflate(R.layout.list_item_power_with_swing_music, parent, false);
                    } else if(mMusicUiSupported){
                        listItemView = mInflater.inflate(R.layout.list_item_power_with_swing_music, parent, false);
                    }else {
                        listItemView = mInflater.inflate(R.layout.list_item_power, parent, false);
                    }
                    // The background is reset first and then highlighted only if this position is
                    // checked, so the row reflects the list's check state each time it is drawn.
                    listItemView.setBackgroundColor(Color.TRANSPARENT);
                    if (mListView.getCheckedItemPositions().get(position)) {
                        Resources resources = mActivity.getResources();
                        int color = resources.getColor(R.color.power_device_list_selected_bg);
                        listItemView.setBackgroundColor(color);
                    }



                    int id = mHeaterArray.keyAt(position);
                    TextView displayId = (TextView) listItemView.findViewById(R.id.display_id);
                    TextView name = (TextView) listItemView.findViewById(R.id.name);
                    TextView value = (TextView) listItemView.findViewById(R.id.power);

                    // Shows the allocated integer id, not the address.
                    displayId.setText(listItemView.getContext().getString(R.string.int_value, id));
                    name.setText(heater.getName());
                    value.setText(listItemView.getContext().getString(R.string.int_value, heater.getPower()));
                    // When music UI is enabled, the swing-and-music layout is always the one
                    // inflated, and the button is used only in that case.
                    final ImageView btn_music=(ImageView)listItemView.findViewById(R.id.btn_music);
                    if (mSwingUiSupported && heater.isSwingSupported()) {
                            ImageView swing =  (ImageView) listItemView.findViewById(R.id.swing);
                            swing.setVisibility(View.VISIBLE);
                            LevelListDrawable levelListDrawable = (LevelListDrawable) swing.getDrawable();
                            // Drawable level 0 means power is off, 2 means swing is on and 1 means
                            // swing is off. For example, at power 30 with swing off the level is
                            // 1.
                            if(heater.getPower()==0){
                                levelListDrawable.setLevel(0);
                            }else if(heater.isSwingOn()) {
                                levelListDrawable.setLevel(2);
                            } else {
                                levelListDrawable.setLevel(1);
                            }

                            swing.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Swing can be toggled only while the heater has power. At
                                    // power 0 a toast asks the user to turn it on first.
                                    if(heater.getPower()==0) {
                                        Utils.showToast(view.getContext(),R.string.power_heater_on_first);
                                    }else {
                                        heater.setSwing(!heater.isSwingOn());
                                    }
                                }
                            });

                    } else if (mSwingUiSupported && !heater.isSwingSupported()) {
                            // The swing view may be missing from the inflated layout, hence the
                            // null check. INVISIBLE keeps its space in the row, while GONE is used
                            // when swing UI is off altogether.
                            ImageView swing =  (ImageView) listItemView.findViewById(R.id.swing);
                            if (swing != null) {
                                swing.setVisibility(View.INVISIBLE);
                            }
                    } else if (!mSwingUiSupported){
                            ImageView swing =  (ImageView) listItemView.findViewById(R.id.swing);
                            if (swing != null) {
                                swing.setVisibility(View.GONE);
                            }
                    }

                    if (mMusicUiSupported) {
                        // With music UI on, the button shows whenever the heater has a speaker,
                        // and its icon follows the relay state read above.
                        if (support_speaker) {

                            btn_music.setVisibility(View.VISIBLE);
                            btn_music.setImageResource(speaker_on ?R.drawable.bt_speaker_switch_indicator_on_ic : R.drawable.bt_speaker_switch_indicator_off_ic);
                            btn_music.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    DialogMusicSetting dialogMusicSetting = new DialogMusicSetting();
                                    Bundle bundle = new Bundle();
                                    // The dialog is told which heater to work on through its
                                    // address, under this argument key.
                                    bundle.putString("key.device.address", heater.getAddress());
                                    dialogMusicSetting.setArguments(bundle);
                                    dialogMusicSetting.show(mFragmentManager, "DialogMusicSetting");
                                }
                            });
                        } else {
                            btn_music.setVisibility(View.INVISIBLE);
                        }
                    }
                    return listItemView;
                }
            }
        }

        /**
         * Lets the seek bar and the list report selections to each other by heater id.
         */
        private interface OnSelectionChangeListener {
            void onSelectionChange(int id);
        }
    }

    private static class MasterSwitchController implements DeviceManager.Listener, View.OnClickListener {
        private static final String SUB_TAG = "MasterSwitchController";
        /**
         * STATE_OFF and STATE_NONE show the same icon, but a tap in STATE_NONE does nothing.
         */
        private static final int STATE_ON = 0;
        private static final int STATE_OFF = 1;
        private static final int STATE_NONE = 2;
        private ImageView mMasterSwitch;
        private PowerPanelController mPowerPanelController;
        private int mState = STATE_NONE;
        /**
         * Connected heaters are split by power, with power above 0 meaning on. Each heater is in
         * at most one of the two lists.
         */
        private List<Heater> mPowerOffHeaterList = new ArrayList<>();
        private List<Heater> mPowerOnHeaterList = new ArrayList<>();

        public MasterSwitchController(Activity activity) {
            mMasterSwitch = (ImageView) activity.findViewById(R.id.master_switch);
            mMasterSwitch.setOnClickListener(this);
        }

        public void setPowerPanelController(PowerPanelController controller) {
            mPowerPanelController = controller;
        }

        @Override
        public void onDeviceUpdated(BleDevice device, int event, Object param) {
            LogExt.d(SUB_TAG, "onHeaterUpdated(" + device + ", " + event + ", " + param + ")");
            Heater heater = (Heater) device;
            switch (event) {
                // state changed
                case BleDevice.UpdateType.STATE: {
                    // connected
                    if (heater.getState() == BleDevice.State.CONNECTED) {
                        // A heater that reconnects is first taken out of both lists, so it
                        // appears only once.
                        mPowerOnHeaterList.remove(heater);
                        // A heater that reconnects is placed by its current power.
                        mPowerOffHeaterList.remove(heater);
                        if (heater.getPower() > 0) {
                            mPowerOnHeaterList.add(heater);
                        } else {
                            mPowerOffHeaterList.add(heater);
                        }
                    } else {
                        // A heater that disconnects is dropped from both lists.
                        mPowerOnHeaterList.remove(heater);
                        mPowerOffHeaterList.remove(heater);
                    }
                    break;
                }
                // power changed
                case Heater.UpdateType.POWER: {
                    // Moves the heater between the lists when its power changes. The contains
                    // checks keep one entry per heater and also add a heater that was not in
                    // either list before.
                    if (heater.getPower() == 0) {
                        if (mPowerOnHeaterList.contains(heater)) {
                            mPowerOnHeaterList.remove(heater);
                        }

                        if (!mPowerOffHeaterList.contains(heater)) {
                            mPowerOffHeaterList.add(heater);
                        }
                    } else {
                        if (mPowerOffHeaterList.contains(heater)) {
                            mPowerOffHeaterList.remove(heater);
                        }

                        if (!mPowerOnHeaterList.contains(heater)) {
                            mPowerOnHeaterList.add(heater);
                        }
                    }
                    break;
                }
            }

            // On takes priority. Any heater that is on gives STATE_ON; otherwise any heater that
            // is off gives STATE_OFF; with none it is STATE_NONE. For example, with one heater at
            // 40 and another at 0, the state is STATE_ON and a tap sets only the heater at 40 to
            // 0.
            if (mPowerOnHeaterList.size() > 0) {
                setState(STATE_ON);
            } else if (mPowerOffHeaterList.size() > 0) {
                setState(STATE_OFF);
            } else {
                setState(STATE_NONE);
            }
        }

        private void setState(int state) {
            LogExt.d(SUB_TAG, "setState(" + state + ")");
            mState = state;
            switch (mState) {
                case STATE_ON: {
                    mMasterSwitch.setImageResource(R.drawable.power_master_switch_on_ic);
                    break;
                }
                case STATE_OFF:
                case STATE_NONE: {
                    mMasterSwitch.setImageResource(R.drawable.power_master_switch_off_ic);
                    break;
                }
            }
        }

        @Override
        public void onDeviceDeleted(BleDevice device) {

        }

        @Override
        public void onClick(View v) {
            if (mPowerPanelController != null) {
                // Any select-all mode is left before power is changed.
                mPowerPanelController.unselectAll();
            }
            switch (mState) {
                case STATE_ON: {
                    for (Heater heater : mPowerOnHeaterList) {
                        heater.setPower(0);
                    }
                    break;
                }
                case STATE_OFF: {
                    for (Heater heater : mPowerOffHeaterList) {
                        // In STATE_OFF, every heater in the off list gets power 100.
                        heater.setPower(100);
                    }
                    break;
                }
            }
        }

        public void onStart() {
            // Only the state and the icon are reset here. Both heater lists keep their contents.
            setState(STATE_NONE);
        }

        @Override
        public void onDeviceAdded(BleDevice device) {

        }
    }
}
