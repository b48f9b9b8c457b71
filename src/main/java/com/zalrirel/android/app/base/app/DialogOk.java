/*
 * A non-cancelable message dialog with a single OK button, built from the KEY_TITLE and
 * KEY_CONTENT arguments. It reports the press to a Callback if one is set, or else to the target
 * fragment as RESULT_OK.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class DialogOk extends AbstractDialogFragment {
	public static final String KEY_TITLE = "key.title"; //$NON-NLS-1$
	public static final String KEY_CONTENT = "key.content"; //$NON-NLS-1$
	public static final String TAG = "DialogOk"; //$NON-NLS-1$

	public interface Callback {
		void onOk();
	}

	/**
	 * A plain field, not kept in the arguments, so a fragment rebuilt by the framework starts with
	 * it null and falls back to the target fragment.
	 */
	private Callback mCallback;

	public DialogOk() {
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

		builder.setTitle(getArguments().getString(KEY_TITLE))
			   .setMessage(getArguments().getString(KEY_CONTENT))
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mCallback != null) {
						mCallback.onOk();
					} else {
						// With neither a callback nor a target fragment, the press only closes the
						// dialog.
						Fragment targetFragment = getTargetFragment();
						if (targetFragment != null) {
							targetFragment.onActivityResult(getTargetRequestCode(),
															Activity.RESULT_OK,
															null);
						}
					}
				}
			});

		return builder.create();
	}
}
