/*
 * Fragment base that reads a container view id from its arguments in onCreate, for subclasses to
 * use.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

public abstract class AbstractFeedbackRelatedFragment extends AbstractFragment {
    public static final String KEY_CONTAINER_ID = "key.container.id";

    protected int mContainerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments must be set before onCreate runs; if the key is missing, the id is 0.
        mContainerId = arguments.getInt(KEY_CONTAINER_ID);
    }
}
