/*
 * A color picker that inflates a layout with a background image and an indicator swatch, and turns
 * touches on the image into picked colors. Each touch point is mapped back through the inverse of
 * the image matrix into bitmap pixel coordinates. The pixel's channels are snapped by convert, and
 * the result repaints the swatch and goes to the listener. While the finger moves, listener calls
 * are limited to one per 250 ms. Lifting the finger reports at once. With notify set, a color
 * whose red, green and blue are all zero is dropped before anything is painted.
 */
package com.zalrirel.android.app.base.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrirel.android.app.base.app.R;
import com.zalrirel.android.util.LogExt;

/**
 * A widget that shows an image to pick up a color.
 */
public class ColorPicker extends FrameLayout implements View.OnTouchListener {

    static final private String TAG = "ColorPicker";

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    /**
     * The image whose bitmap is sampled; this widget is its touch listener.
     */
    private ImageView mImage;
    private ImageView mColorIndicator;
    /**
     * Container whose visibility setIndicatorShown toggles, so the swatch can be hidden without
     * losing its color.
     */
    private View mIndicatorLayout;
    private OnColorChangedListener mListener;
    /**
     * Wall-clock time of the last listener call, used by the 250 ms throttle in set.
     */
    private long mLastNotifyTimeMillis;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LogExt.banTag(TAG);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated views to this FrameLayout, so the returned view is this widget and
        // the id lookups below search its children.
        View view = inflater.inflate(R.layout.widget_color_picker, this, true);

        mImage = (ImageView) view.findViewById(R.id.color_picker_background);
        mImage.setOnTouchListener(this);
        mColorIndicator = (ImageView) view.findViewById(R.id.color_picker_indicator);
        mIndicatorLayout = view.findViewById(R.id.layout_indicator);
    }

    public void setIndicatorShown(boolean show) {
        mIndicatorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Public path that repaints the swatch without calling the listener, so code can show a color
     * without it coming back as a user pick.
     */
    public void set(int color) {
        set(color, false);
    }

    private void set(int color, boolean notify) {
        set(color, notify, false);
    }

    private void set(int color, boolean notify, boolean immediately) {
        // Black is what onTouch reports for a touch outside the bitmap, and what convert gives any
        // pixel with all channels below 40. Because this check runs only when notify is set, such
        // picks neither repaint nor notify, while set(Color.BLACK) from code still paints.
        if (notify && Color.red(color) == 0 && Color.green(color) == 0 && Color.blue(color) == 0) {
            return;
        }

        // The indicator drawable must be a LayerDrawable holding a GradientDrawable layer with id
        // color, otherwise these casts throw.
        LayerDrawable ld = (LayerDrawable) mColorIndicator.getDrawable();
        GradientDrawable square = (GradientDrawable) ld.findDrawableByLayerId(R.id.color);
        square.setColor(color);

        if (notify && mListener != null) {
            long cur = System.currentTimeMillis();
            if (!immediately) {
                // The swatch is already repainted before this check, so throttled moves still
                // update visually. Example: last call at 1000 ms, then a move at 1200 is dropped
                // (200 <= 250) and one at 1300 is delivered. A clock reading at or before the last
                // call is dropped too.
                if (cur <= mLastNotifyTimeMillis || cur - mLastNotifyTimeMillis <= 250) {
                    return;
                }
            }

            mLastNotifyTimeMillis = cur;
            mListener.onColorChanged(color);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LogExt.d(TAG, "onTouch(" + v + ", " + event + ")");

        float[] coords = {event.getX(), event.getY()};
        Matrix matrix = new Matrix();
        ImageView imageView = (ImageView) v;
        // Inverting the image matrix undoes the ImageView's scaling and translation, turning view
        // coordinates into drawable pixel coordinates.
        imageView.getImageMatrix().invert(matrix);
        matrix.mapPoints(coords);
        int px = (int) coords[0];
        int py = (int) coords[1];

        // Assumes the image's drawable is a BitmapDrawable so its pixels can be read.
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        int color = Color.BLACK;
        Rect imageBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Rect.contains excludes the right and bottom edges, so px must lie in 0..width-1 and py
        // in 0..height-1, which are the valid getPixel indices.
        if (imageBounds.contains(px, py)) {
            int pixel = bitmap.getPixel(px, py);
            int redValue = Color.red(pixel);
            int blueValue = Color.blue(pixel);
            int greenValue = Color.green(pixel);
            color = Color.rgb(convert(redValue), convert(greenValue), convert(blueValue));
        }

        // Call outside the condition to communicate that we manually picked the color
        if(event.getActionMasked() == MotionEvent.ACTION_UP) {
            set(color, true, true);
        } else {
            set(color, true);
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this
        // listener.
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Snaps a channel value: below 40 becomes 0, 40 to 99 becomes 100, and 100 or more is kept.
     * Example: pixel (30, 70, 150) becomes (0, 100, 150).
     */
    private int convert(int v) {
        if (v < 40) {
            v = 0;
        } else {
            if (v < 100) {
                v = 100;
            }
        }
        return v;
    }
}
