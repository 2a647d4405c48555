package com.brivalor.widget.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.data.vast.CompanionAdBundle;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;

import java.util.ArrayList;

/**
 * Loads the Banner (320x50) HTML resource defined by cue point ads, kept in sync with StationPlayerService.
 */
class BannerWebViewSync extends BannerWebView {

    private BroadcastReceiver mStationPlayerReceiver;


    /**
     * Constructor
     */
    public BannerWebViewSync(Context context) {
        super(context);

        // Ask StationPlayerService to send the current cue point ad
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());

        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                // The listener is cleared on the first reply, so only one sync result is handled
                // and any later reply is ignored.
                resultReceiverWrapper.setListener(null);

                // This reads the current ad under the same extra key as the broadcasts, so both
                // sources go through onCuePointAdReceived.
                Bundle adBundle = resultData.getBundle("com.brivalor.media.extra.adbundle");
                onCuePointAdReceived(adBundle);
            }
        });

        // Broadcasts arrive only when an ad is received or updated after registration, so this
        // sync request fetches the ad that is already current.
        StationPlayerService.sync(context, resultReceiver);

        // Listener waiting for CUE_POINT_AD_RECEIVED and CUE_POINT_AD_UPDATED
        mStationPlayerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();

                switch (action) {
                    case "com.brivalor.media.StationPlayerService.action.CUE_POINT_AD_RECEIVED":
                    case "com.brivalor.media.StationPlayerService.action.CUE_POINT_AD_UPDATED":
                        Bundle adBundle = extras.getBundle("com.brivalor.media.extra.adbundle");
                        onCuePointAdReceived(adBundle);
                        break;

                    default:
                        // The filter below admits only the two handled actions, so this branch is
                        // reached only if the filter and the cases drift apart.
                        Assert.failUnhandledValue(TAG, action);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_AD_RECEIVED");
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_AD_UPDATED");

        LocalBroadcastManager.getInstance(context).registerReceiver(mStationPlayerReceiver, intentFilter);
    }


    @Override
    public void destroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mStationPlayerReceiver);
        super.destroy();
    }


    @Override
    public void loadStationAd(Bundle station) {
        // Ads are received asynchronously by StationPlayerService
    }


    public void onCuePointAdReceived(Bundle adBundle) {
        loadAd(getWebViewAdUri(adBundle));
    }


    @Override
    public void refresh() {
        // Does nothing (Ads are received async. by StationPlayerService)
    }


    /**
     * Returns the first IFRAME companion sized 320x50, with a transparent background. Failing
     * that, it returns the last IFRAME sized 300x50, with a white background. It returns null for
     * a null bundle, a missing or empty list, or no matching size, and loadAd then receives null.
     */
    private Uri getWebViewAdUri(Bundle adBundle) {
        Uri webViewUri = null;

        if (null != adBundle) {
            ArrayList<Bundle> companionAdArrayList = adBundle.getParcelableArrayList("CompanionAdBundleArrayList");

            if (null != companionAdArrayList && !companionAdArrayList.isEmpty()) {
                for (Bundle companionAd : companionAdArrayList) {
                    // Select the first embedded HTML resource supported
                    CompanionAdBundle.CompanionAdType companionAdType = (CompanionAdBundle.CompanionAdType) companionAd.getSerializable("CompanionAdType");
                    if (CompanionAdBundle.CompanionAdType.IFRAME == companionAdType) {
                        int companionAdWidth = companionAd.getInt("DensityWidth");
                        int companionAdHeight = companionAd.getInt("DensityHeight");

                        if (320 == companionAdWidth && 50 == companionAdHeight) {
                            setBackgroundColor(Color.TRANSPARENT);
                            return companionAd.getParcelable("Uri"); // Load only the first one supported
                        }
                        else if(300 == companionAdWidth && 50 == companionAdHeight) {
                            webViewUri = companionAd.getParcelable("Uri");
                        }
                    }
                }

                // This is reached only when no 320x50 entry was found, so the white background
                // applies only to the 300x50 fallback.
                if (null != webViewUri) {
                    setBackgroundColor(Color.WHITE);
                }
            }
        }

        return webViewUri;
    }
}
