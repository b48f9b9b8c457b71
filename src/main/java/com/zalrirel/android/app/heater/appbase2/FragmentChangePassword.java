/*
 * Lets the user change the password of one heater. onCreateView wires the back and save controls
 * and shows the allowed length range. onClick checks the new password locally, then calls
 * changePassword on mHeater while a non-cancelable progress dialog is shown. onDeviceUpdated turns
 * the heater's later PASSWORD, STATE or ERROR events into a toast, a field error, a dialog or
 * leaving the page. Each dialog lives in its own field, which is null while no dialog of that kind
 * is shown: show methods do nothing while the field is set and dismiss methods reset it, so at
 * most one of each kind is open.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrirel.android.app.base.app.DialogOk;
import com.zalrirel.android.app.base.app.DialogOkCancel;
import com.zalrirel.android.app.heater.appbase.AbstractOneDeviceFragment;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.util.Utils;

/**
 * Page of the change password.
 */
public class FragmentChangePassword extends AbstractOneDeviceFragment implements View.OnClickListener {
	/**
	 * Serves as the log tag and is also used by FragmentChooseDevice as this fragment's
	 * transaction tag and back-stack name.
	 */
	public static final String TAG = "FragmentChangePassword";

	/**
	 * Non-null only between showProgressDialog and dismissProgressDialog; it is the only sign here
	 * that a change request is still waiting for its result.
	 */
	private ProgressDialog mProgressDialog;
	private DialogOk mCompatibilityIssueDialog;
	private DialogOkCancel mReduceSecurityLevelDialog;
	
	@Override
	protected String getLogTag() {
		return TAG;
	}
	
	/**
	 * The new-password label is formatted with the same min and max length resources that onClick
	 * enforces, so the hint and the checks stay in step.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.password);
        TextView action = (TextView)view.findViewById(R.id.action);
        action.setText(R.string.save);
        action.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.new_password_label)).setText(getActivity().getResources().getString(
            R.string.password_new_hint,
            getActivity().getResources().getInteger(R.integer.password_min_length),
            getActivity().getResources().getInteger(R.integer.password_max_length)));
        EditText oldEditText = (EditText)view.findViewById(R.id.old_password);
        oldEditText.addTextChangedListener(new RemoveErrorTextWatcher(oldEditText));
        EditText newEditText = (EditText)view.findViewById(R.id.new_password);
        newEditText.addTextChangedListener(new RemoveErrorTextWatcher(newEditText));
        EditText retypeNewEditText = (EditText)view.findViewById(R.id.retype_new_password);
        retypeNewEditText.addTextChangedListener(new RemoveErrorTextWatcher(newEditText));
        return view;
	}
	

	/**
	 * Clears any progress dialog still open when the page starts again, since a non-cancelable
	 * dialog could not be closed by the user.
	 */
	@Override protected void onStartInternal() {
		dismissProgressDialog();
	}

	/**
	 * The progress dialog is dismissed before leaving so it does not stay on screen after the page
	 * is gone.
	 */
	@Override protected void quit(){
		dismissProgressDialog();
		super.quit();
	}

	@Override public void onDeviceAdded(BleDevice device) {
	}

	@Override public void onDeviceDeleted(BleDevice device) {
		// Compared by reference, so only removal of the very device object this page was opened
		// for closes it.
		if(device == mDevice){
			quit();
		}
	}

	/**
	 * Only events for the heater this page edits are handled; the what and obj codes decide
	 * whether to report success, show a field error, show a dialog or leave.
	 */
	@Override public void onDeviceUpdated(BleDevice device, int what, Object obj) {
		// Reference check: events from other heaters are ignored, even while a change is in
		// progress.
		if(mHeater!=device){
			return;
		}
		
		switch(what){
		// A PASSWORD update is treated as success: it ends the wait and confirms with a toast.
		case AbstractPasswordBleDevice.UpdateType.PASSWORD:
			dismissProgressDialog();
			Utils.showToast(getContext(), R.string.password_change_success);
			break;
		case BleDevice.UpdateType.STATE:
			// Only the DISCONNECTING state closes the page; other state changes leave it open.
			if(mHeater.getState() == BleDevice.State.DISCONNECTING){
				quit();
			}
			break;
		// Error codes not listed below match no case, so the progress dialog stays up and nothing
		// is shown.
		case BleDevice.UpdateType.ERROR:
			// obj is unboxed as an Integer here, so this branch needs a non-null Integer obj.
			switch((Integer)obj){
			// The wrong-password error goes on the old-password field, looked up through this
			// fragment's own view.
			case AbstractPasswordBleDevice.Error.CHANGE_PASSWORD_OLD_PASSWORD_ERROR:
				dismissProgressDialog();
				showError((EditText)(FragmentChangePassword.this.getView().findViewById(R.id.old_password)), 
					getString(R.string.password_wrong));
				break;
			case AbstractPasswordBleDevice.Error.CHANGE_PASSWORD_NEW_PASSWORD_WRONG_VALUE:
				dismissProgressDialog();
				showError((EditText)(FragmentChangePassword.this.getView().findViewById(R.id.new_password)), 
					getString(R.string.password_wrong));
				break;
			case AbstractPasswordBleDevice.Error.CHANGE_PASSWORD_FAIL:
				dismissProgressDialog();
				Utils.showToast(getContext(), R.string.password_change_error, Toast.LENGTH_LONG);
				break;
			// A partial failure gets its own long toast, separate from a full failure.
			case AbstractPasswordBleDevice.Error.CHANGE_PASSWORD_FAIL_PARTIALLY:
				dismissProgressDialog();
				Utils.showToast(getContext(), R.string.password_change_error_partial, Toast.LENGTH_LONG);
				break;
			case AbstractPasswordBleDevice.Error.CHANGE_PASSWORD_FAIL_BECAUSE_CREATE_BOND_FAIL:
				dismissProgressDialog();
				showCompatibilityIssueDialog(R.string.device_compatibility_issue_when_change_password);
				break;
			// The heater asked for a lower security level; the user is asked through a confirm
			// dialog instead of a plain error.
			case AbstractPasswordBleDevice.Error.CHANGE_PASSWORD_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL:
				dismissProgressDialog();
				showReduceSecurityLevelRequestDialog();
				break;
			}
			break;
		}
	}
	
