package com.lanvalor.sdk;

public final class R {
    public static final class attr {
        public static final int adSize = 2130772029;
        public static final int adSizes = 2130772030;
        public static final int adUnitId = 2130772031;
        public static final int circleCrop = 2130772279;
        public static final int imageAspectRatio = 2130772278;
        public static final int imageAspectRatioAdjust = 2130772277;
    }
    public static final class color {
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837627;
    }
    public static final class id {
        public static final int adjust_height = 2131689553;
        public static final int adjust_width = 2131689554;
        public static final int none = 2131689514;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131492871;
    }
    public static final class raw {
        public static final int gtm_analytics = 2131165185;
    }
    public static final class string {
        public static final int accept = 2131230739;
        public static final int common_google_play_services_enable_button = 2131230757;
        public static final int common_google_play_services_enable_text = 2131230758;
        public static final int common_google_play_services_enable_title = 2131230759;
        public static final int common_google_play_services_install_button = 2131230760;
        public static final int common_google_play_services_install_title = 2131230762;
        public static final int common_google_play_services_notification_ticker = 2131230763;
        public static final int common_google_play_services_unknown_issue = 2131230764;
        public static final int common_google_play_services_unsupported_text = 2131230765;
        public static final int common_google_play_services_update_button = 2131230766;
        public static final int common_google_play_services_update_text = 2131230767;
        public static final int common_google_play_services_update_title = 2131230768;
        public static final int common_open_on_phone = 2131230771;
        public static final int common_signin_button_text = 2131230772;
        public static final int common_signin_button_text_long = 2131230773;
        public static final int create_calendar_message = 2131230774;
        public static final int create_calendar_title = 2131230775;
        public static final int decline = 2131230780;
        public static final int store_picture_message = 2131230784;
        public static final int store_picture_title = 2131230785;
    }
    public static final class style {
        public static final int Theme_IAPTheme = 2131362093;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{ 2130772029, 2130772030, 2130772031 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[]{ 2130772277, 2130772278, 2130772279 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }
    
    public R() {
        super();
    }
}
