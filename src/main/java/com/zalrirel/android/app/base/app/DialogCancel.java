/*
 * A non-cancelable alert dialog fragment that takes its title and message from its arguments and
 * has a single Cancel button. Pressing Cancel calls the callback that was set; with no callback,
 * it sends RESULT_CANCELED to the target fragment instead.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class DialogCancel extends AbstractDialogFragment {
    public static final String TAG = "DialogCancel";

    public static final String KEY_TITLE = "key.title";
    public static final String KEY_CONTENT = "key.content";

    public interface Callback {
        void onCancel();
    }

    private Callback mCallback;

    public DialogCancel() {
        super();
        // Back presses and outside touches do not close it, so the Cancel button is the only way
        // out.
        setCancelable(false);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Arguments must be set before the dialog is created, because getArguments() is read
        // without a null check.
        builder.setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(getArguments().getString(KEY_CONTENT))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mCallback != null) {
                            mCallback.onCancel();
                        } else {
                            // The fallback path used when no callback is set; it does nothing if
                            // there is no target fragment either.
                            Fragment target = getTargetFragment();
                            if (target != null) {
                                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        }
                    }
                });

        return builder.create();
    }
}
