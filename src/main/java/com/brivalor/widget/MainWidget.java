package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.data.StationBundle;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

/**
 * The Main Widget is the Widget used in the Player's activity (There's
 * only one instance of this fragment in the activity).
 * 
 * It is responsible for loading the Station's Skin, changing Station, playing the Stream, 
 * loading and selecting "Content Widget" (Now Playing, News, Podcasts, ...).
 */
public abstract class MainWidget extends Widget implements StationManager.OnStationSelectedListener {
    private StationManager mStationManager;
    private WidgetManager mWidgetManager;

    // Lifecycle
    //----------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The managers are created here rather than in onCreate because they need the activity as
        // their context.
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();

        // Both managers get the saved state, so after a recreation they restore their own
        // selection and widget list.
        mWidgetManager = new WidgetManager(context, savedInstanceState);

        mStationManager = new StationManager(context, savedInstanceState);
        // The listener is registered before loadFirstStation, so the first selection callback
        // reaches this widget.
        mStationManager.addOnStationSelectedListener(this);

        // Only a fresh start seeds the station list and loads a first station. After a recreation
        // the StationManager already holds its restored state.
        if (savedInstanceState == null) {
            TritonApp tritonApp = (TritonApp) context.getApplicationContext();
            mStationManager.setDefaultStation(tritonApp.getDefaultStation());
            mStationManager.setStationList(tritonApp.getStationList());

            // Load the station asynchronously
            String firstStationId = null;
            Bundle mainWidgetArgs = getArguments();
            if (mainWidgetArgs != null) {
                // The "FirstStationId" argument is optional. When it is absent, loadFirstStation
                // receives null.
                firstStationId = mainWidgetArgs.getString("FirstStationId");
            }

            mStationManager.loadFirstStation(firstStationId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The selected station is saved on every pause, not only when the fragment is destroyed.
        mStationManager.saveSelectedStation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mStationManager.onSaveInstanceState(outState);
        mWidgetManager.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // The null checks are needed because onDestroy can run without onActivityCreated ever
        // having created the managers.
        if (mStationManager != null) {
            // The listener is removed before release, so a released manager does not call back
            // into this widget.
            mStationManager.removeOnStationSelectedListener(this);
            mStationManager.release();
        }
        if (mWidgetManager != null) {
            mWidgetManager.release();
        }

        super.onDestroy();
    }

    // Widget
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_main_label;
    }

    // OnStationSelectedListener
    //----------------------------------------------------------------------------------------------
    /**
     * Callback of the custom StationManager, called when the station is selected.
     * This is used to keep track of all component related to the Station's change ...
     * Allowed the action relative to Widget : Play, Set Widget List, Set Widget
     * @param stationManager StationSelectedListener
     * @param station Station bundle
     * @param stationChanged Whether the selected station has changed
     */
    @Override
    public void onStationSelected(StationManager stationManager, Bundle station, boolean stationChanged) {
        // Reselecting the same station only returns to the default widget. The skin, playback and
        // widget list stay as they are.
        if (!stationChanged) {
            loadDefaultWidget();
        } else {
            // Update the application skin
            TritonApp tritonApp = (TritonApp) getActivity().getApplicationContext();
            tritonApp.setStationSkin(station);

            // Play
            StationPlayerService.play(getActivity(), station);

            // Seek for the list of widget to set
            ArrayList<Bundle> widgetList = new ArrayList<Bundle>();
            // Application widgets come first, followed by the station's own widgets. Either list
            // may be missing and is then skipped.
            ArrayList<Bundle> appWidgetList = getTritonApp().getAppBundle().getParcelableArrayList("WidgetBundleArrayList");
            if (appWidgetList != null) {
                widgetList.addAll(appWidgetList);
            }

            ArrayList<Bundle> stationWidgetList = station.getParcelableArrayList("WidgetBundleArrayList");
            if (stationWidgetList != null) {
                widgetList.addAll(stationWidgetList);
            }
            // The widget list must be set before loadDefaultWidget, because the default widget is
            // looked up by class name in this list.
            mWidgetManager.setWidgetArgsList(widgetList);

            // Set the default Widget
            loadDefaultWidget();
        }
    }

    /**
     * Load the default sub widget in a screen
     */
    private void loadDefaultWidget() {
        // A station whose "Id" is null or empty is treated as the default station.
        String stationId = getStation().getString("Id");
        boolean isDefaultStation = StringUtil.isNullOrEmpty(stationId);

        String widgetClassName = getFirstWidgetClass(isDefaultStation).getName();
        mWidgetManager.selectWidgetByClassName(widgetClassName);
    }

    // Getters
    //----------------------------------------------------------------------------------------------
    @Override
    public StationManager getStationManager() {
        return mStationManager;
    }

    @Override
    public Bundle getStation() {
        // This returns null before onActivityCreated has created the StationManager.
        return (mStationManager == null ? null : mStationManager.getSelectedStation());
    }

    @Override
    public WidgetManager getWidgetManager() {
        return mWidgetManager;
    }

    // Events
    //----------------------------------------------------------------------------------------------
    /**
     * @param mainWidgetArgs Main widget args
     */
    protected void onNewIntent(Bundle mainWidgetArgs) {
        // getBoolean returns false when "AutoPlay" is absent.
        boolean autoPlay = mainWidgetArgs.getBoolean("AutoPlay");
        String nextStationId = mainWidgetArgs.getString("FirstStationId");
        Bundle nextStation = mStationManager.getStationFromStationId(nextStationId);

        // An unknown or missing id makes the lookup return null, which keeps the current station.
        boolean stationHasChanged = (nextStation != null && !StationBundle.equals(nextStation, getStation()));
        if (stationHasChanged) {
            mStationManager.selectStation(nextStation);
        } else {
            if (autoPlay) {
                // AutoPlay only takes effect when the station is unchanged. A new station goes
                // through selectStation instead.
                StationPlayerService.play(getActivity());
            }
        }
    }

    // Abstract
    //----------------------------------------------------------------------------------------------
    /**
     * @param isDefaultStation is the station the None Station?
     * @return Widget Class
     */
    protected abstract Class<? extends Widget> getFirstWidgetClass(boolean isDefaultStation);
}
