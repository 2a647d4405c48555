/*
 * Hosts the app's main screen. It inflates a layout with a drawer and, on first creation only,
 * adds five nested child widgets: ad interstitial, ad banner, main menu, player controls and
 * widget container. Their tags are kept across recreation through the saved instance state. Drawer
 * open and close events go to registered OnMenuVisibilityChangedListeners, and setMenuVisible and
 * toggleMenuVisibility drive the same drawer from code. When a station is selected and the
 * launching intent asks for screenshots, takeScreenShots runs once, guarded by a flag that is also
 * saved and restored.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.StationManager;
import com.brivalor.widget.Widget;
import com.brivalor.widget.WidgetContainerWidget;
import com.brivalor.widget.ads.AdBannerWidget;
import com.brivalor.widget.ads.AdInterstitialWidget;

import java.util.ArrayList;

public class MainWidget extends com.brivalor.widget.MainWidget {

    /**
     * Notify the listener when the visibility of the drawer menu has changed.
     */
    public static interface OnMenuVisibilityChangedListener {
        /**
         * Called with true after the drawer finishes opening and with false after it finishes
         * closing; slide progress and drag state changes are not reported.
         */
        void onMenuVisibilityChanged(boolean visible);
    }

    /**
     * The drawer child passed to openDrawer, closeDrawer and isDrawerOpen; null before
     * onCreateView and after onDestroyView.
     */
    private View mMenuDrawer;
    private DrawerLayout mDrawerLayout;
    /**
     * Created lazily on the first add; it is null before that and after onDestroyView, so every
     * reader checks for null.
     */
    private ArrayList<OnMenuVisibilityChangedListener> mOnMenuVisibilityChangedListeners;
    /**
     * Tags under which the nested widgets are added to the child fragment manager; the create
     * methods set them on first start, and onActivityCreated restores them on recreation.
     */
    private String mAdBannerWidgetTag;
    private String mAdInterstitialWidgetTag;
    private String mMainMenuWidgetTag;
    private String mPlayerControlsWidgetTag;
    private String mWidgetContainerWidgetTag;
    /**
     * True once takeScreenShots has run; it is saved and restored so a recreated fragment does not
     * start screenshots again.
     */
    private boolean mScreenShotsTaken;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutId(), container, false);

        // Retrieve the menu's drawer and its layout
        mMenuDrawer = view.findViewById(R.id.stdApp_main_drawer_menu);

        // A layout without this id yields null; the drawer listener is then not installed and the
        // menu visibility calls do nothing.
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.stdApp_main_drawerLayout);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerClosed(View drawerView) {
                    notifyMenuVisibilityChanged(false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    notifyMenuVisibilityChanged(true);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Do nothing
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // Do nothing
                }
            });
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If activated for the first time
        if (savedInstanceState == null) {

            // Nested widgets
            AdBannerWidget adBannerWidget = createAdBannerWidget();
            AdInterstitialWidget adInterstitialWidget = createAdInterstitialWidget();
            // The main menu must be created before the player controls, because
            // createPlayerControlsWidget copies mMainMenuWidgetTag into the player controls
            // arguments; reversing the order would pass a null tag.
            MainMenuWidget mainMenuWidget = createMainMenuWidget();
            PlayerControlsWidget playerControlsWidget = createPlayerControlsWidget();
            WidgetContainerWidget widgetContainerWidget = createWidgetContainerWidget();

            // Add the widgets
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // The interstitial is added without a container id, so it gets no place in the layout,
            // while the other four fill their view groups.
            ft.add(adInterstitialWidget, mAdInterstitialWidgetTag);
            ft.add(R.id.stdApp_main_viewGroup_adBanner, adBannerWidget, mAdBannerWidgetTag);
            ft.add(R.id.stdApp_main_viewGroup_menu, mainMenuWidget, mMainMenuWidgetTag);
            ft.add(R.id.stdApp_main_viewGroup_playerControls, playerControlsWidget, mPlayerControlsWidgetTag);
            ft.add(R.id.stdApp_main_viewGroup_widgetContainer, widgetContainerWidget, mWidgetContainerWidgetTag);
            ft.commit();
        }
        // Else the fragment is being recreated
        else {
            // On recreation the nested child fragments come back through the child fragment
            // manager, so only their tags and the screenshot flag are read back, using the keys
            // written in onSaveInstanceState.
            mAdBannerWidgetTag = savedInstanceState.getString("AdBannerWidgetTag");
            mAdInterstitialWidgetTag = savedInstanceState.getString("AdInterstitialWidgetTag");
            mMainMenuWidgetTag = savedInstanceState.getString("MainMenuWidgetTag");
            mPlayerControlsWidgetTag = savedInstanceState.getString("PlayerControlsWidgetTag");
            mWidgetContainerWidgetTag = savedInstanceState.getString("WidgetContainerWidgetTag");
            mScreenShotsTaken = savedInstanceState.getBoolean("ScreenShotsTaken");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("ScreenShotsTaken", mScreenShotsTaken);
        outState.putString("AdBannerWidgetTag", mAdBannerWidgetTag);
        outState.putString("AdInterstitialWidgetTag", mAdInterstitialWidgetTag);
        outState.putString("MainMenuWidgetTag", mMainMenuWidgetTag);
        outState.putString("PlayerControlsWidgetTag", mPlayerControlsWidgetTag);
        outState.putString("WidgetContainerWidgetTag", mWidgetContainerWidgetTag);
    }


    @Override
    public void onDestroyView() {

        // Listeners are discarded along with the view, so anyone registered must add itself again
        // after the view is recreated.
        if (mOnMenuVisibilityChangedListeners != null) {
            mOnMenuVisibilityChangedListeners.clear();
            mOnMenuVisibilityChangedListeners = null;
        }

        // With the drawer layout set to null, setMenuVisible and toggleMenuVisibility do nothing
        // until onCreateView runs again.
        mDrawerLayout = null;
        mMenuDrawer = null;

        super.onDestroyView();
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_main;
    }


    @Override
    protected Class<? extends Widget> getFirstWidgetClass(boolean isDefaultStation) {
        // A default station starts on the station browser; any other station starts on the now
        // playing widget.
        return isDefaultStation ? StationBrowserWidget.class : NowPlayingWidget.class;
    }


    public void addOnMenuVisibilityChangedListener(OnMenuVisibilityChangedListener listener) {

        if (mOnMenuVisibilityChangedListeners == null)
            mOnMenuVisibilityChangedListeners = new ArrayList<>();

        // contains compares with equals, so adding the same listener twice registers it only once.
        if (!mOnMenuVisibilityChangedListeners.contains(listener))
            mOnMenuVisibilityChangedListeners.add(listener);
    }


    public void removeOnMenuVisibilityChangedListener(OnMenuVisibilityChangedListener listener) {
        if (mOnMenuVisibilityChangedListeners != null)
            mOnMenuVisibilityChangedListeners.remove(listener);
    }


    private void notifyMenuVisibilityChanged(boolean visible) {
        if (mOnMenuVisibilityChangedListeners != null && !mOnMenuVisibilityChangedListeners.isEmpty()) {
            // Iterates over a shallow copy so a listener can add or remove listeners during its
            // callback without disturbing this loop; such changes apply from the next
            // notification.
            ArrayList<OnMenuVisibilityChangedListener> listenersCopy = (ArrayList<OnMenuVisibilityChangedListener>) mOnMenuVisibilityChangedListeners.clone();

            int numListeners = listenersCopy.size();
            for (int i=0; i<numListeners; i++)
                listenersCopy.get(i).onMenuVisibilityChanged(visible);
        }
    }


    public void setMenuVisible(boolean visible) {
        if (mDrawerLayout != null) {
            if (visible)
                mDrawerLayout.openDrawer(mMenuDrawer);
            else
                mDrawerLayout.closeDrawer(mMenuDrawer);
        }
    }


    public void toggleMenuVisibility() {
        // Without a drawer layout this falls through to setMenuVisible(true), which then does
        // nothing.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mMenuDrawer))
            setMenuVisible(false);
        else
            setMenuVisible(true);
    }


    private AdBannerWidget createAdBannerWidget() {
        AdBannerWidget adBannerWidget = new AdBannerWidget();
        adBannerWidget.setArguments(new Bundle());

        // The tag from makeNestedWidgetTag is kept in a field so the transaction in
        // onActivityCreated and onSaveInstanceState can use it.
        mAdBannerWidgetTag = makeNestedWidgetTag(adBannerWidget);
        return adBannerWidget;
    }


    private AdInterstitialWidget createAdInterstitialWidget() {
        Bundle args = new Bundle();
        args.putInt("VideoPrerollLayout", R.layout.stdapp_adinterstitial_video);

        AdInterstitialWidget adInterstitialWidget = new AdInterstitialWidget();
        adInterstitialWidget.setArguments(args);

        mAdInterstitialWidgetTag = makeNestedWidgetTag(adInterstitialWidget);
        return adInterstitialWidget;
    }


    private MainMenuWidget createMainMenuWidget() {
        MainMenuWidget mainMenuWidget = new MainMenuWidget();
        mainMenuWidget.setArguments(new Bundle());

        mMainMenuWidgetTag = makeNestedWidgetTag(mainMenuWidget);
        return mainMenuWidget;
    }


    private PlayerControlsWidget createPlayerControlsWidget() {
        Bundle args = new Bundle();
        // Passes the main menu's tag to the player controls, so createMainMenuWidget must already
        // have set it.
        args.putString("MainMenuWidgetTag", mMainMenuWidgetTag);

        PlayerControlsWidget playerControlsWidget = new PlayerControlsWidget();
        playerControlsWidget.setArguments(args);

        mPlayerControlsWidgetTag = makeNestedWidgetTag(playerControlsWidget);
        return playerControlsWidget;
    }


    private WidgetContainerWidget createWidgetContainerWidget() {
        WidgetContainerWidget widgetContainerWidget = new WidgetContainerWidget();
        widgetContainerWidget.setArguments(new Bundle());

        mWidgetContainerWidgetTag = makeNestedWidgetTag(widgetContainerWidget);
        return widgetContainerWidget;
    }


    @Override
    public void onStationSelected(StationManager stationManager, Bundle station, boolean stationChanged) {
        super.onStationSelected(stationManager, station, stationChanged);

        // If the Screen Shots feature is requested and hasn't been started yet.
        String intentAction = getActivity().getIntent().getAction();
        // A null intent action counts as no request. The flag limits the run to once per fragment,
        // even across recreation, although onStationSelected can fire on every selection.
        if ((intentAction != null ? intentAction.equals("com.brivalor.activity.action.TAKE_SCREENSHOTS") : false) && (!mScreenShotsTaken)) {
            takeScreenShots();
        }
    }


    protected void takeScreenShots() {
        // A missing or empty TdScreenShotsDir falls back to the application name, which is written
        // back into the arguments so later reads get the same folder name.
        String folderName = getArguments().getString("TdScreenShotsDir");
        if (StringUtil.isNullOrEmpty(folderName)) {
            folderName = ApplicationUtil.getName(getActivity());
            getArguments().putString("TdScreenShotsDir", folderName);
        }

        // The PrintScreen instance is not kept; the flag is set right after it is constructed.
        new PrintScreen(this);
        mScreenShotsTaken = true;
    }
}
