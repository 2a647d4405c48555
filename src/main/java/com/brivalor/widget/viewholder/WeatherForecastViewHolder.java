/*
 * Binds a forecast row by nesting a full WeatherViewHolder that is fed from the "WeatherBundle"
 * sub-bundle, and adds one updater of its own for an alert indicator view. The indicator becomes
 * VISIBLE only when the forecast bundle is non-null and WeatherForecastBundle.hasActiveAlerts
 * reports active alerts. In every other case it is GONE and takes no layout space.
 */
package com.brivalor.widget.viewholder;

import android.os.Bundle;
import android.view.View;

import com.brivalor.data.WeatherForecastBundle;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.R;

public class WeatherForecastViewHolder extends ViewHolder {

    /**
     * Creates the view holder.
     */
    public WeatherForecastViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }


    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        WeatherViewHolder weatherViewHolder = new WeatherViewHolder(rootView, bitmapMemoryCache);
        addNestedViewHolder(weatherViewHolder, "WeatherBundle");
    }


    @Override
    protected void onAddViewUpdaters() {
        addHasAlertShowHideViewUpdater(R.id.widgetLib_weatherAlertViewHolder_view_showHide_hasAlert);
        setScrollViewId(R.id.widgetLib_weatherAlertViewHolder_scrollView);
    }


    /**
     * When the id is absent from the layout, no updater is registered and nothing manages the
     * indicator.
     */
    private void addHasAlertShowHideViewUpdater(int viewId) {
        View view = mRootView.findViewById(viewId);

        if (view != null) {
            HasAlertShowHideViewUpdater viewUpdater = new HasAlertShowHideViewUpdater(view);
            addViewUpdater(viewUpdater);
        }
    }



    private static class HasAlertShowHideViewUpdater extends ViewHolder.ViewUpdater<View> {
        HasAlertShowHideViewUpdater(View view) {
            super(view);
        }


        @Override
        public boolean update(Bundle weatherForecastBundle) {
            int visibility = View.GONE;

            if (weatherForecastBundle != null) {
                if (WeatherForecastBundle.hasActiveAlerts(weatherForecastBundle)) {
                    visibility = View.VISIBLE;
                }
            }

            // Check if the visibility has to be updated
            boolean changed;
            // Visibility is set only on a real difference, so update can report false, for example
            // when a bundle has no alerts and the view is already GONE.
            if (mView.getVisibility() == visibility) {
                changed = false;
            } else {
                mView.setVisibility(visibility);
                changed = true;
            }

            return changed;
        }
    }
}
