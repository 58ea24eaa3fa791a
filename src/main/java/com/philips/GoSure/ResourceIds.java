package com.philips.GoSure;

/**
 * Attribute sets of the loading views, from res/values/attrs.xml.
 */
public final class ResourceIds {

    public static final class Styleable {
        /**
         * 0 indicator type, 1 indicator colour.
         */
        public static final int[] LoadingIndicatorView = R.styleable.LoadingIndicatorView;
    }
}
