/*
 * Glide bitmap transformation that blurs with two passes of a running box average. Each pass
 * averages along rows and writes the result transposed, so the second pass, run on the transposed
 * image, averages the original columns and restores the layout. The output always has the source's
 * size in ARGB_8888.
 */
package com.common.dev.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide变换：按半径做盒式模糊
 */
public class BlurTransformation extends BitmapTransformation {

    private final int radius;

    public BlurTransformation(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int w = source.getWidth();
        int h = source.getHeight();
        // Two buffers are needed because blurRows can't work in place: it reads a whole row while
        // scattering its results into a column.
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs the rows and writes them transposed, so two passes cover both directions.
        blurRows(pixels, transposed, w, h, radius);
        blurRows(transposed, pixels, h, w, radius);
        // Reuses a pooled bitmap when one of the right size is free, and allocates a new one
        // otherwise.
        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** Running average over 2r+1 pixels of each row, edges repeated; dst is h wide. */
    private static void blurRows(int[] src, int[] dst, int w, int h, int r) {
        // With r = 1 and a row a b c d, the window starts as a+a+b, with the left edge repeated.
        // It outputs (2a+b)/3, then (a+b+c)/3, (b+c+d)/3 and finally (c+d+d)/3, each division
        // truncating.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            // Four running sums, one per channel (alpha, red, green, blue), keep the channels from
            // bleeding into each other.
            int[] sum = new int[4];
            for (int i = -r; i <= r; i++) {
                add(sum, src[row + Math.min(Math.max(i, 0), w - 1)], 1);
            }
            for (int x = 0; x < w; x++) {
                // The value for pixel x of row y lands at row x, column y of dst, which is the
                // transposed position.
                dst[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | (sum[3] / div);
                // Slides the window one step right by adding the pixel entering at x+r+1 and
                // removing the one leaving at x-r, both clamped to the ends of the row.
                add(sum, src[row + Math.min(x + r + 1, w - 1)], 1);
                add(sum, src[row + Math.max(x - r, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int argb, int sign) {
        // Alpha uses the unsigned shift so an opaque pixel gives 255 rather than a negative value.
        sum[0] += sign * (argb >>> 24);
        sum[1] += sign * ((argb >> 16) & 0xff);
        sum[2] += sign * ((argb >> 8) & 0xff);
        sum[3] += sign * (argb & 0xff);
    }

    @Override
    public String getId() {
        // Glide uses this id as a cache key, so including the radius keeps blurs of different
        // strength apart.
        return "BlurTransformation(radius=" + radius + ")";
    }
}
