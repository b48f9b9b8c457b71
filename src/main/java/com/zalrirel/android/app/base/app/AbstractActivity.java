/*
 * Base activity that logs every lifecycle and state-saving callback under the subclass's getTag()
 * and then passes it to AppCompatActivity. It also lets one registered KeyEventListener see
 * key-down events before the default key handling does.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrirel.android.util.LogExt;

public abstract class AbstractActivity extends AppCompatActivity {
    /**
     * Returning true from onKeyDown marks the event as consumed, and the activity's default key
     * handling is then skipped.
     */
    public interface KeyEventListener {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every override here logs before calling super, so the log line appears before any
        // framework work for that callback.
        LogExt.d(getTag(), "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        LogExt.d(getTag(), "onStart()");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogExt.d(getTag(), "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LogExt.d(getTag(), "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogExt.d(getTag(), "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogExt.d(getTag(), "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogExt.d(getTag(), "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogExt.d(getTag(), "onSaveInstanceState(" + outState + ")");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogExt.d(getTag(), "onRestoreInstanceState(" + savedInstanceState + ")");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the log tag for every lifecycle message. It is called at the start of onCreate,
     * before any subclass setup in onCreate, so it must not depend on that setup.
     */
    protected abstract String getTag();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no listener, or a listener that returns false, the event falls through to
        // super.onKeyDown unchanged.
        if (mKeyEventListener != null) {
            if (mKeyEventListener.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds only one listener. Setting a new one replaces the old one, and passing null turns
     * interception off.
     */
    private KeyEventListener mKeyEventListener;

    public void setKeyEventListener(KeyEventListener keyEventListener) {
        mKeyEventListener = keyEventListener;
    }

}
