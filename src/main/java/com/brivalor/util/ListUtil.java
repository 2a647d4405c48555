/*
 * Walks up the view hierarchy to find the list row that holds a view, meaning the ancestor whose
 * parent is an AbsListView.
 */
package com.brivalor.util;

import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;

/**
 * List utilities.
 */
public abstract class ListUtil
{
    public static View getListItemRoot(View view)
    {
        if (view == null)
            return null;

        View rootView = view;
        ViewParent viewParent = rootView.getParent();

        // Climbs one parent per step. If the chain ends without an AbsListView, it returns null;
        // if the view's own parent is the list, the view itself is returned.
        while (!(viewParent instanceof AbsListView))
        {
            if (viewParent == null)
                return null;

            rootView = (View) viewParent;
            viewParent = rootView.getParent();
        }

        return rootView;
    }
}
