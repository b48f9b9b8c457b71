/*
 * Controls the color LED module of one device: color picked on a wheel, on and off, smooth and
 * music modes, brightness steps, and loading or saving presets. onCreate takes the inner device
 * from mDevice, onCreateView finds the LED module with index 0 and wires every button, and
 * onStartInternal and each CHANNEL_VALUE update redraw all controls from the module's mode, color
 * and on state. User actions go through mColorLed.change or the brightness methods. Saving opens
 * DialogColorLedPresetSave with this fragment as target; its result comes back through
 * onActivityResult, which saves the chosen preset and renames it when the name changed. A
 * DISCONNECTING state closes any open dialog and leaves the screen.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.app.base.app.AbstractOneDeviceFragment;
import com.zalrirel.android.app.base.app.widget.ColorPicker;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.util.Utils;

public class FragmentLed extends AbstractOneDeviceFragment implements View.OnClickListener, ColorPicker.OnColorChangedListener {
    public static final String TAG = "FragmentLed";

    /**
     * Passed as the save dialog's target request code, so onActivityResult can tell its result
     * apart.
     */
    private static final int REQUEST_CODE_PRESET_SAVE = 1;

    /**
     * Set by initColorLed and stays null when no ColorLed module with index 0 exists; every later
     * use dereferences it without a check.
     */
    private AbstractW31xDevice.ColorLed mColorLed;
    private AbstractW31xDevice mNewHeater;
    /**
     * Only the most recently shown dialog is tracked; showing another one replaces the reference,
     * so closeDialog dismisses only that one.
     */
    private DialogFragment mDialog;
    private boolean mNeedUpdateSaveBtn;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes mDevice is a Heater2; the LED module and the preset list are both reached
        // through the device returned here.
        mNewHeater = ((Heater2)mDevice).getNewHeater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_led, container, false);
        ((TextView)v.findViewById(R.id.title)).setText(R.string.colour);
        // Must run before initAll and any click handler, because they all read mColorLed.
        initColorLed();

        v.findViewById(R.id.back).setOnClickListener(this);
        v.findViewById(R.id.led_on_off).setOnClickListener(this);
        ColorPicker colorPickerView = (ColorPicker)v.findViewById(R.id.color_picker);
        colorPickerView.setOnColorChangedListener(this);
        // Read here, before onStartInternal first calls initAll; when false, the save button keeps
        // its layout background.
        mNeedUpdateSaveBtn = getResources().getBoolean(R.bool.need_update_save_preset_btn);
        colorPickerView.setIndicatorShown(false);

        v.findViewById(R.id.preset).setOnClickListener(this);
        v.findViewById(R.id.save).setOnClickListener(this);

        v.findViewById(R.id.brightness_decrease).setOnClickListener(this);
        v.findViewById(R.id.brightness_increase).setOnClickListener(this);

        v.findViewById(R.id.smooth).setOnClickListener(this);
        v.findViewById(R.id.beat).setOnClickListener(this);

        return v;
    }

    /**
     * Takes the first ColorLed in module-list order whose index is 0; any other LED modules are
     * ignored.
     */
    private void initColorLed() {
        for (AbstractPowerControlDevice.Module module : mNewHeater.getModuleList()) {
            if (module instanceof AbstractW31xDevice.ColorLed) {
                if (module.getIndex() == 0) {
                    mColorLed = (AbstractW31xDevice.ColorLed) module;
                    break;
                }
            }
        }
    }

    @Override
    protected void onStartInternal() {
        initAll(getView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_PRESET_SAVE:
                if(resultCode == Activity.RESULT_OK) {
                    // Falls back to -1 when the extra is absent.
                    int index = data.getIntExtra("preset.index", -1);
                    String name = data.getStringExtra("preset.name");

                    // Built the same way as getPresetArray, so valueAt(index) picks the preset at
                    // the same sorted position as the name list handed to the save dialog.
                    SparseArray<AbstractPowerControlDevice.Preset> presetArray = new SparseArray<>();
                    for (AbstractPowerControlDevice.Preset preset: mNewHeater.getPresetList()) {
                        int presetIndex = preset.getIndex();
                        presetArray.put(presetIndex, preset);
                    }

                    // The module is set to mode 0 with its current color before preset.save() is
                    // called.
                    mColorLed.change(0, mColorLed.getColor());
                    AbstractPowerControlDevice.Preset preset = presetArray.valueAt(index);
                    preset.save();

                    // Renames only when the name differs; TextUtils.equals also treats two null
                    // names as equal.
                    if (!TextUtils.equals(preset.getName(), name)) {
                        preset.rename(name);
                    }
                }
                // Runs for any result code, so a cancelled save dialog is closed too.
                closeDialog();
                break;

            default:
                break;
        }
    }

    private void closeDialog() {
        if(mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void initAll(View v) {
        updateSmoothModeButton(v);
        updateBeatModeButton(v);
        updateColorIndicator(v);
        updateLedOnOffButton(v);

        if (mNeedUpdateSaveBtn) {
            updateSaveButton(v);
        }

        updatePresetButton(v);
    }

    /**
     * The preset button's background is always set to color 0; a non-TextView at this id is left
     * alone.
     */
    private void updatePresetButton(View v) {
        View presetButton = v.findViewById(R.id.preset);
        if (presetButton instanceof TextView) {
            ((GradientDrawable) presetButton.getBackground()).setColor(0);
        }
    }

    private void updateSaveButton(View v) {
        View presetButton = v.findViewById(R.id.save);
        if (presetButton instanceof TextView) {
            GradientDrawable bg = ((GradientDrawable)presetButton.getBackground());

            // Shows the current color only in mode 0 with a non-black color; black, meaning the
            // LED is off, or any nonzero mode gives color 0. For example, red in a nonzero mode
            // gives color 0.
            if (mColorLed.getColor() != Color.BLACK && mColorLed.getMode() == 0) {
                bg.setColor(mColorLed.getColor());
            } else {
                bg.setColor(0);
            }
        }
    }

    private void updateSmoothModeButton(View v) {
        ImageView smoothIv = (ImageView)v.findViewById(R.id.smooth);
        LevelListDrawable drawable = (LevelListDrawable)smoothIv.getDrawable();
        // Level 1 marks the button active when smooth mode is running, level 0 otherwise; the same
        // scheme is used for the beat and on/off buttons.
        drawable.setLevel((mColorLed.getMode() == AbstractW31xDevice.ColorLed.MODE_SMOOTH) ? 1 : 0);
    }

    private void updateBeatModeButton(View v) {
        ImageView beatIv = (ImageView)v.findViewById(R.id.beat);
        LevelListDrawable drawable = (LevelListDrawable)beatIv.getDrawable();
        drawable.setLevel((mColorLed.getMode() == AbstractW31xDevice.ColorLed.MODE_MUSIC) ? 1 : 0);
    }

    private void updateLedOnOffButton(View v) {
        ImageView onOffIv = (ImageView)v.findViewById(R.id.led_on_off);
        LevelListDrawable drawable = (LevelListDrawable)onOffIv.getDrawable();
        drawable.setLevel(mColorLed.isOn() ? 1 : 0);
    }

    private void updateColorIndicator(View v) {
        ColorPicker colorPickerView = (ColorPicker)v.findViewById(R.id.color_picker);
        colorPickerView.set(mColorLed.getColor());
    }

    private void showColorLedPresetDialog() {
        mDialog = new DialogColorLedPreset();
        Bundle bundle = new Bundle();
        // The dialog gets only the device address and must find the device from it.
        bundle.putString("key.device.address", mNewHeater.getAddress());
        mDialog.setArguments(bundle);
        mDialog.show(getFragmentManager(), "DialogColorLedPreset");
    }

    @Override
    public void onColorChanged(int color) {
        // Every wheel change is sent with mode 0, so picking a color ends smooth or music mode.
        mColorLed.change(0, color);
        if (mNeedUpdateSaveBtn) {
            updateSaveButton(getView());
        }
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object param) {
        // Updates for other devices are ignored.
        if (device != mDevice) {
            return;
        }

        switch(what) {
            // device state changed
            case BleDevice.UpdateType.STATE:
                // For STATE updates param carries the new state as an Integer; the dialog is
                // closed before quit so it does not outlive the screen.
                if((Integer)param == BleDevice.State.DISCONNECTING) {
                    closeDialog();
                    quit();
                }
                break;

            case AbstractPowerControlDevice.UpdateType.CHANNEL_VALUE:
                // Redraws everything on any channel change, including changes caused by this
                // screen's own commands.
                initAll(getView());
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.preset) {
            showColorLedPresetDialog();
        } else if (id == R.id.save) {
            // Saving is refused with a toast while a nonzero mode runs with the LED on, and a
            // black color means the LED is off, so there is nothing to save.
            if (mColorLed.getMode() != 0 && mColorLed.isOn()) {
                Utils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            } else if (mColorLed.getColor() != Color.BLACK) {
                showSavePresetDialog();
            } else {
                Utils.showToast(getActivity(), R.string.color_led_off);
            }
        } else if (id == R.id.smooth) {
            if (mColorLed.getMode() != AbstractW31xDevice.ColorLed.MODE_SMOOTH) {
                mColorLed.change(AbstractW31xDevice.ColorLed.MODE_SMOOTH, mColorLed.getColor());
            }
        } else if (id == R.id.beat) {
            if (mColorLed.getMode() != AbstractW31xDevice.ColorLed.MODE_MUSIC) {
                mColorLed.change(AbstractW31xDevice.ColorLed.MODE_MUSIC, mColorLed.getColor());
            }
        } else if (id == R.id.led_on_off) {
            // Off is sent as mode 0 with black; turning on resumes in music mode with the stored
            // color.
            if (mColorLed.isOn()) {
                mColorLed.change(0, Color.BLACK);
            } else {
                mColorLed.change(AbstractW31xDevice.ColorLed.MODE_MUSIC, mColorLed.getColor());
            }
        } else if (id == R.id.brightness_decrease) {
            // Brightness steps only in mode 0 with the LED on; a nonzero mode shows a toast, and
            // an LED that is off is left unchanged.
            if (mColorLed.getMode() == 0 && mColorLed.isOn()) {
                mColorLed.decreaseBrightness();
            } else if (mColorLed.getMode() != 0 && mColorLed.isOn()) {
                Utils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            }
        } else if (id == R.id.brightness_increase) {
            if (mColorLed.getMode() == 0 && mColorLed.isOn()) {
                mColorLed.increaseBrightness();
            } else if (mColorLed.getMode() != 0 && mColorLed.isOn()) {
                Utils.showToast(getActivity(), R.string.toast_brightness_change_alert);
            }
        }
    }

    private void showSavePresetDialog() {
        mDialog = new DialogColorLedPresetSave();
        Bundle bundle = new Bundle();
        bundle.putString("device.name", mDevice.getName());
        bundle.putStringArray("presets", getPresetArray());
        // The preset name must be at least 2 characters, and the device sets the upper limit.
        bundle.putInt("preset.name.length.min", 2);
        bundle.putInt("preset.name.length.max", mNewHeater.getMaxLengthOfModuleName());
        bundle.putInt("color", mColorLed.getColor());
        mDialog.setArguments(bundle);
        // With the target set, the dialog's result is delivered to onActivityResult with
        // REQUEST_CODE_PRESET_SAVE.
        mDialog.setTargetFragment(this, REQUEST_CODE_PRESET_SAVE);
        mDialog.show(getFragmentManager(), "DialogColorLedPresetSave");
    }

    /**
     * Returns preset names in ascending preset-index order, so positions are compact even when
     * indices have gaps: indices 0, 2 and 5 give an array of length 3. If two presets share an
     * index, the later one wins.
     */
    private String[] getPresetArray() {
        SparseArray<String> presetArray = new SparseArray<>();
        for(AbstractPowerControlDevice.Preset preset: mNewHeater.getPresetList()) {
            String name = preset.getName();
            int index = preset.getIndex();
            presetArray.put(index, name);
        }

        String array[] = new String[presetArray.size()];
        for(int i = 0; i < array.length; i++) {
            array[i] = presetArray.valueAt(i);
        }
        return array;
    }

    /**
     * Empty because this screen follows only the single device it was opened for.
     */
    @Override
    public void onDeviceAdded(BleDevice device) {
    }

    @Override
    public void onDeviceDeleted(BleDevice device) {
    }
}
