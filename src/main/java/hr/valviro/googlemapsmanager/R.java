package hr.valviro.googlemapsmanager;

public final class R {
    public static final class attr {
        public static final int imageAspectRatioAdjust=2130772039;
        public static final int imageAspectRatio=2130772040;
        public static final int circleCrop=2130772041;
        public static final int mapType=2130772042;
        public static final int cameraBearing=2130772043;
        public static final int cameraTargetLat=2130772044;
        public static final int cameraTargetLng=2130772045;
        public static final int cameraTilt=2130772046;
        public static final int cameraZoom=2130772047;
        public static final int liteMode=2130772048;
        public static final int uiCompass=2130772049;
        public static final int uiRotateGestures=2130772050;
        public static final int uiScrollGestures=2130772051;
        public static final int uiTiltGestures=2130772052;
        public static final int uiZoomControls=2130772053;
        public static final int uiZoomGestures=2130772054;
        public static final int useViewLifecycle=2130772055;
        public static final int zOrderOnTop=2130772056;
        public static final int uiMapToolbar=2130772057;
        public static final int ambientEnabled=2130772058;
        public static final int buttonSize=2130772112;
        public static final int colorScheme=2130772113;
        public static final int scopeUris=2130772114;
    }
    public static final class color {
        public static final int common_action_bar_splitter=2131623993;
        public static final int common_google_signin_btn_text_dark_default=2131623994;
        public static final int common_google_signin_btn_text_dark_disabled=2131623995;
        public static final int common_google_signin_btn_text_dark_focused=2131623996;
        public static final int common_google_signin_btn_text_dark_pressed=2131623997;
        public static final int common_google_signin_btn_text_light_default=2131623998;
        public static final int common_google_signin_btn_text_light_disabled=2131623999;
        public static final int common_google_signin_btn_text_light_focused=2131624000;
        public static final int common_google_signin_btn_text_light_pressed=2131624001;
        public static final int common_plus_signin_btn_text_dark_default=2131624002;
        public static final int common_plus_signin_btn_text_dark_disabled=2131624003;
        public static final int common_plus_signin_btn_text_dark_focused=2131624004;
        public static final int common_plus_signin_btn_text_dark_pressed=2131624005;
        public static final int common_plus_signin_btn_text_light_default=2131624006;
        public static final int common_plus_signin_btn_text_light_disabled=2131624007;
        public static final int common_plus_signin_btn_text_light_focused=2131624008;
        public static final int common_plus_signin_btn_text_light_pressed=2131624009;
        public static final int common_google_signin_btn_text_dark=2131624107;
        public static final int common_google_signin_btn_text_light=2131624108;
        public static final int common_plus_signin_btn_text_dark=2131624109;
        public static final int common_plus_signin_btn_text_light=2131624110;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=2130837698;
        public static final int common_google_signin_btn_icon_dark=2130837699;
        public static final int common_google_signin_btn_icon_dark_disabled=2130837700;
        public static final int common_google_signin_btn_icon_dark_focused=2130837701;
        public static final int common_google_signin_btn_icon_dark_normal=2130837702;
        public static final int common_google_signin_btn_icon_dark_pressed=2130837703;
        public static final int common_google_signin_btn_icon_light=2130837704;
        public static final int common_google_signin_btn_icon_light_disabled=2130837705;
        public static final int common_google_signin_btn_icon_light_focused=2130837706;
        public static final int common_google_signin_btn_icon_light_normal=2130837707;
        public static final int common_google_signin_btn_icon_light_pressed=2130837708;
        public static final int common_google_signin_btn_text_dark=2130837709;
        public static final int common_google_signin_btn_text_dark_disabled=2130837710;
        public static final int common_google_signin_btn_text_dark_focused=2130837711;
        public static final int common_google_signin_btn_text_dark_normal=2130837712;
        public static final int common_google_signin_btn_text_dark_pressed=2130837713;
        public static final int common_google_signin_btn_text_light=2130837714;
        public static final int common_google_signin_btn_text_light_disabled=2130837715;
        public static final int common_google_signin_btn_text_light_focused=2130837716;
        public static final int common_google_signin_btn_text_light_normal=2130837717;
        public static final int common_google_signin_btn_text_light_pressed=2130837718;
        public static final int common_ic_googleplayservices=2130837719;
        public static final int common_plus_signin_btn_icon_dark=2130837720;
        public static final int common_plus_signin_btn_icon_dark_disabled=2130837721;
        public static final int common_plus_signin_btn_icon_dark_focused=2130837722;
        public static final int common_plus_signin_btn_icon_dark_normal=2130837723;
        public static final int common_plus_signin_btn_icon_dark_pressed=2130837724;
        public static final int common_plus_signin_btn_icon_light=2130837725;
        public static final int common_plus_signin_btn_icon_light_disabled=2130837726;
        public static final int common_plus_signin_btn_icon_light_focused=2130837727;
        public static final int common_plus_signin_btn_icon_light_normal=2130837728;
        public static final int common_plus_signin_btn_icon_light_pressed=2130837729;
        public static final int common_plus_signin_btn_text_dark=2130837730;
        public static final int common_plus_signin_btn_text_dark_disabled=2130837731;
        public static final int common_plus_signin_btn_text_dark_focused=2130837732;
        public static final int common_plus_signin_btn_text_dark_normal=2130837733;
        public static final int common_plus_signin_btn_text_dark_pressed=2130837734;
        public static final int common_plus_signin_btn_text_light=2130837735;
        public static final int common_plus_signin_btn_text_light_disabled=2130837736;
        public static final int common_plus_signin_btn_text_light_focused=2130837737;
        public static final int common_plus_signin_btn_text_light_normal=2130837738;
        public static final int common_plus_signin_btn_text_light_pressed=2130837739;
    }

