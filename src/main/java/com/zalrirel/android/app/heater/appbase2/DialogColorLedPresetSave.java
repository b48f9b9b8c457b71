/*
 * Non-cancelable dialog for saving the current colour into a preset slot. It shows a colour
 * swatch, a spinner of one-based slot labels and a name field filled from the selected slot. Its
 * inputs come from fragment arguments: colour, device name for the title, existing preset names
 * and name length limits. On OK, a valid name and the spinner position go to the target fragment's
 * onActivityResult with RESULT_OK; Cancel sends RESULT_CANCELED with null data.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class DialogColorLedPresetSave extends AbstractDialogFragment implements AdapterView.OnItemSelectedListener {

    public static final String TAG = "DialogColorLedPresetSave";

    public static final String COLOR = "color";
    public static final String DEVICE_NAME = "device.name";
    public static final String PRESET_INDEX = "preset.index";
    public static final String PRESET_NAME = "preset.name";

    public static final String PRESET_NAME_MIN_LENGTH = "preset.name.length.min";
    public static final String PRESET_NAME_MAX_LENGTH = "preset.name.length.max";
    public static final String PRESETS = "presets";

    /**
     * Names from the PRESETS argument: spinner position n shows mPresetNames[n] and is returned as
     * PRESET_INDEX.
     */
    private String[] mPresetNames;

    @Override
    protected String getLogTag() {

        return TAG;

    }

    public DialogColorLedPresetSave(){

        setCancelable(false);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_led_save_preset, null);

        TextView colorText = (TextView) view.findViewById(R.id.label_preset_save);

        //get color swatch drawable at the end of the label
        GradientDrawable drawable = (GradientDrawable) colorText.getCompoundDrawablesRelative()[2];

        //get current Color from calling class using Bundle from new dialog
        drawable.setColor(getArguments().getInt(COLOR));

        //Preset save spinner
        Spinner spinner = (Spinner)view.findViewById(R.id.preset_index);

        mPresetNames = getArguments().getStringArray(PRESETS);

        List<String> list = new ArrayList<>();

        for(int n =0; n < mPresetNames.length; n++){ //connote n index to "index+1" for array list

            list.add(getString(R.string.preset_index, n+1 ));

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(this);

        EditText presetName = (EditText)view.findViewById(R.id.preset_name);

        presetName.setHint(getString(R.string.name_change_hint,getArguments().getInt(PRESET_NAME_MIN_LENGTH), getArguments().getInt(PRESET_NAME_MAX_LENGTH)));

        // Needs at least one preset name; the first one fills the field before any spinner
        // selection.
        presetName.setText(mPresetNames[0]);

        InputFilter[] FilterArray = new InputFilter[1];

        // The filter limits characters, while checkName limits bytes, so a name must pass both
        // limits.
        FilterArray[0] = new InputFilter.LengthFilter(getArguments().getInt(PRESET_NAME_MAX_LENGTH));

        presetName.setFilters(FilterArray);

        //create an alert dialog box
        builder.setTitle(getArguments().getString(DEVICE_NAME)).setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog result = builder.create();

        // The button listeners are replaced after the dialog is shown, so a failed checkName
        // leaves the dialog open. With only the builder's null listeners, any click would dismiss
        // it.
        result.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                result.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(checkName()){

                            hideKeyboard();

                            Spinner spinner = (Spinner) getDialog().findViewById(R.id.preset_index);

                            EditText name = (EditText) getDialog().findViewById(R.id.preset_name);

                            Intent i = new Intent();

                            // The zero-based spinner position is the slot index returned to the
                            // caller.
                            i.putExtra(PRESET_INDEX, spinner.getSelectedItemPosition());

                            i.putExtra(PRESET_NAME, name.getText().toString());

                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);

                            dismiss();

                        }
                    }
                });

                result.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        hideKeyboard();

                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);

                        dismiss();
                    }
                });

            }

        });

        return result;

    }

    private boolean checkName(){

        EditText name = (EditText) getDialog().findViewById(R.id.preset_name);

        // Length is counted in bytes of the default charset, UTF-8 on Android, not in characters.
        // With a maximum of 10, four three-byte characters make 12 bytes and are rejected, even
        // though the filter allowed them.
        if(name.getText().toString().getBytes().length > getArguments().getInt(PRESET_NAME_MAX_LENGTH)){

            showError(name, R.string.name_too_long);

            return false;

        }
        else if(name.getText().toString().getBytes().length < getArguments().getInt(PRESET_NAME_MIN_LENGTH)){

            showError(name, R.string.name_too_short);

            return false;

        }

        return true;

    }

    /**
     * Choosing a slot replaces the typed name with that slot's current name.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        EditText name = (EditText) getDialog().findViewById(R.id.preset_name);

        name.setText(mPresetNames[position]);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Moves focus to the field and shows the message as its inline error.
     */
    private void showError(EditText editText, int resId){

        editText.requestFocus();

        editText.setError(getActivity().getText(resId));

    }

}
