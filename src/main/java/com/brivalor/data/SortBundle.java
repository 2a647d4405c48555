/*
 * Normalizes a sort-order bundle in place: it tags the bundle type, gives it a default Id built
 * from "Sort" and its label resource number, then refreshes the Id hash so that it matches the
 * final Id.
 */
package com.brivalor.data;

import android.os.Bundle;

/**
 * A sort order offered to the user: "Id" names the order (e.g. "Name", "Genre", "City",
 * "Coordinates") and "LabelResId" is the string resource of its label.
 */
public abstract class SortBundle extends TdBundle {
    public final static String TAG = SortBundle.class.getSimpleName();

    public static void normalize(Bundle sortBundle) {
        if (sortBundle != null) {
            sortBundle.putString("BundleType", TAG);

            // Put a default Id, from the label resource when no Id is set
            BundleUtil.putDefaultId(sortBundle, "Sort", String.valueOf(sortBundle.getInt("LabelResId")));

            TdBundle.syncIdHash(sortBundle);
        }
    }

}
