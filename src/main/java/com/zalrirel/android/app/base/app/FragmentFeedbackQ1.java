/*
 * Asks whether the problem involves a device. Yes opens the connected-device list; any other
 * button opens the feedback form directly, with a "not connected" title and an empty detail. Both
 * screens replace this one in the same container under the back-stack name FragmentFeedbackQ1.TAG.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentFeedbackQ1 extends AbstractFeedbackRelatedFragment implements View.OnClickListener {
    public static final String TAG = "FragmentFeedbackQ1";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_feedback_q1, container, false);
        result.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)result.findViewById(R.id.title)).setText(R.string.feedback);
        result.findViewById(R.id.button_yes).setOnClickListener(this);
        result.findViewById(R.id.button_no).setOnClickListener(this);
        return result;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.button_yes) {
            showChooseDeviceFragment();
        } else {
            showFeedbackFragment();
        }
    }

    protected void showChooseDeviceFragment() {
        FragmentFeedbackChooseDevice fragment = new FragmentFeedbackChooseDevice();

        Bundle bundle = new Bundle();
        // The container id is passed on so the next screen replaces the same container.
        bundle.putInt("key.container.id", mContainerId);
        fragment.setArguments(bundle);

        getFragmentManager().beginTransaction()
                .replace(mContainerId, fragment, FragmentFeedbackChooseDevice.TAG)
                .addToBackStack(FragmentFeedbackQ1.TAG)
                .commit();
    }

    private void showFeedbackFragment() {
        FragmentFeedback fragment = new FragmentFeedback();

        String title = getString(R.string.device_not_connected);
        // An empty detail makes FragmentFeedback hide its version row and leave that line of the
        // mail body blank.
        String detail = "";
        Bundle bundle = new Bundle();
        bundle.putString(FragmentFeedback.KEY_DEVICE_DETAIL, detail);
        bundle.putString(FragmentFeedback.KEY_DEVICE_TITLE, title);
        bundle.putInt("key.container.id", mContainerId);
        fragment.setArguments(bundle);

        getFragmentManager().beginTransaction()
                .replace(mContainerId, fragment, FragmentFeedback.TAG)
                .addToBackStack(FragmentFeedbackQ1.TAG)
                .commit();
    }
}