    public static final class id {
        public static final int none=2131558417;
        public static final int normal=2131558413;
        public static final int satellite=2131558437;
        public static final int terrain=2131558438;
        public static final int hybrid=2131558436;
        public static final int adjust_width=2131558435;
        public static final int adjust_height=2131558434;
        public static final int standard=2131558448;
        public static final int wide=2131558449;
        public static final int icon_only=2131558447;
        public static final int auto=2131558450;
        public static final int dark=2131558451;
        public static final int light=2131558452;

        public static final int map_container=2131559132;
        public static final int transparent_view=2131559133;

    }
    public static final class integer {
        public static final int google_play_services_version=2131492872;
    }
    public static final class layout {
        public static final int layout_google_map=2130968716;
    }
    public static final class string {
        public static final int app_name=2131231104;
        public static final int common_google_play_services_api_unavailable_text=2131230755;
        public static final int common_google_play_services_enable_button=2131230756;
        public static final int common_google_play_services_enable_text=2131230757;
        public static final int common_google_play_services_enable_title=2131230758;
        public static final int common_google_play_services_install_button=2131230759;
        public static final int common_google_play_services_install_text_phone=2131230760;
        public static final int common_google_play_services_install_text_tablet=2131230761;
        public static final int common_google_play_services_install_title=2131230762;
        public static final int common_google_play_services_invalid_account_text=2131230763;
        public static final int common_google_play_services_invalid_account_title=2131230764;
        public static final int common_google_play_services_network_error_text=2131230765;
        public static final int common_google_play_services_network_error_title=2131230766;
        public static final int common_google_play_services_notification_ticker=2131230767;
        public static final int common_google_play_services_restricted_profile_text=2131230768;
        public static final int common_google_play_services_restricted_profile_title=2131230769;
        public static final int common_google_play_services_sign_in_failed_text=2131230770;
        public static final int common_google_play_services_sign_in_failed_title=2131230771;
        public static final int common_google_play_services_unknown_issue=2131230772;
        public static final int common_google_play_services_unsupported_text=2131230773;
        public static final int common_google_play_services_unsupported_title=2131230774;
        public static final int common_google_play_services_update_button=2131230775;
        public static final int common_google_play_services_update_text=2131230776;
        public static final int common_google_play_services_update_title=2131230777;
        public static final int common_google_play_services_updating_text=2131230778;
        public static final int common_google_play_services_updating_title=2131230779;
        public static final int common_google_play_services_wear_update_text=2131230780;
        public static final int common_open_on_phone=2131230781;
        public static final int common_signin_button_text=2131230782;
        public static final int common_signin_button_text_long=2131230783;
        public static final int auth_google_play_services_client_facebook_display_name=2131231108;
        public static final int auth_google_play_services_client_google_display_name=2131231109;
        public static final int google_api_key=2131231118;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            2130772039, 2130772040, 2130772041
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] MapAttrs = {
            2130772042, 2130772043, 2130772044, 2130772045,
            2130772046, 2130772047, 2130772048, 2130772049,
            2130772050, 2130772051, 2130772052, 2130772053,
            2130772054, 2130772055, 2130772056, 2130772057,
            2130772058
        };
        public static final int MapAttrs_ambientEnabled = 16;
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
        public static final int[] SignInButton = {
            2130772112, 2130772113, 2130772114
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
