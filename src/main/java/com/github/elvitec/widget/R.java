package com.github.elvitec.widget;

public final class R {
    public static final class color {
        public static final int text_ms903 = 0x7f0e007c;
    }
    public static final class drawable {
        public static final int background_reload_action = 0x7f02004c;
    }
    public static final class id {
        public static final int reload_action = 0x7f0f0010;
        public static final int reload_image = 0x7f0f0011;
        public static final int reload_tips = 0x7f0f0012;
    }
    public static final class layout {
        public static final int ms903_empty = 0x7f040096;
        public static final int ms903_loading = 0x7f040097;
        public static final int ms903_reload = 0x7f040098;
    }
    public static final class mipmap {
        public static final int ms903_empty = 0x7f030065;
        public static final int ms903_reload = 0x7f030066;
    }
    public static final class string {
        public static final int ms903_empty_tips = 0x7f080043;
        public static final int ms903_reload_action = 0x7f080044;
        public static final int ms903_reload_tips = 0x7f080045;
    }
}
