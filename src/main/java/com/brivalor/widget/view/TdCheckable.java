package com.brivalor.widget.view;

import android.widget.Checkable;

/**
 * Interface for views that contain a checkable state.
 */
public interface TdCheckable extends Checkable {
    /**
     * The listener is also told whether the change came from user input.
     */
    void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
