/*
 * Binds the values in an Android Bundle to a tree of views. A subclass registers ViewUpdater
 * objects and nested ViewHolders while the base constructor runs, and each later update(bundle)
 * call pushes the bundle through all of them. Nested holders receive the sub-bundle stored under
 * their key, and updaters each read one key and rewrite their view only when the shown value
 * differs. An optional NpeParser is cancelled at the start of every update and restarted at its
 * end; its success callback re-renders the holder. release() tears down the parser, the nested
 * holders and the updaters, in that order, and clears the view references.
 */
package com.brivalor.widget.viewholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivalor.data.MediaBundle;
import com.brivalor.data.TdBundle;
import com.brivalor.parser.Parser;
import com.brivalor.parser.npe.NpeParser;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.LocaleUtil;
import com.brivalor.util.MeasureUnits;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.FavoriteDatabase;
import com.brivalor.widget.view.OnCheckedChangeListener;
import com.brivalor.widget.view.TdCompoundImageButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class ViewHolder {
    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * The bundle from the most recent update call. The parser callbacks pass it to the listener,
     * and onParseSuccess re-renders from it.
     */
    protected Bundle mBundle;
    protected ScrollView mScrollView;
    protected View mRootView;
    protected BitmapMemoryCache mBitmapMemoryCache;
    /**
     * Only records the constructor flag; a parser exists only when createNpeParser also returns
     * one.
     */
    private boolean mNpeEnabled;
    private NpeParser mNpeParser;
    private ArrayList<ViewUpdater<?>> mViewUpdaterList;
    /**
     * Maps a bundle key to the nested holder that renders the sub-bundle under that key. It is
     * created on the first add and stays null if nothing is nested.
     */
    private HashMap<String, ViewHolder> mNestedViewHolderMap;
    private OnNpeListener mOnNpeListener;
    /**
     * These two ids start at 0, and setOnClickListener ignores ids that are not positive, so the
     * click setters do nothing until the matching id is set.
     */
    private int mSelectButtonId;
    private int mShareButtonId;


    /**
     * Each callback receives the holder's current mBundle, which is the bundle the parse was
     * started for.
     */
    public interface OnNpeListener {
        void onNpeSuccess(Bundle bundle);
        void onNpeFailed(Bundle bundle, Parser.Result result);
        void onNpeCancelled(Bundle bundle);
    }


    public ViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        this(rootView, bitmapMemoryCache, false);
    }


    /**
     * The abstract hooks run here, inside the base constructor, so a subclass override runs before
     * that subclass's own field initializers and constructor body. Registration therefore cannot
     * depend on those fields.
     */
    public ViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled) {
        Assert.assertNotNull(rootView);
        mRootView = rootView;
        mBitmapMemoryCache = bitmapMemoryCache;
        mNpeEnabled = npeEnabled;

        onAddNestedWidgets(rootView, bitmapMemoryCache);
        onAddViewUpdaters();

        if (npeEnabled) {
            mNpeParser = createNpeParser(getContext());

            if (mNpeParser != null) {
                // The listener is attached once and kept for the holder's life. update only
                // changes the parser's data bundle.
                mNpeParser.setParserListener(new Parser.ParserListener() {
                    @Override
                    public void onParseSuccess(Parser parser) {
                        // This re-renders the holder from the bundle the parse was started for.
                        // That nested update call cancels the parser and reaches the parse
                        // condition at the end of update again.
                        ViewHolder.this.update(mBundle);

                        if (mOnNpeListener != null)
                            mOnNpeListener.onNpeSuccess(mBundle);
                    }

                    @Override
                    public void onParseFailed(Parser parser, Parser.Result parserResult) {
                        if (mOnNpeListener != null)
                            mOnNpeListener.onNpeFailed(mBundle, parserResult);
                    }

                    @Override
                    public void onParseCancelled(Parser parser) {
                        if (mOnNpeListener != null)
                            mOnNpeListener.onNpeCancelled(mBundle);
                    }
                });
            }
        }

        // A null bundle is pushed through every nested holder and updater, so each view starts in
        // its empty state before the first real update.
        update(null);
    }


    /**
     * Teardown order matters. The parser is released first so no parse callback can reach views
     * that are being cleared. Nested holders then release their own updaters, and each updater
     * unregisters its receivers and preference listeners. After this call getContext returns null.
     */
    public void release() {
        if (mNpeParser != null) {
            mNpeParser.release();
            mNpeParser = null;
        }

        if (mNestedViewHolderMap != null) {
            for (String bundleKey : mNestedViewHolderMap.keySet()) {
                ViewHolder nestedViewHolder = mNestedViewHolderMap.get(bundleKey);
                nestedViewHolder.release();
            }
            mNestedViewHolderMap.clear();
            mNestedViewHolderMap = null;
        }

        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList)
                viewUpdater.release();
            mViewUpdaterList.clear();
            mViewUpdaterList = null;
        }

        mBitmapMemoryCache = null;
        mBundle = null;
        mRootView = null;
        mScrollView = null;
        mOnNpeListener = null;
    }


    /**
     * The default returns null, which leaves NPE off even when the constructor flag is true.
     * Because it is called from the base constructor, an override cannot use subclass fields.
     */
    protected NpeParser createNpeParser(Context ctx) {
        return null;
    }


    protected abstract void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache);

    protected abstract void onAddViewUpdaters();


    /**
     * The default is null, and setOnImageOverlayClickListener then does nothing. A subclass
     * returns the nested holder that owns its image overlay button.
     */
    public ViewHolder getNestedImageViewHolder() {
        return null;
    }


    public Bundle getBundle() {
        return mBundle;
    }


    public Context getContext() {
        return mRootView == null ? null : mRootView.getContext();
    }


    public boolean isNpeEnabled() {
        return mNpeEnabled;
    }


    /**
     * A holder that registered no views, counted recursively through getViewCount, is released at
     * once and never stored, so update skips it. An empty key drops the holder without releasing
     * it. A repeated key replaces the holder stored earlier.
     */
    protected void addNestedViewHolder(ViewHolder viewHolder, String bundleKey) {
        Assert.assertNotNull(bundleKey);

        if (viewHolder != null && !StringUtil.isNullOrEmpty(bundleKey)) {
            if (viewHolder.getViewCount() == 0) {
                viewHolder.release();

            } else {
                if (mNestedViewHolderMap == null)
                    mNestedViewHolderMap = new HashMap<String, ViewHolder>();
                mNestedViewHolderMap.put(bundleKey, viewHolder);
            }
        }
    }


    public ViewHolder getNestedViewHolder(String bundleKey) {
        return mNestedViewHolderMap == null ? null : mNestedViewHolderMap.get(bundleKey);
    }


    public void setOnNpeListener(OnNpeListener onNpeListener) {
        mOnNpeListener = onNpeListener;
    }


    /**
     * Returns true if any nested holder or updater reported a change. Nested holders run before
     * this holder's own updaters. The result is an OR over all of them and does not stop early, so
     * every view is refreshed even after the first change.
     */
    public boolean update(Bundle bundle) {
        // The parser is cancelled first so a parse still running for the previous bundle cannot
        // finish against the new one.
        if (mNpeParser != null)
            mNpeParser.cancel();

        boolean viewsModified = false;
        mBundle = bundle;

        // Update nested view holders
        if (mNestedViewHolderMap != null) {
            for (String bundleKey : mNestedViewHolderMap.keySet()) {
                ViewHolder nestedViewHolder = mNestedViewHolderMap.get(bundleKey);
                // A nested holder gets null when the parent bundle is null or has no bundle under
                // its key, so it clears its views.
                boolean modified = nestedViewHolder.update(bundle == null ? null : bundle.getBundle(bundleKey));
                if (modified)
                    viewsModified = true;
            }
        }

        // Update views
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                boolean modified = viewUpdater.update(bundle);
                if (modified)
                    viewsModified = true;
            }
        }

        // Parse the current item
        if (mNpeParser != null) {
            // The parser always gets the new bundle, null included. A parse starts only when the
            // parser reports a URI and has not already enhanced the data.
            mNpeParser.setDataBundle(bundle);

            if (mNpeParser.getUri() != null && !mNpeParser.isAlreadyEnhanced())
                mNpeParser.parseAsync();
        }

        return viewsModified;
    }


    /**
     * The view is looked up among registered updaters, not in the whole layout (see findViewById).
     * A listener for a view that no updater owns is silently dropped.
     */
    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        if (viewId > 0) {
            View view = findViewById(viewId);
            if (view != null)
                view.setOnClickListener(listener);
        }
    }


    public ScrollView getScrollView(){
        return mScrollView;
    }


    /**
     * Replaces any earlier scroll view. The cast fails if the id belongs to a view that is not a
     * ScrollView.
     */
    public View setScrollViewId(int viewId) {
        mScrollView = mRootView == null ? null : (ScrollView) mRootView.findViewById(viewId);
        return mScrollView;
    }


    /**
     * Registering a ButtonViewUpdater is what makes the button findable later.
     * setOnSelectClickListener resolves the stored id through findViewById, which searches only
     * updater views.
     */
    public View setSelectButtonId(int viewId) {
        mSelectButtonId = viewId;
        return addButtonViewUpdater(viewId);
    }


    public void setOnSelectClickListener(View.OnClickListener listener) {
        setOnClickListener(mSelectButtonId, listener);
    }


    /**
     * Forwards to the nested image holder's select button. It does nothing when
     * getNestedImageViewHolder returns null, as the base class does.
     */
    public void setOnImageOverlayClickListener(View.OnClickListener listener) {
        ViewHolder imageViewHolder = getNestedImageViewHolder();
        if (imageViewHolder != null)
            imageViewHolder.setOnSelectClickListener(listener);
    }


    public View addShareButtonViewUpdater(int viewId) {
        mShareButtonId = viewId;
        return addButtonViewUpdater(viewId);
    }


    public void setOnShareClickListener(View.OnClickListener listener) {
        setOnClickListener(mShareButtonId, listener);
    }


    /**
     * Counts updaters recursively. For example, 3 updaters here plus a nested holder with 2 gives
     * 5. addNestedViewHolder uses a count of 0 to discard a holder.
     */
    public int getViewCount() {
        int viewCount = (mViewUpdaterList == null ? 0 : mViewUpdaterList.size());
        if (mNestedViewHolderMap != null) {
            for (String bundleKey : mNestedViewHolderMap.keySet()) {
                ViewHolder nestedViewHolder = mNestedViewHolderMap.get(bundleKey);
                viewCount += nestedViewHolder.getViewCount();
            }
        }

        return viewCount;
    }


    /**
     * Searches depth-first: first this holder's updater views, then each nested holder in map
     * iteration order. Layout views that were never registered are never found. When an id appears
     * more than once, the first match wins.
     */
    public View findViewById(int viewId) {
        if (mViewUpdaterList != null) {
            for (ViewUpdater<?> viewUpdater : mViewUpdaterList) {
                // This runs through mView, which release sets to null, so findViewById must not be
                // called after release.
                if (viewUpdater.mView.getId() == viewId)
                    return viewUpdater.mView;
            }
        }

        if (mNestedViewHolderMap != null) {
            for (String bundleKey : mNestedViewHolderMap.keySet()) {
                ViewHolder nestedViewHolder = mNestedViewHolderMap.get(bundleKey);
                View view = nestedViewHolder.findViewById(viewId);
                if (view != null)
                    return view;
            }
        }

        return null;
    }


    protected void addViewUpdater(ViewUpdater<?> viewUpdater) {
        if (viewUpdater != null) {
            if (mViewUpdaterList == null)
                mViewUpdaterList = new ArrayList<ViewUpdater<?>>();
            mViewUpdaterList.add(viewUpdater);
        }
    }


    /**
     * An id of 0 and an id missing from the layout both return null without registering anything.
     * The holder is stored as the view's tag, so a click handler can reach the holder from the
     * clicked view.
     */
    public View addButtonViewUpdater(int viewId) {
        View view = null;
        if (viewId != 0) {
            view = mRootView.findViewById(viewId);
            if (view != null) {
                view.setTag(this);
                ViewUpdater<?> viewUpdater = new ButtonViewUpdater(view);
                addViewUpdater(viewUpdater);
            }
        }
        return view;
    }


    /**
     * This factory and the ones below share one pattern. The view is looked up in the root layout
     * and gets an updater only if it exists, and the view is returned, or null, so the caller can
     * configure it further. The cast throws if the id belongs to a different widget type.
     */
    public TextView addCityTextViewUpdater(int viewId, String doubleArrayBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new CityTextViewUpdater(view, doubleArrayBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addCmInTextViewUpdater(int viewId, String floatBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new CmInTextViewUpdater(view, floatBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addMmInTextViewUpdater(int viewId, String floatBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new MmInTextViewUpdater(view, floatBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addCountryTextViewUpdater(int viewId, String countryCodeBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new CountryTextViewUpdater(view, countryCodeBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addDayOfWeekTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new DayOfWeekTextViewUpdater(view, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addDurationTextViewUpdater(int viewId, String intBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new DurationTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addFloatPercentTextViewUpdater(int viewId, String floatBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new FloatPercentTextViewUpdater(view, floatBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addHourOfDayTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new HourOfDayTextViewUpdater(view, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addHourOfDayMinutesTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new HourOfDayMinutesTextViewUpdater(view, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addFullDateTextViewUpdater(int viewId, String timestampBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new FullDateTextViewUpdater(view, timestampBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addHtmlTextViewUpdater(int viewId, String bundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new HtmlTextViewUpdater(view, bundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addIntegerTextViewUpdater(int viewId, String intBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new IntegerTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addLanguageTextViewUpdater(int viewId, String languageCodeBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new LanguageTextViewUpdater(view, languageCodeBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public RatingBar addRatingBarUpdater(int viewId, String floatBundleKey) {
        RatingBar view = (RatingBar) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new RatingBarUpdater(view, floatBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addStringArrayTextViewUpdater(int viewId, String stringArrayBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new StringArrayTextViewUpdater(view, stringArrayBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addTextViewUpdater(int viewId, String stringBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new TextViewUpdater(view, stringBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    public TextView addResourceTextViewUpdater(int viewId, String intBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        if (view != null) {
            ViewUpdater<?> viewUpdater = new ResourceTextViewUpdater(view, intBundleKey);
            addViewUpdater(viewUpdater);
        }

        return view;
    }


    /**
     * Each updater owns one view and renders one part of a bundle. update must accept a null
     * bundle and return whether the view's shown state changed. release drops the view, after
     * which update must not be called.
     */
    protected abstract static class ViewUpdater<V extends View> {
        protected V mView;

        ViewUpdater(V view) {
            mView = view;
        }

        public abstract boolean update(Bundle bundle);

        public void release() {
            mView = null;
        }
    }


    /**
     * Shows a millimetre length in mm or converted to inches, depending on the unit preference. It
     * keeps the last bundle so a preference change can re-render without a new update call.
     */
    private static class MmInTextViewUpdater extends TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
        Bundle mBundle;

        MmInTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);

            // The listener is registered at construction and removed only in release, so a holder
            // that is never released keeps this updater registered.
            SharedPreferences sharedPrefs = MeasureUnits.getSharedPreferences(view.getContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void release() {
            // This uses mView before super.release() clears it, so the order here matters.
            SharedPreferences sharedPrefs = MeasureUnits.getSharedPreferences(mView.getContext());
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

            super.release();
        }

        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;
            mBundle = bundle;

            // Float.MIN_VALUE, the smallest positive float, marks "absent". A missing key, a null
            // bundle or a stored value equal to it gives null text.
            float length = bundle == null ? Float.MIN_VALUE : bundle.getFloat(mBundleKey, Float.MIN_VALUE);
            if (length != Float.MIN_VALUE) {
                MeasureUnits measureUnits = MeasureUnits.getMeasureUnits(mView.getContext());
                if (measureUnits == MeasureUnits.IMPERIAL) {
                    length = MeasureUnits.mmToIn(length);
                    // Metric example: 12.5 is shown as "12.5 mm". Imperial shows the result of
                    // MeasureUnits.mmToIn followed by " in", using Java's default float-to-string
                    // form.
                    valueStr = length + " in";
                } else {
                    valueStr = length + " mm";
                }
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            update(mBundle);
        }
    }


    /**
     * The same as MmInTextViewUpdater but for centimetres. In metric mode 3.0 is shown as "3.0
     * cm", and imperial converts through MeasureUnits.cmToIn.
     */
    private static class CmInTextViewUpdater extends TextViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
        Bundle mBundle;

        CmInTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);

            SharedPreferences sharedPrefs = MeasureUnits.getSharedPreferences(view.getContext());
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void release() {
            SharedPreferences sharedPrefs = MeasureUnits.getSharedPreferences(mView.getContext());
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

            super.release();
        }

        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;
            mBundle = bundle;

            float length = bundle == null ? Float.MIN_VALUE : bundle.getFloat(mBundleKey, Float.MIN_VALUE);
            if (length != Float.MIN_VALUE) {
                MeasureUnits measureUnits = MeasureUnits.getMeasureUnits(mView.getContext());
                if (measureUnits == MeasureUnits.IMPERIAL) {
                    length = MeasureUnits.cmToIn(length);
                    valueStr = length + " in";
                } else {
                    valueStr = length + " cm";
                }
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            update(mBundle);
        }
    }


    /**
     * Only holds a clickable view so findViewById can locate it. update never changes the view and
     * always returns false.
     */
    protected static class ButtonViewUpdater extends ViewUpdater<View> {
        ButtonViewUpdater(View view) {
            super(view);
        }

        @Override
        public boolean update(Bundle bundle) {
            return false;
        }

        @Override
        public void release() {
            // Clearing the listener lets the view stop referencing click handlers that may hold
            // the holder.
            mView.setOnClickListener(null);
            super.release();
        }
    }


    /**
     * Keeps a checkable favourite button in sync with a FavoriteDatabase in both directions. A
     * user toggle writes to the database, and local broadcasts for item added or removed set the
     * checked state on every button showing the same item.
     */
    protected abstract static class FavoriteButtonViewUpdater extends ViewUpdater<TdCompoundImageButton> {
        private Bundle mItem;
        /**
         * This field initializer calls the abstract factory while the base constructor runs,
         * before the subclass's own fields are set, so the factory must not depend on them.
         */
        private FavoriteDatabase mDatabase = createFavoriteDatabase();
        private BroadcastReceiver mFavoriteReceiver;


        FavoriteButtonViewUpdater(TdCompoundImageButton compoundButton) {
            super(compoundButton);
            mView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean isChecked, boolean fromUi) {
                    // Only changes the listener reports as fromUi write to the database, so a
                    // checked state set from update or from a broadcast does not trigger another
                    // write.
                    if (fromUi && mDatabase != null) {
                        if (isChecked)
                            mDatabase.addFavorite(mItem);
                        else
                            mDatabase.removeFavorite(mItem);
                    }
                }
            });

            mFavoriteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast carries the changed item and its new favourite flag. Buttons
                    // showing other items ignore it, and a missing flag reads as false.
                    Bundle item = intent.getBundleExtra("com.brivalor.widget.extra.Bundle");
                    if (TdBundle.equals(mItem, item)) {
                        boolean favorited = intent.getBooleanExtra("com.brivalor.widget.extra.boolean.favorited", false);
                        mView.setChecked(favorited);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(mDatabase.getActionItemAdded());
            intentFilter.addAction(mDatabase.getActionItemRemoved());
            // The receiver stays registered until release, so every instance that is not released
            // keeps receiving database broadcasts.
            LocalBroadcastManager.getInstance(mView.getContext()).registerReceiver(mFavoriteReceiver, intentFilter);
        }


        protected abstract FavoriteDatabase createFavoriteDatabase();


        /**
         * A null item hides the button with INVISIBLE, which keeps its layout space. The button is
         * enabled only when the item has a non-empty "Id" string. The database is queried only
         * when the item differs from the last one, and the method returns true only if the checked
         * state changed. Visibility and enabled changes are not reported.
         */
        @Override
        public boolean update(Bundle item) {
            mView.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);

            boolean enabled = (item != null && !StringUtil.isNullOrEmpty(item.getString("Id")));
            if (mView.isEnabled() != enabled)
                mView.setEnabled(enabled);

            if (!MediaBundle.equals(mItem, item)) {
                mItem = item;

                boolean favorited = mDatabase.isFavorite(item);
                if (mView.isChecked() != favorited) {
                    mView.setChecked(favorited);
                    return true;
                }
            }
            return false;
        }


        @Override
        public void release() {
            if (mFavoriteReceiver != null) {
                // This uses mView, so it must run before super.release() sets it to null.
                LocalBroadcastManager.getInstance(mView.getContext()).unregisterReceiver(mFavoriteReceiver);
                mFavoriteReceiver = null;
            }

            if (mDatabase != null) {
                mDatabase.release();
                mDatabase = null;
            }

            super.release();
        }
    }


    /**
     * Plain string binding. A missing key or a null bundle gives null text. The compare-then-set
     * step, repeated in most subclasses, skips setText when the text is unchanged, and that
     * decides the returned flag.
     */
    protected static class TextViewUpdater extends ViewUpdater<TextView> {
        protected final String mBundleKey;


        TextViewUpdater(TextView view, String bundleKey) {
            super(view);
            mBundleKey = bundleKey;
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;
            if (bundle != null) {
                valueStr = bundle.getString(mBundleKey);
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    /**
     * The bundle holds a string resource id. 0, which is also what getInt returns for a missing
     * key, means no text. An id the resources cannot resolve also gives null text instead of
     * throwing.
     */
    protected static class ResourceTextViewUpdater extends TextViewUpdater {
        ResourceTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;
            if (bundle != null) {
                int resId = bundle.getInt(mBundleKey);
                if (resId != 0) {
                    try {
                        valueStr = mView.getResources().getString(resId);
                    } catch (Resources.NotFoundException e) {
                        // Nothing to do
                    }
                }
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    /**
     * Joins the non-empty entries with ", ". For example, ["a", "", null, "b"] gives "a, b". A
     * list that exists but has only empty entries gives "", not null. A missing or empty list
     * gives null.
     */
    protected static class StringArrayTextViewUpdater extends TextViewUpdater {
        StringArrayTextViewUpdater(TextView view, String stringArrayBundleKey) {
            super(view, stringArrayBundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            ArrayList<String> stringArray = bundle == null ? null : bundle.getStringArrayList(mBundleKey);
            if (stringArray != null && !stringArray.isEmpty()) {
                boolean hasPreviousString = false;
                StringBuilder sb = new StringBuilder();
                for (String str : stringArray) {
                    if (!StringUtil.isNullOrEmpty(str)) {
                        if (hasPreviousString)
                            sb.append(", ");
                        sb.append(str);
                        hasPreviousString = true;
                    }
                }
                valueStr = sb.toString();
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    protected static class IntegerTextViewUpdater extends TextViewUpdater {
        IntegerTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                // Integer.MIN_VALUE marks a missing key, so a stored value equal to it is shown as
                // empty. For example, 42 is shown as "42".
                int value = bundle.getInt(mBundleKey, Integer.MIN_VALUE);
                if (value != Integer.MIN_VALUE)
                    valueStr = String.valueOf(value);
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    protected static class FloatTextViewUpdater extends TextViewUpdater {
        FloatTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                // The Float.MIN_VALUE sentinel marks a missing key. For example, 2.5 is shown as
                // "2.5".
                float value = bundle.getFloat(mBundleKey, Float.MIN_VALUE);
                if (value != Float.MIN_VALUE)
                    valueStr = String.valueOf(value);
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    protected static class FloatPercentTextViewUpdater extends FloatTextViewUpdater {
        FloatPercentTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        /**
         * A "%" is appended to any non-empty text, so 12.5 shows as "12.5%". The returned flag
         * compares the text shown before and after.
         */
        @Override
        public boolean update(Bundle bundle) {
            CharSequence previousText = mView.getText();
            // The flag returned by super is ignored. Once "%" has been appended, the shown text
            // "12.5%" never equals the raw "12.5", so super rewrites the text on every call. Only
            // the final text tells whether anything visibly changed.
            super.update(bundle);

            CharSequence text = mView.getText();
            if (!StringUtil.isNullOrEmpty(text)) {
                StringBuilder sb = new StringBuilder(text).append('%');
                mView.setText(sb);
            }

            return !StringUtil.equals(previousText, mView.getText());
        }
    }


    protected static class DurationTextViewUpdater extends TextViewUpdater {
        DurationTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                // The value is in seconds. DateUtils.formatElapsedTime gives MM:SS below an hour
                // and H:MM:SS above it. For example, 125 becomes "02:05" and 3725 becomes
                // "1:02:05".
                int durationSec = bundle.getInt(mBundleKey, Integer.MIN_VALUE);
                if (durationSec != Integer.MIN_VALUE)
                    valueStr = DateUtils.formatElapsedTime(durationSec);
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    protected static class FullDateTextViewUpdater extends DateTextViewUpdater {
        FullDateTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        protected String getFormattedTime() {
            // Builds a FULL-style date formatter for the default locale on each call, so it
            // follows locale changes at the cost of one allocation per update.
            return SimpleDateFormat.getDateInstance(java.text.DateFormat.FULL).format(mDate);
        }
    }


    protected static class HourOfDayMinutesTextViewUpdater extends DateTextViewUpdater {
        /**
         * The formatters are static and shared by all instances, and the locale is captured once
         * when the class loads. 14:05 is shown as "14:05" in 24-hour mode and as "2:05 PM" in
         * 12-hour mode in an English locale.
         */
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h:mm a", Locale.getDefault());

        HourOfDayMinutesTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        protected String getFormattedTime() {
            // The 24-hour setting is read on every update, so changing the system setting takes
            // effect on the next update.
            return DateFormat.is24HourFormat(mView.getContext()) ? FORMAT_24H.format(mDate) : FORMAT_12H.format(mDate);
        }
    }


    protected static class HourOfDayTextViewUpdater extends DateTextViewUpdater {
        static final SimpleDateFormat FORMAT_24H = new SimpleDateFormat("H:mm", Locale.getDefault());
        /**
         * 12-hour mode shows only the hour, so 14:05 becomes "2 PM", while 24-hour mode still
         * shows minutes as "14:05".
         */
        static final SimpleDateFormat FORMAT_12H = new SimpleDateFormat("h a", Locale.getDefault());

        HourOfDayTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        protected String getFormattedTime() {
            return DateFormat.is24HourFormat(mView.getContext()) ? FORMAT_24H.format(mDate) : FORMAT_12H.format(mDate);
        }
    }


    protected static class DayOfWeekTextViewUpdater extends TextViewUpdater {
        /**
         * This is static but reassigned by every constructor, so all instances format with the app
         * locale of the most recently constructed one. "EEEE" gives the full weekday name, such as
         * "Monday" in English.
         */
        static SimpleDateFormat FORMAT;
        /**
         * Reused across updates. setTime replaces the instant, so no Date is allocated per update.
         */
        Date mDate;

        DayOfWeekTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
            FORMAT = new SimpleDateFormat("EEEE", ApplicationUtil.getAppLocale(view.getContext()));
            mDate = new Date();
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                long timestamp = bundle.getLong(mBundleKey, Long.MIN_VALUE);
                if (timestamp != Long.MIN_VALUE) {
                    mDate.setTime(timestamp);
                    valueStr = FORMAT.format(mDate);
                }
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    /**
     * Reads a millisecond timestamp, with Long.MIN_VALUE as the missing marker, into the shared
     * mDate, then asks the subclass to format it. getFormattedTime is valid only during update,
     * right after mDate has been set.
     */
    protected abstract static class DateTextViewUpdater extends TextViewUpdater {
        Date mDate = new Date();


        DateTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                long timestamp = bundle.getLong(mBundleKey, Long.MIN_VALUE);
                if (timestamp != Long.MIN_VALUE) {
                    mDate.setTime(timestamp);
                    valueStr = getFormattedTime();
                }
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }


        protected abstract String getFormattedTime();
    }


    /**
     * Resolves a latitude and longitude pair to a city name on a background thread.
     */
    protected static class CityTextViewUpdater extends TextViewUpdater {
        private GetCityTask mGetCityTask;

        CityTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        /**
         * The city lookup is asynchronous, so the text is set later in onPostExecute. A new
         * bundle cancels the lookup of the previous one. A null bundle leaves the text unchanged.
         * The array must hold at least latitude at [0] and longitude at [1], the order
         * Geocoder.getFromLocation takes.
         */
        @Override
        public boolean update(Bundle bundle) {
            if (bundle != null) {
                if (mGetCityTask != null)
                    mGetCityTask.cancel(false);
                double[] coord = bundle.getDoubleArray(mBundleKey);
                if (coord == null)
                    mView.setText(null);
                else {
                    Context context = mView.getContext();
                    mGetCityTask = new GetCityTask(context);
                    mGetCityTask.execute(coord[0], coord[1]);
                }
            }
            // Always returns true, even for a null bundle or an unchanged coordinate, because the
            // result arrives later and cannot be compared now.
            return true;
        }


        /**
         * An inner class, so it reaches the outer updater's mView. That is how onPostExecute
         * writes the result, and why it checks mView for null after release.
         */
        private class GetCityTask extends AsyncTask<Double, Void, String> {
            Context mContext;

            public GetCityTask(Context context) {
                mContext = context;
            }

            @Override
            protected String doInBackground(Double... params) {
                Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                try {
                    // Asks for up to 5 addresses and returns the first non-empty locality. If none
                    // has one, the result is null and the text is cleared.
                    List<Address> addresses = geocoder.getFromLocation(params[0], params[1], 5);
                    if (addresses != null) {
                        for (Address address : addresses) {
                            String locality = address.getLocality();
                            if (!StringUtil.isNullOrEmpty(locality))
                                return locality;
                        }
                    }
                } catch (IOException ioe) {
                    // Network or service I/O failures are only logged and give null. Any other
                    // exception goes to Assert.fail and also falls through to null.
                    Log.w("Geocoder", "Geocoder exception: " + ioe);

                } catch (Exception e) {
                    Assert.fail(e);
                }

                return null;
            }


            @Override
            protected void onPostExecute(String city) {
                if (mView != null)
                    mView.setText(city);
            }
        }
    }


    /**
     * Converts a country code to a localized country name with LocaleUtil. A null code is passed
     * straight to it.
     */
    protected static class CountryTextViewUpdater extends TextViewUpdater {
        CountryTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                String countryCode = bundle.getString(mBundleKey);
                valueStr = LocaleUtil.getLocalizedCountry(countryCode);
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    /**
     * Converts a language code to a localized language name through LocaleUtil.
     */
    protected static class LanguageTextViewUpdater extends TextViewUpdater {
        LanguageTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                String languageCode = bundle.getString(mBundleKey);
                valueStr = LocaleUtil.getLocalizedLanguage(languageCode);
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    /**
     * Shows HTML content as plain text.
     */
    protected static class HtmlTextViewUpdater extends TextViewUpdater {
        HtmlTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
        }


        @Override
        public boolean update(Bundle bundle) {
            String valueStr = null;

            if (bundle != null) {
                valueStr = bundle.getString(mBundleKey);
                // fromHtml decodes entities and toString drops styling spans. For example, "<b>A
                // &amp; B</b>" becomes "A & B".
                if (!StringUtil.isNullOrEmpty(valueStr))
                    valueStr = Html.fromHtml(valueStr).toString();
            }

            boolean changed;
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed = false;
            } else {
                mView.setText(valueStr);
                changed = true;
            }

            return changed;
        }
    }


    /**
     * Sets the rating from a float. A missing key or a null bundle passes Float.MIN_VALUE, a tiny
     * positive value, to setRating, and the widget shows that as an empty rating. The comparison
     * is exact float equality.
     */
    protected static class RatingBarUpdater extends ViewUpdater<RatingBar> {
        private String mBundleKey;

        RatingBarUpdater(RatingBar ratingBar, String bundleKey) {
            super(ratingBar);
            mBundleKey = bundleKey;
        }


        @Override
        public boolean update(Bundle bundle) {
            float rating = Float.MIN_VALUE;
            if (bundle != null)
                rating = bundle.getFloat(mBundleKey, rating);

            boolean changed;
            if (mView.getRating() == rating) {
                changed = false;
            } else {
                mView.setRating(rating);
                changed = true;
            }

            return changed;
        }
    }
}
