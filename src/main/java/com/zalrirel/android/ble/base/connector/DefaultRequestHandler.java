/*
 * Lets one raised request run at a time, in the order raised. raiseRequest and finishRequest only
 * post messages, so the map, the id counter and the current request change only on the handler's
 * looper thread. Each callback gets its id through onRequestIdGenerated, waits for
 * onRequestAllowed, and must pass that id to finishRequest when done; until then every later
 * request stays queued.
 */
package com.zalrirel.android.ble.base.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.util.LogExt;

import java.util.LinkedHashMap;

public class DefaultRequestHandler extends Handler implements RequestHandler {

    private static final String TAG="DefaultRequestHandler";

    private static final int MSG_RAISE_REQUEST=0;
    private static final int MSG_FINISH_REQUEST=1;

    /**
     * Insertion order keeps pending requests first in, first out; the running request stays in the
     * map until it is finished.
     */
    private LinkedHashMap<Long,RequestHandler.Callback> mRequestMap=new LinkedHashMap<>();
    private long mNextRequestId=0;
    /**
     * The request currently allowed to run, or null when none is.
     */
    private RequestHandler.Callback mRequest;

    public DefaultRequestHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void raiseRequest(RequestHandler.Callback callback) {
        sendMessage(obtainMessage(MSG_RAISE_REQUEST,callback));
    }

    @Override
    public void finishRequest(long requestId) {
        sendMessage(obtainMessage(MSG_FINISH_REQUEST,requestId));
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
        case MSG_RAISE_REQUEST:
        {
            long requestId=mNextRequestId++;
            RequestHandler.Callback callback=(RequestHandler.Callback)msg.obj;
            mRequestMap.put(requestId,callback);
            // The id reaches the callback before checkRequest can allow it, so even a request
            // allowed at once already knows which id to finish.
            callback.onRequestIdGenerated(requestId);
            checkRequest();
            break;
        }
        case MSG_FINISH_REQUEST:
        {
            long requestId=(Long)msg.obj;
            RequestHandler.Callback callback=mRequestMap.remove(requestId);
            // Finishing a queued request that never ran just drops it, and unknown or repeated ids
            // do nothing; only finishing the current one lets the next start.
            if(callback==null||callback!=mRequest)
                break;
            mRequest=null;
            checkRequest();
            break;
        }
        }
    }

    private void checkRequest() {
        LogExt.d(TAG,"checkRequest()");
        if(mRequest==null) {
            // Takes the oldest entry. Example: if ids 1 and 2 are raised while 0 runs, finishing 0
            // allows 1.
            mRequest=mRequestMap.size()>0?mRequestMap.values().iterator().next():null;
            if(mRequest!=null) {
                LogExt.d(TAG,"allow next request");
                mRequest.onRequestAllowed();
            }
        } else {
            LogExt.d(TAG,"there's a request on hold");
        }
    }
}
