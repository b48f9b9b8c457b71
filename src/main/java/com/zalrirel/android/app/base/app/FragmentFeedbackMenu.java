/*
 * Opens the feedback flow. One button toggles LogExt's file logging, and its label follows the
 * current state. Turning capture on asks the user to reproduce the issue. Turning it off shows an
 * OK/Cancel dialog aimed at this fragment with request code 0, and OK there leads on to the Q1
 * screen. The other button goes straight to Q1 in the same container.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrirel.android.util.LogExt;

public class FragmentFeedbackMenu extends AbstractFeedbackRelatedFragment implements View.OnClickListener {
    public static final String TAG = "FragmentFeedbackMenu";

    private static final int REQUEST_CODE_SEND_FEEDBACK = 0;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_feedback_menu, container, false);

        result.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)result.findViewById(R.id.title)).setText(R.string.feedback);

        result.findViewById(R.id.button_capture_log).setOnClickListener(this);
        result.findViewById(R.id.button_send_feedback).setOnClickListener(this);

        initCaptureLogButton(result);

        return result;
    }

    /**
     * This runs at creation and again after each toggle, so the label shows whichever action is
     * available next.
     */
    private void initCaptureLogButton(View result) {
        ((Button)result.findViewById(R.id.button_capture_log))
                .setText(LogExt.isLogToFileEnabled() ? R.string.stop_capturing_log : R.string.start_capturing_log);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.button_capture_log) {
            startCapturingLog();
        } else if (id == R.id.button_send_feedback) {
            showFeedbackQ1Fragment();
        }
    }

    private void startCapturingLog() {
        // This flips the state, and the value is read again afterwards to choose the dialog.
        LogExt.logToFile(!LogExt.isLogToFileEnabled());

        if (LogExt.isLogToFileEnabled()) {
            showPromptDialog(R.string.prompt_reproduce_issue);
        } else {
            showFeedbackConfirmDialog();
        }

        initCaptureLogButton(getView());
    }

    private void showFeedbackConfirmDialog() {
        DialogOkCancel dialog = new DialogOkCancel();

        Bundle args = new Bundle();
        args.putString("key.title", getString(R.string.feedback));
        args.putString("key.content", getString(R.string.prompt_send_feedback));

        // The dialog reports back through onActivityResult with REQUEST_CODE_SEND_FEEDBACK.
        dialog.setTargetFragment(this, REQUEST_CODE_SEND_FEEDBACK);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DialogOkCancel");
    }

    private void showPromptDialog(int contentResId) {
        DialogOk dialog = new DialogOk();

        Bundle args = new Bundle();
        args.putString("key.title", getString(R.string.feedback));
        args.putString("key.content", getString(contentResId));

        // No target is set, because this dialog only informs and returns no result.
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "DialogOk");
    }

    private void showFeedbackQ1Fragment() {
        FragmentFeedbackQ1 fragment = new FragmentFeedbackQ1();

        Bundle bundle = new Bundle();
        bundle.putInt("key.container.id", mContainerId);
        fragment.setArguments(bundle);

        // The transaction is named FragmentFeedbackMenu.TAG, which FragmentFeedback pops
        // inclusively after sending to land back here.
        getFragmentManager().beginTransaction()
                .replace(mContainerId, fragment, FragmentFeedbackQ1.TAG)
                .addToBackStack(FragmentFeedbackMenu.TAG)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK continues; Cancel leaves the user on the menu.
        if (requestCode == REQUEST_CODE_SEND_FEEDBACK && resultCode == Activity.RESULT_OK) {
            showFeedbackQ1Fragment();
        }
    }
}
