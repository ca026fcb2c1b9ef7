package com.privotec.rewardedads;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int close=0x7f020000;
        public static int graybutton=0x7f020001;
        public static int greenbutton=0x7f020002;
        public static int hypr_progress_drawable=0x7f020003;
        public static int next_button=0x7f020004;
        public static int unityads_background_button_pause=0x7f020005;
        public static int unityads_icon_play=0x7f020006;
        public static int unityads_icon_speaker_base=0x7f020007;
        public static int unityads_icon_speaker_triangle=0x7f020008;
        public static int unityads_icon_speaker_waves=0x7f020009;
    }
    public static final class id {
        public static int draratix___close_button=0x7f06000e;
        public static int draratix___content_wrapper=0x7f06000b;
        public static int draratix___info_background=0x7f060009;
        public static int draratix___info_container=0x7f060003;
        public static int draratix___loading_holder=0x7f060007;
        public static int draratix___measure_view=0x7f06000a;
        public static int draratix___navbar=0x7f06000f;
        public static int draratix___next_finish_button=0x7f060012;
        public static int draratix___opt_out=0x7f06000d;
        public static int draratix___pages_left=0x7f060010;
        public static int draratix___primary_webview=0x7f060006;
        public static int draratix___progress=0x7f060001;
        public static int draratix___progressBar=0x7f060013;
        public static int draratix___scroller=0x7f060002;
        public static int draratix___splash_image=0x7f06000c;
        public static int draratix___time_left=0x7f060011;
        public static int draratix___title=0x7f060000;
        public static int draratix___title_background=0x7f060004;
        public static int draratix___title_transition=0x7f060005;
        public static int draratix___webView=0x7f060014;
        public static int draratix___webViewWrapper=0x7f060015;
        public static int draratix___web_view_splash_screen=0x7f060008;
        public static int unityAdsAudioToggleView=0x7f060020;
        public static int unityAdsMuteButtonSpeakerWaves=0x7f060016;
        public static int unityAdsMuteButtonSpeakerX=0x7f060017;
        public static int unityAdsPauseButton=0x7f060018;
        public static int unityAdsVideoBufferingText=0x7f06001b;
        public static int unityAdsVideoCountDown=0x7f06001c;
        public static int unityAdsVideoSkipText=0x7f06001a;
        public static int unityAdsVideoTimeLeftPrefix=0x7f06001d;
        public static int unityAdsVideoTimeLeftSuffix=0x7f06001f;
        public static int unityAdsVideoTimeLeftText=0x7f06001e;
        public static int unityAdsVideoView=0x7f060019;
    }
    public static final class layout {
        public static int draratix___nooffers=0x7f030000;
        public static int draratix___offerlist=0x7f030001;
        public static int draratix___offerview=0x7f030002;
        public static int draratix___requiredinfo=0x7f030003;
        public static int draratix___splashscreen=0x7f030004;
        public static int draratix___webtraffic=0x7f030005;
        public static int unityads_button_audio_toggle=0x7f030006;
        public static int unityads_button_pause=0x7f030007;
        public static int unityads_view_video_paused=0x7f030008;
        public static int unityads_view_video_play=0x7f030009;
    }
    public static final class string {
        public static int app_name=0x7f050000;
        public static int splashscreen_close_button_description=0x7f050001;
        public static int splashscreen_image_description=0x7f050002;
        public static int unityads_buffering_text=0x7f050003;
        public static int unityads_default_video_length_text=0x7f050004;
        public static int unityads_lib_name=0x7f050005;
        public static int unityads_mute_character=0x7f050006;
        public static int unityads_skip_video_prefix=0x7f050007;
        public static int unityads_skip_video_suffix=0x7f050008;
        public static int unityads_skip_video_text=0x7f050009;
        public static int unityads_tap_to_continue=0x7f05000a;
        public static int unityads_video_end_prefix=0x7f05000b;
        public static int unityads_video_end_suffix=0x7f05000c;
        public static int webtraffic_next_button_text=0x7f05000d;
        public static int webtraffic_pages_left_textview=0x7f05000e;
        public static int webtraffic_time_left_textview=0x7f05000f;
    }
    public static final class style {
        public static int AppBaseTheme=0x7f040000;
        public static int AppTheme=0x7f040001;
    }
}
