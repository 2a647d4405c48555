package com.brivalor.data;

import android.os.Bundle;

/**
 * In some cases, a blank or custom separator should be added
 * between the item of a list view.
 * <br/>
 * This TdBundle sub class allows a client application to customize
 * the look of the list separator.
 */
public abstract class ListSectionBundle extends TdBundle {
    public final static String TAG = ListSectionBundle.class.getSimpleName();

    public static void normalize(Bundle listSectionBundle) {
        if (listSectionBundle != null) {
            listSectionBundle.putString("BundleType", TAG);

            // Put a default Id
            final String id = "ListSection_" + listSectionBundle.getString("Text1");
            final String group = listSectionBundle.getString("Text2");
            // With Text1 "Rock" and Text2 "Live" the default Id is built from
            // "ListSection_Rock Live" before scrubbing, and only when no Id is set.
            BundleUtil.putDefaultId(listSectionBundle, id, group);

            TdBundle.syncIdHash(listSectionBundle);
        }
    }

}
