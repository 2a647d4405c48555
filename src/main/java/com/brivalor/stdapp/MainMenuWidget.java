/*
 * Builds the main menu screen: a list of station and app widgets, station links and a station name
 * header, plus a station header with a favorite button, alarm and sleep toggles and a shortcut to
 * the alarm settings. Each list row is a Bundle tagged with an integer "MainMenuViewType" (0 app
 * widget, 1 section, 2 station widget, 3 link), and that key alone decides the row's layout,
 * whether it is enabled and what a click does. Every lifecycle override fans out to one helper per
 * section in a fixed order: onCreateView finds views and sets click listeners, onActivityCreated
 * registers broadcast receivers and manager listeners, and onDestroyView removes them again. Alarm
 * and sleep state is kept in cached extras bundles that are restored from saved state, refreshed
 * once from their services through a result receiver, kept current by local broadcasts and saved
 * again in onSaveInstanceState.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.brivalor.data.StationBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.AlarmService;
import com.brivalor.widget.BundleListWidget;
import com.brivalor.widget.SleepService;
import com.brivalor.widget.StationManager;
import com.brivalor.widget.Widget;
import com.brivalor.widget.WidgetManager;
import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.view.OnCheckedChangeListener;
import com.brivalor.widget.view.TdCompoundImageButton;
import com.brivalor.widget.viewholder.LinkViewHolder;
import com.brivalor.widget.viewholder.ListSectionViewHolder;
import com.brivalor.widget.viewholder.StationViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;
import com.brivalor.widget.viewholder.WidgetViewHolder;

import java.util.ArrayList;

public class MainMenuWidget extends BundleListWidget
        implements StationManager.OnStationSelectedListener,
                   StationManager.OnStationUpdatedListener, WidgetManager.OnWidgetListChangedListener,
                   WidgetManager.OnWidgetSelectedListener {
    /**
     * Shown only while the current station has a non-empty "Id"; found in
     * onCreateViewAlarmSettings and cleared in onDestroyViewAlarmSettings.
     */
    private View mActionBar;
    private BroadcastReceiver mAlarmBroadcastReceiver;
    private TdCompoundImageButton mAlarmEnabledButton;
    /**
     * Last known alarm state, from saved state, the AlarmService sync result or an ALARM_UPDATED
     * broadcast; null reads as disabled.
     */
    private Bundle mAlarmExtras;
    private View mAlarmSettingsButton;
    private View mAlarmSettingsContainer;
    private View mAlarmSettingsFrame;
    /**
     * Registered with LocalBroadcastManager in onActivityCreatedFavorite and unregistered and
     * nulled in onDestroyViewFavorite.
     */
    private BroadcastReceiver mFavoriteReceiver;
    private BroadcastReceiver mSleepBroadcastReceiver;
    private TdCompoundImageButton mSleepEnabledButton;
    /**
     * Last known sleep state, handed to SleepService.isSleepEnabled; it may be null before any
     * source has reported.
     */
    private Bundle mSleepExtras;
    /**
     * Created once and reused so the same instance can later be removed from the StationManager.
     */
    private StationManager.OnStationListChangedListener mStationListChangedListener;
    /**
     * Binds the station header in the root view; null before onCreateView and after onDestroyView,
     * so every callback checks it first.
     */
    private StationViewHolder mStationViewHolder;

    /**
     * Chooses each row's layout and view holder from the bundle's "MainMenuViewType" key instead
     * of a single item layout.
     */
    public class MainMenuAdapter extends BundleArrayAdapter {

        public MainMenuAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
            super(context, resource, bundleList);
        }


        @Override
        protected ViewHolder createItemViewHolder(View convertView) {
            Assert.fail(TAG); // Not used
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // A null bundle makes getMenuItemType return -1, which then falls into the default
            // branches below.
            Bundle itemBundle = getItem(position);
            return getMenuItemType(itemBundle);
        }

        /**
         * ListView expects every value from getItemViewType to lie between 0 and this count minus
         * one, so the four type values 0 to 3 must all fit.
         */
        @Override
        public int getViewTypeCount() {
            return 4; // App widget, section, station widget and link types
        }

        /**
         * Only section headers (type 1) are disabled, so ListView will not select or click them;
         * an unknown type asserts but still counts as enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean enabled;

            switch (getItemViewType(position)) {
                case 0:
                case 2:
                case 3:
                    // App widgets, station widgets and links
                    enabled = true;
                    break;

                case 1:
                    // Section header
                    enabled = false;
                    break;

                default:
                    enabled = true;
                    Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                    break;

            }
            return enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle dataBundle = getItem(position);

            View itemView = convertView;
            ViewHolder viewHolder;

            if (itemView == null) {
                switch (getItemViewType(position)) {
                    // For example, a bundle tagged 3 gets the station link layout and a
                    // LinkViewHolder, while types 0 and 2 share WidgetViewHolder with different
                    // layouts.
                    case 0:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_widget,
                                parent, false);
                        viewHolder = new WidgetViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    case 1:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_section,
                                parent, false);
                        viewHolder = new ListSectionViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    case 2:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_widget,
                                parent, false);
                        viewHolder = new WidgetViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    case 3:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_link,
                                parent, false);
                        viewHolder = new LinkViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    default:
                        Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                        // An unknown type returns without a holder or a view.
                        return null;
                }
                // The click listeners are set only once, when the holder is created, because a
                // recycled view keeps its holder and listeners.
                viewHolder.setOnImageOverlayClickListener(mOnItemImageOverlayClickListener);
                viewHolder.setOnSelectClickListener(mOnItemClickListener);
                viewHolder.setOnShareClickListener(mOnItemShareClickListener);
                itemView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) itemView.getTag();
            }

            // New and recycled rows alike are rebound to the current bundle here.
            viewHolder.update(dataBundle);
            return itemView;
        }
    }

    /** Select the active widget or open the link */
    @Override
    public void onListItemClick(AbsListView listView, View view, int idx, Bundle menuItemBundle) {
        // The type is read again from the clicked bundle, so the same key that chose the layout
        // also chooses the action.
        int itemType = getMenuItemType(menuItemBundle);
        switch (itemType) {
            case 0:
            case 2:
                // App or station widget
                setActiveWidget(menuItemBundle);
                break;

            case 1:
                // Section (not selectable)
                break;

            case 3:
                // Link
                Uri uri = menuItemBundle.getParcelable("Uri");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                startActivity(i);
                // After the link is opened, the list is rebuilt from the current station and app
                // bundles.
                updateMenuItems();
                break;

            default:
                Assert.failUnhandledValue(getTag(), itemType);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The favorite helper runs first and creates the station list listener; the main list
        // helper runs last, so the menu is built only after the alarm and sleep state has been
        // restored.
        super.onActivityCreated(savedInstanceState);

        onActivityCreatedFavorite(savedInstanceState);
        onActivityCreatedAlarm(savedInstanceState);
        onActivityCreatedSleep(savedInstanceState);
        onActivityCreatedAlarmSettings(savedInstanceState);
        onActivityCreatedMainList(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each helper below looks up its own views in this root view, so they must run after super
        // has returned it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        onCreateViewFavorite(view, savedInstanceState);
        onCreateViewAlarm(view, savedInstanceState);
        onCreateViewSleep(view, savedInstanceState);
        // This runs after the alarm and sleep helpers have found their toggles, and it sets
        // mActionBar before updateActionBarVisibility reads it.
        onCreateViewAlarmSettings(view, savedInstanceState);
        onCreateViewMainList(view, savedInstanceState);

        return view;
    }

    @Override
    public void onDestroyView() {
        onDestroyViewFavorite();
        onDestroyViewAlarm();
        onDestroyViewSleep();
        onDestroyViewAlarmSettings();
        onDestroyViewMainList();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the alarm extras, the sleep extras and the alarm settings button visibility are
        // written; the favorite and main list helpers store nothing.
        super.onSaveInstanceState(outState);
        onSaveInstanceStateFavorite(outState);
        onSaveInstanceStateAlarm(outState);
        onSaveInstanceStateSleep(outState);
        onSaveInstanceStateAlarmSettings(outState);
        onSaveInstanceStateMainList(outState);
    }

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_mainmenu;
    }

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        return new MainMenuAdapter(context, resource, bundleList);
    }

    @Override
    protected int getDefaultListItemLayoutId() {
        return 0; // Not used
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_mainMenu_label;
    }

    @Override
    public void onStationSelected(StationManager stationManager, Bundle station, boolean stationChanged) {
        // Station
        if (mStationViewHolder != null) {
            mStationViewHolder.update(station);
        }
        updateActionBarVisibility();
        refreshAlarmSettingsVisibility();
        updateFavoriteButtonVisibility(getStationManager());
    }

    @Override
    public void onStationUpdated(StationManager stationManager, Bundle station) {
        // Station
        if (mStationViewHolder != null) {
            mStationViewHolder.update(station);
        }
        updateMenuItems();
        updateActionBarVisibility();
        refreshAlarmSettingsVisibility();
        updateFavoriteButtonVisibility(getStationManager());
    }

    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList) {
        // A changed widget list rebuilds every row, because the widget bundles are re-filtered
        // through shouldBeDisplayed.
        updateMenuItems();
    }

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx) {
        // Only the selection marker moves; the rows stay as they are.
        updateSelectedWidget();
    }



    // ======================================================
    // Main list
    // ======================================================
    private void onCreateViewMainList(View rootView, Bundle savedInstanceState) {
        // Nothing
    }


    /**
     * The menu is built once before the listeners are registered, and the listeners keep it
     * current from then on; a missing manager skips its registration.
     */
    private void onActivityCreatedMainList(Bundle savedInstanceState) {
        // Menu
        updateMenuItems();

        // Station
        StationManager stationManager = getStationManager();
        if (stationManager != null) {
            stationManager.addOnStationSelectedListener(this);
            stationManager.addOnStationUpdatedListener(this);
        }

        // Active widget
        WidgetManager widgetManager = getWidgetManager();
        if (widgetManager != null) {
            widgetManager.addOnWidgetListChangedListener(this);
            widgetManager.addOnWidgetSelectedListener(this);
        }
    }

    private void onSaveInstanceStateMainList(Bundle outState) {
        // Nothing
    }

    /**
     * Removes the same four listeners that onActivityCreatedMainList added, so the managers do not
     * keep calling a destroyed view.
     */
    private void onDestroyViewMainList() {
        // Station
        StationManager stationManager = getStationManager();
        if (stationManager != null) {
            stationManager.removeOnStationSelectedListener(this);
            stationManager.removeOnStationUpdatedListener(this);
        }

        // Active widget
        WidgetManager widgetManager = getWidgetManager();
        if (widgetManager != null) {
            widgetManager.removeOnWidgetSelectedListener(this);
            widgetManager.removeOnWidgetListChangedListener(this);
        }
    }

    /**
     * Rows are built in this order: the station name section, the station widgets, the station
     * links, then the app widgets. For example, a named station with two widgets of which one is
     * displayable, one link, and an app with three displayable widgets gives 1 + 1 + 1 + 3 = 6
     * rows.
     */
    private void updateMenuItems() {
        ArrayList<Bundle> menuItemsBundleList = new ArrayList<>();

        StationManager stationManager = getStationManager();

        if (stationManager != null) {
            Bundle station = getStation();
            if (station != null) {
                // Station name
                String stationName = station.getString("Name");
                // A null or empty name adds no section header, so the station widgets then come
                // first.
                if (!StringUtil.isNullOrEmpty(stationName)) {
                    Bundle stationNameListSection = new Bundle();
                    stationNameListSection.putString("Text1", stationName);
                    stationNameListSection.putInt("MainMenuViewType", 1);
                    menuItemsBundleList.add(stationNameListSection);
                }

                // Station widgets
                ArrayList<Bundle> widgetList = station.getParcelableArrayList("WidgetBundleArrayList");
                addActiveWidgetsToMenuItems(widgetList, menuItemsBundleList, 2);

                // Station links
                ArrayList<Bundle> stationLinks = station.getParcelableArrayList("LinkBundleArrayList");
                if (stationLinks != null) {
                    for (Bundle bundle : stationLinks) {
                        // The type key is written into the station's own link bundles, not into
                        // copies, so those bundles keep the tag afterwards.
                        bundle.putInt("MainMenuViewType", 3);
                        menuItemsBundleList.add(bundle);
                    }
                }
            }
        }

        // App widgets
        Bundle appBundle = getAppBundle();
        if (appBundle != null) {
            ArrayList<Bundle> appWidgetList = appBundle.getParcelableArrayList("WidgetBundleArrayList");
            addActiveWidgetsToMenuItems(appWidgetList, menuItemsBundleList, 0);
        }

        // The whole list is replaced, and the selected widget is marked again from the
        // WidgetManager's current selection.
        setItems(menuItemsBundleList);
        updateSelectedWidget();
    }

    private void updateSelectedWidget() {
        // Nothing is marked when there is no WidgetManager.
        WidgetManager widgetManager = getWidgetManager();
        if (widgetManager != null) {
            Bundle selectedWidget = widgetManager.getSelectedWidgetArgs();
            setSelectedItem(selectedWidget);
        }
    }

    /**
     * Add active widgets to the menu item list.
     * The widget list parameter should be a collection of WidgetArgs.
     */
    private void addActiveWidgetsToMenuItems(ArrayList<Bundle> widgetList,
                                             ArrayList<Bundle> menuItemsBundleList,
                                             int menuItemViewType) {
        Bundle appBundle = getAppBundle();
        Bundle station = getStation();

        // Add to menu items bundle list
        if (widgetList != null) {
            for (Bundle widgetArgs : widgetList) {
                Widget widget = Widget.instantiateFromBundle(getActivity(), widgetArgs);
                if (widget == null) {
                    Log.w(getTag(), "Unable to instantiate widget: " + widgetArgs.getString("Class"));
                }
                else {
                    if (widget.shouldBeDisplayed(appBundle, station, widgetArgs)) {
                        widgetArgs.putInt("MainMenuViewType", menuItemViewType);
                        menuItemsBundleList.add(widgetArgs);
                    }
                }
            }
        }
    }

    /**
     * Makes the specified widget active.
     */
    private void setActiveWidget(String widgetClassName) {
        // Set the active widget
        WidgetManager widgetManager = getWidgetManager();
        if (widgetManager != null) {
            widgetManager.selectWidgetByClassName(widgetClassName);
        }

        hideMainMenu();
    }

    /**
     * Makes the specified widget active.
     */
    private void setActiveWidget(Bundle widgetArgs) {
        // Set the active widget
        WidgetManager widgetManager = getWidgetManager();
        if (widgetManager != null) {
            String id = widgetArgs.getString("Id");
            if (!StringUtil.isNullOrEmpty(id)) {
                widgetManager.selectWidgetById(id);
            }
            else {
                String className = widgetArgs.getString("Class");
                widgetManager.selectWidgetByClassName(className);
            }
        }

        hideMainMenu();
    }

    private void hideMainMenu() {
        // The menu is hidden through the root widget, which is cast to MainWidget.
        MainWidget mainWidget = (MainWidget) getRootWidget();
        mainWidget.setMenuVisible(false);
    }

    /**
     * A null bundle asserts and gives -1; a bundle without the key gives 0 through Bundle.getInt's
     * default and so is treated as an app widget.
     */
    private static int getMenuItemType(Bundle menuItemBundle) {
        if (menuItemBundle == null) {
            Assert.fail();
            return -1;
        }
        return menuItemBundle.getInt("MainMenuViewType");
    }


    // ======================================================
    // Favorite button
    // ======================================================
    private void onCreateViewFavorite(View rootView, Bundle savedInstanceState) {
        // The station header holder is built over the whole root view, and the favorite button is
        // set up at once for the selected station.
        mStationViewHolder = new StationViewHolder(rootView, getBitmapMemoryCache());
        updateFavoriteButtonVisibility(getStationManager());
    }

    private void onActivityCreatedFavorite(Bundle savedInstanceState) {
        // Listens both for favorite database changes and for changes to the station list.
        registerFavoriteReceiver();
        registerStationListChangeListener();
    }

    private void onSaveInstanceStateFavorite(Bundle outState) {
        // Nothing
    }

    /**
     * Removes the station list listener, the favorite receiver and the header holder, in that
     * order, and nulls each so later callbacks do nothing.
     */
    private void onDestroyViewFavorite() {
        // Station change listener
        unregisterStationListChangeListener();

        // Favorite receiver
        if (mFavoriteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        // Station view holder
        if (mStationViewHolder != null) {
            mStationViewHolder.release();
            mStationViewHolder = null;
        }
    }

    /**
     * Update the favorite button when a favorite is added or removed from the database.
     */
    private void registerFavoriteReceiver() {
        // A favorite change refreshes the header only when the broadcast station is equal to the
        // current station by StationBundle.equals; changes to other stations are ignored.
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mStationViewHolder != null) {
                    Bundle station = intent.getBundleExtra("com.brivalor.widget.extra.Bundle");
                    if (StationBundle.equals(station, getStation())) {
                        mStationViewHolder.update(station);
                    }
                }
            }
        };

        // Station added or removed to the favorite list
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.widget.FavoriteStationDatabase.action.STATION_ADDED");
        intentFilter.addAction("com.brivalor.widget.FavoriteStationDatabase.action.STATION_REMOVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);
    }

    /**
     * The listener is created only if it does not exist yet, so calling this twice reuses one
     * instance; registration is skipped when there is no StationManager.
     */
    private void registerStationListChangeListener() {
        if (mStationListChangedListener == null) {
            mStationListChangedListener = new StationManager.OnStationListChangedListener() {
                @Override
                public void onStationListChanged(StationManager stationManager, ArrayList<Bundle> stationList) {
                    updateFavoriteButtonVisibility(stationManager);
                }
            };
        }

        StationManager stationManager = getStationManager();
        if (stationManager != null) {
             stationManager.addOnStationListChangedListener(mStationListChangedListener);
        }
    }

    private void unregisterStationListChangeListener() {
        // The field is nulled even when no StationManager is available to remove it from.
        if (mStationListChangedListener != null) {
            StationManager stationManager = getStationManager();
            if (stationManager != null) {
                stationManager.removeOnStationListChangedListener(mStationListChangedListener);
            }
            mStationListChangedListener = null;
        }
    }

    /**
     * Rebinds the header to the selected station and sets the favorite button to GONE when the
     * manager reports a single station, otherwise VISIBLE; nothing happens without the holder or
     * the manager.
     */
    private void updateFavoriteButtonVisibility(StationManager stationManager) {
        if ((mStationViewHolder != null) && (stationManager != null)) {
            mStationViewHolder.update(stationManager.getSelectedStation());

            // Hide the favorite button on single station.
            View favoriteButton = mStationViewHolder.findViewById(R.id.widgetLib_stationViewHolder_compoundButton_favorite);
            if (favoriteButton != null) {
                favoriteButton.setVisibility(stationManager.isSingleStation() ? View.GONE : View.VISIBLE);
            }
        }
    }


    // ======================================================
    // Alarm
    // ======================================================
    private void onCreateViewAlarm(View rootView, Bundle savedInstanceState) {
        // A layout without the alarm toggle leaves the field null, which turns off the whole alarm
        // section, including its sync and receiver.
        mAlarmEnabledButton = (TdCompoundImageButton) rootView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isChecked, boolean fromUi) {
                    // Only a user tap calls AlarmService; the setChecked call in
                    // onAlarmExtraUpdated does not, so syncing the toggle cannot loop back into
                    // the service.
                    if (fromUi) {
                        AlarmService.setEnabled(getActivity(), isChecked);
                    }
                }
            });
        }
    }

    private void onActivityCreatedAlarm(Bundle savedInstanceState) {
        // State comes in three steps: saved extras first so the toggle is right at once, then a
        // one-time sync from AlarmService, then ALARM_UPDATED broadcasts for later changes.
        if (mAlarmEnabledButton != null) {
            // Retrieves the latest alarm extras
            if (savedInstanceState != null) {
                Bundle alarmExtras = savedInstanceState.getBundle("AlarmExtras");
                onAlarmExtraUpdated(alarmExtras);
            }

            // Sync to the actual alarm state
            ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
            resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
                @Override
                public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle alarmExtras) {
                    // The listener detaches itself on the first result, so a single sync causes at
                    // most one update.
                    resultReceiverWrapper.setListener(null);
                    onAlarmExtraUpdated(alarmExtras);
                }
            });
            AlarmService.sync(getActivity(), resultReceiver);

            // Register to alarm update
            mAlarmBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast extras are taken as the whole new alarm state bundle.
                    onAlarmExtraUpdated(intent.getExtras());
                }
            };
            IntentFilter intentFilter = new IntentFilter("com.brivalor.widget.action.ALARM_UPDATED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAlarmBroadcastReceiver, intentFilter);
        }
    }

    private void onSaveInstanceStateAlarm(Bundle outState) {
        // This may store null when no alarm state has been received yet; restoring null shows the
        // alarm as disabled.
        outState.putBundle("AlarmExtras", mAlarmExtras);
    }

    /**
     * Unregisters the alarm receiver and detaches the toggle listener so the released button no
     * longer calls AlarmService.
     */
    private void onDestroyViewAlarm() {
        // Alarm event receiver
        if (mAlarmBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAlarmBroadcastReceiver);
            mAlarmBroadcastReceiver = null;
        }

        // Alarm button
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(null);
            mAlarmEnabledButton = null;
        }
    }

    /**
     * Each source of alarm state ends here: cache it, check the toggle to match, then re-evaluate
     * the alarm settings shortcut.
     */
    private void onAlarmExtraUpdated(Bundle alarmExtras) {
        mAlarmExtras = alarmExtras;
        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setChecked(isAlarmEnabled());
        }
        refreshAlarmSettingsVisibility();
    }

    private boolean isAlarmEnabled() {
        // A missing extras bundle or a missing key both read as disabled.
        return (mAlarmExtras == null) ? false : mAlarmExtras.getBoolean("com.brivalor.widget.extra.bool.enabled");
    }


    // ======================================================
    // Sleep
    // ======================================================
    private void onCreateViewSleep(View rootView, Bundle savedInstanceState) {
        mSleepEnabledButton = (TdCompoundImageButton) rootView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isChecked, boolean fromUi) {
                    // The service is called only for a user tap that actually differs from the
                    // cached sleep state, so a tap matching the current state sends nothing.
                    if (fromUi && (isChecked != isSleepEnabled())) {
                        if (isChecked) {
                            SleepService.enableSleep(getActivity());
                        }
                        else {
                            SleepService.disableSleep(getActivity());
                        }
                    }
                }
            });
        }
    }

    private void onActivityCreatedSleep(Bundle savedInstanceState) {
        // Same three-step restore, sync and broadcast scheme as the alarm section, listening to
        // both the SLEEP_COMPLETED and SLEEP_UPDATED actions.
        if (mSleepEnabledButton != null) {
            // Retrieves the latest sleep extras
            if (savedInstanceState != null) {
                Bundle sleepExtras = savedInstanceState.getBundle("SleepExtras");
                onSleepExtraUpdated(sleepExtras);
            }

            // Sync to the actual sleep state
            ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
            resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
                @Override
                public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle extras) {
                    // Detaching on the first result makes the sync a one-time update.
                    resultReceiverWrapper.setListener(null);
                    onSleepExtraUpdated(extras);
                }
            });
            SleepService.sync(getActivity(), resultReceiver);

            // Register to sleep update
            mSleepBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onSleepExtraUpdated(intent.getExtras());
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brivalor.media.SleepService.action.SLEEP_COMPLETED");
            intentFilter.addAction("com.brivalor.media.SleepService.action.SLEEP_UPDATED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSleepBroadcastReceiver, intentFilter);
        }
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        // May store null when no sleep state has arrived yet.
        outState.putBundle("SleepExtras", mSleepExtras);
    }

    private void onDestroyViewSleep() {
        // Sleep event receiver
        if (mSleepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSleepBroadcastReceiver);
            mSleepBroadcastReceiver = null;
        }

        // Sleep button
        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(null);
            mSleepEnabledButton = null;
        }
    }

    /**
     * Caches the state, checks the toggle to match, then re-evaluates the alarm settings shortcut,
     * which reads the sleep toggle's checked state.
     */
    private void onSleepExtraUpdated(Bundle sleepExtras) {
        mSleepExtras = sleepExtras;
        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setChecked(isSleepEnabled());
        }
        refreshAlarmSettingsVisibility();
    }

    private boolean isSleepEnabled() {
        return SleepService.isSleepEnabled(mSleepExtras);
    }


    // ======================================================
    // Alarm settings
    // ======================================================
    private void onCreateViewAlarmSettings(View rootView, Bundle savedInstanceState) {
        // The container and frame are used only when the settings button is found in the layout.
        mAlarmSettingsButton = rootView.findViewById(R.id.stdApp_mainMenu_imageButton_alarm_settings);
        mAlarmSettingsContainer = rootView.findViewById(R.id.stdApp_mainMenu_frameLayout_alarm_settings_container);
        mAlarmSettingsFrame = rootView.findViewById(R.id.stdApp_mainMenu_view_alarm_settings_frame);
        mActionBar = rootView.findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar);

        if (mAlarmSettingsButton != null) {
            // Restore the visibility of settings button
            if (savedInstanceState != null) {
                // When the saved key is missing, the default GONE hides both the container and the
                // frame until refreshAlarmSettingsVisibility runs.
                int visibility = savedInstanceState.getInt("AlarmSettingsButtonVisibility", View.GONE);
                mAlarmSettingsContainer.setVisibility(visibility);
                mAlarmSettingsFrame.setVisibility(visibility);
            }

            // Button click
            mAlarmSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the alarm widget by class name, then hides the main menu.
                    setActiveWidget(AlarmWidget.class.getName());
                }
            });
        }

        // Runs here because mActionBar has just been found in the root view.
        updateActionBarVisibility();
    }


    private void onActivityCreatedAlarmSettings(Bundle savedInstanceState) {
        // Nothing
    }

    private void onSaveInstanceStateAlarmSettings(Bundle outState) {
        // GONE is saved when there is no settings button in the layout.
        int visibility = View.GONE;

        if (mAlarmSettingsButton != null) {
            visibility = mAlarmSettingsButton.getVisibility();
        }

        outState.putInt("AlarmSettingsButtonVisibility", visibility);
    }

    private void onDestroyViewAlarmSettings() {
        if (mAlarmSettingsButton != null) {
            mAlarmSettingsButton.setOnClickListener(null);
            mAlarmSettingsButton = null;
        }

        mActionBar = null;
    }

    /**
     * For example, no station or an empty "Id" hides the bar (GONE), while a station with "Id"
     * "42" shows it.
     */
    private void updateActionBarVisibility()
    {
        Bundle station = getStation();
        String stationId = (station == null) ? null : station.getString("Id");
        int visibility = (StringUtil.isNullOrEmpty(stationId)) ? View.GONE : View.VISIBLE;
        mActionBar.setVisibility(visibility);
    }

    /**
     * Show the alarm settings if the alarm or the sleep timer is enabled, else hide them.
     */
    private void refreshAlarmSettingsVisibility() {
        if (mAlarmSettingsButton != null) {
            boolean sleepEnabled = ((mSleepEnabledButton != null) && mSleepEnabledButton.isChecked());
            if (isAlarmEnabled() || sleepEnabled) {
                mAlarmSettingsContainer.setVisibility(View.VISIBLE);
                mAlarmSettingsFrame.setVisibility(View.VISIBLE);
            }
            else {
                mAlarmSettingsContainer.setVisibility(View.GONE);
                mAlarmSettingsFrame.setVisibility(View.GONE);
            }
        }
    }
}
