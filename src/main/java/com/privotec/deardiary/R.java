package com.privotec.deardiary;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f010000;
        public static final int adSizes = 0x7f010001;
        public static final int adUnitId = 0x7f010002;
        public static final int buttonSize = 0x7f010006;
        public static final int circleCrop = 0x7f010005;
        public static final int colorScheme = 0x7f010007;
        public static final int imageAspectRatio = 0x7f010004;
        public static final int imageAspectRatioAdjust = 0x7f010003;
        public static final int scopeUris = 0x7f010008;
    }
    public static final class color {
        public static final int background_header=0x7f070000;
        public static final int background_light=0x7f070001;
        public static final int background_white=0x7f070002;
        public static final int button_background=0x7f070003;
        public static final int button_background_pressed=0x7f070004;
        public static final int button_background_selected=0x7f070005;
        public static final int common_action_bar_splitter=0x7f070006;
        public static final int common_google_signin_btn_text_dark=0x7f07001e;
        public static final int common_google_signin_btn_text_dark_default=0x7f070007;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f070008;
        public static final int common_google_signin_btn_text_dark_focused=0x7f070009;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f07000a;
        public static final int common_google_signin_btn_text_light=0x7f07001f;
        public static final int common_google_signin_btn_text_light_default=0x7f07000b;
        public static final int common_google_signin_btn_text_light_disabled=0x7f07000c;
        public static final int common_google_signin_btn_text_light_focused=0x7f07000d;
        public static final int common_google_signin_btn_text_light_pressed=0x7f07000e;
        public static final int common_plus_signin_btn_text_dark=0x7f070020;
        public static final int common_plus_signin_btn_text_dark_default=0x7f07000f;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f070010;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f070011;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f070012;
        public static final int common_plus_signin_btn_text_light=0x7f070021;
        public static final int common_plus_signin_btn_text_light_default=0x7f070013;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f070014;
        public static final int common_plus_signin_btn_text_light_focused=0x7f070015;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f070016;
        public static final int mmadsdk_inline_video_controls_background=0x7f070017;
        public static final int mmadsdk_lightbox_curtain_background=0x7f070018;
        public static final int progress_dialog_background=0x7f070019;
        public static final int text_black=0x7f07001a;
        public static final int text_light=0x7f07001b;
        public static final int text_normal=0x7f07001c;
        public static final int text_white=0x7f07001d;
    }
    public static final class dimen {
        public static final int mmadsdk_ad_button_height=0x7f050000;
        public static final int mmadsdk_ad_button_padding_left=0x7f050001;
        public static final int mmadsdk_ad_button_width=0x7f050002;
        public static final int mmadsdk_control_button_height=0x7f050003;
        public static final int mmadsdk_control_button_max_width_height=0x7f050011;
        public static final int mmadsdk_control_button_min_width_height=0x7f050012;
        public static final int mmadsdk_control_button_width=0x7f050004;
        public static final int mmadsdk_lightbox_bottom_margin=0x7f050005;
        public static final int mmadsdk_lightbox_fullscreen_companion_top_margin=0x7f050006;
        public static final int mmadsdk_lightbox_height=0x7f050007;
        public static final int mmadsdk_lightbox_minimize_button_height=0x7f050008;
        public static final int mmadsdk_lightbox_minimize_button_right_margin=0x7f050009;
        public static final int mmadsdk_lightbox_minimize_button_top_margin=0x7f05000a;
        public static final int mmadsdk_lightbox_minimize_button_width=0x7f05000b;
        public static final int mmadsdk_lightbox_replay_button_height=0x7f05000c;
        public static final int mmadsdk_lightbox_replay_button_width=0x7f05000d;
        public static final int mmadsdk_lightbox_right_margin=0x7f05000e;
        public static final int mmadsdk_lightbox_top_margin=0x7f05000f;
        public static final int mmadsdk_lightbox_width=0x7f050010;
        public static final int mmadsdk_mraid_resize_close_area_size=0x7f050013;
    }
    public static final class drawable {
        public static final int btn_background=0x7f020000;
        public static final int close = 0x7f020001;
        public static final int common_full_open_on_phone=0x7f020002;
        public static final int common_google_signin_btn_icon_dark=0x7f020003;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f020004;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020005;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020006;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020007;
        public static final int common_google_signin_btn_icon_light=0x7f020008;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f020009;
        public static final int common_google_signin_btn_icon_light_focused=0x7f02000a;
        public static final int common_google_signin_btn_icon_light_normal=0x7f02000b;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f02000c;
        public static final int common_google_signin_btn_text_dark=0x7f02000d;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f02000e;
        public static final int common_google_signin_btn_text_dark_focused=0x7f02000f;
        public static final int common_google_signin_btn_text_dark_normal=0x7f020010;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f020011;
        public static final int common_google_signin_btn_text_light=0x7f020012;
        public static final int common_google_signin_btn_text_light_disabled=0x7f020013;
        public static final int common_google_signin_btn_text_light_focused=0x7f020014;
        public static final int common_google_signin_btn_text_light_normal=0x7f020015;
        public static final int common_google_signin_btn_text_light_pressed=0x7f020016;
        public static final int common_ic_googleplayservices=0x7f020017;
        public static final int common_plus_signin_btn_icon_dark=0x7f020018;
        public static final int common_plus_signin_btn_icon_dark_disabled=0x7f020019;
        public static final int common_plus_signin_btn_icon_dark_focused=0x7f02001a;
        public static final int common_plus_signin_btn_icon_dark_normal=0x7f02001b;
        public static final int common_plus_signin_btn_icon_dark_pressed=0x7f02001c;
        public static final int common_plus_signin_btn_icon_light=0x7f02001d;
        public static final int common_plus_signin_btn_icon_light_disabled=0x7f02001e;
        public static final int common_plus_signin_btn_icon_light_focused=0x7f02001f;
        public static final int common_plus_signin_btn_icon_light_normal=0x7f020020;
        public static final int common_plus_signin_btn_icon_light_pressed=0x7f020021;
        public static final int common_plus_signin_btn_text_dark=0x7f020022;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f020023;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f020024;
        public static final int common_plus_signin_btn_text_dark_normal=0x7f020025;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f020026;
        public static final int common_plus_signin_btn_text_light=0x7f020027;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f020028;
        public static final int common_plus_signin_btn_text_light_focused=0x7f020029;
        public static final int common_plus_signin_btn_text_light_normal=0x7f02002a;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f02002b;
        public static final int graybutton = 0x7f02002c;
        public static final int greenbutton = 0x7f02002d;
        public static final int hypr_progress_drawable = 0x7f02002e;
        public static final int icon = 0x7f02002f;
        public static final int image_picker_back=0x7f020030;
        public static final int image_picker_bar=0x7f020031;
        public static final int image_picker_close=0x7f020032;
        public static final int image_picker_instructions=0x7f020033;
        public static final int image_picker_instructions_text=0x7f020034;
        public static final int image_picker_switch=0x7f020035;
        public static final int image_picker_take=0x7f020036;
        public static final int mmadsdk_close=0x7f020037;
        public static final int mmadsdk_expand_collapse=0x7f020038;
        public static final int mmadsdk_fullscreen=0x7f020039;
        public static final int mmadsdk_inline_video_progress_bar=0x7f02003a;
        public static final int mmadsdk_lightbox_down=0x7f02003b;
        public static final int mmadsdk_lightbox_replay=0x7f02003c;
        public static final int mmadsdk_mute_unmute=0x7f02003d;
        public static final int mmadsdk_no_sound=0x7f02003e;
        public static final int mmadsdk_pause=0x7f02003f;
        public static final int mmadsdk_play=0x7f020040;
        public static final int mmadsdk_play_pause=0x7f020041;
        public static final int mmadsdk_sound=0x7f020042;
        public static final int mmadsdk_unfullscreen=0x7f020043;
        public static final int mmadsdk_vast_close=0x7f020044;
        public static final int mmadsdk_vast_opacity=0x7f020045;
        public static final int mmadsdk_vast_replay=0x7f020046;
        public static final int mmadsdk_vast_skip=0x7f020047;
        public static final int next_button=0x7f020048;

        public static final int notification=0x7f020049;
        public static final int unityads_background_button_pause=0x7f02004a;
        public static final int unityads_icon_play=0x7f02004b;
        public static final int unityads_icon_speaker_base=0x7f02004c;
        public static final int unityads_icon_speaker_triangle=0x7f02004d;
        public static final int unityads_icon_speaker_waves=0x7f02004e;
    }
    public static final class id {
        public static final int action_settings=0x7f08004c;
        public static final int adjust_height=0x7f080004;
        public static final int adjust_width=0x7f080005;
        public static final int auto=0x7f08000a;
        public static final int button_add_response=0x7f08001a;
        public static final int button_attachment=0x7f080015;
        public static final int button_login=0x7f08001f;
        public static final int button_refresh=0x7f08001b;
        public static final int button_send=0x7f080016;
        public static final int button_update=0x7f080023;
        public static final int dark=0x7f08000b;
        public static final int draratix___close_button=0x7f080033;
        public static final int draratix___content_wrapper=0x7f080030;
        public static final int draratix___info_background=0x7f08002e;
        public static final int draratix___info_container=0x7f080028;
        public static final int draratix___loading_holder=0x7f08002c;
        public static final int draratix___measure_view=0x7f08002f;
        public static final int draratix___navbar=0x7f080034;
        public static final int draratix___next_finish_button=0x7f080037;
        public static final int draratix___opt_out=0x7f080032;
        public static final int draratix___pages_left=0x7f080035;
        public static final int draratix___primary_webview=0x7f08002b;
        public static final int draratix___progress=0x7f080026;
        public static final int draratix___progressBar=0x7f080038;
        public static final int draratix___scroller=0x7f080027;
        public static final int draratix___splash_image=0x7f080031;
        public static final int draratix___time_left=0x7f080036;
        public static final int draratix___title=0x7f080025;
        public static final int draratix___title_background=0x7f080029;
        public static final int draratix___title_transition=0x7f08002a;
        public static final int draratix___webView=0x7f080039;
        public static final int draratix___webViewWrapper=0x7f08003a;
        public static final int draratix___web_view_splash_screen=0x7f08002d;
        public static final int icon_only=0x7f080007;
        public static final int input_email=0x7f080011;
        public static final int input_message=0x7f080013;
        public static final int input_name=0x7f080010;
        public static final int input_password=0x7f08001e;
        public static final int input_subject=0x7f080012;
        public static final int label_author=0x7f080047;
        public static final int label_date=0x7f080048;
        public static final int label_last_updated=0x7f080018;
        public static final int label_message=0x7f08000d;
        public static final int label_text=0x7f080049;
        public static final int label_title=0x7f080021;
        public static final int label_version=0x7f080022;
        public static final int light=0x7f08000c;
        public static final int list_attachments=0x7f08004a;
        public static final int list_feedback_messages=0x7f08001c;
        public static final int menu_settings=0x7f08004b;
        public static final int mmadsdk_inline_video_mute_unmute_button=0x7f080000;
        public static final int mmadsdk_inline_video_play_pause_button=0x7f080001;
        public static final int mmadsdk_light_box_video_view=0x7f080002;
        public static final int mmadsdk_vast_video_control_buttons=0x7f080003;
        public static final int none=0x7f080006;
        public static final int progressDialog=0x7f08003b;
        public static final int standard=0x7f080008;
        public static final int text_headline=0x7f08001d;
        public static final int unityAdsAudioToggleView=0x7f080046;
        public static final int unityAdsMuteButtonSpeakerWaves=0x7f08003c;
        public static final int unityAdsMuteButtonSpeakerX=0x7f08003d;
        public static final int unityAdsPauseButton=0x7f08003e;
        public static final int unityAdsVideoBufferingText=0x7f080041;
        public static final int unityAdsVideoCountDown=0x7f080042;
        public static final int unityAdsVideoSkipText=0x7f080040;
        public static final int unityAdsVideoView=0x7f08003f;
        public static final int unityAdsVideoTimeLeftPrefix=0x7f080043;
        public static final int unityAdsVideoTimeLeftSuffix=0x7f080045;
        public static final int unityAdsVideoTimeLeftText=0x7f080044;
        public static final int view_header=0x7f080020;
        public static final int web_update_details=0x7f080024;
        public static final int wide=0x7f080009;
        public static final int wrapper_attachments=0x7f080014;
        public static final int wrapper_feedback=0x7f08000f;
        public static final int wrapper_feedback_scroll=0x7f08000e;
        public static final int wrapper_messages=0x7f080017;
        public static final int wrapper_messages_buttons=0x7f080019;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class layout {
        public static final int activity_expiry_info=0x7f030000;
        public static final int activity_feedback=0x7f030001;
        public static final int activity_login=0x7f030002;
        public static final int activity_update=0x7f030003;
        public static final int fragment_update=0x7f030004;
        public static final int draratix___nooffers = 0x7f030005;
        public static final int draratix___offerlist = 0x7f030006;
        public static final int draratix___offerview = 0x7f030007;
        public static final int draratix___requiredinfo = 0x7f030008;
        public static final int draratix___splashscreen = 0x7f030009;
        public static final int draratix___webtraffic = 0x7f03000a;
        public static final int progress_dialog = 0x7f03000b;

        public static final int unityads_button_audio_toggle=0x7f03000c;
        public static final int unityads_button_pause=0x7f03000d;
        public static final int unityads_view_video_paused=0x7f03000e;
        public static final int unityads_view_video_play=0x7f03000f;
        public static final int view_feedback_message=0x7f030010;
    }
    public static final class menu {
        public static final int activity_web_view=0x7f0a0000;
        public static final int image_picker=0x7f0a0001;
    }
    public static final class string {
        public static final int accept=0x7f040069;
        public static final int action_settings=0x7f04001d;
        public static final int app_id=0x7f04001e;
        public static final int app_name=0x7f04001f;
        public static final int auth_google_play_services_client_facebook_display_name=0x7f04006a;
        public static final int auth_google_play_services_client_google_display_name=0x7f04006b;
        public static final int common_google_play_services_api_unavailable_text=0x7f040000;
        public static final int common_google_play_services_enable_button=0x7f040001;
        public static final int common_google_play_services_enable_text=0x7f040002;
        public static final int common_google_play_services_enable_title=0x7f040003;
        public static final int common_google_play_services_install_button=0x7f040004;
        public static final int common_google_play_services_install_text_phone=0x7f040005;
        public static final int common_google_play_services_install_text_tablet=0x7f040006;
        public static final int common_google_play_services_install_title=0x7f040007;
        public static final int common_google_play_services_invalid_account_text=0x7f040008;
        public static final int common_google_play_services_invalid_account_title=0x7f040009;
        public static final int common_google_play_services_network_error_text=0x7f04000a;
        public static final int common_google_play_services_network_error_title=0x7f04000b;
        public static final int common_google_play_services_notification_ticker=0x7f04000c;
        public static final int common_google_play_services_restricted_profile_text=0x7f04000d;
        public static final int common_google_play_services_restricted_profile_title=0x7f04000e;
        public static final int common_google_play_services_sign_in_failed_text=0x7f04000f;
        public static final int common_google_play_services_sign_in_failed_title=0x7f040010;
        public static final int common_google_play_services_unknown_issue=0x7f040011;
        public static final int common_google_play_services_unsupported_text=0x7f040012;
        public static final int common_google_play_services_unsupported_title=0x7f040013;
        public static final int common_google_play_services_update_button=0x7f040014;
        public static final int common_google_play_services_update_text=0x7f040015;
        public static final int common_google_play_services_update_title=0x7f040016;
        public static final int common_google_play_services_updating_text=0x7f040017;
        public static final int common_google_play_services_updating_title=0x7f040018;
        public static final int common_google_play_services_wear_update_text=0x7f040019;
        public static final int common_open_on_phone=0x7f04001a;
        public static final int common_signin_button_text=0x7f04001b;
        public static final int common_signin_button_text_long=0x7f04001c;
        public static final int create_calendar_message=0x7f04006c;
        public static final int create_calendar_title=0x7f04006d;
        public static final int decline=0x7f04006e;
        public static final int hello_world=0x7f040020;
        public static final int hockeyapp_crash_dialog_app_name_fallback=0x7f040021;
        public static final int hockeyapp_crash_dialog_message=0x7f040022;
        public static final int hockeyapp_crash_dialog_negative_button=0x7f040023;
        public static final int hockeyapp_crash_dialog_neutral_button=0x7f040024;
        public static final int hockeyapp_crash_dialog_positive_button=0x7f040025;
        public static final int hockeyapp_crash_dialog_title=0x7f040026;
        public static final int hockeyapp_dialog_error_message=0x7f040027;
        public static final int hockeyapp_dialog_error_title=0x7f040028;
        public static final int hockeyapp_dialog_negative_button=0x7f040029;
        public static final int hockeyapp_dialog_positive_button=0x7f04002a;
        public static final int hockeyapp_download_failed_dialog_message=0x7f04002b;
        public static final int hockeyapp_download_failed_dialog_negative_button=0x7f04002c;
        public static final int hockeyapp_download_failed_dialog_positive_button=0x7f04002d;
        public static final int hockeyapp_download_failed_dialog_title=0x7f04002e;
        public static final int hockeyapp_error_no_network_message=0x7f04002f;
        public static final int hockeyapp_expiry_info_text=0x7f040030;
        public static final int hockeyapp_expiry_info_title=0x7f040031;
        public static final int hockeyapp_feedback_attach_file=0x7f040032;
        public static final int hockeyapp_feedback_attach_picture=0x7f040033;
        public static final int hockeyapp_feedback_attachment_button_text=0x7f040034;
        public static final int hockeyapp_feedback_attachment_error=0x7f040035;
        public static final int hockeyapp_feedback_attachment_loading=0x7f040036;
        public static final int hockeyapp_feedback_email_hint=0x7f040037;
        public static final int hockeyapp_feedback_failed_text=0x7f040038;
        public static final int hockeyapp_feedback_failed_title=0x7f040039;
        public static final int hockeyapp_feedback_generic_error=0x7f04003a;
        public static final int hockeyapp_feedback_last_updated_text=0x7f04003b;
        public static final int hockeyapp_feedback_max_attachments_allowed=0x7f04003c;
        public static final int hockeyapp_feedback_message_hint=0x7f04003d;
        public static final int hockeyapp_feedback_name_hint=0x7f04003e;
        public static final int hockeyapp_feedback_refresh_button_text=0x7f04003f;
        public static final int hockeyapp_feedback_response_button_text=0x7f040040;
        public static final int hockeyapp_feedback_select_file=0x7f040041;
        public static final int hockeyapp_feedback_select_picture=0x7f040042;
        public static final int hockeyapp_feedback_send_button_text=0x7f040043;
        public static final int hockeyapp_feedback_send_generic_error=0x7f040044;
        public static final int hockeyapp_feedback_send_network_error=0x7f040045;
        public static final int hockeyapp_feedback_subject_hint=0x7f040046;
        public static final int hockeyapp_feedback_title=0x7f040047;
        public static final int hockeyapp_feedback_validate_email_empty=0x7f040048;
        public static final int hockeyapp_feedback_validate_email_error=0x7f040049;
        public static final int hockeyapp_feedback_validate_name_error=0x7f04004a;
        public static final int hockeyapp_feedback_validate_subject_error=0x7f04004b;
        public static final int hockeyapp_feedback_validate_text_error=0x7f04004c;
        public static final int hockeyapp_login_email_hint=0x7f04004d;
        public static final int hockeyapp_login_headline_text=0x7f04004e;
        public static final int hockeyapp_login_login_button_text=0x7f04004f;
        public static final int hockeyapp_login_missing_credentials_toast=0x7f040050;
        public static final int hockeyapp_login_password_hint=0x7f040051;
        public static final int hockeyapp_paint_dialog_message=0x7f040052;
        public static final int hockeyapp_paint_dialog_negative_button=0x7f040053;
        public static final int hockeyapp_paint_dialog_neutral_button=0x7f040054;
        public static final int hockeyapp_paint_dialog_positive_button=0x7f040055;
        public static final int hockeyapp_paint_indicator_toast=0x7f040056;
        public static final int hockeyapp_paint_menu_clear=0x7f040057;
        public static final int hockeyapp_paint_menu_save=0x7f040058;
        public static final int hockeyapp_paint_menu_undo=0x7f040059;
        public static final int hockeyapp_permission_dialog_negative_button=0x7f04005a;
        public static final int hockeyapp_permission_dialog_positive_button=0x7f04005b;
        public static final int hockeyapp_permission_update_message=0x7f04005c;
        public static final int hockeyapp_permission_update_title=0x7f04005d;
        public static final int hockeyapp_update_button=0x7f04005e;
        public static final int hockeyapp_update_dialog_message=0x7f04005f;
        public static final int hockeyapp_update_dialog_negative_button=0x7f040060;
        public static final int hockeyapp_update_dialog_positive_button=0x7f040061;
        public static final int hockeyapp_update_dialog_title=0x7f040062;
        public static final int hockeyapp_update_mandatory_toast=0x7f040063;
        public static final int menu_settings=0x7f040064;
        public static final int mmadsdk_app_name=0x7f04006f;
        public static final int splashscreen_close_button_description=0x7f040070;
        public static final int splashscreen_image_description=0x7f040071;
        public static final int store_picture_message=0x7f040072;
        public static final int store_picture_title=0x7f040073;
        public static final int title_activity_camera=0x7f040065;
        public static final int title_activity_gallery=0x7f040066;
        public static final int title_activity_image_picker=0x7f040067;
        public static final int title_activity_web_view=0x7f040068;

        public static final int unityads_buffering_text=0x7f040074;
        public static final int unityads_default_video_length_text=0x7f040075;
        public static final int unityads_lib_name=0x7f040076;
        public static final int unityads_mute_character=0x7f040077;
        public static final int unityads_skip_video_prefix=0x7f040078;
        public static final int unityads_skip_video_suffix=0x7f040079;
        public static final int unityads_skip_video_text=0x7f04007a;
        public static final int unityads_tap_to_continue=0x7f04007b;
        public static final int unityads_video_end_prefix=0x7f04007c;
        public static final int unityads_video_end_suffix=0x7f04007d;
        public static final int webtraffic_next_button_text=0x7f04007e;
        public static final int webtraffic_pages_left_textview=0x7f04007f;
        public static final int webtraffic_time_left_textview=0x7f040080;
    }
    public static final class style {
        public static final int HockeyApp_ButtonStyle=0x7f060000;
        public static final int HockeyApp_EditTextStyle=0x7f060001;
        public static final int HockeyApp_SingleLineInputStyle=0x7f060002;
        public static final int Theme_IAPTheme=0x7f060003;
        public static final int Theme_MMTransparent=0x7f060004;
        public static final int TransparentProgressDialog=0x7f060005;
    }
    public static final class styleable {
        /**  Attributes that can be used with a AdsAttrs.
           @attr name com.privotec.deardiary.adSize
           @attr name com.privotec.deardiary.adSizes
           @attr name com.privotec.deardiary.adUnitId
         */
        public static final int[] AdsAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#adSize}
          attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static final int AdsAttrs_adSize = 0;
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#adSizes}
          attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static final int AdsAttrs_adSizes = 1;
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#adUnitId}
          attribute's value can be found in the {@link #AdsAttrs} array.
         */
        public static final int AdsAttrs_adUnitId = 2;
        /**  Attributes that can be used with a LoadingImageView.
           @attr name com.privotec.deardiary.imageAspectRatioAdjust
           @attr name com.privotec.deardiary.imageAspectRatio
           @attr name com.privotec.deardiary.circleCrop
         */
        public static final int[] LoadingImageView = {
            0x7f010003, 0x7f010004, 0x7f010005
        };
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#circleCrop}
          attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_circleCrop = 2;
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#imageAspectRatio}
          attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#imageAspectRatioAdjust}
          attribute's value can be found in the {@link #LoadingImageView} array.
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**  Attributes that can be used with a SignInButton.
           @attr name com.privotec.deardiary.buttonSize
           @attr name com.privotec.deardiary.colorScheme
           @attr name com.privotec.deardiary.scopeUris
         */
        public static final int[] SignInButton = {
            0x7f010006, 0x7f010007, 0x7f010008
        };
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#buttonSize}
          attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_buttonSize = 0;
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#colorScheme}
          attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_colorScheme = 1;
        /**
          <p>This symbol is the offset where the {@link com.privotec.deardiary.R.attr#scopeUris}
          attribute's value can be found in the {@link #SignInButton} array.
         */
        public static final int SignInButton_scopeUris = 2;
    };
}
