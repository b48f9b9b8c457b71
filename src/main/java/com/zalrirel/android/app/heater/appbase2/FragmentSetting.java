/*
 * Hosts the settings area: it inflates a layout with a content container and, on first creation,
 * puts the settings menu into it through the child fragment manager. Screens opened from the menu
 * then replace each other inside this fragment.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrirel.android.app.base.app.AbstractFragment;

public class FragmentSetting extends AbstractFragment {
    public static final String TAG = "FragmentSetting";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_setting, container, false);

        // After recreation the child manager restores whichever screen was showing. Adding the
        // menu only when the container is empty keeps it from covering that restored screen.
        if (getChildFragmentManager().findFragmentById(R.id.setting_content_container) == null) {
            showSettingListFragment();
        }

        return root;
    }

    private void showSettingListFragment() {
        FragmentSettingMenu fragment = new FragmentSettingMenu();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.setting_content_container, fragment, FragmentSettingMenu.TAG).commit();
    }
}
