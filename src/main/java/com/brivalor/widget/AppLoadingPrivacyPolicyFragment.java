/*
 * Loading step that presents the privacy policy with two buttons. One opens the policy in a
 * viewer; the other records acceptance in private shared preferences and tells the activity to
 * move on. The static check reads the same flag, defaulting to false, so callers can test whether
 * the policy was already accepted.
 */
package com.brivalor.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AppLoadingPrivacyPolicyFragment extends AppLoadingFragment {


    public static boolean isPrivacyPolicyAccepted(Context context) {
        return getSharedPreferences(context).getBoolean("PrivacyPolicyAccepted", false);
    }


    private static SharedPreferences getSharedPreferences(Context context) {

        // Preferences file named after this class and private to the app; the accept button writes
        // and the static check reads the same key in it.
        return context.getSharedPreferences("AppLoadingPrivacyPolicyFragment", Context.MODE_PRIVATE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.widgetlib_privacy_policy, container, false);

        // "Privacy Policy" button
        TextView privacyPolicyButton = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_button0);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Get the URI of the privacy policy
                    TritonApp tritonApp = (TritonApp) v.getContext().getApplicationContext();
                    // The policy URI is read from the app bundle stored on the application; when
                    // that bundle has no such entry, a fixed fallback URI is used.
                    Uri uri = tritonApp.getAppBundle().getParcelable("PrivacyPolicyUri");
                    if (uri == null) {
                        uri = Uri.parse("http://www.provider.example/privacy-policy");
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Launched from the clicked view's context rather than through the fragment.
                    v.getContext().startActivity(intent);
                }
            });
        }


        // Accept button
        TextView acceptButton = (TextView) rootView.findViewById(R.id.widgetLib_appLoading_button1);
        if (acceptButton != null) {
            acceptButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    SharedPreferences prefs = getSharedPreferences(v.getContext());
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putBoolean("PrivacyPolicyAccepted", true);
                    // commit writes synchronously, so the flag is saved before the next screen is
                    // requested.
                    prefEditor.commit();

                    notifyActivitySuccess();
                }
            });
        }

        return rootView;
    }
}
