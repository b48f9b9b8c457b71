/*
 * Holds one current State and passes each message from its handler's looper to it. Subclasses
 * switch states through setState and supply a log tag.
 */
package com.zalrirel.android.util.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the current State on one looper: messages posted to mHandler reach handleMessage, which
 * hands them to the current state. Transitions are synchronous: the old state leaves, then the new
 * state enters as the last step.
 */
public abstract class StateMachine {

    protected Handler mHandler;
    /**
     * Volatile, so a state set on one thread is seen by the handler thread that reads it.
     */
    protected volatile State mCurrentState;

    /** Leaves the handler and the state empty, for wrappers that never run states of their own. */
    protected StateMachine() {
    }

    protected StateMachine(Looper looper) {
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                StateMachine.this.handleMessage(msg);
            }
        };
    }

    protected void setState(State state) {
        final State old = mCurrentState;
        // The old state runs leave while it is still the current state, before the field changes.
        if (old != null) old.leave();
        mCurrentState = state;
        // The new state must not be null, because enter is called on it unconditionally.
        state.enter();
    }

    public void handleMessage(Message msg) {
        // The field is read once into a local, so a setState on another thread cannot make it null
        // between the check and the call. With no state, the message is dropped.
        final State state = mCurrentState;
        if (state != null) state.handleMessage(msg);
    }

    protected abstract String getTag();

    protected boolean needLog() {
        return true;
    }

}
