/*
 * Library link list shown in the common list layout, with item rows reusing the links item layout.
 */
package com.brivalor.stdapp;

public class LinkListWidget extends com.brivalor.widget.LinkListWidget
{
    @Override
    protected int getDefaultLayoutId() {
        return R.layout.widgetlib_common_list;
    }

    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_links_item;
    }
}
