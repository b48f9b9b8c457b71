/*
 * Shows the About screen: the app's label and a formatted version line, both read from
 * PackageManager, plus a back button that pops the fragment back stack.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractFragment;
import com.zalrirel.android.util.LogExt;

/**
 * The About screen named by R.string.about_path: the app's name and its version from the package.
 */
public class FragmentAbout extends AbstractFragment implements View.OnClickListener {
    public static final String TAG = "FragmentAbout";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_about, container, false);
        v.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.title)).setText(R.string.about);
        ((TextView) v.findViewById(R.id.app_name)).setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()));
        try {
            // Flags 0 ask only for basic package info, which is enough for versionName. If the
            // lookup fails, the version view keeps whatever the layout gives it.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) v.findViewById(R.id.app_version)).setText(getString(R.string.app_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            LogExt.e(TAG, "", e);
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            // Returns to the previous screen only when this fragment was added with
            // addToBackStack.
            getFragmentManager().popBackStack();
        }
    }
}
