package com.samsung.carnival.sdk;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int dark_pattern=0x7f0200ca;
        public static final int home_button=0x7f0200d3;
        public static final int popup_bg_tiled=0x7f0200f8;
    }
    public static final class id {
        public static final int action_settings=0x7f0b0148;
        public static final int carnival_button=0x7f0b011b;
        public static final int imageView=0x7f0b010f;
        public static final int login_button=0x7f0b0110;
        public static final int message=0x7f0b0083;
    }
    public static final class layout {
        public static final int login_prompt_big=0x7f03003d;
        public static final int login_prompt_normal=0x7f03003e;
        public static final int login_prompt_small=0x7f03003f;
        public static final int popup_big=0x7f030044;
        public static final int popup_normal=0x7f030045;
        public static final int popup_small=0x7f030046;
    }
    public static final class menu {
        public static final int carnival_sdk=0x7f0c0001;
    }
    public static final class string {
        public static final int action_settings=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int login_to_samsung=0x7f060003;
        public static final int login_to_samsung_button=0x7f060004;
    }
    public static final class style {
        public static final int BookmarkButton=0x7f070000;
    }
}
