package com.brivalor.widget.view;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when a widget changes its checked state.
 */
public interface OnCheckedChangeListener {
    /**
     * Called when the checked state of a compound button has changed.
     *
     * @param view      The compound button view whose state has changed.
     * @param isChecked The new checked state of view.
     * @param fromUser  Indicates if the change has been initiated by user input,
     *                  false when changed programmatically.
     */
    void onCheckedChanged(View view, boolean isChecked, boolean fromUser);
}
