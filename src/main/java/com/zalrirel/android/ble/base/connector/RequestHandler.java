/*
 * Raised callbacks get an id, later a go-ahead, and end by passing that id to finishRequest.
 */
package com.zalrirel.android.ble.base.connector;

public interface RequestHandler {

    interface Callback {

        void onRequestIdGenerated(long requestId);

        void onRequestAllowed();
    }

    void raiseRequest(Callback callback);
    void finishRequest(long requestId);
}
