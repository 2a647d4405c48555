/*
 * Pages through information about one media item chosen from a list; the list page comes first,
 * followed by media, biography, image gallery and discography pages when they apply. The
 * constructor builds one argument bundle per page class. updateNestedWidgets rewrites those
 * bundles from mSelectedMedia and its main artist, keeps the pages whose widget passes
 * shouldBeDisplayed, and pushes the new data into pages that already exist. Selecting a list item
 * stores the media, refreshes the pages, jumps to page 1 and starts an artist parse whose success
 * triggers another refresh. A header with previous and next buttons slides in on page changes and
 * hides itself after three seconds.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.data.MediaBundle;
import com.brivalor.data.widget.WidgetArgs;
import com.brivalor.parser.Parser;
import com.brivalor.parser.npe.ArtistEnhancer;
import com.brivalor.stdapp.view.NavigationBar;
import com.brivalor.util.Assert;
import com.brivalor.widget.BundleListWidget;
import com.brivalor.widget.Widget;
import com.brivalor.widget.WidgetManager;
import com.brivalor.widget.WidgetPagerWidget;
import com.brivalor.widget.viewholder.WidgetViewHolder;

import java.util.ArrayList;

/**
 * Widget that references many nested widgets allowing the user to slide left and right between them.
 * The first page contains a list. By selecting a list item, all other widgets will be updated
 * to represent the selected item. Animations and a header are added
 * for a better user experience.
 */
