/*
 * Shows one Bundle, mBundle, through a ViewHolder; mBundle is restored from the arguments or from
 * saved state. The holder is built in onCreateView, filled in onActivityCreated and on each
 * setBundle, and released in onDestroyView. updateViewHolder does nothing while there is no
 * holder. Share clicks reach onShareClick. A click on the nested image opens an ImageViewerWidget
 * dialog with that single image.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.brivalor.data.TdBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.widget.viewholder.ImageViewHolder;
import com.brivalor.widget.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Abstract widget displaying a single Bundle through a ViewHolder
 * 
 *
 */
public abstract class BundleWidget extends Widget implements ViewHolder.OnNpeListener {

	protected Bundle mBundle;
	protected ViewHolder mViewHolder;

	public BundleWidget() {

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins over the arguments, so a bundle set through setBundle survives
		// recreation.
		final Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
		if(bundle != null) {
			mBundle = bundle.getBundle("Bundle");
		}    
	}


	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentView, Bundle savedInstanceState) {

		View view = super.onCreateView(layoutInflater, parentView, savedInstanceState);

		// == Set up the view holder ==
		mViewHolder = createViewHolder(view, getBitmapMemoryCache(), true);

		if(mViewHolder != null) {
			mViewHolder.setOnNpeListener(this);
			mViewHolder.setOnShareClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onShareClick();
				}
			});
		}

		// Open the image viewer when the nested image is selected
		final ImageViewHolder imageViewHolder = (mViewHolder != null) ? (ImageViewHolder) mViewHolder.getNestedImageViewHolder() : null;
		if(imageViewHolder != null) {
			imageViewHolder.setOnSelectClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The clicked view's tag holds the image's own holder. Its bundle becomes a
					// list with one item for the viewer.
					final ViewHolder holder = (ViewHolder) view.getTag();
					final Bundle imageBundle = holder.getBundle();
					if(imageBundle != null) {
						ArrayList<Bundle> imagesBundleList = new ArrayList<Bundle>();
						imagesBundleList.add(imageBundle);
						
						showImageViewerDialog(imagesBundleList);
					}
				}
			});
		}
		
		return view;
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// The holder now exists, so the restored or argument bundle is drawn here.
		updateViewHolder();
	}



	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBundle("Bundle", mBundle);
	}


	@Override
	public void onDestroyView() {
		if(mViewHolder != null) {
			mViewHolder.release();
			mViewHolder = null;
		}

		super.onDestroyView();
	}

	
	protected void onShareClick() {}


	@Override
	public boolean shouldBeDisplayed(Bundle appBundle, Bundle stationBundle, Bundle widgetArgs) {

		// The widget is shown only when the arguments carry a "Bundle".
		return (widgetArgs != null) && (widgetArgs.getBundle("Bundle") != null);
	}



	@Override
	public void onNpeSuccess(Bundle bundle) {}


	@Override
	public void onNpeFailed(Bundle bundle, Parser.Result errorResult) {}


	@Override
	public void onNpeCancelled(Bundle bundle) {}


	protected abstract ViewHolder createViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, boolean npeEnabled);


	protected abstract int getImageViewerLayoutId();
	
	
	public Bundle getBundle() {
		return mBundle;
	}


	public void setBundle(Bundle bundle) {
		// The view scrolls to the top only when the content differs by TdBundle.equals. Setting
		// equal content keeps the scroll position, but the holder is still updated.
		if(!TdBundle.equals(mBundle, bundle)) {
			scrollToTop();
		}
		mBundle = bundle;
		updateViewHolder();
	}

	
	protected void updateViewHolder() {
		if(mViewHolder != null) {
			mViewHolder.update(mBundle);
		}
	}


	protected void scrollToTop() {
		if(mViewHolder != null) {
			final ScrollView scrollView = mViewHolder.getScrollView();
			if(scrollView != null) {
				scrollView.scrollTo(0, 0);
			}
		}
	}
	
	
	private void showImageViewerDialog(ArrayList<Bundle> imagesBundleList) {
		Bundle imageViewerBundle = new Bundle();
		imageViewerBundle.putString("Class", ImageViewerWidget.class.getName());
		imageViewerBundle.putInt("LayoutResId", getImageViewerLayoutId());
		// ArrayList is Serializable, so the one-image list can go into the viewer's arguments.
		imageViewerBundle.putSerializable("ImageBundleArrayList", imagesBundleList);
		showWidgetInDialog(imageViewerBundle);
	}
	
}
