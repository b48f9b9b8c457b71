/*
 * Non-cancelable dialog that shows up to eight colour LED presets of the heater as coloured
 * swatches with names. Tapping a swatch applies that preset to the colour LED group. Modify mode
 * shows delete icons and turns swatch taps into rename requests; these go through a DialogRename
 * that reports back to onActivityResult. initModule must run in onCreateDialog before any redraw,
 * because updatePresetButtons reads mColorLed. The buttons are redrawn on start, on mode changes,
 * after renames and when the device reports changes to preset values or names.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractOneDeviceDialogFragment;
import com.zalrirel.android.app.base.app.DialogRename;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.util.Utils;

/**
 * 彩色LED预设对话框
 */
public class DialogColorLedPreset extends AbstractOneDeviceDialogFragment implements View.OnClickListener {
    public static final String TAG = "DialogColorLedPreset";

    private static final int REQUEST_CODE_PRESET_RENAME  = 0;

    private AbstractW31xDevice mNewHeater;

    /**
     * The group whose index equals GROUP_INDEX_COLOR_LED; a tapped preset is applied through it.
     */
    private AbstractPowerControlDevice.Group mColorLedGroup;

    /**
     * The colour LED module with index 0; its getIndexOfValue gives where the RGB bytes sit inside
     * each preset value.
     */
    private AbstractW31xDevice.ColorLed mColorLed;

    private DialogRename mDialog;

    /**
     * When true, delete icons are visible and swatch taps open the rename dialog instead of
     * applying the preset.
     */
    private boolean isModifyMode;
    private View view;
    private TextView mModifyText;

    @Override
    protected String getLogTag() {

        return TAG;

    }


    public DialogColorLedPreset() {

        // Because the dialog is not cancelable, the back key and outside touches do not close it;
        // it closes through quit, from the cancel icon or a disconnect.
        setCancelable(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        //第一步，创建onCreate方法
        super.onCreate(savedInstanceState);
        // Assumes the dialog's device is a Heater2. The device it wraps supplies the preset,
        // module and group lists used throughout.
        mNewHeater = ((Heater2) mDevice).getNewHeater();

    }



    /*第二步 创建一个对话框后显示 此时使用 onCreateDialog(Bundle savedInstanceState)*/
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.dialog_color_preset,null);

        ImageView cancel = (ImageView) view.findViewById(R.id.cancel);

        cancel.setOnClickListener(this);
        ImageView modifyButton = (ImageView)view.findViewById(R.id.modify_icon);

        // Each newly created dialog starts outside modify mode.
        isModifyMode = false;

        modifyButton.setOnClickListener(this);
        mModifyText = (TextView)view.findViewById(R.id.modify_text);

        initModule();

