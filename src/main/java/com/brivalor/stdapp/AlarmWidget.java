/*
 * Adapts the library alarm widget to this app's layouts: the main alarm screen and the four
 * dialogs it uses (sleep delay picker, time picker, snooze timer and sleep timer) each get a
 * layout from these overrides. It also sets up the navigation bar. The bar is found after the
 * activity is created, and its right button is enabled according to
 * NowPlayingWidget.shouldBeDisplayed. Its listener is removed in onDestroyView before the
 * superclass tears down the view.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;

import com.brivalor.stdapp.view.NavigationBar;

/** A widget wrapper that use a specific layout. */
public class AlarmWidget extends com.brivalor.widget.AlarmWidget implements NavigationBar.NavigationBarListener
{
    private NavigationBar mNavigationBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Navigation bar
        mNavigationBar = (NavigationBar) getView().findViewById(R.id.stdApp_navigationBar);
        if (mNavigationBar != null) {
            mNavigationBar.setRightImageVisibility(View.VISIBLE);
            mNavigationBar.addNavigationBarListener(this);

            // Enable the Now Playing button only if the widget is part of the player widget list
            NowPlayingWidget nowPlayingWidget = new NowPlayingWidget();
            boolean nowPlayingAvailable = nowPlayingWidget.shouldBeDisplayed(getAppBundle(), getStation(), null);
            mNavigationBar.getRightButton().setEnabled(nowPlayingAvailable);
        }
    }


    @Override
    public void onDestroyView() {

        // Clearing the field after unregistering makes a repeated onDestroyView do nothing to the
        // old bar.
        if (mNavigationBar != null) {
            mNavigationBar.removeNavigationBarListener(this);
            mNavigationBar = null;
        }

        super.onDestroyView();
    }


    @Override protected int getDefaultLayoutId() {
        return R.layout.stdapp_alarm;
    }


    @Override
    public int getSleepDelayDialogDefaultLayoutId() {
        return R.layout.stdapp_alarm_sleepdelay_picker;
    }

    @Override
    public int getTimePickerDialogDefaultLayoutId() {
        return R.layout.stdapp_alarm_time_picker;
    }

    @Override
    public int getAlarmSnoozeDialogDefaultLayoutId() {
        return R.layout.stdapp_alarm_snooze_timer;
    }

    @Override
    public int getSleepTimerDialogDefaultLayoutId() {
        return R.layout.stdapp_alarm_sleeptimer;
    }

    /**
     * The left button has no action here, and this class never changes its image visibility.
     */
    @Override
    public void onNavigationBarLeftItemClicked() {
        // Nothing to do
    }


    @Override
    public void onNavigationBarRightItemClicked() {
        getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
    }
}
