/*
 * Collects a new password typed twice, checks it against the match and length rules, and passes it
 * to a Callback or, failing that, to the target fragment in an Intent under KEY_PASSWORD. Like the
 * change dialog, it attaches its button handlers in onShow, so a failed check keeps it open with
 * an error on the new-password field. An error resource id in KEY_ERROR is shown once on that
 * field when the dialog resumes.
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

public class DialogPasswordCreate extends AbstractDialogFragment {
	public static final String KEY_TITLE = "key.title"; //$NON-NLS-1$
	public static final String KEY_PASSWORD = "key.password"; //$NON-NLS-1$
	public static final String KEY_ERROR = "key.error"; //$NON-NLS-1$
	public static final String TAG = "DialogPasswordCreate"; //$NON-NLS-1$

	public interface Callback {
		void onCreatePassword(String password);
		void onCancel();
	}

	private Callback mCallback;

	public DialogPasswordCreate() {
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
				.inflate(R.layout.dialog_password_create, null);

		{
			// The hint shows the minimum and maximum lengths taken from the same integer resources
			// that passwordValid checks against.
			EditText password = (EditText) contentView.findViewById(R.id.new_password);
			password.setHint(getString(R.string.password_new_hint,
					getResources().getInteger(R.integer.password_min_length),
					getResources().getInteger(R.integer.password_max_length)));
		}

		builder.setTitle(getArguments().getString(KEY_TITLE))
			   .setView(contentView)
			   .setPositiveButton(R.string.ok, null)
			   .setNegativeButton(R.string.cancel, null);

		// The buttons were given null listeners so that AlertDialog does not dismiss on click; the
		// handlers set in onShow take over, and neither dismisses, leaving that to the receiver.
		final AlertDialog result = builder.create();

		result.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				result.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// hideKeyboard runs before validation here, so it is called even
								// when the check fails and the dialog stays open.
								hideKeyboard();
								if (passwordValid()) {
									if (mCallback != null) {
										mCallback.onCreatePassword(getPassword());
									} else {
										Fragment targetFragment = getTargetFragment();
										if (targetFragment != null) {
											Intent data = new Intent();
											data.putExtra(KEY_PASSWORD, getPassword());
											targetFragment.onActivityResult(getTargetRequestCode(),
																			Activity.RESULT_OK,
																			data);
										}
									}
								}
							}
						});

				result.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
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
			}
		});

		return result;
	}

	/**
	 * Mismatch is checked before length, so with a maximum of 8, 'abcdefghij' and 'abcdefghiX'
	 * report a mismatch rather than too long; every error is placed on the new-password field.
	 */
	private boolean passwordValid() {
		String password = getPassword();
		String confirmPassword = getConfirmPassword();

		EditText newPasswordEditText = (EditText)
				getDialog().findViewById(R.id.new_password);

		if (!password.equals(confirmPassword)) {
			showError(newPasswordEditText, R.string.password_mismatch);
			return false;
		}

		if (password.length() < getActivity().getResources().getInteger(R.integer.password_min_length)) {
			showError(newPasswordEditText, R.string.password_too_short);
			return false;
		}

		if (password.length() > getActivity().getResources().getInteger(R.integer.password_max_length)) {
			showError(newPasswordEditText, R.string.password_too_long);
			return false;
		}

		return true;
	}

	private String getPassword() {
		return getTextOfEditText(R.id.new_password);
	}

	/**
	 * Uses getDialog(), so it must only be called while the dialog is shown.
	 */
	private String getTextOfEditText(int resId) {
		EditText view = (EditText) getDialog().findViewById(resId);
		return view.getText().toString();
	}

	private String getConfirmPassword() {
		return getTextOfEditText(R.id.new_password_confirm);
	}

	@Override
	public void onResume() {
		super.onResume();

		// -1 means no pending error; removing the key after showing it keeps a later resume from
		// showing it again.
		int error = getArguments().getInt(KEY_ERROR, -1);
		if (error != -1) {
			EditText passwordEditText = (EditText)
					getDialog().findViewById(R.id.new_password);

			showError(passwordEditText, error);

			getArguments().remove(KEY_ERROR);
		}
	}

	private void showError(EditText view, int error) {
		view.requestFocus();
		view.setError(getActivity().getText(error));
	}
}
