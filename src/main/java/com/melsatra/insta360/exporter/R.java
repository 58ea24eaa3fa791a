package com.melsatra.insta360.exporter;

/**
 * 资源信息.<br/>
 * 封装项目所用到的所有常量.
 */
public final class R {
    public static final class raw {
        public static final int black = 2131165186;
    }

    public static final class string {
        public static final int libs_export_content = 2131230953;
        public static final int libs_export_title = 2131230954;
    }
}
