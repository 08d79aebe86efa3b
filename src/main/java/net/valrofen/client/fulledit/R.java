package net.valrofen.client.fulledit;

public final class R {
    public static final class attr {
        public static final int adSize           = 0x7f010000;
        public static final int adSizes          = 0x7f010001;
        public static final int adUnitId         = 0x7f010002;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;
    }
    public static final class dimen {
        public static final int notification_right_side_padding_top = 0x7f060000;
    }
    public static final class drawable {
        public static final int ic_launcher            = 0x7f020000;
        public static final int notification_action_background = 0x7f020001;
        public static final int notification_bg         = 0x7f020002;
        public static final int notification_bg_low     = 0x7f020003;
        public static final int notification_bg_low_normal = 0x7f020004;
        public static final int notification_bg_low_pressed = 0x7f020005;
        public static final int notification_bg_normal  = 0x7f020006;
        public static final int notification_bg_normal_pressed = 0x7f020007;
        public static final int notification_icon_background = 0x7f020008;
        public static final int notification_tile_bg    = 0x7f020009;
        public static final int notify_panel_notification_icon_bg = 0x7f02000a;
        public static final int ouya_icon               = 0x7f02000b;
    }
    public static final class id {
        public static final int action0                = 0x7f080003;
        public static final int action_container       = 0x7f080000;
        public static final int action_divider         = 0x7f080007;
        public static final int action_image           = 0x7f080001;
        public static final int action_text            = 0x7f080002;
        public static final int actions                = 0x7f080011;
        public static final int cancel_action          = 0x7f080004;
        public static final int chronometer            = 0x7f08000c;
        public static final int end_padder             = 0x7f080018;
        public static final int icon                   = 0x7f08000e;
        public static final int icon_group             = 0x7f080012;
        public static final int info                   = 0x7f08000d;
        public static final int line1                  = 0x7f080013;
        public static final int line3                  = 0x7f080016;
        public static final int media_actions          = 0x7f080006;
        public static final int notification_background = 0x7f080010;
        public static final int notification_main_column = 0x7f080009;
        public static final int notification_main_column_container = 0x7f080008;
        public static final int right_icon             = 0x7f08000f;
        public static final int right_side             = 0x7f08000a;
        public static final int status_bar_latest_event_content = 0x7f080005;
        public static final int text                   = 0x7f080017;
        public static final int text2                  = 0x7f080015;
        public static final int time                   = 0x7f08000b;
        public static final int title                  = 0x7f080014;
    }
    public static final class string {
        public static final int app_name               = 0x7f040000;
        public static final int common_google_play_services_unknown_issue = 0x7f040002;
        public static final int status_bar_notification_info_overflow = 0x7f040001;
    }
    public static final class style {
        public static final int Theme_IAPTheme         = 0x7f070000;
    }
    public static final class styleable {
        public static final int   AdsAttrs_adSize      = 0;
        public static final int   AdsAttrs_adSizes     = 1;
        public static final int   AdsAttrs_adUnitId    = 2;
        public static final int[] AdsAttrs             = { 0x7f010000, 0x7f010001, 0x7f010002 };
    }
    public static final class layout {
        public static final int main                   = 0x7f030000;
        public static final int notification_action    = 0x7f030001;
        public static final int notification_action_tombstone = 0x7f030002;
        public static final int notification_media_action = 0x7f030003;
        public static final int notification_media_cancel_action = 0x7f030004;
        public static final int notification_template_big_media = 0x7f030005;
        public static final int notification_template_big_media_custom = 0x7f030006;
        public static final int notification_template_big_media_narrow = 0x7f030007;
        public static final int notification_template_big_media_narrow_custom = 0x7f030008;
        public static final int notification_template_custom_big = 0x7f030009;
        public static final int notification_template_icon_group = 0x7f03000a;
        public static final int notification_template_lines_media = 0x7f03000b;
        public static final int notification_template_media = 0x7f03000c;
        public static final int notification_template_media_custom = 0x7f03000d;
        public static final int notification_template_part_chronometer = 0x7f03000e;
        public static final int notification_template_part_time = 0x7f03000f;
    }
}
