package com.brivalor.widget.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;

/**
 * Base StationPlayer button.
 */
abstract class StationPlayerImageButton extends TdImageButton {

    // The state of the service will be synchronized in the onAttachedToWindow()
    // method because the a XML configuration change (ex: orientation change)
    // will destroy all the views while the service is still running in background.

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Only STATE_CHANGED is registered, so any other action reaching this receiver is treated
        // as an unhandled value.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String intentAction = intent.getAction();

            if (intentAction.equals("com.brivalor.media.StationPlayerService.action.STATE_CHANGED")) {
                // A missing state extra yields null, which syncState treats as the default state.
                MediaPlayerState state = (MediaPlayerState) bundle.getSerializable("com.brivalor.media.extra.mediaplayerstate");
                syncState(state);

            } else {
                // Unhandled broadcast
                Assert.failUnhandledValue("StationPlayerImageButton", intentAction);
            }
        }
    };

    public StationPlayerImageButton(Context context) {
        this(context, null);
    }

    public StationPlayerImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public StationPlayerImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // syncState is overridable and runs here before subclass constructors have set their
        // fields. Overrides must tolerate those fields still being unset.
        syncState(null); // Default state used in edit mode (Layout Editor)
    }

    /**
     * Returns true when the button should be enabled; false otherwise.
     * @param state The state of the StationPlayerService.
     * @return Returns true when the button should be enabled; false otherwise.
     */
    public abstract boolean isEnabledAtState(MediaPlayerState state);

    /**
     * A null state means the service state is not known yet.
     */
    protected void syncState(MediaPlayerState state) {
        boolean enabled = isEnabledAtState(state);
        setEnabled(enabled);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The service is not queried in the Layout Editor (Designer preview).
        if (isInEditMode()) {
            return;
        }

        // Query the actual state of the service
        ResultReceiverWrapper receiverWrapper = new ResultReceiverWrapper(new Handler());
        // The listener is cleared on the first result, so a late or repeated result cannot sync
        // again.
        receiverWrapper.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            public void onReceiveResult(ResultReceiverWrapper sender, int resultCode, Bundle resultData) {
                sender.setListener(null);
                MediaPlayerState serviceState = (MediaPlayerState) resultData.getSerializable("com.brivalor.media.extra.mediaplayerstate");
                syncState(serviceState);
            }
        });
        // The current state is queried and broadcasts are registered on every attach, and
        // unregistered on detach. A recreated view therefore resynchronizes with a service that
        // kept running.
        StationPlayerService.sync(getContext(), receiverWrapper);

        // Start listening for service state changes
        registerReceivers();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stop listening for service state changes
        unregisterReceivers();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivalor.media.StationPlayerService.action.STATE_CHANGED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
    }
}
