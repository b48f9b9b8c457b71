/*
 * Clickable text span that paints its text with the given value as the colour, underlined or not;
 * a click does nothing.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class MyClickableSpan extends ClickableSpan {

    private Context context;
    private int colorId;
    private boolean isUnderline;

    public MyClickableSpan(Context context, int color, boolean isUnderline) {
        super();
        this.context = context;
        this.colorId = color;
        this.isUnderline = isUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The stored value goes straight to setColor, so it must be a colour value rather than a
        // resource id.
        ds.setColor(colorId);
        ds.setUnderlineText(isUnderline);
    }

    @Override
    public void onClick(View widget) {
    }
}
