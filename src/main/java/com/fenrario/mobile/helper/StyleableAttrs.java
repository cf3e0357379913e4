package com.fenrario.mobile.helper;

/**
 * Attribute arrays for obtainStyledAttributes; each is in ascending id order (attrs.xml declares
 * them in that order).
 */
public class StyleableAttrs {

    public static class TopBarStyleable {
        /** 0 title, 1 left icon, 2 right icon, 3 right title */
        public static final int[] TopBar = {R.attr.title, R.attr.leftIcon, R.attr.rightIcon, R.attr.rightTitle};

        /** 0 color, 1 strokeWidth, 2 innerRadius, 3 dotRadius, 4 duration, 5 count, 6 scale */
        public static final int[] RippleView = {R.attr.rippleColor, R.attr.strokeWidth, R.attr.innerRadius,
                R.attr.dotRadius, R.attr.rippleDuration, R.attr.rippleCount, R.attr.rippleScale};
    }
}
