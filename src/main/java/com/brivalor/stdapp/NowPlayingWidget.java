/*
 * Shows the playing media and the current station in a header, and pages through nested widgets
 * (media, biography, image gallery, discography) built from the playing media and its main artist.
 * It tracks two media bundles: the one the station player service reports as playing, and the one
 * last pushed into the nested widgets. On the first page, media changes refresh the pages at once;
 * on other pages a dismissible pending-update prompt appears instead. Artist enhancement runs
 * asynchronously and refreshes the pages when it succeeds. A separate weather section syncs with a
 * weather service, then listens to it to enable a button that opens a weather widget in a dialog.
 * Views are wired in onCreateView, receivers are registered in onActivityCreated, and both are
 * released in onDestroyView.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brivalor.data.MediaBundle;
import com.brivalor.data.widget.WidgetArgs;
import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.parser.Parser;
import com.brivalor.parser.npe.ArtistEnhancer;
import com.brivalor.util.AnimUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;
import com.brivalor.widget.WeatherService;
import com.brivalor.widget.Widget;
import com.brivalor.widget.WidgetManager;
import com.brivalor.widget.WidgetPagerWidget;
import com.brivalor.widget.viewholder.MediaViewHolder;
import com.brivalor.widget.viewholder.StationViewHolder;
import com.brivalor.widget.viewholder.WeatherForecastViewHolder;
import com.brivalor.widget.viewholder.WidgetViewHolder;

import java.util.ArrayList;

/**
 * Display the playing media and a slide show of widgets.
 */
public class NowPlayingWidget extends WidgetPagerWidget {

    /**
     * One argument bundle per entry of NESTED_WIDGET_CLASSES, created by initNestedWidgets;
     * updateNestedWidgets rewrites these bundles in place and hands a filtered subset to the
     * pager.
     */
    private ArrayList<Bundle> mAvailableNestedWidgets = new ArrayList<Bundle>();
    private ArtistEnhancer mArtistEnhancer;
    private BroadcastReceiver mStationPlayerBroadcastReceiver;
    private BroadcastReceiver mWeatherBroadcastReceiver;
    /**
     * Media whose data the nested widgets currently show; it is set only at the end of
     * updateNestedWidgets and compared with mPlayingMediaBundle to decide whether a pending update
     * exists.
     */
    private Bundle mDisplayedMediaBundle;
    /**
     * Media currently reported by the service; set to null when playback errors, pauses or stops,
     * which hides the media header and the pending-update prompt.
     */
    private Bundle mPlayingMediaBundle;
    private Bundle mWeatherForecastBundle;
    private Handler mHandler;
    private ImageView mPagerHeaderNextButton;
    private ImageView mPagerHeaderPreviousButton;
    private MediaViewHolder mHeaderMediaViewHolder;
    /**
     * Set when the user dismisses the pending-update prompt and reset to false whenever a
     * different media starts playing, so each new media can show the prompt once.
     */
    private boolean mPendingUpdateDismissed;
    /**
     * Hides the pager header; created only when the layout has a pager header and posted with a
     * delay by updatePagerHeader.
     */
    private Runnable mPagerHeaderHideRunnable;
    private StationViewHolder mHeaderStationViewHolder;
    private View mHeaderStationDescriptionView;
    private View mHeaderStationNameView;
    private View mPagerHeader;
    private View mPendingUpdateView;
    /**
     * Shown together with the pending-update prompt so that any touch on it dismisses the prompt;
     * its listener returns false, so the touch still reaches the views beneath.
     */
    private View mTouchThroughView;
    private View mWeatherButton;
    private WeatherForecastViewHolder mWeatherForecastViewHolder;
    private WidgetViewHolder mPagerHeaderWidgetViewHolder;

    /** Nested widgets to be added to this fragment. */
    private Class<?>[] NESTED_WIDGET_CLASSES = new Class<?>[] {
            MediaWidget.class,
            BiographyWidget.class,
            ImageGalleryWidget.class,
            DiscographyWidget.class,
    };


