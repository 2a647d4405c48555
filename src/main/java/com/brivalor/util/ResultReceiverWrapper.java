package com.brivalor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Forwards results to a replaceable listener, so no subclass is needed per receiver. Results that
 * arrive while no listener is set are dropped.
 */
public class ResultReceiverWrapper extends ResultReceiver
{
    public interface OnReceiveResultListener
    {
        /**
         * @param resultCode  Arbitrary result code to distinguish between different state.
         * @param resultData  Any additional data provided by the sender
         */
        void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData);
    }

    /**
     * Receiver to handle incoming result data.
     */
    private OnReceiveResultListener mOnReceiveResultListener;


    /**
     * Create a new ResultReceiver to receive results.
     *
     * @param handler Custom handler.
     */
    public ResultReceiverWrapper(Handler handler)
    {
        // With a non-null handler, results are delivered on that handler's thread; with null, on
        // the sending thread.
        super(handler);
    }


    public void setListener(OnReceiveResultListener listener)
    {
        mOnReceiveResultListener = listener;
    }


    /**
     * Called when a result is sent.
     *
     * @param resultCode  Arbitrary result code to distinguish between different state.
     * @param resultData  Any additional data provided by the sender
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        if (mOnReceiveResultListener != null)
            mOnReceiveResultListener.onReceiveResult(this, resultCode, resultData);
    }
}
