/*
 * Runs an automated screenshot pass over the main widget's screens. Twelve seconds after
 * construction it collects the widget argument bundles whose widgets say they should be displayed.
 * It then alternates between a selection step and a delayed capture posted on the handler; each
 * capture saves the window's decor view under the screen's label and advances mCurrentWidgetIdx.
 * The order is the first widget, the app menu, then the remaining widgets, after which
 * NowPlayingWidget is selected and pending callbacks are dropped.
 */
package com.brivalor.stdapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.Widget;
import com.brivalor.widget.WidgetManager;

import java.util.ArrayList;

public class PrintScreen
{
    private final Activity mActivity;
    /**
     * Created on the constructing thread, so both runnables run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Index into mWidgetBundles of the screen being shown; -1 means the app menu is shown.
     */
    private int mCurrentWidgetIdx;
    private MainWidget mMainWidget;
    private ArrayList<Bundle> mWidgetBundles = new ArrayList<Bundle>();


    protected PrintScreen(MainWidget mainWidget)
    {
        mMainWidget = mainWidget;
        mActivity = mainWidget.getActivity();
        // Field initializers run before the constructor body, so mStartRunnable is already set
        // when it is posted.
        mHandler.postDelayed(mStartRunnable, 12000);
    }


    /**
     * Removes pending callbacks and nulls the handler; the null check makes a second call do
     * nothing.
     */
    private void release()
    {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartRunnable);
            mHandler.removeCallbacks(mPrintRunnable);
            mHandler = null;
            mStartRunnable = null;
            mPrintRunnable = null;
        }
    }


    private void printWidgetScreens()
    {
        addActiveWidgets();
        nextScreenshot();
    }


    private void nextScreenshot()
    {
        boolean printAppMenu = false;
        if (mCurrentWidgetIdx < 0) {
            printAppMenu = true;
        }

        long showTime = 1500;

        if (printAppMenu) {
            mMainWidget.setMenuVisible(true);
        }
        else {
            final int nbWidgets = mWidgetBundles.size();

            // An out-of-range index ends the pass without posting; with no collected widgets this
            // happens on the first call, so nothing is captured.
            if (mCurrentWidgetIdx >= 0 && mCurrentWidgetIdx < nbWidgets) {
                final Bundle widgetArgs = mWidgetBundles.get(mCurrentWidgetIdx);

                // Add time for lists and grids
                String className = widgetArgs.getString("Class");
                if (className != null) {
                    if (className.equals("com.brivalor.stdapp.MediaHistoryWidget") ||
                            className.equals("com.brivalor.stdapp.StationBrowserWidget") ||
                            className.equals("com.brivalor.stdapp.PodcastsWidget") ||
                            className.equals("com.brivalor.stdapp.NewsWidget")) {
                        // These list and grid screens wait 12000 ms before capture instead of
                        // 1500.
                        showTime = 12000;
                    }
                }

                setActiveWidget(widgetArgs);
            }
            else {
                // Means that all widgets were selected and printed, we can now exit PrintScreen execution.
                return;
            }
        }

        mHandler.postDelayed(mPrintRunnable, showTime);
    }


    private void screenshotTaken()
    {
        // Trace with three widgets: widget 0 is captured, the index is set to -1 and the menu is
        // shown; after the menu the index resets to 0 and then steps to 1 and 2; at 2, equal to
        // the size minus one, the pass ends.
        if (mCurrentWidgetIdx == 0) {
            mCurrentWidgetIdx = -1;
            nextScreenshot();
        }
        else {
            if (mCurrentWidgetIdx == -1) {
                mCurrentWidgetIdx = 0;
            }

            int nbWidgets = mWidgetBundles.size();
            // With a single widget this check passes right after the menu, so the sequence is
            // widget 0, the menu, then finish.
            if (mCurrentWidgetIdx == nbWidgets - 1) {
                mMainWidget.getWidgetManager().selectWidgetByClassName("com.brivalor.stdapp.NowPlayingWidget");
                release();
            }
            else {
                mCurrentWidgetIdx++;
                nextScreenshot();
            }
        }
    }


    private void setActiveWidget(Bundle widgetArgs)
    {
        // Select the selected active widget
        WidgetManager widgetManager = mMainWidget.getWidgetManager();
        if (widgetManager != null) {
            // A non-empty Id takes priority; otherwise selection falls back to the Class name.
            String id = widgetArgs.getString("Id");
            if (!StringUtil.isNullOrEmpty(id)) {
                widgetManager.selectWidgetById(id);
            }
            else {
                String className = widgetArgs.getString("Class");
                widgetManager.selectWidgetByClassName(className);
            }
        }

        // Hide menu
        mMainWidget.setMenuVisible(false);
    }


    private void addActiveWidgets()
    {
        // Get widget bundle
        ArrayList<Bundle> argsList = mMainWidget.getWidgetManager().getWidgetArgsList();

        if (argsList != null) {
            final Bundle appBundle = mMainWidget.getAppBundle();
            final Bundle station = mMainWidget.getStation();

            // All widgets will be instantiated and their shouldBeDisplayed() will be called.
            for (Bundle widgetBundle : argsList) {
                // Each bundle is instantiated only to ask shouldBeDisplayed with the current app
                // bundle and station; kept bundles stay in the manager's order.
                Widget widget = Widget.instantiateFromBundle(mActivity, widgetBundle);
                if (widget != null) {
                    if (widget.shouldBeDisplayed(appBundle, station, widgetBundle)) {
                        mWidgetBundles.add(widgetBundle);
                    }
                }
                else {
                    Log.w(mMainWidget.getTag(), "Unable to instantiate widget: " + widgetBundle.getString("Class"));
                }
            }
        }
    }


    private Runnable mStartRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            printWidgetScreens();
        }
    };


    private Runnable mPrintRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try {
                boolean printMenu = false;

                if (mCurrentWidgetIdx < 0) {
                    printMenu = true;
                }

                String widgetName = null;
                if (printMenu) {
                    widgetName = "AppMenu";
                }
                else {
                    Bundle widgetArgs = mWidgetBundles.get(mCurrentWidgetIdx);
                    // The file name comes from the string resource in the bundle's LabelResId.
                    widgetName = mActivity.getResources().getString(widgetArgs.getInt("LabelResId"));
                }
                // For example, a label "News / Sport" becomes "News_Sport": slashes turn into
                // underscores, then spaces are removed.
                widgetName = widgetName.replace('/', '_').replaceAll(" ", "");

                final View view = mActivity.getWindow().getDecorView();

                if (view != null) {
                    // Set a dark background
                    view.setBackgroundResource(R.color.stdapp_background_dark);
                    // The target directory comes from MainWidget's arguments under
                    // TdScreenShotsDir.
                    String screenshotsDirectory = mMainWidget.getArguments().getString("TdScreenShotsDir");
                    ApplicationUtil.takeScreenShot(view, screenshotsDirectory, widgetName);

                    if(printMenu)
                        mMainWidget.setMenuVisible(false);

                    // The pass advances only after a capture; if the view is null or anything
                    // throws, screenshotTaken is not reached and the pass stops there.
                    screenshotTaken();
                }
            }
            catch(Exception e) {
                Assert.fail(e);
            }
        }
    };
}
