/*
 * A two-button confirmation dialog in the same pattern as DialogOk. Each press goes to the
 * matching Callback method when a callback is set, and otherwise to the target fragment's
 * onActivityResult as RESULT_OK or RESULT_CANCELED with no data. The title, message and both
 * button labels come from the arguments.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class DialogOkCancel extends AbstractDialogFragment {
	public static final String KEY_TITLE = "key.title"; //$NON-NLS-1$
	public static final String KEY_CONTENT = "key.content"; //$NON-NLS-1$
	public static final String KEY_POSITIVE_BUTTON_TEXT = "key.positive_button.text"; //$NON-NLS-1$
	public static final String KEY_NEGATIVE_BUTTON_TEXT = "key.negative_button.text"; //$NON-NLS-1$
	public static final String TAG = "DialogOkCancel"; //$NON-NLS-1$

	public interface Callback {
		void onOk();
		void onCancel();
	}

	/**
	 * Takes precedence over the target fragment; both buttons check it at click time, so it can be
	 * set after the dialog is created.
	 */
	private Callback mCallback;

	public DialogOkCancel() {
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

		// Either label may be missing from the arguments; a null label falls back to the ok or
		// cancel string resource.
		String positiveButtonText = getArguments().getString(KEY_POSITIVE_BUTTON_TEXT);
		String negativeButtonText = getArguments().getString(KEY_NEGATIVE_BUTTON_TEXT);

		builder.setTitle(getArguments().getString(KEY_TITLE))
			   .setMessage(getArguments().getString(KEY_CONTENT))
			   .setPositiveButton(positiveButtonText == null ? getString(R.string.ok) : positiveButtonText,
				  				  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mCallback != null) {
						mCallback.onOk();
					} else {
						Fragment targetFragment = getTargetFragment();
						if (targetFragment != null) {
							targetFragment.onActivityResult(getTargetRequestCode(),
															Activity.RESULT_OK,
															null);
						}
					}
				}
			}).setNegativeButton(negativeButtonText == null ? getString(R.string.cancel) : negativeButtonText,
								 new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mCallback != null) {
						mCallback.onCancel();
					} else {
						// The cancel result carries no Intent, so a receiver must not read extras
						// from it.
						Fragment targetFragment = getTargetFragment();
						if (targetFragment != null) {
							targetFragment.onActivityResult(getTargetRequestCode(),
															Activity.RESULT_CANCELED,
															null);
						}
					}
				}
			});

		return builder.create();
	}
}
