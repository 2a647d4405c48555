/*
 * Connects the optional menu button and menu toggle of the player controls layout to overridable
 * callbacks. onCreateView finds each view and attaches a listener, and onDestroyView detaches the
 * listeners and clears the fields. Subclasses react through onMenuButtonClick and
 * onMenuButtonCheckedChanged, both of which do nothing here.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.widget.view.OnCheckedChangeListener;
import com.brivalor.widget.view.TdCheckable;

/**
 * Give access to buttons to control the player
 */
public abstract class PlayerControlsWidget extends Widget {
    protected View mMenuButton;
    protected TdCheckable mMenuToggleButton;

    // Lifecycle
    //----------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Simple Button
        mMenuButton = root.findViewById(R.id.widgetLib_playerControls_button_menu);
        // Either view may be absent from the inflated layout, so each one is wired only when
        // found.
        if (mMenuButton != null) {
            mMenuButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuButtonClick(v);
                }
            });
        }

        // Toggle Button
        mMenuToggleButton = (TdCheckable)root.findViewById(R.id.widgetLib_playerControls_toggleButton_menu);
        if (mMenuToggleButton != null) {
            mMenuToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View v, boolean isChecked, boolean fromUser) {
                    // The fromUser flag is not forwarded, so the subclass callback gets only the
                    // view and the new checked state.
                    onMenuButtonCheckedChanged(v, isChecked);
                }
            });
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Remove callbacks
        if (mMenuButton != null) {
            // Removing the listeners and clearing the fields stops callbacks into a fragment
            // without a view. It also makes setMenuButtonChecked do nothing until the view is
            // created again.
            mMenuButton.setOnClickListener(null);
            mMenuButton = null;
        }
        if (mMenuToggleButton != null) {
            mMenuToggleButton.setOnCheckedChangeListener(null);
            mMenuToggleButton = null;
        }

        super.onDestroyView();
    }

    // Widget
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getLabelId() {
        return R.string.widgetLib_playerControls_label;
    }

    // Public
    //----------------------------------------------------------------------------------------------
    protected void setMenuButtonChecked(boolean checked) {
        // Does nothing when the layout has no toggle or the view has been destroyed.
        if (mMenuToggleButton != null) {
            mMenuToggleButton.setChecked(checked);
        }
    }

    // Internal
    //----------------------------------------------------------------------------------------------
    protected void onMenuButtonClick(View view) {
        // Do nothing. override this method in a derived class.
    }

    protected void onMenuButtonCheckedChanged(View buttonView, boolean isChecked) {
        // Do nothing. override this method in a derived class.
    }
}
