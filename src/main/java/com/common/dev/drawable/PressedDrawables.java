/*
 * Builds a StateListDrawable from two drawable resource ids, loading them through the global
 * AppContext, so AppContext.init must have run first.
 */
package com.common.dev.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.common.dev.base.AppContext;

public class PressedDrawables {

    /** 按下时显示pressed图，其余状态显示normal图 */
    public static Drawable createPressedSelector(int normal, int pressed) {
        Resources res = AppContext.get().getResources();
        StateListDrawable selector = new StateListDrawable();
        // A StateListDrawable picks the first entry that matches, and the empty state set matches
        // everything, so the pressed entry has to be added first.
        selector.addState(new int[]{android.R.attr.state_pressed}, res.getDrawable(pressed));
        selector.addState(new int[]{}, res.getDrawable(normal));
        return selector;
    }
}
