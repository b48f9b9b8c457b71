/*
 * Base dialog fragment that logs each lifecycle, dialog and state callback under the subclass's
 * getLogTag() and then defers to DialogFragment. It also hides the soft keyboard for whichever
 * view has focus inside the dialog. Subclasses supply the content by overriding onCreateView,
 * because the base returns no view.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

import com.zalrirel.android.util.LogExt;

public abstract class AbstractDialogFragment extends DialogFragment {
    @Override
    public void onAttach(Activity activity) {
        LogExt.d(getLogTag(), "onAttach(" + activity + ")");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onCreateDialog(" + savedInstanceState + ")");
        // Keeps the default dialog unchanged; this override only adds the log line.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        // Returns null without calling super, so a subclass that does not override this gets a
        // dialog with no content view.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onActivityCreated(" + savedInstanceState + ")");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        LogExt.d(getLogTag(), "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        LogExt.d(getLogTag(), "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogExt.d(getLogTag(), "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        LogExt.d(getLogTag(), "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogExt.d(getLogTag(), "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogExt.d(getLogTag(), "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogExt.d(getLogTag(), "onDetach()");
        super.onDetach();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        LogExt.d(getLogTag(), "onCancel(" + dialog + ")");
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LogExt.d(getLogTag(), "onDismiss(" + dialog + ")");
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogExt.d(getTag(), "onSaveInstanceState(" + outState + ")");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onViewStateRestored(" + savedInstanceState + ")");
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Works from the dialog's window rather than the activity's, because a dialog has its own
     * window and focus. Returns without doing anything if no dialog exists yet or nothing in it
     * has focus.
     */
    protected void hideKeyboard() {
        LogExt.d(getLogTag(), "hideKeyboard()");

        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final View view = dialog.getCurrentFocus();
        if (view == null) {
            return;
        }

        // Must be called while the fragment is attached, since the activity supplies the input
        // method service.
        final Activity activity = getActivity();
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Tag for all lifecycle logs here. It is first called from onAttach, so it must work before
     * onCreate has run.
     */
    protected abstract String getLogTag();
}
