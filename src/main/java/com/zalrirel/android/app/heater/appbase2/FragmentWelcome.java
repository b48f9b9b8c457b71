/*
 * Welcome screen that gives the shared welcome base class its log tag and a quit delay of 3000
 * milliseconds.
 */
package com.zalrirel.android.app.heater.appbase2;

import com.zalrirel.android.app.base.app.AbstractWelcomeFragment;

public class FragmentWelcome extends AbstractWelcomeFragment {

    public static final String TAG = "FragmentWelcome";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected long getQuitDelayMillis() {
        return 3000;
    }
}
