/*
 * Displays an album bundle and nests a track-list child widget beneath it, fed from the album's
 * track array. On a fresh start the child is built from the class the subclass supplies and added
 * to a child container under a generated tag. That tag is kept in saved state so that after
 * recreation the restored child can be found again by tag instead of being added a second time.
 * Whenever a data load succeeds or fails, the album's current tracks are pushed into that child.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brivalor.data.widget.WidgetArgs;
import com.brivalor.parser.Parser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.viewholder.AlbumViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

public abstract class AlbumWidget extends BundleWidget {

    /**
     * Tag under which the track-list child is registered with the child fragment manager; stays
     * null when the subclass supplies no track-list class.
     */
    private String mTrackListWidgetTag;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The child is created only on a fresh start; on recreation the fragment manager restores
        // child fragments itself, so adding another would leave two.
        if (savedInstanceState == null) {
            TrackListWidget trackListWidget = createTrackListWidget();
            if (trackListWidget != null) {
                // Generate a plug-in tag
                mTrackListWidgetTag = makeNestedWidgetTag(trackListWidget);
                // Integrate the widget into the layout
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.widgetLib_album_viewGroup_trackList, trackListWidget, mTrackListWidgetTag);
                ft.commit();
            }
        } else {
            // Recovers the tag written in onSaveInstanceState so getTrackListWidget can locate the
            // restored child.
            mTrackListWidgetTag = savedInstanceState.getString("TrackListWidgetTag");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString("TrackListWidgetTag", mTrackListWidgetTag);
    }


    @Override
    protected ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {

        return new AlbumViewHolder(rootView, bitmapMemoryCache, npeEnabled);
    }


    @Override
    protected int getLabelId() {

        return R.string.widgetLib_album_label;
    }


    /**
     * Subclasses choose the concrete track-list widget; returning null means no track list is
     * nested.
     */
    protected abstract Class<? extends TrackListWidget> getTrackListWidgetClass();


    @Override
    public void onNpeSuccess(Bundle dataBundle) {

        // Success and failure both refresh the child from whatever tracks the album bundle holds
        // at that moment.
        updateTrackListWidget();
    }


    @Override
    public void onNpeFailed(Bundle dataBundle, Parser.Result result) {

        updateTrackListWidget();
    }


    public Bundle getAlbum() {

        return getBundle();
    }


    private ArrayList<Bundle> getTracks() {

        Bundle album = getAlbum();
        // Tracks sit under "MediaBundleArrayList" in the album bundle; with no album the result is
        // null rather than an empty list.
        return (album == null) ? null : album.<Bundle>getParcelableArrayList("MediaBundleArrayList");
    }


    public TrackListWidget getTrackListWidget() {

        return (TrackListWidget) getChildFragmentManager().findFragmentByTag(mTrackListWidgetTag);
    }


    private void updateTrackListWidget() {

        TrackListWidget trackListWidget = getTrackListWidget();
        if (trackListWidget != null) {
            // getTracks may return null here, and that null is passed on unchanged.
            trackListWidget.setItems(getTracks());
        }
    }


    private TrackListWidget createTrackListWidget() {

        TrackListWidget result;

        Class<? extends TrackListWidget> widgetClass = getTrackListWidgetClass();
        if (widgetClass == null) {
            result = null;
        } else {
            Bundle widgetArgs = new Bundle();
            // The args name the widget class and carry the initial tracks, so the child starts
            // with data before any later setItems refresh.
            widgetArgs.putString("Class", widgetClass.getName());
            widgetArgs.putParcelableArrayList("BundleArrayList", getTracks());
            WidgetArgs.normalize(widgetArgs);
            result = (TrackListWidget) Widget.instantiateFromBundle(getActivity(), widgetArgs);
        }

        return result;
    }
}
