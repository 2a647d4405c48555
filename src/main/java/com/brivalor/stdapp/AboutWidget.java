/*
 * Specializes the library's about screen for this app: it supplies the layout, wires a navigation
 * bar whose right button jumps to the now-playing widget, routes share-app clicks to a share
 * dialog, and builds the license entries listed for bundled components. The navigation bar is
 * looked up after the activity is created, and the listener registered there is removed in
 * onDestroyView. The field is therefore non-null only between those two callbacks, and only when
 * the layout contains the bar.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.view.View;

import com.brivalor.data.LicenseBundle;
import com.brivalor.stdapp.view.NavigationBar;
import com.brivalor.util.ResourcesUtil;

import java.util.ArrayList;

public class AboutWidget extends com.brivalor.widget.AboutWidget implements NavigationBar.NavigationBarListener {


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
            // A throwaway NowPlayingWidget is created only to call shouldBeDisplayed with the
            // current app and station bundles and no widget arguments. Its answer becomes the
            // right button's enabled state.
            boolean nowPlayingAvailable = nowPlayingWidget.shouldBeDisplayed(getAppBundle(), getStation(), null);
            mNavigationBar.getRightButton().setEnabled(nowPlayingAvailable);
        }
    }


    @Override
    public void onDestroyView() {

        // Unregistering before super.onDestroyView stops the bar from calling back into this
        // widget. Nulling the field makes a second call a no-op.
        if (mNavigationBar != null) {
            mNavigationBar.removeNavigationBarListener(this);
            mNavigationBar = null;
        }

        super.onDestroyView();
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_about;
    }


    @Override
    public void onNavigationBarLeftItemClicked() {
        // Nothing to do
    }


    @Override
    public void onNavigationBarRightItemClicked() {
        // Switches to the now-playing widget by its class name through the widget manager.
        getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
    }


    @Override
    protected void onShareAppClick() {

        // The app-level share bundle is shown as a dialog rather than replacing the current
        // widget.
        Bundle appShareBundle = ShareWidget.createShareAppBundle();
        showWidgetInDialog(appShareBundle);
    }

    /**
     * Create a licensing info Bundle for each native library used by your application.
     */
    @Override
    protected ArrayList<Bundle> createLicenses() {

        // Entries keep insertion order: the circular seek bar license first, then the number
        // picker license.
        ArrayList<Bundle> licenseBundleList = new ArrayList<>();

        // TODO if any, add licenses to this list
        licenseBundleList.add(createCircularSeekBarLicense());
        licenseBundleList.add(createNumberPickerLicense());

        return licenseBundleList;
    }

    /**
     * Builds one license entry: a "Label" string from resources and a "Description" read from a
     * raw text resource. The bundle then goes through LicenseBundle.normalize before being
     * returned.
     */
    private Bundle createCircularSeekBarLicense() {
        Bundle license = new Bundle();
        license.putString("Label", getResources().getString(R.string.circularSeekBar_label));
        license.putString("Description", ResourcesUtil.readRawResourceContent(getActivity(), R.raw.circularseekbar_license));
        LicenseBundle.normalize(license);
        return license;
    }

    /**
     * Same steps as the seek bar entry, with the number picker label and raw license text.
     */
    private Bundle createNumberPickerLicense() {
        Bundle license = new Bundle();
        license.putString("Label", getResources().getString(R.string.numberPicker_label));
        license.putString("Description", ResourcesUtil.readRawResourceContent(getActivity(), R.raw.numberpicker_license));
        LicenseBundle.normalize(license);
        return license;
    }
}
