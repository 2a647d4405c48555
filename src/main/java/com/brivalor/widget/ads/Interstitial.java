package com.brivalor.widget.ads;

import android.app.Activity;
import android.os.Bundle;

abstract class Interstitial {

    /**
     * Every interstitial logs under AdInterstitialWidget's name, not its own class name.
     */
    static final String TAG = AdInterstitialWidget.class.getSimpleName();
    /**
     * Layout resource id. It stays 0 until setLayout is called.
     */
    private int mLayout;

    protected Activity mActivity;


    Interstitial(Activity activity) {
        mActivity = activity;
    }


    /**
     * After destroy, mActivity is null. Subclasses must not touch it, and they call
     * super.destroy() last.
     */
    public void destroy() {
        mActivity = null;
    }


    /**
     * Listener invoked when the station changes.
     *
     * @param station Bundle describing the new station
     */
    abstract void onStationChanged(Bundle station);


    /**
     * Listener invoked when the StationPlayerService starts the connection process.
     */
    abstract void onStationPlayerConnecting();


    public void setLayout(int layout) {
        mLayout = layout;
    }


    public int getLayout() {
        return mLayout;
    }
}
