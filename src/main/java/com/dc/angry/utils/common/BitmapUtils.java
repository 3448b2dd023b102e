/*
 * Shrinks a bitmap until its pixel memory is under a byte cap, scaling both sides alike.
 */
package com.dc.angry.utils.common;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {

    /**
     * The bitmap scaled down, keeping its aspect, until its pixels take at most maxBytes; the same
     * bitmap when they already do.
     */
    public static Bitmap scaleBimapToBytes(Bitmap bitmap, int maxBytes) {
        int bytes = bitmap.getByteCount();
        if (bytes <= maxBytes) {
            return bitmap;
        }
        // Memory grows with area, so each side takes the square root: 4,000,000 bytes with a
        // 1,000,000 cap gives 0.5, halving width and height.
        double scale = Math.sqrt((double) maxBytes / bytes);
        // Truncating the sides keeps the result within the cap, except where the one-pixel floor
        // applies.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }
}
