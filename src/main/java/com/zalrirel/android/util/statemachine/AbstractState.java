/*
 * Gives all three State callbacks empty bodies, so a state overrides only the ones it needs.
 */
package com.zalrirel.android.util.statemachine;

import android.os.Message;

public abstract class AbstractState implements State {

    @Override
    public void enter() {
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public void leave() {
    }

}
