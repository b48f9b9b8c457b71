/*
 * Static helpers for a byte-based device protocol and small UI chores: joining and splitting
 * 16-bit values, comparing and printing byte arrays, formatting colours, converting dp to pixels
 * and showing toasts. None of them keeps state between calls.
 */
package com.zalrirel.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.Arrays;

public class Utils {

    /** The byte as an unsigned value, 0..255. */
    public static int toInt(byte b) {
        return b & 0xFF;
    }

    /** A 16-bit value from its high and low bytes. */
    public static short buildUint16(byte hi, byte lo) {
        // The cast keeps only 16 bits, so a high byte of 0x80 or more gives a negative short: hi
        // 0x80 and lo 0x00 give -32768, where buildInt gives 32768.
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    /** An unsigned 16-bit value from its high and low bytes. */
    public static int buildInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    public static byte loUint16(short value) {
        return (byte) (value & 0xFF);
    }

    public static byte hiUint16(short value) {
        // The shift sign-extends and the mask drops that extension, so (short) 0x9A12 gives 0x9A.
        return (byte) ((value >> 8) & 0xFF);
    }

    public static boolean isSame(String a, String b) {
        // Two nulls count as the same; one null and one string never do.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isSame(byte[] a, byte[] b) {
        // Arrays.equals compares the lengths and then each byte, and it treats two null arrays as
        // equal.
        return Arrays.equals(a, b);
    }

    /** True when every byte is 0xFF, the value of a cleared preset; a missing value counts too. */
    public static boolean isAll0xFF(byte[] data) {
        // An empty array also passes, because the loop never runs.
        if (data == null) return true;
        for (byte b : data) {
            if (b != (byte) 0xFF) return false;
        }
        return true;
    }

    public static String toHexString(byte[] data) {
        if (data == null) return "null";
        // Each byte takes two hex digits plus one separating space, so {0x0A, (byte) 0xFF} prints
        // "0A FF".
        final StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static String getColorString(int argb) {
        // All eight digits are printed, alpha first: 0xFF00FF00 becomes "#FF00FF00".
        return String.format("#%08X", argb);
    }

    public static int dpToPx(int dp) {
        // This uses the system display density, not a Context's. At density 2.75, 10 dp is 27.5
        // and rounds to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

}
