package com.umeng.message.push;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int upush_notification_content_color = 2131100657;
        public static final int upush_notification_title_color = 2131100658;

        private color() {
        }
    }

    public static final class drawable {
        public static final int umeng_p_btn_blue = 2131231155;
        public static final int umeng_p_fb_close = 2131231156;
        public static final int umeng_p_fb_mark = 2131231157;
        public static final int umeng_p_fi_close = 2131231158;
        public static final int umeng_p_fi_mark = 2131231159;
        public static final int umeng_p_interstitial_mark = 2131231160;
        public static final int umeng_p_sound_off = 2131231161;
        public static final int umeng_p_sound_on = 2131231162;

        private drawable() {
        }
    }

    public static final class id {
        public static final int um_interstitial_bottom = 2131429284;
        public static final int um_interstitial_btn_detail = 2131429285;
        public static final int um_interstitial_content = 2131429286;
        public static final int um_interstitial_frame = 2131429287;
        public static final int um_interstitial_iv_close = 2131429288;
        public static final int um_interstitial_iv_logo = 2131429289;
        public static final int um_interstitial_mark = 2131429290;
        public static final int um_interstitial_tv_content = 2131429291;
        public static final int um_interstitial_tv_title = 2131429292;
        public static final int umeng_fi_close = 2131429293;
        public static final int umeng_fi_img = 2131429294;
        public static final int umeng_fi_mark = 2131429295;
        public static final int upush_notification_app_name = 2131429300;
        public static final int upush_notification_banner = 2131429301;
        public static final int upush_notification_content = 2131429302;
        public static final int upush_notification_content_layout = 2131429303;
        public static final int upush_notification_date = 2131429304;
        public static final int upush_notification_large_iv = 2131429305;
        public static final int upush_notification_shade_iv = 2131429306;
        public static final int upush_notification_small_icon = 2131429307;
        public static final int upush_notification_title = 2131429308;
        public static final int upush_notification_top_layout = 2131429309;

        private id() {
        }
    }

    public static final class layout {
        public static final int umeng_p_fi_layout = 2131624120;
        public static final int umeng_p_interstitial_btm_layout = 2131624121;
        public static final int umeng_p_interstitial_layout = 2131624122;
        public static final int upush_notification_banner_layout = 2131624123;
        public static final int upush_notification_shade_layout = 2131624124;

        private layout() {
        }
    }

    public static final class string {
        public static final int umeng_p_btn_detail = 2131952509;

        private string() {
        }
    }
}
