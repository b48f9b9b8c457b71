/*
 * Base fragment that logs every lifecycle callback under getLogTag() before handing it to
 * Fragment. It gives subclasses two helpers: one hides the soft keyboard for the activity's
 * focused view, and one uses reflection to make a PopupMenu show its item icons.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.zalrirel.android.util.LogExt;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class AbstractFragment extends Fragment {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        // Returns null without calling super, so a subclass must override this to show any UI;
        // with a null view the fragment has no view.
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
    public void onSaveInstanceState(Bundle outState) {
        LogExt.d(getTag(), "onSaveInstanceState(" + outState + ")");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onViewStateRestored(" + savedInstanceState + ")");
        super.onViewStateRestored(savedInstanceState);
    }

    protected void hideKeyboard() {
        LogExt.d(getLogTag(), "hideKeyboard()");

        final Activity activity = getActivity();
        // Returns quietly when the fragment is detached or no view has focus, so it can be called
        // at any point in the lifecycle.
        if (activity == null) {
            return;
        }

        final View view = activity.getCurrentFocus();
        if (view == null) {
            return;
        }

        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // Reflectively enables icons on the popup menu's internal helper
    protected void forceShowIcon(PopupMenu popupMenu) {
        LogExt.d(getLogTag(), "forceShowIcon(" + popupMenu + ")");
        // Reads the private mPopup field, looks up the helper's public setForceShowIcon(boolean),
        // and calls it with true.
        try {
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(popupMenu);
            // Loads the class by the helper object's runtime name, which gives the same class as
            // menuPopupHelper.getClass().
            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                    .getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            // Any failure, such as a missing field or method, is logged as a warning, and the menu
            // then shows without icons.
            LogExt.w(getTag(), e.getMessage(), e);
        }
    }

    /**
     * Supplies the tag for lifecycle logs. onAttach uses it, so it must not rely on state set in
     * onCreate.
     */
    protected abstract String getLogTag();
}
