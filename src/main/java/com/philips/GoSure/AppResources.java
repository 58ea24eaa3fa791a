package com.philips.GoSure;

/**
 * Attribute sets of the app's own views, from res/values/attrs.xml.
 */
public final class AppResources {

    public static final class Styleable {
        /**
         * TopBarView: 0-3 left, right, right-right and middle drawables, 4 background colour, 5-7
         * middle, left and right text colours, 8-10 left, right and middle strings.
         */
        public static final int[] topbar = R.styleable.topbar;
    }
}
