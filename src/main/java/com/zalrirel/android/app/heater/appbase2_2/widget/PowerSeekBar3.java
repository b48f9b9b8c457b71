/*
 * Draws a circular power dial on which numbered thumbs sit along a 230-degree arc and can be
 * dragged to set a progress value from 0 to 100. Callers register thumbs by id, and each thumb
 * turns its progress into an angle and then into layout margins around a dial centre read from
 * dimension resources. A finger press on a thumb marks it pressed and selected. The parent view
 * then receives the move events and turns each finger delta into a progress change, and on release
 * the listener hears the new value if its whole part changed. The selected thumb's value appears
 * in a number panel that otherwise shows a fixed image, and an all-thumb mode hides the per-id
 * thumbs behind one shared thumb.
 */
package com.zalrirel.android.app.heater.appbase2_2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrirel.android.app.heater.appbase2.widget.AbstractPowerSeekBar;
import com.zalrirel.android.app.heater.appbase2_2.R;
import com.zalrirel.android.util.LogExt;

public class PowerSeekBar3 extends AbstractPowerSeekBar {

    private static final String TAG = "PowerSeekBar3";

    private static final float START_ANGLE = 310f; // 起始角度 (A)

    /**
     * Combined with the start angle, progress 0 sits at 310 - 15 = 295 degrees, and each progress
     * point lowers the angle by 2.3 degrees, so 50 lands at 180 and 100 at 65.
     */
    private static final float START_ANGLE_OFFSET = 15.0f; // 起始角度偏移量 (B)

    // 演算法:由中心(centerX, centerY), 半径 r, 角度 X, 推算出X点坐标:
    // x = centerX + r*cos(X)
    // y = centerY - r*sin(X)

    private final int centerX; // 背景图圆心坐标X
    private final int centerY; // 背景图圆心坐标Y
    /**
     * All three are pixel sizes read once in the constructor; centerX and centerY also serve as
     * every thumb's starting margins.
     */
    private final int radius; // 旋转半径 (R)

    /**
     * Updated on each move so every ACTION_MOVE delta is measured from the previous event, not
     * from the press point; set on ACTION_DOWN only when a thumb is already pressed.
     */
    private float mLastX; // 用户手指最后停留位置X (需初始化)
    private float mLastY; // 用户手指最后停留位置Y (需初始化)

    /**
     * Per-id thumbs keyed by the caller's id, which addThumb requires to be 1 or more; the
     * all-thumb is kept outside this array, so the hide and show loops leave it alone.
     */
    private SparseArray<Thumb> mThumbArray = new SparseArray<>();
    private Thumb mAllThumb;
    /**
     * onThumbPressed sets this and mPressedThumb to the same thumb; the press stays set until
     * ACTION_UP or ACTION_CANCEL.
     */
    private Thumb mSelectedThumb;
    private Thumb mPressedThumb;

    private PowerNumberView mPowerNumberView;

    // Thumb selection
    private long mLastPressedTime;

    public PowerSeekBar3(Context context) {
        this(context, null);
    }

    public PowerSeekBar3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The background is added first, so the number panel and every later thumb are stacked above
     * it in drawing order.
     */
    public PowerSeekBar3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LogExt.banTag(TAG);

        centerX = getResources().getDimensionPixelSize(R.dimen.power_seekbar_x);
        centerY = getResources().getDimensionPixelSize(R.dimen.power_seekbar_y);
        radius = getResources().getDimensionPixelSize(R.dimen.power_seekbar_r);

