/*
 * Image button that asks the station player service to play or to stop. Each syncState call from
 * the base class, which follows the service state, sets whether the button is enabled and, outside
 * edit mode, which action and icon the next click uses. A click only sends the request. The icon
 * changes when the new service state comes back through syncState. The pending action is kept
 * across instance-state save and restore.
 */
package com.brivalor.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.brivalor.media.MediaPlayerState;
import com.brivalor.media.StationPlayerService;
import com.brivalor.util.Assert;
import com.brivalor.widget.R;

/**
 * Play/stop StationPlayer button.
 */
public class StationPlayerPlayStopImageButton extends StationPlayerImageButton {
    private static final String TAG = StationPlayerPlayStopImageButton.class.getSimpleName();

    /**
     * What the next click does. The icon shown always matches it: the play icon for PLAY, the stop
     * icon for STOP.
     */
    private PerformClickAction mPerformClickAction = PerformClickAction.PLAY;
    private Drawable mIconPlayDrawable;
    private Drawable mIconStopDrawable;

    public StationPlayerPlayStopImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Each drawable is null when its attribute is not set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StationPlayerPlayStopImageButton, defStyle, 0);
        mIconPlayDrawable = a.getDrawable(R.styleable.StationPlayerPlayStopImageButton_play_icon);
        mIconStopDrawable = a.getDrawable(R.styleable.StationPlayerPlayStopImageButton_stop_icon);
        a.recycle();

        // Edit mode (Styling preview)
        if (isInEditMode()) {
            // The Layout Editor shows the play icon without asking the service for its state.
            setImageDrawable(mIconPlayDrawable);
        }

        // Start mode
        else {
            // The base constructor already called syncState(null), but that ran before this
            // class's fields were assigned, so the play icon is set here.
            syncState(null); // Default state on startup
        }
    }

    public StationPlayerPlayStopImageButton(Context context) {
        this(context, null);
    }

    public StationPlayerPlayStopImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    /**
     * Outside edit mode, the state must be the SavedState built by onSaveInstanceState. The icon
     * is restored to match the saved action.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        if (isInEditMode()) {
            super.onRestoreInstanceState(state);

        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            mPerformClickAction = ss.mPerformClickAction;
            setImageDrawable(mPerformClickAction == PerformClickAction.PLAY ? mIconPlayDrawable : mIconStopDrawable);
        }
    }

    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.mPerformClickAction = mPerformClickAction;
        return ss;
    }

    /**
     * The service request goes out before super.performClick, so click listeners run after it.
     */
    public boolean performClick() {
        switch (mPerformClickAction) {
            case PLAY:
                StationPlayerService.play(getContext());
                break;
            case STOP:
                StationPlayerService.stop(getContext());
                break;
            default:
                Assert.failUnhandledValue(TAG, mPerformClickAction);
                break;
        }

        return super.performClick();
    }

    protected void syncState(MediaPlayerState state) {
        super.syncState(state);

        if (!isInEditMode()) {
            syncIconState(state);
        }
    }

    /**
     * null, IDLE and RELEASED disable the button. Every other state enables it. For example, ERROR
     * gives an enabled button that shows play.
     */
    @Override
    public boolean isEnabledAtState(MediaPlayerState state) {
        boolean enabled = false;

        if (state != null) {
            switch (state) {
                case IDLE:
                case RELEASED:
                    enabled = false;
                    break;

                default:
                    enabled = true;
                    break;
            }
        }

        return enabled;
    }

    /**
     * Maps states to actions. For example, BUFFERING gives STOP with the stop icon, and STOPPED
     * gives PLAY. A null state counts as PLAY.
     */
    private void syncIconState(MediaPlayerState state) {
        // Default
        if (state == null) {
            mPerformClickAction = PerformClickAction.PLAY;
            setImageDrawable(mIconPlayDrawable);
        }

        // Initialized
        else {
            switch (state) {
                case IDLE:
                case RELEASED:
                case ERROR:
                case READY:
                case STOPPED:
                    mPerformClickAction = PerformClickAction.PLAY;
                    setImageDrawable(mIconPlayDrawable);
                    break;

                case CONNECTING:
                case BUFFERING:
                case PLAYING:
                case PAUSED:
                    mPerformClickAction = PerformClickAction.STOP;
                    setImageDrawable(mIconStopDrawable);
                    break;

                default:
                    Assert.failUnhandledValue(TAG, state);
                    break;
            }
        }
    }

    public Drawable getIconPlay() {
        return mIconPlayDrawable;
    }

    /**
     * Only stores the drawable. The visible icon changes on the next syncState call or restore.
     */
    public void setIconPlay(Drawable iconPlay) {
        mIconPlayDrawable = iconPlay;
    }

    public Drawable getIconStop() {
        return mIconStopDrawable;
    }

    public void setIconStop(Drawable iconStop) {
        mIconStopDrawable = iconStop;
    }


    private enum PerformClickAction {
        PLAY,
        STOP
    }


    /**
     * Writes the action after the parent state, and the Parcel constructor reads it back in the
     * same order. It uses the enum's class loader to do so.
     */
    static class SavedState extends View.BaseSavedState {
        PerformClickAction mPerformClickAction;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            mPerformClickAction = (PerformClickAction) in.readValue(PerformClickAction.class.getClassLoader());
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeValue(mPerformClickAction);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
