package com.brivalor.stdapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.stdapp.R;

import java.util.ArrayList;

/**
 * A custom navigation bar with a left and a right button.
 */
@SuppressWarnings("unused")
public class NavigationBar extends FrameLayout {
    private View mLeftButton;
    private View mRightButton;
    private TextView mLeftTextView;
    private TextView mRightTextView;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;
    /**
     * Created on the first addNavigationBarListener call, so it stays null until then and every
     * reader checks for null first.
     */
    private ArrayList<NavigationBarListener> mNavigationBarListeners;

    /**
     * Navigation bar event listener.
     */
    public interface NavigationBarListener {
        void onNavigationBarLeftItemClicked();

        void onNavigationBarRightItemClicked();
    }

    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the bar from the layout given by the navigationBarLayout attribute. Without that
     * attribute the view stays empty and every button and text field stays null, so all later
     * methods have to tolerate null views.
     */
    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get xml attributes
        int layoutId = 0;
        int leftTextId = 0;
        int rightTextId = 0;

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        if (styledAttributes != null) {
            TypedValue typedValue = styledAttributes.peekValue(R.styleable.NavigationBar_navigationBarLayout);
            if (typedValue != null)
                layoutId = typedValue.resourceId;

            typedValue = styledAttributes.peekValue(R.styleable.NavigationBar_navigationBarLeftText);
            if (typedValue != null)
                leftTextId = typedValue.resourceId;

            typedValue = styledAttributes.peekValue(R.styleable.NavigationBar_navigationBarRightText);
            if (typedValue != null)
                rightTextId = typedValue.resourceId;

            // The TypedArray must not be read after recycle(), so this comes after the last
            // peekValue.
            styledAttributes.recycle();
        }