public abstract class MediaInfoPagerWidget extends WidgetPagerWidget
        implements NavigationBar.NavigationBarListener, BundleListWidget.OnListItemSelectedListener {

    /**
     * The item chosen in the list; it is null until the first selection, and while it is null the
     * header is not updated.
     */
    protected Bundle mSelectedMedia;
    protected NavigationBar mNavigationBar;
    /**
     * Created in onActivityCreated and released in onDestroyView; onListItemSelected uses it
     * without a null check, so selections must arrive between those two calls.
     */
    private ArtistEnhancer mArtistEnhancer;
    private View mViewPagerHeader;
    private ImageView mViewPagerHeaderPreviousButton;
    private ImageView mViewPagerHeaderNextButton;
    private WidgetViewHolder mViewPagerHeaderWidgetViewHolder;
    /**
     * Created on the first header update and then reused, so removeCallbacks can cancel the exact
     * instance that was posted.
     */
    private Runnable mViewPagerHeaderHideRunnable;

    /**
     * One argument bundle per candidate page, in NESTED_WIDGET_CLASSES order; updateWidgetArgs
     * edits these bundles in place, so they keep the latest data between calls.
     */
    private ArrayList<Bundle> mAvailableNestedWidgets = new ArrayList<>();
    /**
     * These getters are called from a field initializer during construction, before any subclass
     * field is assigned, so an override that reads subclass fields sees their default values.
     */
    private Class<?>[] NESTED_WIDGET_CLASSES = new Class<?>[]{
            getMediaListWidgetClass(),
            getMediaWidgetClass(),
            getBiographyWidgetClass(),
            getImageGalleryWidgetClass(),
            getDiscographyWidgetClass()};

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * widget.
     */
    private Handler mHandler = new Handler();


    public MediaInfoPagerWidget() {
        for (Class<?> cls : NESTED_WIDGET_CLASSES) {
            Bundle nestedWidgetArgs = new Bundle();
            nestedWidgetArgs.putString("Class", cls.getName());
            WidgetArgs.normalize(nestedWidgetArgs);
            mAvailableNestedWidgets.add(nestedWidgetArgs);
        }
    }


    protected abstract Class<? extends BundleListWidget> getMediaListWidgetClass();


    protected Class<? extends MediaWidget> getMediaWidgetClass() {
        return MediaWidget.class;
    }


    protected Class<? extends BiographyWidget> getBiographyWidgetClass() {
        return BiographyWidget.class;
    }


    protected Class<? extends ImageGalleryWidget> getImageGalleryWidgetClass() {
        return ImageGalleryWidget.class;
    }


    protected Class<? extends DiscographyWidget> getDiscographyWidgetClass() {
        return DiscographyWidget.class;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        mNavigationBar = (NavigationBar) view.findViewById(R.id.stdApp_navigationBar);
        if (mNavigationBar != null) {
            mNavigationBar.setRightImageVisibility(View.VISIBLE);
            mNavigationBar.addNavigationBarListener(this);
        }

        mViewPagerHeader = view.findViewById(R.id.stdApp_widgetPager_header);
        if (mViewPagerHeader != null) {
            // The view holder is given the whole widget view; updateViewPagerHeader feeds it the
            // selected page's arguments.
            mViewPagerHeaderWidgetViewHolder = new WidgetViewHolder(view, getBitmapMemoryCache());

            mViewPagerHeaderPreviousButton = (ImageView) mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mViewPagerHeaderPreviousButton != null) {
                mViewPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }

            mViewPagerHeaderNextButton = (ImageView) mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mViewPagerHeaderNextButton != null) {
                mViewPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On parse success all pages are rebuilt from the current artist bundle; a failed or
        // cancelled parse leaves the pages as they are.
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                updateNestedWidgets();
            }

            @Override
            public void onParseFailed(Parser parser, Parser.Result result) { /* Do nothing */ }

            @Override
            public void onParseCancelled(Parser parser) { /* Do nothing */ }
        });

        // On recreation the page list is not rebuilt here, and mSelectedMedia starts as null
        // because it is not saved.
        if (savedInstanceState == null)
            updateNestedWidgets();

        updateNavigationBar();
    }


    @Override
    public void onDestroyView() {
        // A pending header hide would animate the destroyed view.
        mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);

        if (mArtistEnhancer != null) {
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }

        if (mNavigationBar != null) {
            mNavigationBar.removeNavigationBarListener(this);
            mNavigationBar = null;
        }

        super.onDestroyView();
    }


    @Override
    public void onListItemSelected(BundleListWidget listWidget, Bundle media, int idx) {
        // Cancels any parse started for the previous selection before the new media replaces it,
        // so that parse's success callback does not trigger an extra refresh.
        mArtistEnhancer.cancel();
        mSelectedMedia = media;

        updateNestedWidgets();
        // Index 1 is the second active page, which is the media page when both the list and the
        // media pages are shown.
        goToPage(1);

        // The parse starts after the refresh, so the pages first show the unenhanced artist and
        // are refreshed again if the parse succeeds.
        enhanceArtist();
    }


    protected void updateViewPagerHeader() {

        // Previous / Next buttons
        int pageIdx = getSelectedPageIdx();

        if (mViewPagerHeaderPreviousButton != null)
            mViewPagerHeaderPreviousButton.setVisibility(pageIdx > 0 ? View.VISIBLE : View.INVISIBLE);

        if (mViewPagerHeaderNextButton != null)
            mViewPagerHeaderNextButton.setVisibility(pageIdx < (getPageCount() - 1) ? View.VISIBLE : View.INVISIBLE);


        // Header widget
        if (mViewPagerHeaderWidgetViewHolder != null) {
            Bundle widgetArgs = getSelectedPageWidgetArgs();
            mViewPagerHeaderWidgetViewHolder.update(widgetArgs);

            if (widgetArgs != null) {
                String className = widgetArgs.getString("Class");

                // Use the selected bundle for the MediaWidget
                if (getMediaWidgetClass().getName().equals(className)) {
                    if (mSelectedMedia != null && mViewPagerHeader != null) {
                        TextView labelTextView = (TextView) mViewPagerHeader.findViewById(R.id.widgetLib_widgetViewHolder_textView_label);
                        if (labelTextView != null) {
                            String title = mSelectedMedia.getString("Title");
                            String artist = MediaBundle.getMainArtistName(mSelectedMedia);
                            labelTextView.setText(title + "\n" + artist);
                        }
                    }
                }
            }
        }


        // Slide animation
        if (mViewPagerHeader != null) {

            if (mViewPagerHeaderHideRunnable == null) {
                mViewPagerHeaderHideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mViewPagerHeader != null && mViewPagerHeader.getVisibility() != View.GONE) {
                            mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_out_bottom));
                            mViewPagerHeader.setVisibility(View.GONE);
                        }
                    }
                };
            }

            // Each update cancels the pending hide and posts a new one, so the header stays up
            // while the user keeps paging and slides out 3000 ms after the last change.
            mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);

            // The slide-in animation
            if (mViewPagerHeader.getVisibility() != View.VISIBLE) {
                mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_in_top));
                mViewPagerHeader.setVisibility(View.VISIBLE);
            }

            // Automatically slide-out the header after 3 seconds
            mHandler.postDelayed(mViewPagerHeaderHideRunnable, 3000);
        }
    }


    @Override
    public void onNavigationBarLeftItemClicked() {
        goToFirstPage();
    }


    @Override
    public void onNavigationBarRightItemClicked() {
        // Switches the enclosing widget manager to the now playing widget, matched by class name.
        getWidgetManager().selectWidgetByClassName(NowPlayingWidget.class.getName());
    }


    /**
     * Called when the list of nested widgets has changed.
     */
    @Override
    protected void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList) {
        updateNavigationBar();

        // The header only appears after a media item has been chosen.
        if (mSelectedMedia != null)
            updateViewPagerHeader();
    }


    /**
     * Called when a nested widget has been selected.
     */
    @Override
    protected void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx) {
        updateNavigationBar();

        if (mSelectedMedia != null)
            updateViewPagerHeader();
    }


    private void enhanceArtist() {
        // No parse starts when the media has no main artist, when the enhancer has no URI for the
        // artist, or when it reports the artist as already enhanced.
        Bundle artist = MediaBundle.getMainArtist(mSelectedMedia);
        if (artist != null) {
            mArtistEnhancer.setArtist(artist);
            if (mArtistEnhancer.getUri() != null && !mArtistEnhancer.isAlreadyEnhanced())
                mArtistEnhancer.parseAsync();
        }
    }


    private void updateNavigationBar() {
        if (mNavigationBar != null) {
            // The left image is hidden on the first page and shown on every other page.
            mNavigationBar.setLeftImageVisibility(getSelectedPageIdx() == 0 ? View.GONE : View.VISIBLE);

            // A throwaway NowPlayingWidget answers shouldBeDisplayed for the current app bundle
            // and station, with no widget arguments, and that answer enables or disables the right
            // button.
            NowPlayingWidget nowPlayingWidget = new NowPlayingWidget();
            boolean nowPlayingAvailable = nowPlayingWidget.shouldBeDisplayed(getAppBundle(), getStation(), null);
            mNavigationBar.getRightButton().setEnabled(nowPlayingAvailable);
        }
    }


    /**
     * Writes page data into one argument bundle. The media page gets mSelectedMedia under Bundle,
     * the biography page gets the main artist, and the discography and gallery pages get the
     * artist's album or image list under BundleArrayList, or null when there is no artist. The
     * list page's arguments are left unchanged, and any other class goes to
     * Assert.failUnhandledValue.
     */
    private void updateWidgetArgs(Bundle widgetArgs) {
        if (widgetArgs != null) {
            Bundle artist = MediaBundle.getMainArtist(mSelectedMedia);

            String className = widgetArgs.getString("Class");

            if (getMediaListWidgetClass() == null || !className.equals(getMediaListWidgetClass().getName())) {

                if (getMediaWidgetClass() != null && className.equals(getMediaWidgetClass().getName()))
                    widgetArgs.putBundle("Bundle", mSelectedMedia);

                else if (className.equals(getBiographyWidgetClass().getName()))
                    widgetArgs.putBundle("Bundle", artist);

                else if (className.equals(getDiscographyWidgetClass().getName())) {
                    ArrayList<Bundle> albumList = null;
                    if (artist != null)
                        albumList = artist.getParcelableArrayList("AlbumBundleArrayList");
                    widgetArgs.putParcelableArrayList("BundleArrayList", albumList);
                }

                else if (className.equals(getImageGalleryWidgetClass().getName())) {
                    ArrayList<Bundle> imageBundleList = null;
                    if (artist != null)
                        imageBundleList = artist.getParcelableArrayList("ImageBundleArrayList");
                    widgetArgs.putParcelableArrayList("BundleArrayList", imageBundleList);
                }
                else
                    Assert.failUnhandledValue(getTag(), className);
            }
        }
    }


    /**
     * Pushes the same data into a page widget that already exists, reading what updateWidgetArgs
     * just stored, so that method must run first on these arguments. There is nothing to do when
     * findNestedWidget returns null or when the widget is the list page. The list and media pages
     * are matched by exact class, the others by instanceof.
     */
    private void updateExistingWidget(Bundle widgetArgs) {
        if (widgetArgs != null) {
            Widget widget = findNestedWidget(widgetArgs);
            if (widget != null && widget.getClass() != getMediaListWidgetClass()) {

                // Use the selected bundle for the MediaWidget
                if (widget.getClass() == getMediaWidgetClass())
                    ((MediaWidget) widget).setMedia(mSelectedMedia);

                // Use the selected bundle for the BiographyWidget
                else if (widget instanceof BiographyWidget) {
                    Bundle artist = widgetArgs.getBundle("Bundle");
                    ((BiographyWidget) widget).setArtist(artist);
                }

                // Use the selected bundle for the ImageGalleryWidget
                else if (widget instanceof ImageGalleryWidget) {
                    ArrayList<Bundle> images = widgetArgs.getParcelableArrayList("BundleArrayList");
                    ((ImageGalleryWidget) widget).setItems(images);
                }

                // Use the selected bundle for the DiscographyWidget
                else if (widget instanceof DiscographyWidget) {
                    ArrayList<Bundle> albums = widgetArgs.getParcelableArrayList("BundleArrayList");
                    ((DiscographyWidget) widget).setItems(albums);
                }

                else
                    Assert.failUnhandledValue(getTag(), widget.getClass().getName());
            }
        }
    }


    /**
     * Builds the active page list from scratch on every call, in mAvailableNestedWidgets order, so
     * a page whose widget's shouldBeDisplayed becomes false drops out on the next call.
     */
    protected void updateNestedWidgets() {

        ArrayList<Bundle> activeWidgetArgsList = new ArrayList<>();

        for (Bundle widgetArgs : mAvailableNestedWidgets) {
            updateWidgetArgs(widgetArgs);

            // Create a temporary instance of the widget to see if it should be displayed
            Widget tempWidget = Widget.instantiateFromBundle(getActivity(), widgetArgs);

            // If the widget should now be displayed
            if (tempWidget.shouldBeDisplayed(getAppBundle(), getStation(), widgetArgs)) {
                activeWidgetArgsList.add(widgetArgs);
                updateExistingWidget(widgetArgs);
            }
        }

        // Hands the filtered list to the base pager, which replaces the current pages with it.
        setNestedWidgetArgsList(activeWidgetArgsList);
    }
}
