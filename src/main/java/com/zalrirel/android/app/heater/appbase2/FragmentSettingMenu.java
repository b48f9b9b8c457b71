/*
 * Shows the settings menu as a list and opens each setting screen in the shared settings
 * container. initMenuList rebuilds the entries from resource flags and the saved security-level
 * state, and the inner adapter renders that same list, so every change to mMenuList must be
 * followed by notifyDataSetChanged. A click is matched by the entry's text resource, and each
 * target screen replaces the menu with a back-stack entry so that going back returns here. While
 * started, the fragment listens for preference changes and rebuilds the list when the
 * reduced-security key changes.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrirel.android.app.base.app.AbstractListFragment;
import com.zalrirel.android.app.base.app.FragmentFeedbackMenu;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettingMenu extends AbstractListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "FragmentSettingMenu";

    /**
     * Entries currently shown, in display order. Only initMenuList fills it, and both the adapter
     * and onListItemClick read it by position.
     */
    private List<MenuItem> mMenuList = new ArrayList<>();

    /**
     * Handle to the recover entry made by the latest initMenuList. MenuItem does not override
     * equals, so removing it from mMenuList matches this exact instance.
     */
    private MenuItem mRecoverSecurityLevel;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_menu, container, false);

        ((TextView) root.findViewById(R.id.title)).setText(R.string.settings);

        TextView version = root.findViewById(R.id.app_version);
        // The version name comes from the package info of the running app. If that lookup throws
        // NameNotFoundException, the error is logged and the version view keeps its layout text.
        try {
            String appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version.setText(getString(R.string.app_version, appVersion));
        } catch (PackageManager.NameNotFoundException e) {
            LogExt.e(TAG, e.getMessage(), e);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is set once here, before onStart first runs, because onStart and the
        // preference listener both cast getListAdapter() to ListAdapter.
        setListAdapter(new ListAdapter(getActivity()));
    }


    @Override
    public void onStart() {
        super.onStart();

        // The listener is registered only between onStart and onStop, so preference changes
        // refresh the menu only while it is started.
        Settings.registerListener(getContext(), this);

        // Rebuilding on every start picks up a security-level change made while the menu was
        // stopped, such as after returning from another screen.
        initMenuList();
        ((ListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();

        Settings.unregisterListener(getContext(), this);
    }

    private void initMenuList() {
        // Clearing first means repeated calls never duplicate entries.
        mMenuList.clear();
        mMenuList.add(new MenuItem(R.drawable.password_setting_ic, R.string.password));
        // Optional entries depend on boolean resources, so positions differ between builds. For
        // example, with tilt sensitivity off the name change entry moves from position 2 to
        // position 1.
        if (getActivity().getResources().getBoolean(R.bool.support_tilt_sensitivity_ui))
            mMenuList.add(new MenuItem(R.drawable.tilt_sensitivity_setting_ic, R.string.tilt_sensitivity));
        mMenuList.add(new MenuItem(R.drawable.rename_setting_ic, R.string.name_change));
        if (getActivity().getResources().getBoolean(R.bool.support_indicator_led_ui))
            mMenuList.add(new MenuItem(R.drawable.indicator_setting_ic, R.string.indicator_led));
        if (getActivity().getResources().getBoolean(R.bool.support_troubleshoot_ui))
            mMenuList.add(new MenuItem(R.drawable.guide_setting_ic, R.string.troubleshoot_guide));
        mMenuList.add(new MenuItem(R.drawable.signal_setting_ic, R.string.signal_strength));
        if (getActivity().getResources().getBoolean(R.bool.support_enabling_bluetooth_via_button)) {
            mMenuList.add(new MenuItem(R.drawable.device_bluetooth_control_setting_ic, R.string.device_bluetooth_control));
        }
        if (getActivity().getResources().getBoolean(R.bool.support_automatic_timer)) {
            mMenuList.add(new MenuItem(R.drawable.automatic_timer_setting_ic, R.string.automatic_timer));
        }
        mMenuList.add(new MenuItem(R.drawable.firmware_update_setting_ic, R.string.firmware_update));
        mMenuList.add(new MenuItem(R.drawable.wizard_setting_ic, R.string.show_wizard_again));

        if (getActivity().getResources().getBoolean(R.bool.support_feedback_ui))
            mMenuList.add(new MenuItem(R.drawable.feedback_setting_ic, R.string.feedback));

        mMenuList.add(new MenuItem(R.drawable.about_setting_ic, R.string.about));

        // A new instance is made on every rebuild, even when it is not listed, so the handle
        // always matches the entry that the current list may hold.
        mRecoverSecurityLevel = new MenuItem(R.drawable.recover_security_level_setting_ic, R.string.recover_security_level);
        // The recover entry is appended last, and only while the security level is reported as
        // reduced.
        if (Settings.isSecurityLevelReduced(getContext())) {
            mMenuList.add(mRecoverSecurityLevel);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Dispatch uses the entry's text resource rather than its position, because positions
        // shift with the optional entries. Each text resource is added at most once per rebuild.
        int item = mMenuList.get(position).mTextResource;
        if (item == R.string.firmware_update) {
            showFirmwareUpdateListFragment();
        } else if (item == R.string.tilt_sensitivity) {
            showTiltSensitivityFragment();
        } else if (item == R.string.indicator_led) {
            showIndicatorListFragment();
        } else if (item == R.string.password) {
            showPasswordFragment();
        } else if (item == R.string.name_change) {
            showRenameFragment();
        } else if (item == R.string.signal_strength) {
            showSignalFragment();
        } else if (item == R.string.troubleshoot_guide) {
            showGuideFragment();
        } else if (item == R.string.show_wizard_again) {
            ((ActivityMain) getActivity()).showWizardFragment();
        } else if (item == R.string.about) {
            showAboutFragment();
        } else if (item == R.string.device_bluetooth_control) {
            showBluetoothControlFragment();
        } else if (item == R.string.automatic_timer) {
            showAutomaticTimerFragment();
        } else if (item == R.string.recover_security_level) {
            // Clears the reduced flag, then drops the entry from the list at once and redraws. If
            // the preference change also reaches onSharedPreferenceChanged, that rebuild leaves
            // the entry out as well.
            Settings.setSecurityLevelReduced(getContext(), false);
            mMenuList.remove(mRecoverSecurityLevel);
            ((ListAdapter) getListAdapter()).notifyDataSetChanged();
            Utils.showToast(getContext(), R.string.recover_security_level_done);
        } else if (item == R.string.feedback) {
            showFeedbackMenuFragment();
        }
    }

    private void showFeedbackMenuFragment() {
        FragmentFeedbackMenu fragment = new FragmentFeedbackMenu();
        Bundle args = new Bundle();
        // Hands this menu's own container id to the feedback menu under "key.container.id".
        args.putInt("key.container.id", R.id.setting_content_container);
        fragment.setArguments(args);
        // getFragmentManager returns the manager that added this fragment; for the menu placed by
        // FragmentSetting that is its child manager, so the new screen replaces the menu inside
        // the settings container.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The back-stack entry makes the back button restore this menu.
        ft.replace(R.id.setting_content_container, fragment, "FragmentFeedbackMenu").addToBackStack(FragmentFeedbackMenu.TAG).commit();
    }

    private void showAboutFragment() {
        // the about screen class name comes from resources
        String fragmentPath = getString(R.string.about_path);
        Fragment f;
        try {
            // The named class must have a public no-argument constructor. Any failure to load or
            // create it is rethrown as an unchecked RuntimeException instead of being handled
            // here.
            f = (Fragment) Class.forName(fragmentPath).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The class name also serves as the fragment tag.
        ft.replace(R.id.setting_content_container, f, fragmentPath).addToBackStack(TAG).commit();
    }

    private void showGuideFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, new FragmentGuide(), "FragmentGuide").addToBackStack(TAG).commit();
    }

    private void showSignalFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, new FragmentSignal(), FragmentSignal.TAG).addToBackStack(TAG).commit();
    }

    private void showRenameFragment() {
        // Name change, password and tilt sensitivity all pass through the device chooser first;
        // only the filter value differs.
        showChooseDeviceFragment(FragmentChooseDevice.FILTER_ID_RENAME);
    }

    private void showPasswordFragment() {
        showChooseDeviceFragment(FragmentChooseDevice.FILTER_ID_CHANGE_PASSWORD);
    }

    private void showTiltSensitivityFragment() {
        showChooseDeviceFragment(FragmentChooseDevice.FILTER_ID_TILT_SENSITIVITY);
    }

    private void showChooseDeviceFragment(int filter) {
        FragmentChooseDevice fragment = new FragmentChooseDevice();
        Bundle args = new Bundle();
        // The filter goes under "key.filter" in the chooser's arguments.
        args.putInt("key.filter", filter);
        fragment.setArguments(args);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, fragment, "FragmentChooseDevice").addToBackStack(TAG).commit();
    }

    private void showIndicatorListFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, new FragmentIndicator(), "FragmentIndicator").addToBackStack(TAG).commit();
    }

    private void showFirmwareUpdateListFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, new FragmentFirmwareUpdate(), "FragmentFirmwareUpdate").addToBackStack(TAG).commit();
    }

    private void showBluetoothControlFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, new FragmentBluetoothControl(), "FragmentBluetoothControl").addToBackStack(TAG).commit();
    }

    private void showAutomaticTimerFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, new FragmentAutomaticTimer(), "FragmentAutomaticTimer").addToBackStack(TAG).commit();
    }

    /**
     * Immutable pair of drawable and string resource ids for one entry. The text id also acts as
     * the entry's identity in onListItemClick.
     */
    public static class MenuItem {
        public final int mIconResource;
        public final int mTextResource;


        public MenuItem(int iconResource, int textResource) {
            mIconResource = iconResource;
            mTextResource = textResource;
        }
    }

    /**
     * Reads mMenuList directly instead of holding a copy, so the ListView redraws a change only
     * after notifyDataSetChanged is called.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListAdapter(Activity activity) {
            mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mMenuList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids change when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and the icon and text are set on every call so a reused row never
            // keeps another entry's content.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_setting_menu, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);

            icon.setImageResource(mMenuList.get(position).mIconResource);
            text.setText(mMenuList.get(position).mTextResource);

            return convertView;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference keys are ignored; only this key rebuilds and redraws the list.
        if ("key.reduce_security_level".equals(key)) {
            initMenuList();
            ((ListAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }
}
