/*
 * Draws a circular power dial with several numbered thumbs placed on a 260-degree arc around a
 * center point and radius taken from dimension resources, plus a center readout of the selected
 * thumb's progress. A drag starts when a Thumb sees ACTION_DOWN and calls onThumbPressed, which
 * marks it pressed and selected and saves its starting progress. Because the thumb returns false,
 * the same down event then reaches this view's onTouchEvent, which records the touch point; each
 * MOVE delta goes to Thumb.move, and UP or CANCEL clears the pressed thumb, firing
 * onProgressChanged only if the whole-number progress changed. All-thumb mode hides the normal
 * thumbs and selects one shared thumb with a fixed progress.
 */
package com.zalrirel.android.app.heater.appbase2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirel.android.app.heater.appbase2.R;
import com.zalrirel.android.util.LogExt;

public class PowerSeekBar extends AbstractPowerSeekBar {
    private static final String TAG = "PowerSeekBar";
    /**
     * Angles are counterclockwise from the positive x axis, with y pointing up. With the offset,
     * progress 0 sits at 220 degrees (lower left) and progress 100 at 220 - 260 = -40 degrees
     * (lower right), so rising progress sweeps clockwise over the top.
     */
    private static final float START_ANGLE = 225f; // clock direction /\ 225
    private static final float START_ANGLE_OFFSET = 5f;

    private Thumb mSelectedThumb;
    private Thumb mPressedThumb;
    private Thumb mAllThumb;
    /**
     * Holds only thumbs added through addThumb, keyed by their id of 1 or more; the shared
     * all-thumb is kept apart in mAllThumb.
     */
    private SparseArray<Thumb> mThumbArray = new SparseArray<>();
    private PowerNumberView mPowerNumberView;

    /**
     * Last touch position, recorded on ACTION_DOWN and advanced after each MOVE, so Thumb.move
     * receives per-event deltas rather than totals.
     */
    private float mLastX;
    private float mLastY;

    /**
     * Arc center and radius in pixels within this layout; thumbs are positioned from these through
     * absolute margins.
     */
    private final int centerX;
    private final int centerY;
    private final int radius;
    /**
     * Time of the last accepted press, used by onThumbPressed to ignore presses that arrive within
     * 100 ms of it.
     */
    private long mLastPressedTime;

    public PowerSeekBar(Context context) {
        this(context, null);
    }

    public PowerSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LogExt.banTag(TAG);
        centerX = getResources().getDimensionPixelSize(R.dimen.power_seekbar_x);
        centerY = getResources().getDimensionPixelSize(R.dimen.power_seekbar_y);
        radius = getResources().getDimensionPixelSize(R.dimen.power_seekbar_r);

