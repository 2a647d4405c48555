/*
 * Fills in default values on an app bundle so later readers can rely on them: an app id string
 * when the stored one is null or empty, and an image, a privacy policy Uri and a provisioning Uri
 * when their keys are absent. Values that are already present are not overwritten.
 */
package com.brivalor.data;

import android.net.Uri;
import android.os.Bundle;

import com.brivalor.util.StringUtil;

/**
 * Data representing information about the broadcaster's app.
 */
public abstract class AppBundle extends TdBundle {
    private static final Uri DEFAULT_URI_IMAGE = Uri.parse("http://mobileapps.example/android/config/Vendor/StdApp/res/ic_launcher.png");
    private static final Uri DEFAULT_URI_PRIVACY_POLICY = Uri.parse("http://www.vendor.example/privacy-policy");
    private static final Uri DEFAULT_URI_PROVISIONING = Uri.parse("http://playerservices.example/api/livestream");
    private static final String TAG = AppBundle.class.getName();


    public static void normalize(Bundle appBundle) {
        appBundle.putString("BundleType", TAG);

        // Check FacebookAppId
        String facebookAppId = appBundle.getString("FacebookAppId");
        if (StringUtil.isNullOrEmpty(facebookAppId)) {
            facebookAppId = "YOUR_FACEBOOK_APP_ID";
            appBundle.putString("FacebookAppId", facebookAppId);
        }

        // Set the default image
        if (!appBundle.containsKey("ImageBundle")) {
            // The default image is a fresh ImageBundle holding a single variant that carries only
            // a Uri, so ImageBundle's size lookup returns that variant for any requested size.
            Bundle imageBundle = new Bundle();
            {
                Bundle imageVariantBundle = new Bundle();
                imageVariantBundle.putParcelable("Uri", DEFAULT_URI_IMAGE);
                ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
            }
            appBundle.putBundle("ImageBundle", imageBundle);
        }

        // Set the default privacy policy Uri
        if (!appBundle.containsKey("PrivacyPolicyUri")) {
            // containsKey checks only whether the key is present, so a key stored with a null
            // value keeps its null.
            appBundle.putParcelable("PrivacyPolicyUri", DEFAULT_URI_PRIVACY_POLICY);
        }

        // Set the default provisioning Uri
        if (!appBundle.containsKey("ProvisioningUri")) {
            appBundle.putParcelable("ProvisioningUri", DEFAULT_URI_PROVISIONING);
        }
    }

}