        if (layoutId != 0) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params on the layout's root element are not
            // applied and addView gives it default FrameLayout params.
            View navigationBarView = inflater.inflate(layoutId, null);
            if (navigationBarView != null) {
                addView(navigationBarView);

                mLeftButton = navigationBarView.findViewById(R.id.stdApp_navigationBar_view_left);
                if (mLeftButton != null) {
                    mLeftTextView = (TextView) mLeftButton.findViewById(R.id.stdApp_navigationBar_textView_left);

                    // Supports both TextView and an ImageView, so the developer can choose what type of view he want to use
                    mLeftImageView = (ImageView) mLeftButton.findViewById(R.id.stdApp_navigationBar_imageView_left);

                    // The button stores its own id as its tag. The click listener reads it back as
                    // an Integer to tell left from right.
                    mLeftButton.setTag(R.id.stdApp_navigationBar_view_left);
                    mLeftButton.setOnClickListener(mClickListener);
                }

                mRightButton = navigationBarView.findViewById(R.id.stdApp_navigationBar_view_right);
                if (mRightButton != null) {
                    mRightTextView = (TextView) mRightButton.findViewById(R.id.stdApp_navigationBar_textView_right);
                    mRightImageView = (ImageView) mRightButton.findViewById(R.id.stdApp_navigationBar_imageView_right);

                    mRightButton.setTag(R.id.stdApp_navigationBar_view_right);
                    mRightButton.setOnClickListener(mClickListener);
                }

                // Text from resource
                if (leftTextId != 0 && mLeftTextView != null)
                    mLeftTextView.setText(context.getString(leftTextId));

                if (rightTextId != 0 && mRightTextView != null)
                    mRightTextView.setText(context.getString(rightTextId));

                // Must run after both image views are looked up, because clickability comes from
                // image visibility. A button with no image view ends up disabled.
                updateButtonsClickable();
            }
        }
    }


    /**
     * Get the left button
     */
    public View getLeftButton() {
        return mLeftButton;
    }


    /**
     * Get the right button
     */
    public View getRightButton() {
        return mRightButton;
    }

    /**
     * Set if the left and right item view are clickable.
     */
    private void updateButtonsClickable() {
        // A button is enabled, focusable and clickable only while its image is VISIBLE. Text alone
        // never makes it clickable.
        setClickableOnView(mLeftButton, isLeftImageVisible());
        setClickableOnView(mRightButton, isRightImageVisible());
    }


    /**
     * Set the Enable, Focusable and Clickable flags.
     */
    private void setClickableOnView(View view, boolean clickable) {
        if (view != null) {
            view.setEnabled(clickable);
            view.setFocusable(clickable);
            view.setClickable(clickable);
        }
    }


    /**
     * Check if the button at the left is visible, if yes the button is clickable and will notify listeners.
     */
    private boolean isLeftImageVisible() {
        boolean isVisible = false;
        if (mLeftImageView != null)
            isVisible = (mLeftImageView.getVisibility() == View.VISIBLE);

        return isVisible;
    }


    /**
     * Check if the button at the right is visible, if yes the button is clickable and will notify listeners.
     */
    private boolean isRightImageVisible() {
        boolean isVisible = false;
        if (mRightImageView != null)
            isVisible = (mRightImageView.getVisibility() == View.VISIBLE);

        return isVisible;
    }


    /**
     * Apply visibility to the left image.
     */
    public void setLeftImageVisibility(int visibility) {
        setButtonVisibility(mLeftImageView, visibility);
    }


    /**
     * Apply visibility to the right image.
     */
    public void setRightImageVisibility(int visibility) {
        setButtonVisibility(mRightImageView, visibility);
    }


    /**
     * Apply visibility to an image, then refreshes the clickability of the view the contain that image.
     */
    private void setButtonVisibility(ImageView imageView, int visibility) {
        // With no image view, neither visibility nor clickability changes.
        if (imageView != null) {
            imageView.setVisibility(visibility);
            updateButtonsClickable();

        }
    }


    /**
     * Listen for the different events that is cause by the use interaction with the NavigationBar
     *
     * @param navigationBarListener the listener
     */
    public void addNavigationBarListener(NavigationBarListener navigationBarListener) {
        if (mNavigationBarListeners == null)
            mNavigationBarListeners = new ArrayList<NavigationBarListener>();

        // Duplicates, by equals(), are ignored, so a listener gets one callback per click however
        // often it is added.
        if (!mNavigationBarListeners.contains(navigationBarListener))
            mNavigationBarListeners.add(navigationBarListener);
    }


    /**
     * The listener will no longer received events
     *
     * @param navigationBarListener the listener
     */
    public void removeNavigationBarListener(NavigationBarListener navigationBarListener) {
        if (mNavigationBarListeners != null) {
            if (mNavigationBarListeners.contains(navigationBarListener))
                mNavigationBarListeners.remove(navigationBarListener);
        }
    }


    /**
     * On Item Click listener
     */
    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // If no one is listening there is no reason to go further down in the function
            if (mNavigationBarListeners == null || mNavigationBarListeners.isEmpty())
                return;

            // Only the two buttons use this listener, and both were tagged with an Integer id.
            Integer resId = (Integer) view.getTag();
            if (resId != null)
                notifyButtonClicked(resId);

        }
    };


    /**
     * Return true if the clicked view is a left item and the view visible.
     */
    private boolean isNavigationBarLeftItemClicked(int resId) {
        return ((resId == R.id.stdApp_navigationBar_view_left) && isLeftImageVisible());
    }


    /**
     * Return true if the clicked view is a right item and the view visible.
     */
    private boolean isNavigationBarRightItemClicked(int resId) {
        return ((resId == R.id.stdApp_navigationBar_view_right) && isRightImageVisible());
    }


    /**
     * Notify all registered listener that the navigation bar buttons have been clicked.
     */
    private void notifyButtonClicked(int resId) {
        if (mNavigationBarListeners != null) {
            // Uses clone() to avoid ConcurrentModificationException
            ArrayList<NavigationBarListener> clone = (ArrayList<NavigationBarListener>) mNavigationBarListeners.clone();

            // Because the loop runs over a copy, listeners added or removed during a callback take
            // effect from the next click.
            for (NavigationBarListener listener : clone) {
                if (listener != null) {
                    // Visibility is checked again for each listener. If a listener hides the
                    // image, the listeners after it are not told about this click.
                    if (isNavigationBarLeftItemClicked(resId))
                        listener.onNavigationBarLeftItemClicked();
                    else if (isNavigationBarRightItemClicked(resId))
                        listener.onNavigationBarRightItemClicked();
                }
            }
        }
    }

}
