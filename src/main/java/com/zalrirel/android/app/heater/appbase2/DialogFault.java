/*
 * Shows a fault report built from three string resource ids passed as arguments: the fault itself,
 * its cause and its remedy.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.AbstractDialogFragment;

public class DialogFault extends AbstractDialogFragment{

    public static final String TAG = "DialogFault";

    public static final String KEY_FAULT = "key.fault";
    public static final String KEY_CAUSE = "key.cause";
    public static final String KEY_REMEDY = "key.remedy";

    @Override
    protected String getLogTag(){

        return TAG;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The fault line joins the guide_fault label and the fault text with a colon. Each
        // argument must hold a valid string resource id, or getString throws.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_guide_fault, null);

        ((TextView)view.findViewById(R.id.fault)).setText(
                getString(R.string.guide_fault)
                + ":"
                + getString(getArguments().getInt(KEY_FAULT)));

        ((TextView)view.findViewById(R.id.cause_detail)).setText(getString(getArguments().getInt(KEY_CAUSE)));

        ((TextView)view.findViewById(R.id.remedy_detail)).setText(getString(getArguments().getInt(KEY_REMEDY)));

        // A null listener still closes the dialog, because AlertDialog dismisses on a button click
        // by default.
        builder.setView(view).setPositiveButton(R.string.close, null);

        Dialog dialog = builder.create();

        // Removes the window title area, so only the custom layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;

    }

}
