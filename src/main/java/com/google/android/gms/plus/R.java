package com.google.android.gms.plus;

public final class R {
    public static final class attr {
        public static final int cameraBearing = 2130772033;
        public static final int cameraTargetLat = 2130772034;
        public static final int cameraTargetLng = 2130772035;
        public static final int cameraTilt = 2130772036;
        public static final int cameraZoom = 2130772037;
        public static final int circleCrop = 2130772031;
        public static final int imageAspectRatio = 2130772030;
        public static final int imageAspectRatioAdjust = 2130772029;
        public static final int liteMode = 2130772038;
        public static final int mapType = 2130772032;
        public static final int uiCompass = 2130772039;
        public static final int uiMapToolbar = 2130772047;
        public static final int uiRotateGestures = 2130772040;
        public static final int uiScrollGestures = 2130772041;
        public static final int uiTiltGestures = 2130772042;
        public static final int uiZoomControls = 2130772043;
        public static final int uiZoomGestures = 2130772044;
        public static final int useViewLifecycle = 2130772045;
        public static final int zOrderOnTop = 2130772046;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 2131558455;
        public static final int common_signin_btn_dark_text_default = 2131558456;
        public static final int common_signin_btn_dark_text_disabled = 2131558457;
        public static final int common_signin_btn_dark_text_focused = 2131558458;
        public static final int common_signin_btn_dark_text_pressed = 2131558459;
        public static final int common_signin_btn_default_background = 2131558460;
        public static final int common_signin_btn_light_text_default = 2131558461;
        public static final int common_signin_btn_light_text_disabled = 2131558462;
        public static final int common_signin_btn_light_text_focused = 2131558463;
        public static final int common_signin_btn_light_text_pressed = 2131558464;
        public static final int common_signin_btn_text_dark = 2131558579;
        public static final int common_signin_btn_text_light = 2131558580;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837688;
        public static final int common_ic_googleplayservices = 2130837689;
        public static final int common_signin_btn_icon_dark = 2130837690;
        public static final int common_signin_btn_icon_disabled_dark = 2130837691;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837692;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837693;
        public static final int common_signin_btn_icon_disabled_light = 2130837694;
        public static final int common_signin_btn_icon_focus_dark = 2130837695;
        public static final int common_signin_btn_icon_focus_light = 2130837696;
        public static final int common_signin_btn_icon_light = 2130837697;
        public static final int common_signin_btn_icon_normal_dark = 2130837698;
        public static final int common_signin_btn_icon_normal_light = 2130837699;
        public static final int common_signin_btn_icon_pressed_dark = 2130837700;
        public static final int common_signin_btn_icon_pressed_light = 2130837701;
        public static final int common_signin_btn_text_dark = 2130837702;
        public static final int common_signin_btn_text_disabled_dark = 2130837703;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837704;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837705;
        public static final int common_signin_btn_text_disabled_light = 2130837706;
        public static final int common_signin_btn_text_focus_dark = 2130837707;
        public static final int common_signin_btn_text_focus_light = 2130837708;
        public static final int common_signin_btn_text_light = 2130837709;
        public static final int common_signin_btn_text_normal_dark = 2130837710;
        public static final int common_signin_btn_text_normal_light = 2130837711;
        public static final int common_signin_btn_text_pressed_dark = 2130837712;
        public static final int common_signin_btn_text_pressed_light = 2130837713;
        public static final int ic_plusone_medium_off_client = 2130837751;
        public static final int ic_plusone_small_off_client = 2130837752;
        public static final int ic_plusone_standard_off_client = 2130837753;
        public static final int ic_plusone_tall_off_client = 2130837754;
    }
    public static final class id {
        public static final int adjust_height = 2131623959;
        public static final int adjust_width = 2131623960;
        public static final int hybrid = 2131623961;
        public static final int none = 2131623951;
        public static final int normal = 2131623947;
        public static final int satellite = 2131623962;
        public static final int terrain = 2131623963;
        public static final int wrap_content = 2131623971;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131492868;
    }
    public static final class raw {
        public static final int gtm_analytics = 2131165185;
    }
    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 2131230734;
        public static final int common_android_wear_update_text = 2131230735;
        public static final int common_android_wear_update_title = 2131230736;
        public static final int common_google_play_services_enable_button = 2131230737;
        public static final int common_google_play_services_enable_text = 2131230738;
        public static final int common_google_play_services_enable_title = 2131230739;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131230740;
        public static final int common_google_play_services_install_button = 2131230741;
        public static final int common_google_play_services_install_text_phone = 2131230742;
        public static final int common_google_play_services_install_text_tablet = 2131230743;
        public static final int common_google_play_services_install_title = 2131230744;
        public static final int common_google_play_services_invalid_account_text = 2131230745;
        public static final int common_google_play_services_invalid_account_title = 2131230746;
        public static final int common_google_play_services_needs_enabling_title = 2131230747;
        public static final int common_google_play_services_network_error_text = 2131230748;
        public static final int common_google_play_services_network_error_title = 2131230749;
        public static final int common_google_play_services_notification_needs_installation_title = 2131230750;
        public static final int common_google_play_services_notification_needs_update_title = 2131230751;
        public static final int common_google_play_services_notification_ticker = 2131230752;
        public static final int common_google_play_services_sign_in_failed_text = 2131230753;
        public static final int common_google_play_services_sign_in_failed_title = 2131230754;
        public static final int common_google_play_services_unknown_issue = 2131230755;
        public static final int common_google_play_services_unsupported_text = 2131230756;
        public static final int common_google_play_services_unsupported_title = 2131230757;
        public static final int common_google_play_services_update_button = 2131230758;
        public static final int common_google_play_services_update_text = 2131230759;
        public static final int common_google_play_services_update_title = 2131230760;
        public static final int common_open_on_phone = 2131230761;
        public static final int common_signin_button_text = 2131230762;
        public static final int common_signin_button_text_long = 2131230763;
        public static final int commono_google_play_services_api_unavailable_text = 2131230764;
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {2130772029, 2130772030, 2130772031};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042, 2130772043, 2130772044, 2130772045, 2130772046, 2130772047};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
    }
}
