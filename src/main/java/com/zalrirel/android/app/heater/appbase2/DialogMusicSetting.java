/*
 * Controls a heater's Bluetooth speaker through relay and SCR modules found on the heater's W31x
 * device. onCreate gets that device, onCreateDialog builds the view and calls initModules to find
 * the speaker relay, pairing relay and volume SCR by index, then sets the slider range by speaker
 * type. The on/off and pairing buttons switch relays, the slider sends a volume when released, and
 * CHANNEL_VALUE events re-read the relay and redraw through updateUi. A "Click here" link opens
 * the phone's Bluetooth settings so the user can pair the speaker.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractOneDeviceDialogFragment;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;

public class DialogMusicSetting extends AbstractOneDeviceDialogFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = "DialogMusicSetting";

    private SeekBar mVolumeSeekbar;

    /**
     * Added to the slider position to get the device volume and subtracted when showing it, so the
     * slider always starts at 0 whatever the device range.
     */
    private int OFFSET_VOLUME;
    private AbstractW31xDevice.Relay mSpeakerRelay;
    private AbstractW31xDevice.Relay mSpeakerPairingRelay;
    private AbstractW31xDevice.Scr mSpeakerVolumeScr;
    private AbstractW31xDevice mNewHeater;

    private int mVolume;
    private boolean mSpeakerOn;
    private View mView;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mDevice must be a Heater2, otherwise this cast throws.
        Heater2 heater = (Heater2) mDevice;
        mNewHeater = heater.getNewHeater();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.dialog_bt_speaker_setting_2, null);

        ImageView cancel = (ImageView) mView.findViewById(R.id.cancel_dialog);

        mView.findViewById(R.id.music_on_off).setOnClickListener(this);
        mView.findViewById(R.id.pairing).setOnClickListener(this);

        TextView clickHereView = (TextView) mView.findViewById(R.id.click_here);

        SpannableString ss = new SpannableString(
                " Click here to open the bluetooth setting of smartphone, " +
                        "find the \"BT speaker\" in the device list, then connecting.");
        // Span 1 to 11 covers the words "Click here" after the leading space; only that part is
        // clickable and opens the system Bluetooth settings.
        ss.setSpan(new MyClickableSpan(getContext(), Color.parseColor("#0065db"),
                        true) {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);

                        Intent btIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(btIntent, null);
                    }
                }, 1,
                11, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the clickable span would not receive touches.
        clickHereView.setMovementMethod(LinkMovementMethod.getInstance());
        clickHereView.setHintTextColor(getResources().getColor(android.R.color.transparent));
        clickHereView.setText(ss);

        mVolumeSeekbar = (SeekBar) mView.findViewById(R.id.volume_seekbar);

        // Fills the relay and SCR fields that updateUi and the click handlers use; a module with
        // an unlisted index leaves its field null.
        initModules();

        // the volume range depends on the speaker type
        int max;
        switch (mNewHeater.getSpeakerType()) {
            case AbstractW31xDevice.SPEAKER_TYPE_1:
                // Type 1 maps slider 0 to 36 onto device values 48 to 84; e.g. slider 10 sends 58.
                max = 36;
                OFFSET_VOLUME = 48;
                break;
            case AbstractW31xDevice.SPEAKER_TYPE_2:
                max = 15;
                // Type 2 uses the slider position directly as the device volume, 0 to 15.
                OFFSET_VOLUME = 0;
                break;
            default:
                // Any other speaker type stops the dialog from being built.
                throw new RuntimeException();
        }
        mVolumeSeekbar.setMax(max);

        mVolumeSeekbar.setOnSeekBarChangeListener(this);
        cancel.setOnClickListener(this);

        return new AlertDialog.Builder(getActivity()).setView(mView).create();
    }

    private void initModules() {
        // If two modules of the same kind share an index, the later one in the list wins.
        for (AbstractPowerControlDevice.Module module : mNewHeater.getModuleList()) {
            if (module instanceof AbstractW31xDevice.Relay) {
                switch (module.getIndex()) {
                    // speaker relay
                    case 1:
                        mSpeakerRelay = (AbstractW31xDevice.Relay) module;
                        mSpeakerOn = mSpeakerRelay.isOn();
                        break;
                    // speaker pairing relay
                    case 2:
                        mSpeakerPairingRelay = (AbstractW31xDevice.Relay) module;
                        break;
                }
            } else if (module instanceof AbstractW31xDevice.Scr) {
                switch (module.getIndex()) {
                    // speaker volume
                    case 1:
                        mSpeakerVolumeScr = (AbstractW31xDevice.Scr) module;
                        break;
                }
            }
        }
    }

    private void updateUi(View view) {
        ((ImageView) view.findViewById(R.id.music_on_off))
                .setImageResource(mSpeakerOn ? R.drawable.bt_bluetooth_speaker_on :
                        R.drawable.bt_bluetooth_speaker_off);
        // The pairing icon is reset only when the speaker is off; when it is on, the icon set by a
        // pairing click is kept.
        if (!mSpeakerOn) {
            ((ImageView) view.findViewById(R.id.pairing))
                    .setImageResource(R.drawable.bt_pairing_mode_off);
        }
        // Converts the device volume back to a slider position, e.g. 58 on type 1 shows as 10.
        mVolumeSeekbar.setProgress(mSpeakerVolumeScr.getValue() - OFFSET_VOLUME);
    }

    @Override
    protected void onStartInternal() {
        updateUi(mView);
    }

    @Override
    public void onDeviceAdded(BleDevice device) {

    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object param) {
        // Matched by identity, so only the exact device object this dialog was opened for counts.
        if (device != mDevice) {
            return;
        }

        switch (what) {
            // connection state changed
            case BleDevice.UpdateType.STATE:
                int connectionState = (int) param;
                switch (connectionState) {
                    // Only DISCONNECTING closes the dialog; other connection states leave it open.
                    case BleDevice.State.DISCONNECTING:
                        quit();
                        break;

                    default:
                        break;
                }
                break;

            // relay state updated
            case AbstractPowerControlDevice.UpdateType.CHANNEL_VALUE:
                // The relay state is re-read from the device rather than trusting the local toggle
                // from onClick.
                mSpeakerOn = mSpeakerRelay.isOn();

                updateUi(mView);
                break;
        }
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_dialog) {
            dismiss();
        } else if (id == R.id.pairing) {
            // Pairing can only be turned on while the speaker is on; the icon is switched at once,
            // without waiting for a device update.
            if (mSpeakerOn) {
                mSpeakerPairingRelay.setOn(true);
                ((ImageView) v.findViewById(R.id.pairing)).setImageResource
                        (R.drawable.bt_pairing_mode_on);
            }
        } else if (id == R.id.music_on_off) {
            // The local flag flips immediately; the on/off icon is redrawn when the device reports
            // CHANNEL_VALUE.
            mSpeakerOn = !mSpeakerOn;
            mSpeakerRelay.setOn(mSpeakerOn);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mVolume = progress + OFFSET_VOLUME;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The volume is sent once when the user lets go, not on every slider step.
        mSpeakerVolumeScr.change(seekBar.getProgress() + OFFSET_VOLUME);
    }
}
