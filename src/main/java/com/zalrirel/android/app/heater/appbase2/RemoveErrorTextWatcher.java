/*
 * Lets a form field drop its error hint the moment the user edits it; only onTextChanged acts.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the error shown on the given field as soon as the watched text changes.
 */
class RemoveErrorTextWatcher implements TextWatcher {

    private final EditText mTarget;

    RemoveErrorTextWatcher(EditText target) {
        mTarget = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, including a programmatic setText. Passing null removes both the
        // error text and its icon.
        mTarget.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
