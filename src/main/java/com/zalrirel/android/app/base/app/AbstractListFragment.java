/*
 * List fragment base that logs each lifecycle callback under getLogTag() before delegating to
 * ListFragment. Unlike the other base fragments, it keeps the default view, so subclasses get
 * ListFragment's standard list layout unless they override onCreateView.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.zalrirel.android.util.LogExt;

public abstract class AbstractListFragment extends ListFragment {
    @Override
    public void onAttach(Activity activity) {
        // Puts this fragment's toString in the attach log, so separate instances of the same class
        // can be told apart.
        LogExt.d(getLogTag(), this + ".onAttach(" + activity + ")");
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
        // Delegates to super, which builds the list container that setListAdapter and getListView
        // rely on.
        return super.onCreateView(inflater, container, savedInstanceState);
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
        // Logs only the call, not the contents of the bundle.
        LogExt.d(getLogTag(), "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        LogExt.d(getLogTag(), "onViewStateRestored(" + savedInstanceState + ")");
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Tag for all lifecycle logs. It is first used in onAttach, before onCreate has run.
     */
    protected abstract String getLogTag();
}
