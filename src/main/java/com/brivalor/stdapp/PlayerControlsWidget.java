/*
 * Adds this app's handling to the library player controls: it links the menu button to the root
 * MainWidget's menu in both directions, and it turns station player error broadcasts into a toast.
 * The listener and the receiver are registered in onActivityCreated and removed in onDestroyView,
 * which also clears both fields so that later button callbacks do nothing.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brivalor.media.MediaPlayerError;
import com.brivalor.media.MediaPlayerState;
import com.brivalor.util.Assert;
import com.brivalor.util.IntentUtil;
import com.brivalor.util.StringUtil;

public class PlayerControlsWidget extends com.brivalor.widget.PlayerControlsWidget implements MainWidget.OnMenuVisibilityChangedListener
{
    private MainWidget mMainWidget;
    private BroadcastReceiver mStationPlayerBroadcastReceiver;


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the root widget to be a MainWidget; anything else throws
        // ClassCastException here.
        mMainWidget = (MainWidget) getRootWidget();
        mMainWidget.addOnMenuVisibilityChangedListener(this);

        // Catch station player events
        registerStationPlayerStateChange();
    }


    @Override
    public void onDestroyView()
    {
        // Unregister BroadcastReceiver
        if (mStationPlayerBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationPlayerBroadcastReceiver);
            mStationPlayerBroadcastReceiver = null;
        }

        // Unregister from main widget events
        if (mMainWidget != null) {
            mMainWidget.removeOnMenuVisibilityChangedListener(this);
            mMainWidget = null;
        }

        // Cleanup runs before the parent tears down its view.
        super.onDestroyView();
    }


    @Override
    protected int getDefaultLayoutId()
    {
        return R.layout.stdapp_playercontrols;
    }


    @Override
    protected void onMenuButtonClick(View view)
    {
        // The field is null after onDestroyView, so a late click is ignored.
        if (mMainWidget != null) {
            mMainWidget.toggleMenuVisibility();
        }
    }


    @Override
    protected void onMenuButtonCheckedChanged(View buttonView, boolean isChecked)
    {
        if (mMainWidget != null) {
            mMainWidget.setMenuVisible(isChecked);
        }
    }


    @Override
    public void onMenuVisibilityChanged(boolean isVisible)
    {
        // Keeps the button's checked state in step with menu changes made elsewhere, such as
        // through toggleMenuVisibility.
        setMenuButtonChecked(isVisible);
    }


    private void registerStationPlayerStateChange()
    {
        // The receiver reads the player state from the extras and, on ERROR, the error object,
        // then fills the localized message's placeholder with it.
        mStationPlayerBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                // Any action other than the one added to the filter below is reported through
                // Assert.failUnhandledValue.
                if (action.equals("com.brivalor.media.StationPlayerService.action.STATE_CHANGED")) {
                    final Bundle params = intent.getExtras();
                    final MediaPlayerState mediaPlayerState = (MediaPlayerState) params.getSerializable("com.brivalor.media.extra.mediaplayerstate");

                    if (mediaPlayerState == MediaPlayerState.ERROR) {
                        final MediaPlayerError error = (MediaPlayerError) params.getSerializable("com.brivalor.media.extra.mediaplayererror");

                        // An ERROR state without an error extra is reported through Assert and
                        // shows no toast.
                        if (error == null)
                            Assert.fail(getTag(), "Received StationPlayerError without an error set.");
                        else {
                            String errorMessage = getResources().getString(R.string.stdApp_playerControls_playerError);

                            // An empty or missing message string suppresses the toast.
                            if (!StringUtil.isNullOrEmpty(errorMessage)) {
                                // Every [REASON] occurrence is replaced by the error's text for
                                // this context.
                                errorMessage = errorMessage.replace("[REASON]", error.toString(context));
                                IntentUtil.launchShortToast(context, errorMessage);
                            }
                        }
                    }
                }
                else {
                    Assert.failUnhandledValue(getTag(), action);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.STATE_CHANGED");

        // Registered with the local broadcast manager, so only broadcasts sent through it inside
        // this app arrive; onDestroyView undoes this.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationPlayerBroadcastReceiver, intentFilter);
    }
}