        return new AlertDialog.Builder(getActivity()).setView(view).create();

    }
    /**
     * 第3步，当dialog产生 onstart被执行*/


    @Override
    protected void onStartInternal() {
        // Swatches are filled on start, after onCreateDialog has inflated view and resolved
        // mColorLed.
        initAll(view);
    }

    /**
     * 第4步往下执行时会调用 initAll(View view)*/

    private void initAll(View view) {

        updatePresetButtons(view);

    }

    /*第五部 执行*/
    private void updatePresetButtons(View view) {

        for(AbstractPowerControlDevice.Preset preset : mNewHeater.getPresetList()){

            // Maps preset indexes 0 to 7 onto the matching layout ids; a preset with any other
            // index is not drawn.
            switch (preset.getIndex()){

                case 0:
                    updatePresetButton(view, R.id.preset_1_icon,R.id.preset_1_delete, R.id.preset_1_text, preset);
                    break;

                case 1:
                    updatePresetButton(view, R.id.preset_2_icon,R.id.preset_2_delete, R.id.preset_2_text, preset);
                    break;

                case 2:
                    updatePresetButton(view, R.id.preset_3_icon,R.id.preset_3_delete, R.id.preset_3_text, preset);
                    break;

                case 3:
                    updatePresetButton(view, R.id.preset_4_icon,R.id.preset_4_delete, R.id.preset_4_text, preset);
                    break;

                case 4:
                    updatePresetButton(view, R.id.preset_5_icon,R.id.preset_5_delete, R.id.preset_5_text, preset);
                    break;

                case 5:
                    updatePresetButton(view, R.id.preset_6_icon,R.id.preset_6_delete, R.id.preset_6_text, preset);
                    break;

                case 6:
                    updatePresetButton(view, R.id.preset_7_icon,R.id.preset_7_delete, R.id.preset_7_text, preset);
                    break;

                case 7:
                    updatePresetButton(view, R.id.preset_8_icon,R.id.preset_8_delete, R.id.preset_8_text, preset);
                    break;

            }

        }

    }

    private void updatePresetButton(View view, int iconId,int deleteId, int textId, AbstractPowerControlDevice.Preset preset){

        ImageView iconImage = (ImageView) view.findViewById(iconId);

        LayerDrawable iconForeground = (LayerDrawable)iconImage.getDrawable();

        GradientDrawable drawable = (GradientDrawable) iconForeground.findDrawableByLayerId(R.id.color);

        TextView textView = (TextView)view.findViewById(textId);
        ImageView deleteImage = (ImageView) view.findViewById(deleteId);
        if (isModifyMode) {
            deleteImage.setVisibility(View.VISIBLE);
        } else {
            deleteImage.setVisibility(View.GONE);
        }
        byte[] values = preset.getValue();    //return values array  value

        int index = mColorLed.getIndexOfValue();

        // The three bytes after the module's offset are red, green and blue. Java evaluates
        // arguments left to right, so the pre-increments step through them in order. For example,
        // an offset of 2 reads values[3], values[4] and values[5].
        int color = Color.rgb(Utils.toInt(values[index + 1]),
                Utils.toInt(values[++index + 1]),
                Utils.toInt(values[++index + 1]));

        // A preset with index 2 gets the default label formatted with 3.
        String defaultName = getString(R.string.preset_index,preset.getIndex()+1);

        // A set-up preset shows its stored name, or the default label if that name is null. A
        // preset that is not set up always shows the default label.
        textView.setText(preset.isSetup()?(preset.getName()!=null?preset.getName():defaultName):defaultName);

        //if color is white and R.bool.need_show_transparent_preset is true, then
        //color is 0
        drawable.setColor(color != Color.WHITE || !getResources().getBoolean(R.bool.need_show_transparent_preset)
                ?color:0 );

        // Only set-up presets respond to taps. The delete listener is attached only in modify
        // mode, while the delete icon is visible.
        if(preset.isSetup()){

            iconImage.setOnClickListener(this);
            if (isModifyMode) {
                deleteImage.setOnClickListener(this);
            }

        }
        else{

            iconImage.setOnClickListener(null);

        }

    }


    private void initModule(){ //initial module of color led

        // This loop has no break, so if several colour LED modules have index 0, the last one is
        // kept. The group loop stops at its first match.
        for(AbstractPowerControlDevice.Module module : mNewHeater.getModuleList()){
            if (module instanceof AbstractW31xDevice.ColorLed && module.getIndex() == 0) {
                mColorLed = (AbstractW31xDevice.ColorLed) module;
            }
        }
        for (AbstractPowerControlDevice.Group group : mNewHeater.getGroupList()) {
            if (group.getIndex() == AbstractW31xDevice.GROUP_INDEX_COLOR_LED) {
                mColorLedGroup = group;
                break;
            }
        }
    }

    @Override
    public void onDeviceUpdated(BleDevice device, int what, Object object) {

        // Updates for other devices are ignored.
        if(device != mDevice){

            return;

        }

        switch (what){

            case BleDevice.UpdateType.STATE:

                int code = (int) object;

                // A disconnecting device closes the dialog.
                if(code == BleDevice.State.DISCONNECTING){

                    quit();

                }

                break;

            case AbstractPowerControlDevice.UpdateType.PRESET_VALUE:
            case AbstractPowerControlDevice.UpdateType.PRESET_NAME:

                updatePresetButtons(view);

                break;

        }

    }

    @Override
    public void onClick(View view){



        // getIndex returns 0-7 for swatch icons and 10-17 for delete icons, so the range tells
        // which kind of icon was tapped.
        int index = getIndex(view);


        if(index >=0 && index < 10){ // user clicked one of the preset icons.

            // A preset whose value Utils.isAll0xFF reports as all 0xFF is treated as empty: it is
            // not applied outside modify mode and not renamed in modify mode.
            if(!isModifyMode && !Utils.isAll0xFF(mNewHeater.getPresetList().get(index).getValue())) {

                mColorLedGroup.apply(mNewHeater.getPresetList().get(index));

            }
            else if (isModifyMode && !Utils.isAll0xFF(mNewHeater.getPresetList().get(index).getValue()))
            {
                showPresetRenameDialog(index);
            }

        }
        else if(index >= 10) {

            // A delete icon maps back to its preset by subtracting 10, and the preset is renamed
            // to its one-based default label. For example, preset_3_delete gives 12, which clears
            // preset 2 and formats the label with 3.
            mNewHeater.getPresetList().get(index - 10).clear();
            mNewHeater.getPresetList().get(index - 10).rename(
                    getString(R.string.preset_index, index - 9)
            );

        }
        else if (view.getId()==R.id.cancel) {
            quit();
        } else if (view.getId()==R.id.modify_icon) {
            // Toggling swaps the label text and redraws, so the delete icons appear or hide. The
            // redraw uses this.view because the parameter hides the field.
            isModifyMode = !isModifyMode;
            if (isModifyMode) {

                mModifyText.setText(R.string.modify_finish);

            } else {

                mModifyText.setText(R.string.modify_mode);
            }
            updatePresetButtons(this.view);
        }
    }

    private int getIndex(View view){

         // Any other view, such as cancel or modify, gives -1, which leaves onClick to check the
         // view id directly.
         return view.getId() == R.id.preset_1_icon ? 0
                :view.getId() == R.id.preset_2_icon ? 1
                :view.getId() == R.id.preset_3_icon ? 2
                :view.getId() == R.id.preset_4_icon ? 3
                :view.getId() == R.id.preset_5_icon ? 4
                :view.getId() == R.id.preset_6_icon ? 5
                :view.getId() == R.id.preset_7_icon ? 6
                :view.getId() == R.id.preset_8_icon ? 7

                :view.getId() == R.id.preset_1_delete ? 10
                :view.getId() == R.id.preset_2_delete ? 11
                :view.getId() == R.id.preset_3_delete ? 12
                :view.getId() == R.id.preset_4_delete ? 13
                :view.getId() == R.id.preset_5_delete ? 14
                :view.getId() == R.id.preset_6_delete ? 15
                :view.getId() == R.id.preset_7_delete ? 16
                :view.getId() == R.id.preset_8_delete ? 17

                :-1;
         }

    /**
     * Builds the DialogRename arguments: device name, a one-based title, a name length from 2 up
     * to the device maximum, the zero-based index and the preset's current name. Setting this
     * fragment as the target with REQUEST_CODE_PRESET_RENAME sends the result to onActivityResult.
     */
    private void showPresetRenameDialog(int index){

        mDialog = new DialogRename();

        Bundle args = new Bundle();

        args.putString("key.device.name", mNewHeater.getName());
        args.putString("key.title", getString(R.string.preset_rename, index+1));
        args.putInt("key.name.length.min", 2);
        args.putInt("key.name.length.max", mNewHeater.getMaxLengthOfModuleName());
        args.putInt("key.index", index);

        for(AbstractPowerControlDevice.Preset preset : mNewHeater.getPresetList()){

            if(preset.getIndex() == index){

                args.putString("key.name", preset.getName());

                break;

            }

        }

        mDialog.setArguments(args);

        mDialog.setTargetFragment(this, REQUEST_CODE_PRESET_RENAME);

        mDialog.show(getFragmentManager(), "DialogRename");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        if(requestCode == REQUEST_CODE_PRESET_RENAME) {

            if (resultCode == Activity.RESULT_OK){

                // The index comes back through the rename dialog's key.index extra, so it is
                // matched against preset.getIndex and not against the list position.
                int index = data.getIntExtra("key.index", -1);
                String name = data.getStringExtra("key.name");

                for(AbstractPowerControlDevice.Preset preset : mNewHeater.getPresetList()){

                    if(preset.getIndex() == index){

                        // An unchanged name sends no rename; a preset without a name is renamed.
                        if(!TextUtils.equals(preset.getName(), name)) {

                            preset.rename(name); //get modified name from rename dialog

                        }

                        break;

                    }

                }

            }

            // The redraw and close run for any result code, so a cancelled rename also dismisses
            // the rename dialog.
            updatePresetButtons(view);

            closeDialog();

        }

    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    private void closeDialog(){

        if(mDialog != null){

            mDialog.dismiss();

            mDialog = null;

        }

    }

    @Override
    public void onDeviceAdded(BleDevice device) {

    }

    @Override
    public void onDeviceDeleted(BleDevice device) {

    }

}
