/*
 * Normalizes a license bundle: it tags the type, derives an Id from the Label when none is set,
 * then syncs the Id hash once the Id is settled.
 */
package com.brivalor.data;

import android.os.Bundle;

/**
 * Data bundle containing information about a License.
 */
public abstract class LicenseBundle extends TdBundle {
    public final static String TAG = LicenseBundle.class.getSimpleName();

    public static void normalize(Bundle licenseBundle) {
        if (licenseBundle != null) {
            licenseBundle.putString("BundleType", TAG);

            // Put a default Id
            String label = licenseBundle.getString("Label");
            BundleUtil.putDefaultId(licenseBundle, label, null);

            TdBundle.syncIdHash(licenseBundle);
        }
    }

}