        addView(new BackgroundView(context));
        mPowerNumberView = new PowerNumberView(context);
        addView(mPowerNumberView);
    }

    @Override
    public void addThumb(int id, int progress) {
        if (id < 1) {
            throw new RuntimeException("invalid id " + id);
        }
        if (progress > 100 || progress < 0) {
            throw new RuntimeException("invalid progress " + progress);
        }

        Thumb thumb = mThumbArray.get(id);
        if (thumb != null) {
            throw new RuntimeException("duplicated id " + id);
        }
        thumb = new Thumb(getContext());
        thumb.init(id, progress);
        mThumbArray.put(id, thumb);
        if (mSelectedThumb != null) {
            addViewsAgain(new Thumb[] {
                    thumb, mSelectedThumb
            });
        } else {
            addViewsAgain(new Thumb[] {
                    thumb
            });
        }
    }

    /**
     * Removing and re-adding a child moves it to the end of the child list, which the layout draws
     * last, so it ends up on top; removeView comes first because addView refuses a view that
     * already has a parent.
     */
    private void addViewsAgain(Thumb[] thumbs) {
        for (Thumb thumb : thumbs) {
            removeView(thumb);
            addView(thumb);
        }
    }

    @Override
    public void removeThumb(int id) {
        Thumb thumb = mThumbArray.get(id);
        if (thumb == null) {
            throw new RuntimeException("invalid id " + id);
        }
        mThumbArray.remove(id);
        if (mSelectedThumb == thumb) {
            setSelectedThumb(null);
        }
        if (mPressedThumb == thumb) {
            setPressedThumb(null);
        }
        removeView(thumb);
    }

    @Override
    public void removeAllThumb() {
        for (int i = 0; i < mThumbArray.size(); i++) {
            removeView(mThumbArray.valueAt(i));
        }
        mThumbArray.clear();
        setSelectedThumb(null);
        setPressedThumb(null);
    }

    /**
     * Does nothing when the thumb is already selected, so the listener is not told twice. The old
     * thumb is deselected first, which resets the number panel to its image; selecting the new one
     * then switches the panel back to the number. Passing null only deselects and sends no
     * callback.
     */
    private void setSelectedThumb(Thumb thumb) {
        if (mSelectedThumb == thumb) {
            return;
        }
        if (mSelectedThumb != null) {
            mSelectedThumb.setThumbSelected(false);
        }

        mSelectedThumb = thumb;
        if (mSelectedThumb != null) {
            mSelectedThumb.setThumbSelected(true);
            addViewsAgain(new Thumb[] {
                mSelectedThumb
            });
            if (mListener != null) {
                mListener.onThumbSelected(thumb.mId);
            }
        }
    }

    /**
     * Before the pressed thumb is replaced, the old one reports its progress if the whole part
     * differs from the value saved at press time; this is how a finished drag reaches the
     * listener.
     */
    private void setPressedThumb(Thumb pressedThumb) {
        if (mPressedThumb != null) {
            mPressedThumb.notifyProgressChangeIfNeed();
        }
        mPressedThumb = pressedThumb;
    }

    @Override
    public void updateThumb(int id, int progress) {
        Thumb thumb = mThumbArray.get(id);
        if (thumb == null) {
            throw new RuntimeException("invalid id " + id);
        }
        if (progress < 0 || progress > 100) {
            throw new RuntimeException("invalid progress " + progress);
        }
        thumb.setProgress(progress);
    }

    @Override
    public void selectThumb(int id) {
        if (mPressedThumb != null) {
            return;
        }
        Thumb thumb = mThumbArray.get(id);
        if (thumb == null) {
            throw new RuntimeException("invalid id " + id);
        }
        setSelectedThumb(thumb);
    }

    @Override
    public void startUsingAllThumb() {
        if (!mAllThumbMode) {
            hideNormalThumbs();
            showAllThumb();
            mAllThumbMode = true;
        }
    }

    private void hideNormalThumbs() {
        for (int i = 0; i < mThumbArray.size(); i++) {
            Thumb thumb = mThumbArray.valueAt(i);
            thumb.setVisibility(GONE);
        }
    }

    /**
     * The all-thumb is built on first use with the label ALL and the shared starting progress,
     * then reused; selecting it fires onThumbSelected with ID_ALL_THUMB.
     */
    private void showAllThumb() {
        if (mAllThumb == null) {
            mAllThumb = new Thumb(getContext());
            mAllThumb.init(ID_ALL_THUMB, "ALL", sAllThumbProgress);
        }
        mAllThumb.setVisibility(VISIBLE);
        setSelectedThumb(mAllThumb);
    }

    @Override
    public void stopUsingAllThumb() {
        if (mAllThumbMode) {
            hideAllThumb();
            showNormalThumbs();
            mAllThumbMode = false;
        }
    }

    /**
     * mAllThumb is not null here, because mAllThumbMode only turns true after showAllThumb has
     * created it.
     */
    private void hideAllThumb() {
        mAllThumb.setVisibility(GONE);
        setSelectedThumb(null);
    }

    private void showNormalThumbs() {
        for (int i = 0; i < mThumbArray.size(); i++) {
            Thumb thumb = mThumbArray.valueAt(i);
            thumb.setVisibility(VISIBLE);
        }
    }

    /**
     * Two presses within 100 ms count as one. Otherwise the press is set before the selection so
     * that any earlier pressed thumb reports first, and the current progress becomes the baseline
     * that release compares against.
     */
    private void onThumbPressed(Thumb thumb) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - mLastPressedTime < 100) {
            return;
        }
        // 1) Handle state change
        setPressedThumb(thumb);
        setSelectedThumb(thumb);
        // 2) Handle data update
        thumb.saveProgressBeforeMove();
        mLastPressedTime = currentTimeMillis;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mPressedThumb != null) {
                    mLastX = event.getX();
                    mLastY = event.getY();
                    LogExt.d(TAG, "x=" + mLastX + ", y=" + mLastY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    float x = event.getX();
                    float y = event.getY();
                    LogExt.d(TAG, "x=" + x + ", y=" + y);
                    // The y delta is reversed because screen y grows downward while the angle math
                    // treats up as positive, matching the minus sign in the y formula above.
                    mPressedThumb.move(x - mLastX, mLastY - y); // 如果返回true,那么就会一直接收
                    // ACTION_MOVE
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != null) {
                    // Ending the press triggers the release report through setPressedThumb; the
                    // thumb stays selected.
                    setPressedThumb(null);
                }
                break;
            default:
                LogExt.w(TAG, "not handle");
                break;
        }
        return true;
    }

    /**
     * Swaps between two child sets: the initial image alone, or the percent sign with the number
     * to its left. The flag tracks which set is attached, so children are rebuilt only on a
     * switch, not on every value update.
     */
    private class PowerNumberView extends RelativeLayout {

        /**
         * The number's LEFT_OF rule finds the percent sign through this id, which is why the two
         * are attached together.
         */
        private static final int PERCENT_VIEW_ID = 1;

        private ImageView mInitialPowerNumber;
        private TextView mCurrentPowerNumber;
        private TextView mPercent;
        /**
         * Starts false so the constructor's showInitialPowerNumber call actually attaches the
         * image.
         */
        private boolean mInitialPowerNumberShowed;

        public PowerNumberView(Context context) {
            this(context, null);
        }

        public PowerNumberView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public PowerNumberView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            int numberMarginTop = (int) getResources().getDimension(R.dimen.power_number_margintop);
            int numberMarginRight = (int) getResources().getDimension(R.dimen.power_number_marginright);
            int initialMarginTop = (int) getResources().getDimension(R.dimen.power_initial_margintop);

            // Setup (LayoutParams, Margin)
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.circlebg);
            params.topMargin = numberMarginTop;
            setLayoutParams(params);

            // Initial power Number
            mInitialPowerNumber = new ImageView(context);
            mInitialPowerNumber.setImageResource(R.drawable.power_seekbar_initial_percent_ic);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_END);
            params1.setMargins(0, initialMarginTop, numberMarginRight, 0);
            mInitialPowerNumber.setLayoutParams(params1);

            // Percent
            mPercent = new TextView(context);
            mPercent.setText("%");
            mPercent.setId(PERCENT_VIEW_ID);
            mPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.power_seekbar_percent_font_size));
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_END);
            params2.setMargins(0, initialMarginTop, numberMarginRight, 0);
            mPercent.setLayoutParams(params2);

            // Current Power Number (EG:100)
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.LEFT_OF, PERCENT_VIEW_ID);
            mCurrentPowerNumber = new TextView(context);
            mCurrentPowerNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.power_seekbar_number_font_size));
            mCurrentPowerNumber.setLayoutParams(params3);

            showInitialPowerNumber();
        }

        public void showInitialPowerNumber() {
            if (!mInitialPowerNumberShowed) {
                removeAllViews();
                addView(mInitialPowerNumber);
                mInitialPowerNumberShowed = true;
            }
        }

        /**
         * The text is refreshed on every call, with the progress truncated, so 42.9 shows as 42.
         */
        public void showPowerNumber(Thumb thumb) {
            mCurrentPowerNumber.setText(getContext().getString(R.string.int_value,
                    (int) thumb.getProgress()));
            if (mInitialPowerNumberShowed) {
                removeAllViews();
                addView(mPercent);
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

        public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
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
            canvas.drawCircle(centerX, centerY, 10, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, radius, mPaint);
        }
    }

    /**
     * Progress is a double, so small drag steps add up between events; it is truncated to int
     * whenever it is reported or displayed.
     */
    private class Thumb extends ImageView {

        private int mId;
        private String mDisplayId;
        private double mProgress;
        private boolean mSelected;
        private boolean mNeedChangeFontSize;
        private Paint mPaint;
        private float xOfText;
        private float yOfText;

        /**
         * These start at -1, a value no real size or progress takes, so the first
         * updatePositionIfNeed always places the thumb.
         */
        private int mLastWidth = -1;
        private int mLastHeight = -1;
        private double mLastProgress = -1;
        /**
         * Whole-number progress at press time, compared with the current whole part on release.
         */
        private int mProgressBeforeMove;

        public Thumb(Context context) {
            this(context, null);
        }

        public Thumb(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public Thumb(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initLayoutParams();
            setWillNotDraw(false);
        }

        public void saveProgressBeforeMove() {
            mProgressBeforeMove = (int) mProgress;
        }

        public void notifyProgressChangeIfNeed() {
            int progress = (int) mProgress;
            if (progress != mProgressBeforeMove && mListener != null) {
                mListener.onProgressChanged(mId, progress);
            }
        }

        /**
         * Margins start at the dial centre; updatePositionIfNeed replaces them once an image is
         * set.
         */
        private void initLayoutParams() {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.leftMargin = centerX;
            params.topMargin = centerY;
            setLayoutParams(params);
        }

        public void init(int id, int progress) {
            init(id, "" + id, progress);
        }

        /**
         * Setting the image here also places the thumb, because updatePositionIfNeed needs a
         * drawable to read its size.
         */
        public void init(int id, String displayId, int progress) {
            mId = id;
            mDisplayId = displayId;
            mProgress = progress;

            setNormalImage();
        }

        /**
         * Every selection change also drives the shared number panel.
         */
        public void setThumbSelected(boolean selected) {
            mSelected = selected;
            if (mSelected) {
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

        /**
         * Recomputes only when the image size or the progress changed, putting the image centre on
         * the arc. For progress 50 the angle is 180, so x = centerX - radius, y = centerY and
         * leftMargin = x - width/2. The params are changed in place and show on the next layout
         * pass, which setProgress requests. It also flags the label for resizing on the next draw.
         */
        private void updatePositionIfNeed() {
            LogExt.d(TAG, "updatePositionIfNeed()");
            int width = getDrawable().getIntrinsicWidth();
            int height = getDrawable().getIntrinsicHeight();
            LogExt.d(TAG, "width=" + width + ", height=" + height);
            if (width != mLastWidth || height != mLastHeight || mLastProgress != mProgress) {
                mNeedChangeFontSize = true;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                double angle = calculateAngle();
                LogExt.d(TAG, "xm=" + centerX + ", ym=" + centerY + ", r=" + radius + ", angle=" + angle);
                int x = (int) (centerX + radius * Math.cos(Math.toRadians(angle)));
                int y = (int) (centerY - radius * Math.sin(Math.toRadians(angle)));
                LogExt.d(TAG, "x=" + x + ", y=" + y);
                layoutParams.leftMargin = x - width / 2;
                layoutParams.topMargin = y - height / 2;
                LogExt.d(TAG, "leftMargin=" + layoutParams.leftMargin + ", topMargin="
                        + layoutParams.topMargin);
                mLastWidth = width;
                mLastHeight = height;
                mLastProgress = mProgress;
            }
        }

        /**
         * Worked values: progress 0 gives 295 degrees, 20 gives 295 - 46 = 249, and 100 gives 65.
         */
        private double calculateAngle() {
            return START_ANGLE - START_ANGLE_OFFSET - mProgress * 230
                    / 100;
        }

        /**
         * The label is painted over the thumb image once the image has drawn.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            createPaintIfNeed();

            adjustTextSizeIfNeed();

            canvas.drawText(mDisplayId, xOfText, yOfText, mPaint);
        }

        private void createPaintIfNeed() {
            if (mPaint == null) {
                mPaint = new Paint();
                mPaint.setColor(Color.BLACK);
                mPaint.setTextAlign(Paint.Align.CENTER);
            }
        }

        /**
         * Tries sizes from 0 upward, measuring the label each time, and exits once the size just
         * measured is wider than a third of the image width or taller than a third of its height;
         * after the decrement, textSize holds that last measured size. A 90 by 90 image gives a 30
         * by 30 limit. An empty label returns early and leaves the flag set.
         */
        private void adjustTextSizeIfNeed() {
            LogExt.d(TAG, "adjustTextSizeIfNeed");
            if (mNeedChangeFontSize) {
                LogExt.d(TAG, "width=" + mLastWidth + ", height=" + mLastHeight);
                final int textMaxWidth = mLastWidth / 3;
                final int textMaxHeight = mLastHeight / 3;
                LogExt.d(TAG, "textMaxWidth=" + textMaxWidth + ", textMaxHeight=" + textMaxHeight);
                int textSize = 0;
                Rect rect = new Rect();
                if (mDisplayId.length() == 0) {
                    return;
                }
                while (true) {
                    if (rect.width() <= textMaxWidth && rect.height() <= textMaxHeight) {
                        mPaint.setTextSize(textSize);
                        mPaint.getTextBounds(mDisplayId, 0, mDisplayId.length(), rect);
                    } else {
                        break;
                    }
                    textSize++;
                }
                textSize--;
                mPaint.setTextSize(textSize);
                mPaint.getTextBounds(mDisplayId, 0, mDisplayId.length(), rect);
                LogExt.d(TAG, "textSize=" + textSize);
                // The paint is centre-aligned, so x is the middle; the baseline sits half the text
                // height below the middle so the glyphs land roughly centred.
                xOfText = getWidth() / 2;
                yOfText = getHeight() / 2 + rect.height() / 2;
                mNeedChangeFontSize = false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onThumbPressed(this);
                    break;
            }
            return false;
        }

        public double getProgress() {
            return mProgress;
        }

        /**
         * Equal values are skipped. No listener call happens here; only the panel is refreshed,
         * and only when this thumb is selected.
         */
        private void setProgress(double progress) {
            LogExt.d(TAG, "setProgress(" + progress + ")");
            if (progress != mProgress) {
                mProgress = progress;
                updatePositionIfNeed();
                requestLayout();
                if (mSelectedThumb == this) {
                    mPowerNumberView.showPowerNumber(this);
                }
            }
        }

        /**
         * The finger's travel becomes arc degrees, distance*360/(2*pi*radius), then a share of the
         * 230-degree sweep. With radius 300 and a 10 px move: 10*360/1885 gives about 1.91
         * degrees, /230 gives about 0.0083, which the move methods scale by 100 to about 0.83
         * progress. The move's length sets the amount and its direction sets the sign.
         */
        public void move(float changeX, float changeY) {
            LogExt.d(TAG, "move(" + changeX + ", " + changeY + ")");
            double distance = Math.sqrt(Math.pow(changeX, 2) + Math.pow(changeY, 2));
            LogExt.d(TAG, "distance=" + distance);
            double changePercent = distance * 360 / (radius * Math.PI * 2) / 230;
            LogExt.d(TAG, "changePercent=" + changePercent);
            double atan2 = Math.atan2(changeY, changeX);
            LogExt.d(TAG, "atan2=" + atan2);
            double angle = Math.toDegrees(atan2);
            LogExt.d(TAG, "angle=" + angle);
            if (angle < 0) {
                angle += 360;
                LogExt.d(TAG, "adjusted angle=" + angle);
            }
            double thumbAngle = calculateAngle();
            LogExt.d(TAG, "thumbAngle=" + thumbAngle + ", angle=" + angle);

            // The int cast makes any difference from 0 up to 1 degree, or from 180 up to 181,
            // count here, so a move within a degree of the radius line through the thumb changes
            // nothing.
            if ((int) Math.abs(thumbAngle - angle) % 180 == 0) {
                LogExt.d(TAG, "return");
                return; // 要么在左右极端位置,要么就是水平的
            }

            // Lower progress means a larger angle, so a move whose direction lies in the half-turn
            // just above the thumb's angle lowers progress. Example: thumb at 90 degrees and
            // finger moving left at 180; 180 lies in (90, 270), so moveToLeft runs and the thumb
            // heads toward 180.
            if (thumbAngle <= 180) {
                // 在上半圆, 要么是左,要么是右
                if ((angle > thumbAngle) && (angle < thumbAngle + 180)) {
                    moveToLeft(changePercent);
                } else {
                    moveToRight(changePercent);
                }
            } else {
                // 在下半圆, 要么是左,要么是右
                if ((angle > thumbAngle - 180) && (angle < thumbAngle)) {
                    moveToRight(changePercent);
                } else {
                    // Here the half-turn below the thumb's angle raises progress. Example: thumb
                    // at 270 and finger moving right at 0 degrees; 0 is outside (90, 270), so
                    // progress drops and the angle grows toward 295, following the finger.
                    moveToLeft(changePercent);
                }
            }
        }

        private void moveToLeft(double changePercent) {
            LogExt.d(TAG, "moveToLeft(" + changePercent + ")");
            /**
             * Percent = (value - min)/(max - min)
             * Move to Left make percent DISC
             **/
            double newProgress = mProgress - changePercent * 100;
            // Clamps at 0, so a drag past the start leaves the thumb at 295 degrees.
            if (newProgress < 0) {
                newProgress = 0;
            }
            setProgress(newProgress);
        }

        private void moveToRight(double changePercent) {
            LogExt.d(TAG, "moveToRight(" + changePercent + ")");
            double progress = mProgress + changePercent * 100;
            LogExt.d(TAG, "newProgress=" + progress);
            // Clamps at 100, the 65-degree end of the arc.
            if (progress > 100) {
                progress = 100;
            }
            setProgress(progress);
        }
    }
}