	/**
	 * Focus is requested first, so the error is shown on the field the user is now editing.
	 */
	private void showError(EditText views, CharSequence descriptor){
		views.requestFocus();
		views.setError(descriptor);
	}
	
	//Show change password progress dialog
	private void showProgressDialog(){
		// The null check makes repeated calls harmless while a dialog is already shown.
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setIndeterminate(true);
			// Not cancelable, so only dismissProgressDialog closes it: on success, on a listed
			// error, on restart or on quit.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getActivity().getText(R.string.updating));
			mProgressDialog.show();
		}
	}
	
	//Remove change password progress dialog
	private void dismissProgressDialog(){
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			// Resetting to null lets the next showProgressDialog build a fresh dialog.
			mProgressDialog = null;
		}
	}
	
	private void showCompatibilityIssueDialog(int resId){
		if(mCompatibilityIssueDialog==null){
			mCompatibilityIssueDialog = new DialogOk();
			Bundle args = new Bundle();
			// Title is the device name and content the given string, passed to DialogOk through
			// its "key.title" and "key.content" arguments.
			args.putString("key.title", this.mDevice.getName());
			args.putString("key.content", this.getString(resId));
			mCompatibilityIssueDialog.setArguments(args);
			mCompatibilityIssueDialog.setCallback(new DialogOk.Callback() {
				@Override
				public void onOk() {
					// Clearing the field on OK lets a later failure show this dialog again.
					dismissCompatibilityIssueDialog();
				}
			});
			mCompatibilityIssueDialog.show(getActivity().getSupportFragmentManager(), "DialogOk");
		}
	}

	private void dismissCompatibilityIssueDialog(){
		if(mCompatibilityIssueDialog!=null){
			mCompatibilityIssueDialog.dismiss();
			mCompatibilityIssueDialog = null;
		}
	}

	private void showReduceSecurityLevelRequestDialog(){
		if(mReduceSecurityLevelDialog==null){
			mReduceSecurityLevelDialog = new DialogOkCancel();
			Bundle args = new Bundle();
			args.putCharSequence("key.title", 
				this.mDevice.getName());
			args.putCharSequence("key.content", 
					this.getString(com.zalrirel.android.app.base.app.R.string.device_compatibility_issue_reduce_security_level));
			mReduceSecurityLevelDialog.setArguments(args);
			mReduceSecurityLevelDialog.setCallback(new DialogOkCancel.Callback(){
				@Override
				public void onOk(){
					//Reduce the security level
					Settings.setSecurityLevelReduced(getContext(), true);
					dismissReduceSecurityLevelRequestDialog();
				}
				@Override
				public void onCancel(){
					dismissReduceSecurityLevelRequestDialog();
				}
			});
			mReduceSecurityLevelDialog.show(getActivity().getSupportFragmentManager(), "DialogOkCancel");
		}
	}
	
	private void dismissReduceSecurityLevelRequestDialog(){
		if(mReduceSecurityLevelDialog!=null){
			mReduceSecurityLevelDialog.dismiss();
			mReduceSecurityLevelDialog = null;
		}
	}
	
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {//back navigation 
            hideKeyboard();
            quit();
        } else if (id == R.id.action) {//save the new password 
        	// Check password format
        	final int minLength = getActivity().getResources().getInteger(R.integer.password_min_length);
        	final int maxLength = getActivity().getResources().getInteger(R.integer.password_max_length);
            EditText oldEditText = (EditText)getActivity().findViewById(R.id.old_password);
            EditText newEditText = (EditText)getActivity().findViewById(R.id.new_password);
            EditText retypeNewEditText = (EditText)getActivity().findViewById(R.id.retype_new_password);
            if (!newEditText.getText().toString().equals(retypeNewEditText.getText().toString())) {
                showError(newEditText, getActivity().getText(R.string.password_mismatch));
                return;
            }
            // Length is the String's char count, compared with the inclusive range from resources.
            if (newEditText.getText().toString().length() < minLength) {
                showError(newEditText, getActivity().getText(R.string.password_too_short));
                return;
            }
            if (newEditText.getText().toString().length() > maxLength) {
                showError(newEditText, getActivity().getText(R.string.password_too_long));
                return;
            }
           	//hide keyboard
            this.hideKeyboard();
            // The dialog is shown before the request, so it is up until onDeviceUpdated handles a
            // PASSWORD event or a listed error code.
            this.showProgressDialog();
			// The old password is not checked locally; only the heater can reject it, which comes
			// back as CHANGE_PASSWORD_OLD_PASSWORD_ERROR.
			this.mHeater.changePassword(oldEditText.getText().toString(), newEditText.getText().toString());
        }
    }
}
