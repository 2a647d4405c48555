/*
 * First loading step: it starts an asynchronous parse of the app configuration when the activity
 * is created. On success it stores the app bundle, the default station and the station list on the
 * application object, then tells the hosting activity to load the next screen. A failed parse
 * shows a non-cancellable dialog whose only button closes the activity. A fresh start also
 * prefetches the device location.
 */
package com.brivalor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.parser.AppConfigParser;
import com.brivalor.parser.Parser;
import com.brivalor.util.LocationUtil;

import java.util.ArrayList;

public class AppLoadingParseConfigFragment extends AppLoadingFragment implements Parser.ParserListener {

    /**
     * Parser in flight; set by parseAppConfigAsync, then released and cleared in onDestroyView.
     */
    private AppConfigParser mAppConfigParser;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.widgetlib_splash, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Location is prefetched only on a fresh start, while the parse below starts again on
        // every activity creation, including after recreation.
        if (savedInstanceState == null) {
            LocationUtil.prefetchLocation(getActivity());
        }

        parseAppConfigAsync();
    }


    @Override
    public void onDestroyView() {

        // The field is cleared after release so a later onDestroyView does not release the same
        // parser again.
        if (mAppConfigParser != null) {
            mAppConfigParser.release();
            mAppConfigParser = null;
        }

        super.onDestroyView();
    }


    @Override
    public void onParseSuccess(Parser parser) {

        AppConfigParser appConfigParser = (AppConfigParser) parser;

        Bundle appBundle = appConfigParser.getAppBundle();
        // Both station entries are read by fixed keys; a missing key gives null, and that null is
        // stored as is.
        Bundle defaultStation = appBundle.getBundle("DefaultStationBundle");
        ArrayList<Bundle> stationList = appBundle.getParcelableArrayList("StationBundleArrayList");

        // Results are kept on the application context so they outlive this fragment and its
        // activity.
        TritonApp tritonApp = (TritonApp) getActivity().getApplicationContext();
        tritonApp.setAppBundle(appBundle);
        tritonApp.setDefaultStation(defaultStation);
        tritonApp.setStationList(stationList);

        // Notify activity
        notifyActivitySuccess();

        // Release parser
        appConfigParser.release();
    }


    @Override
    public void onParseCancelled(Parser parser) {

    }


    @Override
    public void onParseFailed(Parser parser, Parser.Result result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back cannot dismiss the dialog, so OK, which finishes the activity, is the only way out.
        builder.setCancelable(false);
        builder.setTitle(R.string.widgetLib_appLoading_errorAppConfigTitle);
        builder.setMessage(R.string.widgetLib_appLoading_errorNetwork);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                getActivity().finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Parse the app.config asynchronously.
     * When the parsing completes, the bundles are extracted from the result and stored inside the
     * TritonApp object.
     */
    private void parseAppConfigAsync() {

        Context context = getActivity();

        // Start the parsing
        mAppConfigParser = new AppConfigParser(context);
        // The config URI comes from MainActivity for this context; the listener is set before
        // parseAsync so the callbacks reach this fragment.
        mAppConfigParser.setUri(MainActivity.getAppConfigUri(context));
        mAppConfigParser.setParserListener(this);
        mAppConfigParser.parseAsync();
    }
}
