/*
 * Shows a swipeable pager of images, one page per Bundle in a list read from
 * "ImageBundleArrayList", with an optional starting page read from "SelectedIdx". onCreate reads
 * both values, onCreateView finds the ViewPager, and onActivityCreated builds an ImagePagerAdapter
 * over the list and the bitmap cache, then jumps to the requested page, so the pager must exist
 * before onActivityCreated runs. onSaveInstanceState writes the current page and the list back
 * under the same keys, so a recreated fragment reopens on the page it left. Each page keeps its
 * ImageViewHolder as the page view's tag; instantiateItem creates it and destroyItem releases it.
 */
package com.brivalor.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.viewholder.ImageViewHolder;

import java.util.ArrayList;

public class ImageViewerWidget extends Widget {
    private ImagePagerAdapter mBundleAdapter;
    private ArrayList<Bundle> mBundleList;
    /**
     * -1 means no page was requested, and the pager then stays on its default first page.
     */
    private int mInitSelectedIdx = -1;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the arguments
        Bundle args = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        // Saved state takes priority over the launch arguments, so after recreation the index is
        // the page that was showing, not the one first requested; with neither, both fields keep
        // their defaults.
        if (args != null) {
            mBundleList = args.getParcelableArrayList("ImageBundleArrayList");
            // A missing key yields -1, the same value the field starts with.
            mInitSelectedIdx = args.getInt("SelectedIdx", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.widgetLib_imageViewer_pager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is wired when the layout has no pager id, so such a layout shows no images.
        if (mViewPager != null) {
            // Make sure the bundle list is instanced
            if (mBundleList == null) {
                mBundleList = new ArrayList<Bundle>();
            }

            // The adapter keeps the same list instance the fragment saves, not a copy.
            mBundleAdapter = new ImagePagerAdapter(mBundleList, getBitmapMemoryCache());
            mViewPager.setAdapter(mBundleAdapter);

            // Make sure the selected image index is valid
            if (mBundleList != null && !mBundleList.isEmpty()) {
                if (mInitSelectedIdx != -1) {
                    mViewPager.setCurrentItem(mInitSelectedIdx);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 is stored when the view is already gone, and onCreate reads that back as no page
        // requested.
        outState.putInt("SelectedIdx", mViewPager == null ? -1 : mViewPager.getCurrentItem());
        outState.putParcelableArrayList("ImageBundleArrayList", mBundleList);
    }

    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
            mViewPager = null;
        }

        // Both references are cleared here, so the next onCreateView and onActivityCreated pair
        // builds a fresh adapter for the new pager.
        mBundleAdapter = null;
        super.onDestroyView();
    }

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_imageViewer_label;
    }

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.widgetlib_imageviewer;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs) {
        // Only a non-empty list under the key onCreate reads makes the widget visible; null args,
        // a missing key or an empty list all give false.
        boolean value = false;
        if (widgetArgs != null) {
            ArrayList<Bundle> imageArray = widgetArgs.getParcelableArrayList("ImageBundleArrayList");
            if (imageArray != null && !imageArray.isEmpty()) {
                value = true;
            }
        }
        return value;
    }

    /**
     * Adapter used to load the viewers in the ViewPager
     */
    static class ImagePagerAdapter extends PagerAdapter {
        private final BitmapMemoryCache mBitmapMemoryCache;
        private final ArrayList<Bundle> mImageBundleList;


        public ImagePagerAdapter(ArrayList<Bundle> imageBundleList, BitmapMemoryCache bitmapMemoryCache) {
            mImageBundleList = imageBundleList;
            mBitmapMemoryCache = bitmapMemoryCache;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return mImageBundleList == null ? 0 : mImageBundleList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by its own root view, because instantiateItem returns that
            // view as the page object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Create the view that display the image
            View pageView = inflater.inflate(R.layout.widgetlib_imageviewer_item, null);

            // Display informations
            ImageViewHolder imageViewHolder = new ImageViewHolder(pageView, mBitmapMemoryCache, R.id.widgetLib_imageViewer_image, true);
            // The position indexes the list directly, so it stays within 0 to getCount() - 1.
            Bundle imageBundle = mImageBundleList.get(position);

            imageViewHolder.update(imageBundle);
            // Storing the holder on the view's tag lets destroyItem recover it from the page
            // object alone.
            pageView.setTag(imageViewHolder);

            // Add the page view
            ((ViewPager) container).addView(pageView, 0);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View pageView = (View) object;

            // Release the image holder before removing the page view
            ImageViewHolder imageViewHolder = (ImageViewHolder) pageView.getTag();
            // The cast relies on the tag set in instantiateItem; the holder is released before its
            // view is detached from the pager.
            imageViewHolder.release();
            container.removeView(pageView);
        }
    }
}
