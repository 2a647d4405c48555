/*
 * Loading-screen step telling the user that this app must be removed. Its button opens the system
 * uninstall screen for the app's own package and then closes the hosting activity. Below Ice Cream
 * Sandwich the button is labelled as an exit action and only finishes the activity, because the
 * uninstall intent action is not available there.
 */
package com.brivalor.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.util.ApplicationUtil;

public class AppLoadingAppUninstallFragment extends AppLoadingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Reuses the shared app-loading layout; each view lookup is null-checked, so a layout
        // lacking one of these views simply leaves that part out.
        View rootView = inflater.inflate(R.layout.widgetlib_apploading, container, false);
        TextView textView0 = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_textView0);
        if (textView0 != null) {
            textView0.setText(R.string.widgetLib_appUninstall_message0);
        }

        TextView textView1 = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_textView1);
        if (textView1 != null) {
            textView1.setText(R.string.widgetLib_appUninstall_message1);
        }

        // Uninstall button
        TextView uninstallButton = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_button0);
        if (uninstallButton != null) {

            // The label matches what onClick will actually do on this API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uninstallButton.setText(R.string.utilLib_uninstall);
            } else {
                uninstallButton.setText(R.string.utilLib_exit);
            }

            uninstallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                @SuppressLint("InlinedApi")
                public void onClick(View v) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        String packageName = ApplicationUtil.getPackageName(getActivity());
                        // The package: scheme URI points the uninstall request at this app's own
                        // package.
                        Uri packageUri = Uri.parse("package:" + packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                        startActivity(uninstallIntent);
                    }

                    // Runs on every API level, after the uninstall screen has been launched where
                    // supported.
                    getActivity().finish();
                }
            });
        }

        return rootView;
    }
}
