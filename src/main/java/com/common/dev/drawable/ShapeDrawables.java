/*
 * Creates rounded GradientDrawable shapes in code, with colours parsed by Color.parseColor.
 * createBorderedBox and createBackground both end in createStrokedShape.
 */
package com.common.dev.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.common.dev.util.ScreenAdapter;

/**
 * 代码生成的圆角背景，颜色为"#AARRGGBB"/"#RRGGBB"
 */
public class ShapeDrawables {

    /** 提示框背景：半透明黑底、浅色细边的圆角框 */
    public static Drawable createBorderedBox(Context context) {
        // Radius and stroke width are scaled to the screen here, whereas the other two methods use
        // the radius as given, in pixels.
        return createStrokedShape(context, "#cc000000", ScreenAdapter.scaleInt(context, 8),
                "#66ffffff", ScreenAdapter.scaleInt(context, 1));
    }

    public static Drawable createBackground(Context context, String color, int radius) {
        return createStrokedShape(context, color, radius, null, 0);
    }

    public static Drawable createStrokedShape(Context context, String color, int radius, String strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        drawable.setCornerRadius(radius);
        // A null strokeColor means no border, and strokeWidth is then ignored; parseColor throws
        // IllegalArgumentException on a colour string it cannot read.
        if (strokeColor != null) {
            drawable.setStroke(strokeWidth, Color.parseColor(strokeColor));
        }
        return drawable;
    }
}
