/*
 * Builds a tab host with list, power, timer, colour and setting tabs and puts each tab's fragment
 * into its container. The colour tab and its fragment are created only when the support_led_ui
 * boolean resource is true. The three static arrays are parallel: entry i of each describes the
 * same tab. onCreateView must read the LED flag before initTab, because initTab decides from it
 * whether to skip index 3. The power tab is selected first.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.zalrirel.android.app.base.app.AbstractFragment;

public class FragmentMain extends AbstractFragment {
    public static final String TAG = "FragmentMain";

    /**
     * The order here must match TAB_INDICATOR and TAB_CONTENT. Index 3 is the colour tab skipped
     * in initTab, and index 1 is the tab selected first.
     */
    private static final String[] TAB_TAG = {
            "LIST",
            "POWER",
            "TIMER",
            "COLOUR",
            "SETTING"
    };

    private static final int[] TAB_INDICATOR = {
            R.drawable.list_tab_indicator_ic,
            R.drawable.power_tab_indicator_ic,
            R.drawable.timer_tab_indicator_ic,
            R.drawable.led_tab_indicator_ic,
            R.drawable.setting_tab_indicator_ic
    };

    private static final int[] TAB_CONTENT = {
            R.id.tab_list_container,
            R.id.tab_power_container,
            R.id.tab_timer_container,
            R.id.tab_color_container,
            R.id.tab_setting_container
    };

    /**
     * Set in onCreateView before initTab and the colour tab setup read it.
     */
    private boolean isSupportLed;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // This must come before initTab, which uses the flag to decide whether tab 3 is added.
        isSupportLed = getResources().getBoolean(R.bool.support_led_ui);

        initTab(view);
        initListTab();
        initPowerTab();
        initTimerTab();
        // Without LED support the colour container gets no fragment, and initTab has not added its
        // tab either.
        if (isSupportLed) {
            initColorTab();
        }
        initSettingTab();
        return view;
    }

    private void initTab(View view) {
        TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // setup must be called before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        tabHost.setup();
        // The loop bound comes from TAB_INDICATOR, so TAB_TAG and TAB_CONTENT must have at least
        // as many entries.
        for (int i = 0; i < TAB_INDICATOR.length; i++) {
            // Tab 3 is the colour tab, shown only with LED support
            if (isSupportLed == false && i == 3) {
                continue;
            }
            // The indicator has a null label, so each tab shows only its icon; its content is an
            // existing container view in this layout.
            tabHost.addTab(tabHost.newTabSpec(TAB_TAG[i])
                    .setIndicator(null, getResources().getDrawable(TAB_INDICATOR[i]))
                    .setContent(TAB_CONTENT[i]));
        }
        // Opens on "POWER", the entry at index 1.
        tabHost.setCurrentTabByTag(TAB_TAG[1]);
    }

    private void initListTab() {
        FragmentList fragment = new FragmentList();
        // Each init method uses replace, so running onCreateView again swaps in a fresh fragment
        // instead of stacking a second one in the container.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.tab_list_container, fragment, FragmentList.TAG)
                .commit();
    }

    private void initPowerTab() {
        FragmentPower fragment = new FragmentPower();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.tab_power_container, fragment, "FragmentPower")
                .commit();
    }

    private void initTimerTab() {
        FragmentTimer fragment = new FragmentTimer();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.tab_timer_container, fragment, "FragmentTimer")
                .commit();
    }

    private void initColorTab() {
        FragmentLedList fragment = new FragmentLedList();
        // FragmentLedList later replaces itself in this same container with FragmentLed when a
        // colour is picked.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.tab_color_container, fragment, FragmentLedList.TAG)
                .commit();
    }

    private void initSettingTab() {
        FragmentSetting fragment = new FragmentSetting();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.tab_setting_container, fragment, "FragmentSetting")
                .commit();
    }
}
