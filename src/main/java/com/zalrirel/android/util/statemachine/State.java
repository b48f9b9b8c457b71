/*
 * The calls a state machine makes on a state: on entry, for each message, and on exit.
 */
package com.zalrirel.android.util.statemachine;

import android.os.Message;

public interface State {

    void enter();

    void handleMessage(Message msg);

    void leave();

}
