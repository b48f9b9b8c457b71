/*
 * Collects the current password and a new one typed twice, checks the new one against the match
 * and length rules, and hands both strings to a Callback. Failing that, it sends them to the
 * target fragment in an Intent under KEY_CURRENT_PASSWORD and KEY_NEW_PASSWORD. The button
 * handlers are attached in onShow, so a failed check leaves the dialog open with an error on the
 * new-password field. An error resource id passed in KEY_ERROR is shown once on the
 * current-password field when the dialog resumes.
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

public class DialogPasswordChange extends AbstractDialogFragment {
	public static final String KEY_TITLE = "key.title"; //$NON-NLS-1$
	public static final String KEY_CURRENT_PASSWORD = "key.password.current"; //$NON-NLS-1$
	public static final String KEY_NEW_PASSWORD = "key.password.new"; //$NON-NLS-1$
	public static final String KEY_ERROR = "key.error"; //$NON-NLS-1$
	public static final String TAG = "DialogPasswordChange"; //$NON-NLS-1$

	public interface Callback {
		void onChangePassword(String currentPassword, String newPassword);
		void onCancel();
	}

	private Callback mCallback;

	public DialogPasswordChange() {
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
				.inflate(R.layout.dialog_password_change, null);

		{
			EditText newPassword = (EditText) contentView.findViewById(R.id.new_password);
			// The hint is formatted with the minimum and maximum length resources, which are the
			// same values passwordValid enforces.
			newPassword.setHint(getString(R.string.password_new_hint,
					getResources().getInteger(R.integer.password_min_length),
					getResources().getInteger(R.integer.password_max_length)));
		}

		builder.setTitle(getArguments().getString(KEY_TITLE))
			   .setView(contentView)
			   .setPositiveButton(R.string.ok, null)
			   .setNegativeButton(R.string.cancel, null);

		final AlertDialog result = builder.create();

		result.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton only returns the buttons once the dialog has been shown, which is why
				// the handlers are attached in onShow.
				result.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (passwordValid()) {
									hideKeyboard();
									if (mCallback != null) {
										mCallback.onChangePassword(getCurrentPassword(), getNewPassword());
									} else {
										Fragment targetFragment = getTargetFragment();
										if (targetFragment != null) {
											Intent data = new Intent();
											data.putExtra(KEY_CURRENT_PASSWORD, getCurrentPassword());
											data.putExtra(KEY_NEW_PASSWORD, getNewPassword());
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

	private String getCurrentPassword() {
		return getTextOfEditText(R.id.current_password);
	}

	/**
	 * Reads through getDialog(), so it only works while the dialog exists; an empty field yields
	 * an empty string.
	 */
	private String getTextOfEditText(int resId) {
		EditText view = (EditText) getDialog().findViewById(resId);
		return view.getText().toString();
	}

	private String getNewPassword() {
		return getTextOfEditText(R.id.new_password);
	}

	private String getNewConfirmPassword() {
		return getTextOfEditText(R.id.new_password_confirm);
	}

	/**
	 * The checks run in the order mismatch, too short, too long, and stop at the first failure.
	 * With a minimum of 6, 'abc' in both fields passes the match check and then fails as too
	 * short; 'abc' and 'abd' fail as a mismatch whatever their length.
	 */
	private boolean passwordValid() {
		String newPassword = getNewPassword();
		String newConfirmPassword = getNewConfirmPassword();

		EditText newPasswordEditText = (EditText)
				getDialog().findViewById(R.id.new_password);

		if (!newPassword.equals(newConfirmPassword)) {
			showError(newPasswordEditText, R.string.password_mismatch);
			return false;
		}

		if (newPassword.length() < getActivity().getResources().getInteger(R.integer.password_min_length)) {
			showError(newPasswordEditText, R.string.password_too_short);
			return false;
		}

		if (newPassword.length() > getActivity().getResources().getInteger(R.integer.password_max_length)) {
			showError(newPasswordEditText, R.string.password_too_long);
			return false;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// -1 marks no error; the entry is removed after it is shown, so a later resume does not
		// show it again.
		int error = getArguments().getInt(KEY_ERROR, -1);
		if (error != -1) {
			EditText currentPasswordEditText = (EditText)
					getDialog().findViewById(R.id.current_password);

			showError(currentPasswordEditText, error);

			getArguments().remove(KEY_ERROR);
		}
	}

	private void showError(EditText view, int error) {
		view.requestFocus();
		view.setError(getActivity().getText(error));
	}
}