    /**
     * The Handler is bound to the looper of the constructing thread, and the header hide runnable
     * is posted on it.
     */
    public NowPlayingWidget() {
        mHandler = new Handler();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout first; the pager and weather parts then look up their
        // views inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        onCreateViewPager(view, savedInstanceState);
        onCreateViewWeather(view, savedInstanceState);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The pager part runs first: it registers for service broadcasts and builds the initial
        // pages, using the views found in onCreateView.
        super.onActivityCreated(savedInstanceState);
        onActivityCreatedPager(savedInstanceState);
        onActivityCreatedWeather(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both parts add their own keys to the same outState bundle: the displayed and playing
        // media for the pager, and the forecast for the weather part.
        super.onSaveInstanceState(outState);
        onSaveInstanceStatePager(outState);
        onSaveInstanceStateWeather(outState);
    }


    @Override
    public void onDestroyView() {
        // Receivers registered in onActivityCreated are unregistered here, and view holders and
        // listeners are released before the superclass tears down the view.
        onDestroyViewPager();
        onDestroyViewWeather();
        super.onDestroyView();
    }


    @Override
    protected int getLabelId() {
        return R.string.widgetLib_nowPlaying_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_nowplaying;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs) {
        // The page is offered only for a non-null station with a non-empty "Callsign"; a null
        // station yields false without reading any key.
        return station != null && !StringUtil.isNullOrEmpty(station.getString("Callsign"));
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Pager
    /////////////////////////////////////////////////////////////////////////////////////


    private void onCreateViewPager(View rootView, Bundle savedInstanceState) {
        // One bitmap cache is shared by the header media, station and widget view holders.
        BitmapMemoryCache bitmapMemoryCache = getBitmapMemoryCache();

        // Get the UI elements from the view of this Fragment
        View headerView = rootView.findViewById(R.id.stdapp_nowPlaying_header);
        // The header is optional in the layout; without it, no header holders, pending-update view
        // or touch-through view are set, and every later use null-checks them.
        if (headerView != null) {
            mHeaderMediaViewHolder = new MediaViewHolder(headerView, bitmapMemoryCache, false);
            mHeaderStationViewHolder = new StationViewHolder(headerView, bitmapMemoryCache);
            mHeaderStationNameView = headerView.findViewById(R.id.widgetLib_stationViewHolder_textView_name);
            mHeaderStationDescriptionView = headerView.findViewById(R.id.widgetLib_stationViewHolder_textView_description);

            View headerMediaButton = headerView.findViewById(R.id.stdApp_nowPlaying_header_button);
            if (headerMediaButton != null) {
                headerMediaButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The media widget is the first page, because MediaWidget comes first in
                        // the class list and updateNestedWidgets always keeps it.
                        goToFirstPage();
                    }
                });
            }

            mPendingUpdateView = rootView.findViewById(R.id.stdApp_nowPlaying_button_pendingUpdate);
            if (mPendingUpdateView != null) {
                mPendingUpdateView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dismissPendingUpdate();
                    }
                });
            }

            mTouchThroughView = rootView.findViewById(R.id.stdApp_nowPlaying_view_touchThrough);
            if (mTouchThroughView != null) {
                // Any touch on the touch-through overlay dismisses the prompt; returning false
                // leaves the event unconsumed.
                mTouchThroughView.setOnTouchListener(new android.view.View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        dismissPendingUpdate();
                        return false;
                    }
                });
            }
        }

        mPagerHeader = rootView.findViewById(R.id.stdApp_widgetPager_header);
        if (mPagerHeader != null) {
            // The widget view holder is bound to the root view and refreshed with the selected
            // page's arguments in updatePagerHeader.
            mPagerHeaderWidgetViewHolder = new WidgetViewHolder(
                    rootView,
                    getBitmapMemoryCache());

            mPagerHeaderPreviousButton = (ImageView) mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mPagerHeaderPreviousButton != null) {
                mPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }

            mPagerHeaderNextButton = (ImageView) mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mPagerHeaderNextButton != null) {
                mPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }

            // Slides the header out only if it is not already gone, so a late run does not replay
            // the animation.
            mPagerHeaderHideRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mPagerHeader != null && mPagerHeader.getVisibility() != View.GONE) {
                        mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom));
                        mPagerHeader.setVisibility(View.GONE);
                    }
                }
            };
        }

        // Nested widgets
        initNestedWidgets();
    }


    private void onActivityCreatedPager(Bundle savedInstanceState) {
        // The enhancer needs the activity context, so it is created here rather than in
        // onCreateView.
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        // Only success is acted on; a failed or cancelled parse leaves the nested widgets as they
        // are.
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                onArtistParseSuccess();
            }

            @Override
            public void onParseFailed(Parser parser, Parser.Result result) {
            }

            @Override
            public void onParseCancelled(Parser parser) {
            }
        });

        // The station known to the fragment is shown immediately, before the service sync replies.
        onStationChanged(getStation());

        // The displayed media is restored before the playing media is applied, so that the
        // comparison in onPlayingMediaBundleChanged sees the restored pages and can keep the
        // enhanced bundle or show the prompt.
        if (savedInstanceState != null) {
            mDisplayedMediaBundle = savedInstanceState.getBundle("DisplayedMediaBundle");
            Bundle media = savedInstanceState.getBundle("PlayingMediaBundle");
            onPlayingMediaBundleChanged(media);
        }

        // Synchronize with the service
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                // The listener removes itself, so the sync reply is handled once.
                resultReceiverWrapper.setListener(null);

                // Station change?
                Bundle station = resultData.getBundle("com.brivalor.media.extra.stationbundle");
                // A missing station leaves the header unchanged, but the media is applied even
                // when null, which clears the playing media.
                if (station != null) {
                    onStationChanged(station);
                }

                // Media change?
                Bundle media = resultData.getBundle("com.brivalor.media.extra.mediabundle");
                onPlayingMediaBundleChanged(media);
            }
        });
        // Asks the service for its current station and media; the answer arrives through the
        // receiver above on a handler of this thread.
        StationPlayerService.sync(getActivity(), resultReceiver);


        // Register for service broadcast
        mStationPlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Bundle extras = intent.getExtras();

                // RECEIVED marks a new cue point and goes through the change path, which cancels
                // enhancement and resets the dismissal; UPDATED carries an enriched bundle and may
                // start artist parsing.
                if (action.equals("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_RECEIVED")) {
                    Bundle media = extras.getBundle("com.brivalor.media.extra.mediabundle");
                    onPlayingMediaBundleChanged(media);

                } else if (action.equals("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_UPDATED")) {
                    Bundle media = extras.getBundle("com.brivalor.media.extra.mediabundle");
                    onPlayingMediaBundleUpdated(media);

                } else if (action.equals("com.brivalor.media.StationPlayerService.action.STATE_CHANGED")) {
                    MediaPlayerState state = (MediaPlayerState) extras.getSerializable("com.brivalor.media.extra.mediaplayerstate");
                    // Only ERROR, PAUSED and STOPPED clear the playing media; any other state
                    // leaves it as it is.
                    if (state == MediaPlayerState.ERROR || state == MediaPlayerState.PAUSED
                            || state == MediaPlayerState.STOPPED) {
                        onPlayingMediaBundleChanged(null);
                    }

                } else if (action.equals("com.brivalor.media.StationPlayerService.action.STATION_CHANGED")) {
                    Bundle station = extras.getBundle("com.brivalor.media.extra.stationbundle");
                    onStationChanged(station);


                } else {
                    // The filter below registers exactly these four actions, so any other action
                    // reaching this point is reported as unhandled.
                    Assert.failUnhandledValue(getTag(), action);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_RECEIVED");
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.CUE_POINT_MEDIA_UPDATED");
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.STATE_CHANGED");
        intentFilter.addAction("com.brivalor.media.StationPlayerService.action.STATION_CHANGED");
        // LocalBroadcastManager delivers only broadcasts sent inside this process, on the main
        // thread.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationPlayerBroadcastReceiver, intentFilter);


        // On a fresh start the pages are built here once; after a restore,
        // onPlayingMediaBundleChanged above already refreshed them if the first page is selected.
        if (savedInstanceState == null) {
            updateNestedWidgets();
        }
    }


    public void onSaveInstanceStatePager(Bundle outState) {
        // Both bundles are saved so that a restore can tell whether the pages were showing the
        // playing media.
        outState.putBundle("DisplayedMediaBundle", mDisplayedMediaBundle);
        outState.putBundle("PlayingMediaBundle", mPlayingMediaBundle);
    }


    private void onDestroyViewPager() {
        if (mStationPlayerBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationPlayerBroadcastReceiver);
            mStationPlayerBroadcastReceiver = null;
        }

        // Removing the pending hide prevents it from running against a header that is being
        // dropped.
        if (mHandler != null && mPagerHeaderHideRunnable != null) {
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);
            mPagerHeaderHideRunnable = null;
        }

        if (mArtistEnhancer != null) {
            // Releasing the enhancer ends any parse still running for the old view.
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }

        if (mHeaderMediaViewHolder != null) {
            mHeaderMediaViewHolder.release();
            mHeaderMediaViewHolder = null;
        }

        if (mHeaderStationViewHolder != null) {
            mHeaderStationViewHolder.release();
            mHeaderStationViewHolder = null;
        }

        if (mPagerHeaderPreviousButton != null) {
            mPagerHeaderPreviousButton.setOnClickListener(null);
            mPagerHeaderPreviousButton = null;
        }

        if (mPagerHeaderNextButton != null) {
            mPagerHeaderNextButton.setOnClickListener(null);
            mPagerHeaderNextButton = null;
        }

        if (mPagerHeaderWidgetViewHolder != null) {
            mPagerHeaderWidgetViewHolder.release();
            mPagerHeaderWidgetViewHolder = null;
        }

        // These views hold no listeners of their own beyond those set above, so dropping the
        // references is enough.
        mHeaderStationNameView = null;
        mHeaderStationDescriptionView = null;
        mPendingUpdateView = null;
        mTouchThroughView = null;
        mPagerHeader = null;
    }


    @Override
    public void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList) {
        // The page count may have changed, which affects the visibility of the next button.
        updatePagerHeader();
    }


    @Override
    public void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx) {
        updatePagerHeader();

        // Returning to the first page while it shows older media refreshes all pages, which also
        // hides the pending-update prompt through updateNestedWidgets.
        if (idx == 0 && !MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
            updateNestedWidgets();
        }
    }


    private void onStationChanged(Bundle station) {
        if (mHeaderStationViewHolder != null) {
            mHeaderStationViewHolder.update(station);
        }
    }


    /**
     * Called when the playing media changes.
     */
    private void onPlayingMediaBundleChanged(Bundle media) {
        // If the new media equals the displayed one and the displayed bundle already has an
        // enhanced artist, the displayed bundle is reused as the playing one, so its artist data
        // is kept, the enhancer is not cancelled and the dismissal flag is left as it is.
        if (MediaBundle.equals(mDisplayedMediaBundle, media) && isArtistEnhanced(mDisplayedMediaBundle)) {
            // By chance, the new media is identical to the displayed one and the artist is already parsed ?
            // Update the playing media
            mPlayingMediaBundle = mDisplayedMediaBundle;
            updateMainHeader();

        } else {
            // The playing media has changed
            if (mArtistEnhancer != null) {
                // Any parse in progress belongs to the previous media, so it is cancelled before
                // the playing media is replaced.
                mArtistEnhancer.cancel();
            }

            mPlayingMediaBundle = media;
            mPendingUpdateDismissed = false;
        }

        // The first branch has already called this; the prompt state is recomputed in both cases
        // because mPlayingMediaBundle may have changed.
        updateMainHeader();
        updatePendingUpdateView();

        // First page ?
        if (getSelectedPageIdx() == 0) {
            // Immediately update the nested widgets, without waiting for the artist enhancement
            updateNestedWidgets();
        }
    }


    private void onPlayingMediaBundleUpdated(Bundle media) {
        // Same reuse rule as in onPlayingMediaBundleChanged: an equal, already enhanced displayed
        // bundle wins over the incoming one.
        if (MediaBundle.equals(mDisplayedMediaBundle, media) && isArtistEnhanced(mDisplayedMediaBundle)) {
            // By chance, the new media is identical to the displayed one and the artist is already parsed ?
            // Update the playing media
            mPlayingMediaBundle = mDisplayedMediaBundle;
            updateMainHeader();

        } else {
            // Updated bundles are expected to carry NpeDone set to true, or to be null.
            Assert.assertTrue(media == null || media.getBoolean("NpeDone"));
            mPlayingMediaBundle = media;
            updateMainHeader();

            // Nested widgets
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
                // Pages are refreshed when the first page is selected, or when they already show
                // this media, so enriched data replaces older data without raising the prompt.
                updateNestedWidgets();
            }

            // Parse the artist ?
            if (media != null) {
                // A parse starts only if the main artist has a URI and was not enhanced before;
                // success ends in onArtistParseSuccess.
                Bundle artist = MediaBundle.getMainArtist(media);
                if (artist != null) {
                    mArtistEnhancer.setArtist(artist);
                    if (mArtistEnhancer.getUri() != null && !mArtistEnhancer.isAlreadyEnhanced()) {
                        mArtistEnhancer.parseAsync();
                    }
                }
            }
        }
    }


    /**
     * Indicate if the artist has already been enhanced.
     *
     * @param media A media bundle.
     */
    private static boolean isArtistEnhanced(Bundle media) {
        // The result is true only when the media has a "MainArtistBundle" whose "NpeDone" is true;
        // null media or a missing artist yields false.
        boolean enhanced = false;

        if (media != null) {
            Bundle artist = media.getBundle("MainArtistBundle");
            if (artist != null) {
                enhanced = artist.getBoolean("NpeDone");
            }
        }

        return enhanced;
    }


    private void onArtistParseSuccess() {
        // A null or empty parsed artist causes no refresh; otherwise the same page rule as in
        // onPlayingMediaBundleUpdated decides.
        Bundle parsedArtist = mArtistEnhancer.getArtist();

        if (parsedArtist != null && !parsedArtist.isEmpty()) {
            // Update the page ?
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
                updateNestedWidgets();
            }
        }
    }


    private void dismissPendingUpdate() {
        // The prompt stays hidden until a different media resets this flag in
        // onPlayingMediaBundleChanged.
        mPendingUpdateDismissed = true;
        updatePendingUpdateView();
    }


    private void updateMainHeader() {
        if (mHeaderStationNameView != null) {
            // Station name and description show only when nothing is playing; INVISIBLE hides them
            // but keeps their layout space, which the media views use instead.
            int visibility = mPlayingMediaBundle == null ? View.VISIBLE : View.INVISIBLE;
            mHeaderStationNameView.setVisibility(visibility);
            // The description view is assumed present whenever the name view is found.
            mHeaderStationDescriptionView.setVisibility(visibility);
        }

        if (mHeaderMediaViewHolder != null) {
            mHeaderMediaViewHolder.update(mPlayingMediaBundle);
        }
    }


    private void updatePendingUpdateView() {
        // All four conditions must hold: for example, a new song while page 2 is selected and the
        // pages still show the old song fades the prompt in, unless it was already dismissed for
        // that song.
        if (mPlayingMediaBundle != null && !mPendingUpdateDismissed && getSelectedPageIdx() != 0
                && !MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle)) {
            if (mTouchThroughView != null) {
                mTouchThroughView.setVisibility(View.VISIBLE);
            }
            AnimUtil.fadeIn(getActivity(), mPendingUpdateView);

        } else {
            if (mTouchThroughView != null) {
                mTouchThroughView.setVisibility(View.GONE);
            }
            AnimUtil.fadeOut(getActivity(), mPendingUpdateView);
        }
    }


    /**
     * Update the view of the pager header according to the selected page.
     */
    private void updatePagerHeader() {
        // Navigation buttons
        int pageIdx = getSelectedPageIdx();

        if (mPagerHeaderPreviousButton != null) {
            // For example, with 4 pages: index 0 hides previous, index 3 hides next; INVISIBLE
            // keeps the buttons' layout slots.
            mPagerHeaderPreviousButton.setVisibility(pageIdx > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (mPagerHeaderNextButton != null) {
            mPagerHeaderNextButton.setVisibility(pageIdx < getPageCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        }

        if (mPagerHeaderWidgetViewHolder != null) {
            Bundle widgetArgs = getSelectedPageWidgetArgs();
            mPagerHeaderWidgetViewHolder.update(widgetArgs);
        }


        // Show the pager header and hide it after 3 seconds.
        if (mPagerHeader != null) {
            // The pending hide is removed first, so each page change restarts the 3 second timer
            // instead of queuing several hides.
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);

            // The slide-in animation plays only when the header was hidden, so repeated page
            // changes do not restart it.
            if (mPagerHeader.getVisibility() != View.VISIBLE) {
                mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
                mPagerHeader.setVisibility(View.VISIBLE);
            }

            mHandler.postDelayed(mPagerHeaderHideRunnable, 3000);
        }
    }


    /**
     * Initiates the bundles associated to each widget.
     */
    private void initNestedWidgets() {
        // Clearing first keeps one bundle per class when the view is created again.
        mAvailableNestedWidgets.clear();
        for (Class<?> cls : NESTED_WIDGET_CLASSES) {
            Bundle widgetArgs = new Bundle();
            // The class name is the only key set here; updateWidgetArgs and updateNestedWidgets
            // later read it back to choose the data for each widget.
            widgetArgs.putString("Class", cls.getName());
            WidgetArgs.normalize(widgetArgs);
            mAvailableNestedWidgets.add(widgetArgs);
        }
    }


    /**
     * Update the bundle used to initiate a widget.
     *
     * @param widgetArgs Widget bundle arguments.
     */
    private void updateWidgetArgs(Bundle widgetArgs) {
        if (widgetArgs != null) {
            // The artist comes from the playing media; when no artist is available, the biography
            // entry and both list entries are set to null.
            Bundle artist = MediaBundle.getMainArtist(mPlayingMediaBundle);
            String className = widgetArgs.getString("Class");

            // The "Class" value was set by initNestedWidgets, so it is present for every bundle in
            // mAvailableNestedWidgets.
            if (className.equals(MediaWidget.class.getName())) {
                widgetArgs.putInt("LabelResId", R.string.widgetLib_nowPlaying_label);
                // The label override keeps the media page titled as the now-playing page.
                widgetArgs.putBundle("Bundle", mPlayingMediaBundle);

            } else if (className.equals(BiographyWidget.class.getName())) {
                widgetArgs.putBundle("Bundle", artist);

            } else if (className.equals(DiscographyWidget.class.getName())) {
                ArrayList<Bundle> albumList = null;
                if (artist != null) {
                    albumList = artist.getParcelableArrayList("AlbumBundleArrayList");
                }

                widgetArgs.putParcelableArrayList(
                        "BundleArrayList",
                        albumList);

            } else if (className.equals(ImageGalleryWidget.class.getName())) {
                ArrayList<Bundle> imageBundleList = null;
                if (artist != null) {
                    imageBundleList = artist.getParcelableArrayList("ImageBundleArrayList");
                }

                widgetArgs.putParcelableArrayList(
                        "BundleArrayList",
                        imageBundleList);

            } else {
                Assert.failUnhandledValue(getTag(), className);
            }
        }
    }


    private void updateExistingWidget(Bundle widgetArgs) {
        if (widgetArgs != null) {
            // Only a widget already created by the pager is updated in place; otherwise the
            // rewritten arguments are used if it is created later.
            Widget widget = findNestedWidget(widgetArgs);
            if (widget != null) {
                if (widget instanceof MediaWidget) {
                    Bundle media = widgetArgs.getBundle("Bundle");
                    ((MediaWidget) widget).setMedia(media);

                } else if (widget instanceof BiographyWidget) {
                    Bundle artist = widgetArgs.getBundle("Bundle");
                    ((BiographyWidget) widget).setArtist(artist);

                } else if (widget instanceof ImageGalleryWidget) {
                    ArrayList<Bundle> imageBundleList = widgetArgs.getParcelableArrayList("BundleArrayList");
                    ((ImageGalleryWidget) widget).setItems(imageBundleList);

                } else if (widget instanceof DiscographyWidget) {
                    ArrayList<Bundle> albumList = widgetArgs.getParcelableArrayList("BundleArrayList");
                    ((DiscographyWidget) widget).setItems(albumList);

                } else {
                    Assert.failUnhandledValue(getTag(), widget.getClass().getName());
                }
            }
        }
    }


    /**
     * Update the nested widgets.
     */
    private void updateNestedWidgets() {
        // Update the widget arguments
        ArrayList<Bundle> activeWidgetArgsList = new ArrayList<Bundle>();
        // All four bundles are rewritten on each pass, including those of widgets that end up
        // hidden, so that later instantiation uses current data.
        for (Bundle widgetArgs : mAvailableNestedWidgets) {
            // Update the bundle used to instantiate the widget (if further instantiation occurs)
            updateWidgetArgs(widgetArgs);

            // Instantiate the widget
            Widget tempWidget = Widget.instantiateFromBundle(
                    getActivity(),
                    widgetArgs);

            // Determine if the widget should be displayed
            if (tempWidget.shouldBeDisplayed(getAppBundle(), getStation(), widgetArgs) || (tempWidget instanceof MediaWidget)) {
                // The temporary instance is used only to ask shouldBeDisplayed; the media widget
                // is kept regardless, so the first page always exists and goToFirstPage always
                // reaches the media.
                activeWidgetArgsList.add(widgetArgs);
                updateExistingWidget(widgetArgs);
            }
        }

        // The pager receives only the widgets that passed the check, in class-list order.
        setNestedWidgetArgsList(activeWidgetArgsList);
        // From this point the pages show the playing media, so the prompt update below hides the
        // prompt.
        mDisplayedMediaBundle = mPlayingMediaBundle;
        updatePendingUpdateView();
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Weather
    /////////////////////////////////////////////////////////////////////////////////////


    private void onCreateViewWeather(View rootView, Bundle savedInstanceState) {
        // Without a weather button in the layout, the weather part sets up nothing, including its
        // receiver.
        mWeatherButton = rootView.findViewById(R.id.stdApp_nowPlaying_header_button_weather);
        if (mWeatherButton != null) {
            mWeatherForecastViewHolder = new WeatherForecastViewHolder(mWeatherButton, getBitmapMemoryCache());
            // The button stays disabled until a non-null forecast arrives in
            // onWeatherForecastUpdated.
            mWeatherButton.setEnabled(false);
            mWeatherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog's widget class comes from getWeatherWidgetClass, so a subclass
                    // can change which widget opens.
                    Bundle weatherWidgetArgs = new Bundle();
                    weatherWidgetArgs.putString("Class", getWeatherWidgetClass());
                    showWidgetInDialog(weatherWidgetArgs);
                }
            });
        }
    }


    private void onActivityCreatedWeather(Bundle savedInstanceState) {
        if (mWeatherButton != null) {
            // The saved forecast is shown at once, before the service sync replies.
            if (savedInstanceState != null) {
                Bundle weatherForecastBundle = savedInstanceState.getBundle("WeatherForecastBundle");
                onWeatherForecastUpdated(weatherForecastBundle);
            }

            // Synchronize with the service
            ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
            resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
                @Override
                public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle weatherServiceExtras) {
                    // The listener removes itself, so the sync reply is handled once.
                    resultReceiverWrapper.setListener(null);
                    Bundle weatherForecastBundle = weatherServiceExtras.getBundle("com.brivalor.widget.WeatherService.extra.bundle.WeatherForecast");
                    onWeatherForecastUpdated(weatherForecastBundle);
                }
            });
            // Asks the weather service for its current forecast; later changes arrive through the
            // UPDATED broadcast below.
            WeatherService.sync(getActivity(), resultReceiver);

            // Register for updates
            mWeatherBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reads the same extra key as the sync reply, so both paths feed
                    // onWeatherForecastUpdated identically.
                    Bundle weatherForecastBundle = intent.getExtras().getBundle("com.brivalor.widget.WeatherService.extra.bundle.WeatherForecast");
                    onWeatherForecastUpdated(weatherForecastBundle);
                }
            };
            // The filter matches only the UPDATED action, so this receiver does not inspect the
            // action.
            IntentFilter intentFilter = new IntentFilter("com.brivalor.widget.WeatherService.action.UPDATED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWeatherBroadcastReceiver, intentFilter);
        }
    }


    public void onSaveInstanceStateWeather(Bundle outState) {
        // A null forecast is saved as null, so after a restore the button starts disabled.
        outState.putBundle("WeatherForecastBundle", mWeatherForecastBundle);
    }


    private void onDestroyViewWeather() {
        if (mWeatherBroadcastReceiver != null) {
            // Unregistering here pairs with the registration in onActivityCreatedWeather.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWeatherBroadcastReceiver);
            mWeatherBroadcastReceiver = null;
        }

        if (mWeatherForecastViewHolder != null) {
            mWeatherForecastViewHolder.release();
            mWeatherForecastViewHolder = null;
        }

        if (mWeatherButton != null) {
            mWeatherButton.setOnClickListener(null);
            mWeatherButton = null;
        }
    }


    private void onWeatherForecastUpdated(Bundle weatherForecastBundle) {
        // A null forecast is kept as well, which disables the button and lets the view holder
        // clear its display.
        mWeatherForecastBundle = weatherForecastBundle;

        if (mWeatherButton != null) {
            mWeatherButton.setEnabled(mWeatherForecastBundle != null);
        }

        if (mWeatherForecastViewHolder != null) {
            mWeatherForecastViewHolder.update(mWeatherForecastBundle);
        }
    }


    /**
     * Retrieve the FQN of the class associated with the weather forecast button of the header.
     */
    protected String getWeatherWidgetClass() {
        // Subclasses can override this to open a different widget class from the weather button.
        return WeatherWidget.class.getName();
    }
}
