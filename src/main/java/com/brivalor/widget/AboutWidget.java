package com.brivalor.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.util.ApplicationUtil;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * About widget base implementation.
 */
public abstract class AboutWidget extends Widget {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout comes from the base class, and every lookup below is null-checked because a
        // given layout may leave out any of these ids.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View shareAppButton = view.findViewById(R.id.widgetLib_about_button_shareApp);

        if (shareAppButton != null) {
            shareAppButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onShareAppClick();
                        }
                    }
            );
        }

        View rateAppButton = view.findViewById(R.id.widgetLib_about_button_rateApp);
        if (rateAppButton != null) {
            rateAppButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRateAppClick();
                        }
                    }
            );
        }

        TextView appVersionTextView = (TextView) view.findViewById(R.id.widgetLib_about_textView_appVersion);
        if (appVersionTextView != null) {
            // The label and the version are joined with one space. For example, a label "Version"
            // and a version "2.1" give "Version 2.1".
            String appVersion = getResources().getString(R.string.widgetLib_about_appVersion) + " " + ApplicationUtil.getVersion(view.getContext());
            appVersionTextView.setText(appVersion);
        }

        View privacyPolicyButton = view.findViewById(R.id.widgetLib_about_button_privacyPolicy);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onPrivacyPolicyClick();
                        }
                    }
            );
        }

        View openSourceLicensesButton = view.findViewById(R.id.widgetLib_about_button_openSourceLicenses);
        if (openSourceLicensesButton != null) {
            // createLicenses is called here only to decide visibility. onOpenSourceLicensesClick
            // calls it again, so the list shown in the dialog is built afresh at click time.
            ArrayList<Bundle> licenceList = createLicenses();
            // A null or empty list hides the button with GONE, so it takes no layout space.
            // Otherwise the button is made visible explicitly, in case the layout hid it.
            if ((licenceList == null) || licenceList.isEmpty()) {
                openSourceLicensesButton.setVisibility(View.GONE);
            }
            else {
                openSourceLicensesButton.setVisibility(View.VISIBLE);
                openSourceLicensesButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onOpenSourceLicensesClick();
                            }
                        }
                );
            }
        }

        TextView copyrightView = (TextView) view.findViewById(R.id.widgetLib_about_textView_copyright);
        if (copyrightView != null) {

            String copyright = getResources().getString(R.string.utilLib_copyright_symbol) + Calendar.getInstance().get(Calendar.YEAR);
            copyright += " " + getResources().getString(R.string.widgetLib_about_copyrightBrivaLor);
            copyrightView.setText(copyright);

            copyrightView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onCopyrightClick();
                        }
                    }
            );
        }

        View roviViewGroup = view.findViewById(R.id.widgetLib_about_viewGroup_roviCopyright);
        // This group depends on the station bundle. With no bundle, its visibility is left as the
        // layout set it. With a bundle, it shows only when "HasNpe" is true, which defaults to
        // false when the key is absent.
        Bundle stationBundle = getStation();
        if (roviViewGroup != null && stationBundle != null) {
            boolean hasNPE = stationBundle.getBoolean("HasNpe", false);
            roviViewGroup.setVisibility(hasNPE ? View.VISIBLE : View.GONE);
            if(hasNPE) {
                TextView roviCopyright = (TextView)view.findViewById(R.id.widgetLib_about_textView_roviCopyright);
                if(roviCopyright != null) {
                    String roviText = getResources().getString(R.string.widgetLib_about_rovi_copyright);
                    if(roviText != null) {
                        String copyRightYear = getResources().getString(R.string.utilLib_copyright_symbol) + Calendar.getInstance().get(Calendar.YEAR);
                        roviText = roviText.replace("[COPYRIGHT YEAR]", copyRightYear);
                        roviCopyright.setText(roviText);
                    }
                }
            }
        }

        return view;
    }

    /**
     * Override this method and return an ArrayList of Bundle that contains the library licenses.
     * So the "Open source Licenses" button is visible.
     * @return ArrayList of Bundle that contains the library licenses.
     */
    abstract protected ArrayList<Bundle> createLicenses();


    @Override
    protected int getLabelId() {
        return R.string.widgetLib_about_label;
    }

    /**
     * Called when the "Open source licenses" button is clicked.
     * By default, opens the LicenseListWidget.
     */
    protected void onOpenSourceLicensesClick() {
        Bundle licenseListWidgetBundle = new Bundle();
        // The bundle names the widget class to open, its title resource, and the license bundles
        // under "BundleArrayList", and showWidgetInDialog receives it as the description of what
        // to show.
        licenseListWidgetBundle.putString("Class", LicenseListWidget.class.getName());
        licenseListWidgetBundle.putInt("LabelResId", R.string.widgetLib_about_openSourceLicenses);
        licenseListWidgetBundle.putParcelableArrayList("BundleArrayList", createLicenses());
        showWidgetInDialog(licenseListWidgetBundle);
    }

    /**
     * Called when the copyright is clicked.
     */
    protected void onCopyrightClick() {
        Uri uri = Uri.parse("http://www.radio-vendor.example");
        launchUri(uri);
    }

    /**
     * Called when the "Privacy Policy" button is clicked.
     * By default, opens the privacy policy with a browser.
     */
    protected void onPrivacyPolicyClick() {
        // The URI is read from the app bundle under "PrivacyPolicyUri". If it is absent, launchUri
        // does nothing.
        Uri uri = getAppBundle().getParcelable("PrivacyPolicyUri");
        launchUri(uri);
    }

    /**
     * Called when the "Rate this app" button is clicked.
     * By default, opens the Google play content page.
     */
    protected void onRateAppClick() {
        // Like the other hooks, this relies on launchUri ignoring a null URI.
        Uri uri = ApplicationUtil.getMarketAppUri(getActivity());
        launchUri(uri);
    }

    /**
     * Called when the "Share this app" button is clicked.
     * Do nothing by default.
     */
    protected void onShareAppClick() {
    }

    /**
     * Opens the intent to view the specified URI.
     */
    protected void launchUri(Uri uri) {

        // A null URI is ignored, so hooks may pass whatever they look up. A non-null one goes to
        // startActivity as ACTION_VIEW, which throws ActivityNotFoundException if no app can
        // handle it. getActivity must be non-null, so the widget has to be attached.
        if (uri != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(uri);
            getActivity().startActivity(i);
        }
    }
}
