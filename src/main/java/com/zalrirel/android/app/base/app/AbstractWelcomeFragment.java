/*
 * Shows a full-screen welcome layout for a subclass-defined delay and then notifies the hosting
 * activity. onStart switches the window to full screen and posts a delayed message; when that
 * message arrives, the handler calls onWelcomeTimeout on the activity. onStop restores the normal
 * window and cancels the pending message, so leaving early suppresses the callback, and the next
 * start begins the full delay again.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class AbstractWelcomeFragment extends AbstractFragment {

    // message
    private static final int MSG_QUIT = 0;
    private Handler mHandler;

    public interface WelcomeTimeoutListener {
        public void onWelcomeTimeout();
    }

    /**
     * Static, and holds the listener explicitly instead of an implicit reference to the fragment.
     */
    private static class TimeoutHandler extends Handler {
        private WelcomeTimeoutListener mListener;

        TimeoutHandler(WelcomeTimeoutListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUIT:
                    mListener.onWelcomeTimeout();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the host activity does not implement
        // WelcomeTimeoutListener.
        mHandler = new TimeoutHandler((WelcomeTimeoutListener) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        mHandler.sendEmptyMessageDelayed(MSG_QUIT, getQuitDelayMillis());
        requestFullScreen();
    }

    private void requestFullScreen() {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected abstract long getQuitDelayMillis();

    @Override
    public void onStop() {
        super.onStop();
        requestNotFullScreen();
        mHandler.removeMessages(MSG_QUIT);
    }

    private void requestNotFullScreen() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // After FLAG_FULLSCREEN is cleared, FLAG_FORCE_NOT_FULLSCREEN is added so the window
        // explicitly leaves full-screen mode.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
}
