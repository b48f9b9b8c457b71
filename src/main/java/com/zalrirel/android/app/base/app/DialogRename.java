/*
 * Shows a rename dialog that cannot be cancelled and that edits a name. Its title, hint, starting
 * text and limits all come from the fragment arguments. The OK and Cancel handlers are attached
 * only once the dialog is shown, and they replace the default button handling. OK validates the
 * name's length in bytes and reports it. Cancel reports a cancellation. Each result goes to the
 * Callback if one is set; otherwise it goes to the target fragment's onActivityResult using the
 * target request code.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DialogRename extends AbstractDialogFragment {
    public final static String TAG = "DialogRename";

    public final static String KEY_DEVICE_NAME = "key.device.name";//确认重命名的设备名称
    /**
     * This key supplies the starting text and is also the extra key under which the accepted name
     * is returned.
     */
    public final static String KEY_NAME = "key.name";
    public final static String KEY_NAME_MIN_LENGTH = "key.name.length.min";
    public final static String KEY_NAME_MAX_LENGTH = "key.name.length.max";
    public final static String KEY_TITLE = "key.title";
    /**
     * The index is read from the arguments and echoed back unchanged in the result Intent, so the
     * receiver can tell which item was renamed.
     */
    public final static String INDEX = "key.index";

    /**
     * When this is null, results go to the target fragment instead.
     */
    private Callback mCallback;

    public interface Callback {
        void onRename(String name);
        void onCancel();
    }

    public DialogRename() {
        super();
        // Back presses and outside touches do nothing, so only the two buttons end the flow.
        this.setCancelable(false);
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
        // The root is null because setView below gives the view its parent.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);
        ((TextView)dialogView.findViewById(R.id.title)).setText(getArguments().getString(KEY_TITLE));
        EditText puck = (EditText) dialogView.findViewById(R.id.name);
        // The hint is formatted with the minimum and maximum byte counts; Bundle.getInt yields 0
        // for a missing key.
        puck.setHint(getString(R.string.name_change_hint,
                getArguments().getInt(KEY_NAME_MIN_LENGTH), getArguments().getInt(KEY_NAME_MAX_LENGTH)));
        puck.setText(getArguments().getString(KEY_NAME));
        // LengthFilter counts chars, while checkName counts bytes. With a maximum of 10, four CJK
        // characters pass the filter (4 chars) but take 12 UTF-8 bytes, so checkName rejects them
        // as too long.
        puck.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getArguments().getInt(KEY_NAME_MAX_LENGTH))});

        // The builder title shows the device name, while the title view inside the layout shows
        // KEY_TITLE.
        builder.setTitle(getArguments().getString(KEY_DEVICE_NAME))
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog result = builder.create();
        result.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // A listener set on the button itself bypasses AlertDialog's automatic dismissal,
                // so a failed check leaves the dialog open with the error shown.
                result.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(checkName()) {
                                    hideKeyboard();
                                    if (mCallback != null) {
                                        mCallback.onRename(getName());
                                    } else {
                                        Fragment fragment = getTargetFragment();
                                        if (fragment != null) {
                                            Intent intent = new Intent();
                                            intent.putExtra(INDEX, getArguments().getInt(INDEX));
                                            intent.putExtra(KEY_NAME, getName());
                                            // The target's onActivityResult is called directly
                                            // with RESULT_OK and the index and name extras.
                                            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                        }
                                    }
                                }
                            }
                        });

                result.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideKeyboard();
                                if (mCallback != null) {
                                    mCallback.onCancel();
                                } else {
                                    Fragment fragment = getTargetFragment();
                                    if (fragment != null) {
                                        // A cancel carries no data Intent.
                                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                                    }
                                }
                            }
                        });
            }
        });
        return result;
    }

    private String getName() {
        return getTextOfEditText(R.id.name);
    }

    private String getTextOfEditText(int id) {
        // This reads through getDialog(), so it only works while the dialog exists, as it does
        // inside the button handlers.
        EditText editText = (EditText) getDialog().findViewById(id);
        return editText.getText().toString();
    }

    //检测用户输入的新名字长度限制(按UTF-8编码字节数，无论中英文都按存储长度而不是汉字个数来判断)
    private boolean checkName() {
        String name = getName();
        EditText editText = (EditText) getDialog().findViewById(R.id.name);
        // getBytes uses the default charset. With a minimum of 4, "ab中" is 2 + 3 = 5 bytes and
        // passes, while "abc" is 3 bytes and fails.
        if (name.getBytes().length < getArguments().getInt(KEY_NAME_MIN_LENGTH)) {
            showError(editText, R.string.name_too_short);
            return false;
        }

        if (name.getBytes().length > getArguments().getInt(KEY_NAME_MAX_LENGTH)) {
            showError(editText, R.string.name_too_long);
            return false;
        }

        return true;
    }

    private void showError(EditText editText, int messageId) {
        // Focus moves to the field first so the error popup appears next to it.
        editText.requestFocus();
        editText.setError(getActivity().getText(messageId));
    }
}
