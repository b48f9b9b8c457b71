package com.zalrirel.android.app.heater.appbase2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class AbstractPowerSeekBar extends RelativeLayout {

    public AbstractPowerSeekBar(Context context) {
        this(context, null);
    }

    public AbstractPowerSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractPowerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface Listener {
        void onThumbSelected(int id);
        void onProgressChanged(int id, int progress);
    }

    /**
     * Id reported for the single shared thumb used in all-thumb mode; negative so it can never
     * collide with a normal thumb, whose ids must be at least 1.
     */
    public static final int ID_ALL_THUMB = -100;
    /**
     * Starting progress of the all-thumb, placing it in the middle of the 0..100 range.
     */
    protected static final int sAllThumbProgress = 50;
    protected static final  String DISPLAY_ID_ALL_THUMB = "ALL";
    protected Listener mListener;
    /**
     * True while only the all-thumb is shown and the normal thumbs are hidden.
     */
    protected boolean mAllThumbMode;

    public void setListener(Listener l) {
        mListener = l;
    }

    /**
     * add a thumb to the seek bar
     *
     * @param id {@code id} is unique and must be larger than 0, otherwise a RuntimeException will be throwed
     * @param progress {@code progress} must be in the range of [0, 100], otherwise a RuntimeException will be throwed
     */
    public abstract void addThumb(int id, int progress);
    /**
     * Implementations throw a RuntimeException if the id is not present.
     */
    public abstract void removeThumb(int id);
    public abstract void removeAllThumb();
    /**
     * Throws for an unknown id or progress outside [0, 100].
     */
    public abstract void updateThumb(int id, int progress);
    /**
     * Select a thumb of the seek bar.
     * If an invalid id has been passed, a RuntimeException will be throwed.
     */
    public abstract void selectThumb(int id);
    /**
     * Calling this while already in all-thumb mode does nothing; stopUsingAllThumb is likewise a
     * no-op when not in that mode.
     */
    public abstract void startUsingAllThumb();
    public abstract void stopUsingAllThumb();
}
