/*
 * Shows a non-cancelable progress dialog while one BLE device's firmware is rewritten, and reports
 * the outcome in a DialogOk. The update is started once from onStartInternal, using the file from
 * the FIRMWARE_FILE_URI argument or, if that is absent, the file name FirmwareUpdateHelper gives
 * for the device. onDeviceUpdated ignores events for other devices and turns progress, error and
 * state events into progress-bar updates, a result dialog and a call to quit. The screen is kept
 * on from onStartInternal until onStop.
 */
package com.zalrirel.android.app.base.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.util.LogExt;

public class DialogFirmwareUpdate extends AbstractOneDeviceDialogFragment implements DialogInterface.OnClickListener {
	public static final String FIRMWARE_FILE_URI = "firmware_file_uri"; //$NON-NLS-1$
	public static final String TAG = "DialogFirmwareUpdate"; //$NON-NLS-1$

	private ProgressBar mProgressBar;
	private TextView mProgressText;
	/**
	 * Last reported progress as a fraction from 0 to 1; it is read again when the device leaves
	 * the CONNECTED state, to decide whether the update had finished.
	 */
	private float mPercent;
	/**
	 * Keeps a repeated onStartInternal call from sending a second start command to the device.
	 */
	private boolean mUpdateStarted;
	private Uri mUri;
	/**
	 * Set by the first result dialog shown, so any later result from this instance is dropped
	 * instead of stacking a second dialog.
	 */
	private DialogOk mUpdateResultDialog;
	public DialogFirmwareUpdate() {
		setCancelable(false);
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null URI is allowed; onStartInternal then asks FirmwareUpdateHelper for the file name
		// instead.
		mUri = getArguments().getParcelable(FIRMWARE_FILE_URI);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_firmware_update, null);
		mProgressBar = (ProgressBar) contentView.findViewById(R.id.firmware_update_progress_bar);
		mProgressText = (TextView) contentView.findViewById(R.id.firmware_update_text);

		builder.setTitle(mDevice.getName())
		       .setView(contentView)
		       .setNegativeButton(R.string.cancel, this);

		return builder.create();
	}

	@Override
	protected void onStartInternal() {
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (!mUpdateStarted) {
			mUpdateStarted = true;
			if (mUri == null) {
				mDevice.startFirmwareUpdate(FirmwareUpdateHelper.getLatestFirmwareFileName(mDevice));
			} else {
				mDevice.startFirmwareUpdate(mUri);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		mDevice.cancelFirmwareUpdate();
		quit();
	}

	@Override
	public void onDeviceAdded(BleDevice device) {
	}

	@Override
	public void onDeviceDeleted(BleDevice device) {
	}

	@Override
	public void onDeviceUpdated(BleDevice device, int what, Object extra) {
		LogExt.d(TAG, "onDeviceUpdated(" + device.getAddress() + ", " + what + ", " + extra + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!device.getAddress().equals(mDevice.getAddress())) {
			// Not my device
			return;
		}

		switch (what) {
		case BleDevice.UpdateType.STATE:
			if ((Integer) extra != BleDevice.State.CONNECTED) {
				// A disconnect counts as success when progress got within 0.01 of complete, e.g.
				// 0.995; otherwise the dialog closes with no result message.
				if (Math.abs(1.0f - mPercent) < 0.01f) {
					showFirmwareUpdateResultDialog(R.string.firmware_update_success_2);
				}

				quit();
			}
			break;

		case BleDevice.UpdateType.ERROR:
			int work = (Integer) extra;
			// Only FIRMWARE_UPDATE_FAIL is acted on; any other error code leaves the progress
			// dialog open.
			switch (work) {
			case BleDevice.Error.FIRMWARE_UPDATE_FAIL:
				showFirmwareUpdateResultDialog(R.string.firmware_update_fail);
				quit();
				break;
			}
			break;

		case BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS:
			mPercent = (Float) extra;
			// The fraction is scaled for the bar and the text: 0.425 gives a bar value of 42,
			// because the cast truncates, and 42.5 to the percent format.
			mProgressBar.setProgress((int) (mPercent * 100));
			mProgressText.setText(getActivity().getString(R.string.firmware_update_percent,
														  mPercent * 100));
			if (mPercent == 1) {
				showFirmwareUpdateResultDialog(R.string.firmware_update_success);
				quit();
			}
			break;
		}
	}

	private void showFirmwareUpdateResultDialog(int message) {
		LogExt.d(TAG, "showFirmwareUpdateResultDialog()"); //$NON-NLS-1$
		if (mUpdateResultDialog == null) {
			mUpdateResultDialog = new DialogOk();
			Bundle args = new Bundle();
			args.putCharSequence(DialogOk.KEY_TITLE, mDevice.getName());
			args.putCharSequence(DialogOk.KEY_CONTENT, getActivity().getString(message));
			mUpdateResultDialog.setArguments(args);
			mUpdateResultDialog.setCallback(new DialogOk.Callback() {
				@Override
				public void onOk() {
					mUpdateResultDialog.dismiss();
				}
			});
			mUpdateResultDialog.show(getFragmentManager(), DialogOk.TAG);
		}
	}
}
