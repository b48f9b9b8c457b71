/*
 * Runs a firmware update on one device and shows its progress in a dialog that can't be dismissed
 * by back or outside touches. The update starts once, on the first onStartInternal, from a file
 * URI given in the arguments or else from the latest firmware file name. Device events then drive
 * everything: progress events fill the bar, lock the Cancel button and finish on 100 percent.
 * Connection changes are routed by the UpgradeState phase, so a link dropped while entering OTA
 * mode leads to a reconnect and restart, while a drop in any other phase closes the dialog.
 * showFirmwareUpdateResultDialog shows a result at most once, so a success followed by a
 * disconnect doesn't stack two dialogs.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractOneDeviceDialogFragment;
import com.zalrirel.android.app.base.app.DialogOk;
import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.util.LogExt;

public class DialogFirmwareUpdate2 extends AbstractOneDeviceDialogFragment
        implements DialogInterface.OnClickListener {

    public static final String TAG = "DialogFirmwareUpdate2";
    /**
     * Argument key for an optional firmware file URI; when it is absent, the latest firmware file
     * name is used instead.
     */
    public static final String FIRMWARE_FILE_URI = "firmware_file_uri";
    private boolean mCancelButtonDisabled;

    /**
     * Decides how connection state events are handled; normally moves START, then
     * ENTERING_OTA_MODE, then UPGRADING, then END, and END ignores all further state events.
     */
    private enum UpgradeState {
        START,
        ENTERING_OTA_MODE,
        UPGRADING,
        END
    }

    private UpgradeState mUpgradeState = UpgradeState.START;

    private TextView mProgressText;
    private ProgressBar mProgressBar;
    private DialogOk mUpdateResultDialog;

    private Uri mUri;
    /**
     * Guards against restarting the update each time the fragment is started again, for example
     * after returning from the background.
     */
    private boolean mUpdateStarted;

    /**
     * Last reported progress as a fraction from 0 to 1, kept so a disconnect during UPGRADING can
     * tell whether the transfer had already reached the end.
     */
    private float mPercent;

    public DialogFirmwareUpdate2() {
        setCancelable(false);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments() must be non-null here, but the URI itself may be missing, which selects
        // the latest-firmware path in startFirmwareUpdate.
        mUri = args.getParcelable(FIRMWARE_FILE_URI);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(
                com.zalrirel.android.app.base.app.R.layout.dialog_firmware_update, null);
        mProgressBar = (ProgressBar) view.findViewById(
                com.zalrirel.android.app.base.app.R.id.firmware_update_progress_bar);
        mProgressText = (TextView) view.findViewById(
                com.zalrirel.android.app.base.app.R.id.firmware_update_text);

        // The negative button is the only way out for the user because the dialog is not
        // cancelable; its clicks arrive at onClick below.
        return builder
                .setTitle(mDevice.getName())
                .setView(view)
                .setNegativeButton(com.zalrirel.android.app.base.app.R.string.cancel, this)
                .create();
    }

    @Override
    protected void onStartInternal() {
        // Keeps the display on for the whole update; onStop clears the flag again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!mUpdateStarted) {
            mUpdateStarted = true;
            startFirmwareUpdate();
        }
    }

    private void startFirmwareUpdate() {
        if (mUri == null) {
            // No URI given, so the helper picks the file name from the device; this path also runs
            // again after the device reconnects in OTA mode.
            String filename = FirmwareUpdateHelper.getLatestFirmwareFileName(mDevice);
            mDevice.startFirmwareUpdate(filename);
        } else {
            mDevice.startFirmwareUpdate(mUri);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Asks the device to abort before closing the dialog; after progress has started the
        // button is disabled, so this only runs early in the update.
        mDevice.cancelFirmwareUpdate();
        quit();
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object param) {
        LogExt.d(TAG, "onDeviceUpdated(" + device.getAddress()
                + ", " + what + ", " + param +")");

        // Events for other devices are ignored; devices are matched by address, not by object
        // identity.
        if (!device.getAddress().equals(mDevice.getAddress())) {
            return;
        }

        switch (what) {
            // connection state changed
            case BleDevice.UpdateType.STATE:
                switch (mUpgradeState) {
                    case START:
                        handleDeviceConnectionStateChangedWhileStarting((int) param);
                        break;
                    case ENTERING_OTA_MODE:
                        handleDeviceConnectionStateChangedWhileEnteringOtaMode((int) param);
                        break;
                    case UPGRADING:
                        handleDeviceConnectionStateChangedWhileUpgrading((int) param);
                        break;
                    case END:
                        break;
                }
                break;

            // error reported by the device; 20002 means the update failed
            case BleDevice.UpdateType.ERROR:
                int errorCode = (int) param;
                if (errorCode == BleDevice.Error.FIRMWARE_UPDATE_FAIL) {
                    showFirmwareUpdateResultDialog(
                            com.zalrirel.android.app.base.app.R.string.firmware_update_fail);
                    // END is set before quit so any connection events that arrive while closing
                    // fall into the empty END case.
                    setUpgradeState(DialogFirmwareUpdate2.UpgradeState.END);
                    quit();
                }
                break;

            // upgrade progress, param is a fraction from 0 to 1
            case BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS:
                // The first progress event moves the phase to UPGRADING, so later disconnects are
                // judged by handleDeviceConnectionStateChangedWhileUpgrading.
                setUpgradeState(UpgradeState.UPGRADING);
                disableCancelButton();
                mPercent = (Float) param;
                // Scales the fraction to the bar, e.g. 0.42 becomes 42; the text gets the
                // unrounded 42.0.
                mProgressBar.setProgress((int) (mPercent * 100));
                mProgressText.setText(getActivity().getString(
                        com.zalrirel.android.app.base.app.R.string.firmware_update_percent,
                        mPercent * 100));
                // Only an exact 1.0 counts as done here; near-complete values are handled when the
                // link drops.
                if (mPercent == 1) {
                    showFirmwareUpdateResultDialog(
                            com.zalrirel.android.app.base.app.R.string.firmware_update_success);
                    setUpgradeState(UpgradeState.END);
                    quit();
                }
                break;

            // device is entering OTA mode
            case AbstractPowerControlDevice.UpdateType.ENTERING_OTA_MODE:
                mProgressText.setText(getActivity().getString(R.string.preparing_upgrade));
                // The device drops and re-establishes its link while switching to OTA mode.
                // handleDeviceConnectionStateChangedWhileEnteringOtaMode reconnects and restarts
                // the update.
                setUpgradeState(UpgradeState.ENTERING_OTA_MODE);
                break;
        }
    }

    private void handleDeviceConnectionStateChangedWhileStarting(int state) {
        switch (state) {
            // Staying connected is fine while starting; any other state closes the dialog with no
            // result message.
            case BleDevice.State.CONNECTED:
                break;
            default:
                quit();
                break;
        }
    }

    private void handleDeviceConnectionStateChangedWhileEnteringOtaMode(int state) {
        switch (state) {
            case BleDevice.State.CONNECTED:
                startFirmwareUpdate();
                break;
            // The device dropped the link to switch modes; reconnecting leads to the CONNECTED
            // case above, which starts the update again.
            case BleDevice.State.AVAILABLE:
                mDevice.connect();
                break;
        }
    }

    private void handleDeviceConnectionStateChangedWhileUpgrading(int state) {
        switch (state) {
            case BleDevice.State.CONNECTED:
                break;
            default:
                // A drop within 0.01 of complete, e.g. at 0.995, is reported as success; an
                // earlier drop just closes without a message.
                if (Math.abs(1.0f - mPercent) < 0.01f) {
                    showFirmwareUpdateResultDialog(
                            com.zalrirel.android.app.base.app.R.string.firmware_update_success_2);
                }
                quit();
                break;
        }
    }

    @Override
    public void onDeviceAdded(BleDevice device) {

    }

    @Override
    public void onDeviceDeleted(BleDevice device) {

    }

    private void setUpgradeState(UpgradeState state) {
        mUpgradeState = state;
    }

    private void disableCancelButton() {
        // The lookup succeeds only once the dialog's button exists; the flag is set only when it
        // was really disabled, so a miss is retried on the next progress event.
        if (mCancelButtonDisabled) {
            return;
        }

        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;

            Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (button != null) {
                button.setEnabled(false);
                mCancelButtonDisabled = true;
            }
        }
    }

    private void showFirmwareUpdateResultDialog(int textId) {
        LogExt.d(TAG, "showFirmwareUpdateResultDialog()");

        // Only the first result is shown; any later call returns without creating a second dialog.
        if (mUpdateResultDialog == null) {
            mUpdateResultDialog = new DialogOk();
        } else {
            return;
        }

        Bundle args = new Bundle();
        args.putCharSequence("key.title", mDevice.getName());
        args.putCharSequence("key.content", getActivity().getString(textId));
        mUpdateResultDialog.setArguments(args);
        mUpdateResultDialog.setCallback(new DialogOk.Callback() {
            @Override
            public void onOk() {
                mUpdateResultDialog.dismiss();
            }
        });
        mUpdateResultDialog.show(getFragmentManager(), "DialogOk");
    }
}