        // do not care about measurement
        addView(new BackgroundView(context));
        mPowerNumberView = new PowerNumberView(context);
        addView(mPowerNumberView);
    }

    public void addThumb(int id, int progress) {
        if (id < 1) {
            throw new RuntimeException("invalid id " + id);
        }
        if (progress > 100 || progress < 0) {
            throw new RuntimeException("invalid progress " + progress);
        }
        if (mThumbArray.get(id) != null) {
            throw new RuntimeException("duplicated id " + id);
        }

        Thumb thumb = new Thumb(getContext());
        thumb.init(id, progress);
        mThumbArray.put(id, thumb);
        // The selected thumb is re-added after the new one, so it ends last in the child list and
        // stays drawn on top.
        if (mSelectedThumb != null) {
            addViewsAgain(new Thumb[] {thumb, mSelectedThumb});
        } else {
            addViewsAgain(new Thumb[] {thumb});
        }
    }

    // move the views to bring them to front
    private void addViewsAgain(Thumb[] thumbs) {
        for (Thumb thumb : thumbs) {
            removeView(thumb);
            addView(thumb);
        }
    }

    public void removeThumb(int id) {
        final Thumb removedThumb = mThumbArray.get(id);
        if (removedThumb == null) {
            throw new RuntimeException("invalid id " + id);
        }

        // The selected thumb is cleared first, which restores its normal image and the initial
        // readout; clearing the pressed thumb then reports any progress change from an unfinished
        // drag before the view is removed.
        mThumbArray.remove(id);
        if (mSelectedThumb == removedThumb) {
            setSelectedThumb(null);
        }
        if (mPressedThumb == removedThumb) {
            setPressedThumb(null);
        }
        removeView(removedThumb);
    }

    public void removeAllThumb() {
        for (int i = 0; i < mThumbArray.size(); i++) {
            removeView(mThumbArray.valueAt(i));
        }
        mThumbArray.clear();
        // This clears the selection even in all-thumb mode, where the selected thumb is the shared
        // one rather than one from the array.
        setSelectedThumb(null);
        setPressedThumb(null);
    }

    private void setSelectedThumb(Thumb newOne) {
        // Returning on the same instance keeps onThumbSelected from firing again for a thumb that
        // is already selected.
        if (mSelectedThumb == newOne) {
            return;
        }

        if (mSelectedThumb != null) {
            mSelectedThumb.setThumbSelected(false);
        }
        mSelectedThumb = newOne;
        // Only a non-null selection notifies the listener; deselecting gives no callback. The old
        // thumb resets the readout before the new one shows its own number.
        if (mSelectedThumb != null) {
            mSelectedThumb.setThumbSelected(true);
            addViewsAgain(new Thumb[]{mSelectedThumb});
            if (mListener != null) {
                mListener.onThumbSelected(newOne.mId);
            }
        }
    }

    private void setPressedThumb(Thumb pressedThumb) {
        // The outgoing pressed thumb reports its drag result here, so every path that clears or
        // replaces the pressed thumb ends the drag the same way.
        if (mPressedThumb != null) {
            mPressedThumb.notifyProgressChangeIfNeed();
        }
        mPressedThumb = pressedThumb;
    }

    public void updateThumb(int id, int progress) {
        Thumb thumb = mThumbArray.get(id);
        if (thumb == null) {
            throw new RuntimeException("invalid id " + id);
        }
        if (progress < 0 || progress > 100) {
            throw new RuntimeException("invalid progress " + progress);
        }
        // Unlike a drag, this changes progress without calling onProgressChanged, and an equal
        // value is skipped inside setProgress.
        thumb.setProgress(progress);
    }

    /**
     * If a pressed thumb exists, do not change the selected thumb
     */
    public void selectThumb(int id) {
        // This check runs before the id check, so even an unknown id is ignored without an
        // exception while a thumb is pressed.
        if (mPressedThumb != null) {
            return;
        }
        Thumb thumb = mThumbArray.get(id);
        if (thumb == null) {
            throw new RuntimeException("invalid id " + id);
        }

        setSelectedThumb(thumb);
    }

    public void startUsingAllThumb() {
        // The mode flag makes repeated calls no-ops.
        if (!mAllThumbMode) {
            hideNormalThumbs();
            showAllThumb();
            mAllThumbMode = true;
        }
    }

    private void hideNormalThumbs() {
        for (int i = 0; i < mThumbArray.size(); i++) {
            mThumbArray.valueAt(i).setVisibility(GONE);
        }
    }

    private void showAllThumb() {
        if (mAllThumb == null) {
            // Created once and reused. Its negative id cannot collide with array ids, because
            // addThumb rejects ids below 1.
            mAllThumb = new Thumb(getContext());
            mAllThumb.init(ID_ALL_THUMB, DISPLAY_ID_ALL_THUMB, sAllThumbProgress);
        }
        mAllThumb.setVisibility(VISIBLE);
        // Selecting the shared thumb also adds it as a child through addViewsAgain, which is how
        // it first enters the layout.
        setSelectedThumb(mAllThumb);
    }

    public void stopUsingAllThumb() {
        if (mAllThumbMode) {
            hideAllThumb();
            showNormalThumbs();
            mAllThumbMode = false;
        }
    }

    private void hideAllThumb() {
        mAllThumb.setVisibility(GONE);
        // Leaving all-thumb mode leaves no thumb selected and sends no selection callback.
        setSelectedThumb(null);
    }

    private void showNormalThumbs() {
        for (int i = 0; i < mThumbArray.size(); i++) {
            mThumbArray.valueAt(i).setVisibility(VISIBLE);
        }
    }

    /**
     * Each Thumb returns false from its touch handler, so a down event over overlapping thumbs is
     * offered to each of them, top-most first; the 100 ms window keeps only the first, since
     * mLastPressedTime is updated only for accepted presses.
     */
    private void onThumbPressed(Thumb pressedThumb) {
        // throttle
        final long now = System.currentTimeMillis();
        if (now - mLastPressedTime < 100) {
            return;
        }
        // process
        setPressedThumb(pressedThumb);
        setSelectedThumb(pressedThumb);
        pressedThumb.saveProgressBeforeMove();
        // done
        mLastPressedTime = now;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Children receive the down event before this handler, so mPressedThumb is already set
        // when a thumb was hit; a down event elsewhere starts no drag. Returning true keeps MOVE
        // and UP events coming to this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mPressedThumb != null) {
                    prepareToMove(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveWithEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != null) {
                    setPressedThumb(null);
                }
                break;
            default:
                LogExt.w(TAG, "not handle");
        }
        return true;
    }

    private void moveWithEvent(MotionEvent event) {
        if (mPressedThumb != null) {
            float x = event.getX();
            float y = event.getY();
            LogExt.d(TAG, "x=" + x + ", y=" + y);
            // The y delta is reversed because screen y grows downward while the angle math in
            // Thumb.move treats up as positive.
            mPressedThumb.move(x - mLastX, mLastY - y);
            mLastX = x;
            mLastY = y;
        }
    }

    private void prepareToMove(MotionEvent event) {
        mLastX = event.getX();
        mLastY = event.getY();
        LogExt.d(TAG, "x=" + mLastX + ", y=" + mLastY);
    }

    /**
     * One dial handle: an image whose margins place its center on the arc, with its display id
     * drawn as centered text sized to fit the image.
     */
    private class Thumb extends ImageView {
        private int mId;
        private String mDisplayId;
        private Paint mPaint;
        private double mProgress;
        private float xOfText;
        private float yOfText;
        private boolean mNeedChangeFontSize;
        private int mLastWidth = -1;
        private int mLastHeight = -1;
        private boolean mSelected;
        private double mLastProgress = -1;
        private int mProgressBeforeMove;

        public Thumb(Context context) {
            this(context, null);
        }

        public Thumb(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Thumb(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initLayoutParams();
            // Lets onDraw run so the label is painted over the image.
            setWillNotDraw(false);
        }

        public void saveProgressBeforeMove() {
            // Truncated to whole percent, matching the value compared and reported in
            // notifyProgressChangeIfNeed.
            mProgressBeforeMove = (int)mProgress;
        }

        public void notifyProgressChangeIfNeed() {
            int newProgress = (int) mProgress;
            if (newProgress != mProgressBeforeMove && mListener != null) {
                mListener.onProgressChanged(mId, newProgress);
            }
        }

        private void initLayoutParams() {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_LEFT);
            lp.addRule(ALIGN_PARENT_TOP);
            // Placeholder position at the center; updatePositionIfNeed replaces these margins as
            // soon as an image is set.
            lp.leftMargin = centerX;
            lp.topMargin = centerY;
            setLayoutParams(lp);
        }

        public void init(int id, int progress) {
            init(id, "" + id, progress);
        }

        public void init(int id, String displayId, int progress) {
            mId = id;
            mDisplayId = displayId;
            mProgress = progress;
            setNormalImage();
        }

        /*
         * Set if the thumb is selected or not.
         */
        public void setThumbSelected(boolean selected) {
            mSelected = selected;

            if (selected) {
                setSelectedImage();
                mPowerNumberView.showPowerNumber(this);
            } else {
                setNormalImage();
                mPowerNumberView.showInitialPowerNumber();
            }
        }

        private void setNormalImage() {
            LogExt.d(TAG, "setNormalImage()");
            setImageResource(R.drawable.power_seekbar_thumb_ic);
            updatePositionIfNeed();
        }

        private void setSelectedImage() {
            LogExt.d(TAG, "setSelectedImage()");
            setImageResource(R.drawable.power_seekbar_thumb_selected_ic);
            updatePositionIfNeed();
        }

        private void updatePositionIfNeed() {
            LogExt.d(TAG, "updatePositionIfNeed()");
            int width = getDrawable().getIntrinsicWidth();
            int height = getDrawable().getIntrinsicHeight();
            LogExt.d(TAG, "width=" + width + ", height=" + height);
            // Recomputes only when the image size or progress differs from the last placement. For
            // example, progress 50 gives angle 220 - 130 = 90 degrees, so cos is 0 and sin is 1,
            // placing the thumb center at (centerX, centerY - radius), the top of the circle; the
            // margins then subtract half the image size.
            if (width != mLastWidth || height != mLastHeight || mLastProgress != mProgress) {
                // Any size or position change makes the next draw refit the label.
                mNeedChangeFontSize = true;

                // update position
                LayoutParams lp = (LayoutParams) getLayoutParams();
                final double angle = calculateAngle();
                LogExt.d(TAG, "xm=" + centerX + ", ym=" + centerY + ", r=" + radius + ", angle=" + angle);
                // oy is higher than oy'
                int xm = (int) (centerX + radius * Math.cos(Math.toRadians(angle)));
                int ym = (int) (centerY - radius * Math.sin(Math.toRadians(angle)));
                LogExt.d(TAG, "x=" + xm + ", y=" + ym);
                lp.leftMargin = xm - width / 2;
                lp.topMargin = ym - height / 2;
                LogExt.d(TAG, "leftMargin=" + lp.leftMargin + ", topMargin=" + lp.topMargin);

                mLastWidth = width;
                mLastHeight = height;
                mLastProgress = mProgress;
            }
        }

        private double calculateAngle() {
            double q = 260;
            // 260 is the arc sweep in degrees, so each progress point moves the thumb 2.6 degrees
            // clockwise from 220.
            return (START_ANGLE - START_ANGLE_OFFSET) - ((mProgress * q) / 100);
        }

        /**
         * This method is called when the thumb should be redrawn.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            //Draw the text on the canvas each time the thumb is drawn.
            createPaintIfNeed();
            adjustTextSizeIfNeed();
            canvas.drawText(mDisplayId, xOfText, yOfText, mPaint);
        }

        private void createPaintIfNeed() {
            if (mPaint == null) {
                mPaint = new Paint();
                mPaint.setColor(Color.BLACK);
                mPaint.setTextAlign(Align.CENTER);
            }
        }

        private void adjustTextSizeIfNeed() {
            LogExt.d(TAG, "adjustTextSizeIfNeed");
            if (!mNeedChangeFontSize) {
                return;
            }

            LogExt.d(TAG, "width=" + mLastWidth + ", height=" + mLastHeight);
            final int w = mLastWidth;
            final int h = mLastHeight;

            //Fit the text within 1/3 of the width and height of the thumb.
            final int textMaxWidth = w / 3;
            final int textMaxHeight = h / 3;
            LogExt.d(TAG, "textMaxWidth=" + textMaxWidth + ", textMaxHeight=" + textMaxHeight);
            int textSize = 0;
            Rect rect = new Rect();
            if (mDisplayId.length() == 0) {
                return;
            }
            // Text size grows from 0 one step at a time until the label's bounds exceed a third of
            // the thumb's width or height; the size is then stepped back one. For a 90 by 90 image
            // the label must fit in 30 by 30 pixels.
            while (rect.width() <= textMaxWidth && rect.height() <= textMaxHeight) {
                mPaint.setTextSize(textSize);
                mPaint.getTextBounds(mDisplayId, 0, mDisplayId.length(), rect);
                textSize++;
            }
            mPaint.setTextSize(--textSize);
            mPaint.getTextBounds(mDisplayId, 0, mDisplayId.length(), rect);
            LogExt.d(TAG, "textSize=" + textSize);

            // With center alignment, x is the horizontal middle; the baseline is set half the text
            // height below the vertical middle so the glyphs look centered.
            xOfText = getWidth() / 2;
            yOfText = getHeight() / 2 + (rect.height() / 2);
            mNeedChangeFontSize = false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                onThumbPressed(this);
            }
            // Returning false lets the down event continue to other thumbs and then to the parent,
            // which drives the drag.
            return false;
        }

        public double getProgress() {
            return mProgress;
        }

        private void setProgress(double progress) {
            LogExt.d(TAG, "setProgress(" + progress + ")");
            if (progress != mProgress) {
                mProgress = progress;
                updatePositionIfNeed();
                // The new margins from updatePositionIfNeed take effect only after a layout pass.
                requestLayout();
                if (mSelectedThumb == this) {
                    mPowerNumberView.showPowerNumber(this);
                }
            }
        }

        public void move(float dxF, float dyF) {
            LogExt.d(TAG, "move(" + dxF + ", " + dyF + ")");
            double distance = Math.sqrt(Math.pow(dxF, 2) + Math.pow(dyF, 2));
            LogExt.d(TAG, "distance=" + distance);
            // Converts the drag length into a fraction of the 260-degree arc. With radius 100 px,
            // the circumference is about 628.3 px, so a 10 px drag is about 5.73 degrees, or 0.022
            // of the arc, which becomes about 2.2 progress points in moveToLeft or moveToRight.
            double changePercent = distance * 360 / (radius * 2 * Math.PI) / 260;
            LogExt.d(TAG, "changePercent=" + changePercent);
            double atan2 = Math.atan2(dyF, dxF);
            LogExt.d(TAG, "atan2=" + atan2);
            double angle = Math.toDegrees(atan2);
            LogExt.d(TAG, "angle=" + angle);
            if (angle < 0) {
                angle += 360;
                LogExt.d(TAG, "adjusted angle=" + angle);
            }
            double thumbAngle = calculateAngle();
            LogExt.d(TAG, "thumbAngle=" + thumbAngle + ", angle=" + angle);
            double absDiff = Math.abs(thumbAngle - angle);
            // Drags whose direction is within a degree of the thumb's radius, either toward or
            // away from the center, are ignored because they have no clear sideways component.
            double remainder = ((int) absDiff) % 180;
            if (remainder == 0) {
                LogExt.d(TAG, "return");
                return;
            }

            // The drag direction is compared with the thumb's radius: a drag pointing to the
            // counterclockwise side lowers progress, and one to the clockwise side raises it. For
            // example, a thumb at 90 degrees dragged straight right gives angle 0, which lies
            // outside (90, 270), so progress rises.
            if (thumbAngle <= 180) {
                if (angle > thumbAngle && angle < (thumbAngle + 180)) {
                    moveToLeft(changePercent);
                } else {
                    moveToRight(changePercent);
                }
            } else {
                if (angle > (thumbAngle - 180) && angle < thumbAngle) {
                    moveToRight(changePercent);
                } else {
                    moveToLeft(changePercent);
                }
            }
        }

        private void moveToLeft(double changePercent) {
            LogExt.d(TAG, "moveToLeft(" + changePercent + ")");
            double newProgress = mProgress - changePercent * 100;
            // Clamped at 0 so a long drag cannot pass the start of the arc.
            setProgress(newProgress < 0 ? 0 : newProgress);
        }

        private void moveToRight(double changePercent) {
            LogExt.d(TAG, "moveToRight(" + changePercent + ")");
            double newProgress = mProgress + changePercent * 100;
            LogExt.d(TAG, "newProgress=" + newProgress);
            // Clamped at 100 so a long drag cannot pass the end of the arc.
            setProgress(newProgress > 100 ? 100 : newProgress);
        }
    }


    /**
     * Center readout that shows either the initial image or the selected thumb's whole-number
     * progress as text; the flag swaps the child only when the mode actually changes.
     */
    private class PowerNumberView extends RelativeLayout {
        private TextView mCurrentPowerNumber;
        private ImageView mInitialPowerNumber;
        private boolean mInitialPowerNumberShowed;

        public PowerNumberView(Context context) {
            this(context, null);
        }

        public PowerNumberView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public PowerNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);
            setLayoutParams(lp);

            mInitialPowerNumber = new ImageView(context);
            mInitialPowerNumber.setImageResource(R.drawable.power_seekbar_initial_percent_ic);

            mCurrentPowerNumber = new TextView(context);
            Resources resources = getResources();
            float textSize = resources.getDimension(R.dimen.power_seekbar_number_font_size);
            mCurrentPowerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            showInitialPowerNumber();
        }

        public void showInitialPowerNumber() {
            if (!mInitialPowerNumberShowed) {
                removeAllViews();
                addView(mInitialPowerNumber);
                mInitialPowerNumberShowed = true;
            }
        }

        public void showPowerNumber(Thumb thumb) {
            // The text is refreshed on every call, even when the text view is already showing, so
            // updates during a drag appear at once.
            mCurrentPowerNumber.setText(getContext().getString(R.string.int_value, (int) thumb.getProgress()));
            if (mInitialPowerNumberShowed) {
                removeAllViews();
                addView(mCurrentPowerNumber);
                mInitialPowerNumberShowed = false;
            }
        }
    }

    private class BackgroundView extends ImageView {
        private Paint mPaint;

        public BackgroundView(Context context) {
            this(context, null);
        }

        public BackgroundView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public BackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // Thumbs are placed by absolute margins from centerX and centerY rather than relative
            // to this centered image, so the arc lines up with the drawn track only when those
            // dimensions match where the image lands.
            setImageResource(R.drawable.power_seekbar_bg);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(CENTER_IN_PARENT);
            setLayoutParams(lp);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        private void drawCircleForVerification(Canvas canvas) {
            if (mPaint == null) {
                mPaint = new Paint();
            }
            mPaint.setColor(Color.RED);
            int cx = centerX;
            int cy = centerY;
            float radius = 10;
            canvas.drawCircle(cx, cy, radius, mPaint);
            mPaint.setStyle(Style.STROKE);
            canvas.drawCircle(centerX, centerY, PowerSeekBar.this.radius, mPaint);
        }
    }
}
