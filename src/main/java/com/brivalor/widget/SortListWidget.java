/*
 * Bundle list widget that only overrides its label with the sort-list string.
 */
package com.brivalor.widget;

@SuppressWarnings("WeakerAccess")
public abstract class SortListWidget extends BundleListWidget {
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_sortList_label;
    }
}
