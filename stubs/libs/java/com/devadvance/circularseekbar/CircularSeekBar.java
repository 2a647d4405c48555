/*
 * Stand-in for the devadvance CircularSeekBar library (com.devadvance.circularseekbar), written
 * here because the library is not available to this build. It is a small working seek bar with
 * only the members the app calls: it draws a circular track, the progress arc and a pointer,
 * turns touches on the ring into progress, and tells its OnCircularSeekBarChangeListener.
 * Progress starts at the top of the circle and grows clockwise, as in the library's default
 * configuration. The colors are set from code (the library's XML attributes are not read).
 */
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class CircularSeekBar extends View {

    /**
     * Listener of the progress changes.
     */
    public interface OnCircularSeekBarChangeListener {
        /**
         * @param circularSeekBar The seek bar
         * @param progress        The new progress, from 0 to the max
         * @param fromUser        True when the change comes from a touch, false from setProgress
         *                        or setMax
         */
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);
    }

    private static final int DEFAULT_CIRCLE_COLOR = Color.DKGRAY;
    private static final int DEFAULT_CIRCLE_PROGRESS_COLOR = Color.argb(235, 74, 138, 255);
    private static final int DEFAULT_POINTER_COLOR = Color.argb(235, 74, 138, 255);
    private static final float DEFAULT_STROKE_WIDTH_DP = 5f;
    private static final float DEFAULT_POINTER_RADIUS_DP = 7f;
    private static final float DEFAULT_SIZE_DP = 200f;
    /** Canvas angle of progress 0: the top of the circle (angles grow clockwise). */
    private static final float START_ANGLE = 270f;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCircleProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleRect = new RectF();

    private float mStrokeWidth;
    private float mPointerRadius;
    private float mDefaultSize;

    private int mMax = 100;
    private int mProgress;
    private boolean mTracking;
    private OnCircularSeekBarChangeListener mOnCircularSeekBarChangeListener;


    /**
     * Unlike the library, which also has one- and two-argument constructors, this stub has only
     * the three-argument one. Layout inflation calls the two-argument form, so the stub can only
     * be built from code.
     */
    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mStrokeWidth = dpToPx(DEFAULT_STROKE_WIDTH_DP);
        mPointerRadius = dpToPx(DEFAULT_POINTER_RADIUS_DP);
        mDefaultSize = dpToPx(DEFAULT_SIZE_DP);

        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);
        mCirclePaint.setColor(DEFAULT_CIRCLE_COLOR);

        mCircleProgressPaint.setStyle(Paint.Style.STROKE);
        mCircleProgressPaint.setStrokeWidth(mStrokeWidth);
        mCircleProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mCircleProgressPaint.setColor(DEFAULT_CIRCLE_PROGRESS_COLOR);

        mPointerPaint.setStyle(Paint.Style.FILL);
        mPointerPaint.setColor(DEFAULT_POINTER_COLOR);
    }


    // ----------------------------------------
    // Public API
    // ----------------------------------------

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        // In this stub the listener has only onProgressChanged. The library's listener also has
        // onStartTrackingTouch and onStopTrackingTouch, called when a drag starts and ends; here
        // touch down and up tell it nothing beyond a progress change.
        mOnCircularSeekBarChangeListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Sets the progress, clamped to [0, max]. The listener is told (fromUser false) only when the
     * value changes.
     */
    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    /**
     * Sets the max (ignored unless positive). As in the library, a max that is not above the
     * current progress resets the progress to 0, and the listener is told.
     */
    public void setMax(int max) {
        if (max > 0) {
            if (max <= mProgress) {
                mProgress = 0;
                notifyProgressChanged(false);
            }
            mMax = max;
            invalidate();
        }
    }

    public int getCircleColor() {
        return mCirclePaint.getColor();
    }

    public void setCircleColor(int color) {
        mCirclePaint.setColor(color);
        invalidate();
    }

    public int getCircleProgressColor() {
        return mCircleProgressPaint.getColor();
    }

    public void setCircleProgressColor(int color) {
        mCircleProgressPaint.setColor(color);
        invalidate();
    }

    public int getPointerColor() {
        return mPointerPaint.getColor();
    }

    public void setPointerColor(int color) {
        mPointerPaint.setColor(color);
        invalidate();
    }


    // ----------------------------------------
    // View
    // ----------------------------------------

    /**
     * Square: the smaller of the two sizes the parent allows, or 200dp when it does not say.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) mDefaultSize;
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        int size = Math.min(width, height);

        // An exact size given by the parent is kept, the circle is then centred in it.
        int measuredWidth = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) ? width : size;
        int measuredHeight = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) ? height : size;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The ring is inset so that the stroke and the pointer stay inside the view.
        float inset = Math.max(mStrokeWidth / 2f, mPointerRadius);
        float contentWidth = w - getPaddingLeft() - getPaddingRight();
        float contentHeight = h - getPaddingTop() - getPaddingBottom();
        float radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f - inset);
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        mCircleRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float sweep = getProgressSweep();

        // Track, then progress arc, then the pointer at the end of the arc.
        canvas.drawOval(mCircleRect, mCirclePaint);
        if (sweep > 0f) {
            canvas.drawArc(mCircleRect, START_ANGLE, sweep, false, mCircleProgressPaint);
        }

        double pointerAngle = Math.toRadians(START_ANGLE + sweep);
        float radius = mCircleRect.width() / 2f;
        float pointerX = mCircleRect.centerX() + (float) (radius * Math.cos(pointerAngle));
        float pointerY = mCircleRect.centerY() + (float) (radius * Math.sin(pointerAngle));
        canvas.drawCircle(pointerX, pointerY, mPointerRadius, mPointerPaint);
    }

    /**
     * A touch that starts on the ring (within a pointer-sized band around it) moves the progress
     * to the touched angle until the finger is lifted.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnRing(x, y)) {
                    mTracking = true;
                    setPressed(true);
                    // Keep scrolling parents (dialogs in a ScrollView) from stealing the drag.
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    setProgressFromTouch(x, y, false);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    setProgressFromTouch(x, y, true);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    mTracking = false;
                    setPressed(false);
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    return true;
                }
                return false;

            default:
                return mTracking;
        }
    }


    // ----------------------------------------
    // Implementation
    // ----------------------------------------

    private float getProgressSweep() {
        return (mMax > 0) ? (360f * mProgress / mMax) : 0f;
    }

    private boolean isOnRing(float x, float y) {
        float radius = mCircleRect.width() / 2f;
        float distance = (float) Math.hypot(x - mCircleRect.centerX(), y - mCircleRect.centerY());
        float tolerance = Math.max(mPointerRadius, mStrokeWidth) * 2f;
        return Math.abs(distance - radius) <= tolerance;
    }

    /**
     * Maps the touched angle to round(max * sweep / 360). While dragging, crossing the top of the
     * circle does not wrap from max to 0 (or back): the progress stays at the end it was near.
     */
    private void setProgressFromTouch(float x, float y, boolean dragging) {
        double angle = Math.toDegrees(Math.atan2(y - mCircleRect.centerY(), x - mCircleRect.centerX()));
        double sweep = ((angle - START_ANGLE) % 360 + 360) % 360;
        int progress = (int) Math.round(mMax * sweep / 360d);

        if (dragging && Math.abs(progress - mProgress) > mMax / 2) {
            progress = (mProgress > mMax / 2) ? mMax : 0;
        }

        setProgressInternal(progress, true);
    }

    private void setProgressInternal(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(progress, mMax));
        if (progress != mProgress) {
            mProgress = progress;
            notifyProgressChanged(fromUser);
            invalidate();
        }
    }

    private void notifyProgressChanged(boolean fromUser) {
        if (mOnCircularSeekBarChangeListener != null) {
            mOnCircularSeekBarChangeListener.onProgressChanged(this, mProgress, fromUser);
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
