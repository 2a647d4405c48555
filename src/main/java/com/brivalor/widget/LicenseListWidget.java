/*
 * Shows license entries as a list by giving the base list widget a LicenseAdapter for the row
 * Bundles, together with its own label string, page layout and default row layout. It overrides no
 * list behaviour beyond these four choices.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.widget.adapter.BundleArrayAdapter;
import com.brivalor.widget.adapter.LicenseAdapter;

import java.util.ArrayList;

public class LicenseListWidget extends BundleListWidget {

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int resource, ArrayList<Bundle> bundleList) {
        return new LicenseAdapter(context, resource, bundleList);
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_licenseViewer_label;
    }

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.widgetlib_licenselist;
    }

    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.widgetlib_licenselist_item;
    }
}
