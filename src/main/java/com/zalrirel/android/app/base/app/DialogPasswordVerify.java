/*
 * Asks for a single password and passes it unchecked to a Callback or, failing that, to the target
 * fragment in an Intent under KEY_PASSWORD; Cancel is reported the same two ways. Unlike the
 * create and change dialogs, it uses ordinary AlertDialog button listeners, so either press also
 * closes the dialog. A caller can pass an error resource id in KEY_ERROR, which is shown once on
 * the password field when the dialog resumes.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class DialogPasswordVerify extends AbstractDialogFragment {
	public static final String KEY_TITLE = "key.title"; //$NON-NLS-1$
	public static final String KEY_PASSWORD = "key.password"; //$NON-NLS-1$
	public static final String KEY_ERROR = "key.error"; //$NON-NLS-1$
	public static final String TAG = "DialogPasswordVerify"; //$NON-NLS-1$

	public interface Callback {
		void onVerifyPassword(String password);
		void onCancel();
	}

	private Callback mCallback;

	public DialogPasswordVerify() {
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

		View contentView = getActivity().getLayoutInflater()
				.inflate(R.layout.dialog_password_verify, null);

		builder.setTitle(getArguments().getString(KEY_TITLE))
			   .setView(contentView)
			   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No validation runs here, so an empty field is passed on as an empty string.
					hideKeyboard();
					if (mCallback != null) {
						mCallback.onVerifyPassword(getPassword());
					} else {
						Fragment targetFragment = getTargetFragment();
						if (targetFragment != null) {
							Intent data = new Intent();
							// getPassword reads the field through getDialog() while the click is
							// handled, before AlertDialog dismisses the dialog.
							data.putExtra(KEY_PASSWORD, getPassword());
							targetFragment.onActivityResult(getTargetRequestCode(),
															Activity.RESULT_OK,
															data);
						}
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hideKeyboard();
					if (mCallback != null) {
						mCallback.onCancel();
					} else {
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

	private String getPassword() {
		return getTextOfEditText(R.id.password);
	}

	private String getTextOfEditText(int resId) {
		EditText view = (EditText) getDialog().findViewById(resId);
		return view.getText().toString();
	}

	@Override
	public void onResume() {
		super.onResume();

		// -1 means no error; the key is removed after use, so the message appears only on the
		// first resume that sees it.
		int error = getArguments().getInt(KEY_ERROR, -1);
		if (error != -1) {
			EditText passwordEditText = (EditText)
					getDialog().findViewById(R.id.password);

			showError(passwordEditText, error);

			getArguments().remove(KEY_ERROR);
		}
	}

	/**
	 * Focuses the field first so the error set by setError is shown against it.
	 */
	private void showError(EditText view, int error) {
		view.requestFocus();
		view.setError(getActivity().getText(error));
	}
}
