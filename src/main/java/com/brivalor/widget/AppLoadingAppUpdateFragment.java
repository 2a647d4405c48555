/*
 * Loading-screen step shown when the installed build is too old, with a button that opens this
 * app's store page and then closes the activity. The static check compares the installed version
 * code with a required minimum.
 */
package com.brivalor.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;

public class AppLoadingAppUpdateFragment extends AppLoadingFragment {

    /**
     * Check if the application version is compatible with a minimum version code.
     * @param context       Context
     * @param minCodeVersion   Minimum version code to compare the current version with.
     */
    public static boolean isAppVersionValid(Context context, int minCodeVersion) {
        // Equal codes count as valid: with current 42 and minimum 42 the result is true, while a
        // minimum of 43 gives false.
        int currentVersion = ApplicationUtil.getVersionCode(context);
        return currentVersion >= minCodeVersion;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Same layout as the uninstall step, filled with the update messages instead.
        View rootView = inflater.inflate(R.layout.widgetlib_apploading, container, false);
        TextView textView0 = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_textView0);
        if (textView0 != null) {
            textView0.setText(R.string.widgetLib_appUpdate_message0);
        }

        TextView textView1 = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_textView1);
        if (textView1 != null) {
            textView1.setText(R.string.widgetLib_appUpdate_message1);
        }

        // Update button
        TextView updateButton = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_button0);
        if (updateButton != null) {
            updateButton.setText(R.string.utilLib_update);
            updateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Uri marketUri = ApplicationUtil.getMarketAppUri(getActivity());
                    // The ACTION_VIEW intent below takes this URI as its data, so it is asserted
                    // non-null first.
                    Assert.assertNotNull(marketUri);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(marketUri);
                    startActivity(intent);

                    // Finishing after the store is launched leaves the outdated app rather than
                    // continuing the loading flow.
                    getActivity().finish();
                }
            });
        }

        return rootView;
    }
}
