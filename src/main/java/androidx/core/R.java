package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130837504; // 0x7f020000
        public static final int font = 2130837506; // 0x7f020002
        public static final int fontProviderAuthority = 2130837507; // 0x7f020003
        public static final int fontProviderCerts = 2130837508; // 0x7f020004
        public static final int fontProviderFetchStrategy = 2130837509; // 0x7f020005
        public static final int fontProviderFetchTimeout = 2130837510; // 0x7f020006
        public static final int fontProviderPackage = 2130837511; // 0x7f020007
        public static final int fontProviderQuery = 2130837512; // 0x7f020008
        public static final int fontStyle = 2130837513; // 0x7f020009
        public static final int fontVariationSettings = 2130837514; // 0x7f02000a
        public static final int fontWeight = 2130837515; // 0x7f02000b
        public static final int ttcIndex = 2130837524; // 0x7f020014

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130903067; // 0x7f03001b
        public static final int notification_icon_bg_color = 2130903068; // 0x7f03001c
        public static final int ripple_material_light = 2130903076; // 0x7f030024
        public static final int secondary_text_default_material_light = 2130903080; // 0x7f030028

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2130968576; // 0x7f040000
        public static final int compat_button_inset_vertical_material = 2130968577; // 0x7f040001
        public static final int compat_button_padding_horizontal_material = 2130968578; // 0x7f040002
        public static final int compat_button_padding_vertical_material = 2130968579; // 0x7f040003
        public static final int compat_control_corner_material = 2130968580; // 0x7f040004
        public static final int compat_notification_large_icon_max_height = 2130968581; // 0x7f040005
        public static final int compat_notification_large_icon_max_width = 2130968582; // 0x7f040006
        public static final int notification_action_icon_size = 2130968583; // 0x7f040007
        public static final int notification_action_text_size = 2130968584; // 0x7f040008
        public static final int notification_big_circle_margin = 2130968585; // 0x7f040009
        public static final int notification_content_margin_start = 2130968586; // 0x7f04000a
        public static final int notification_large_icon_height = 2130968587; // 0x7f04000b
        public static final int notification_large_icon_width = 2130968588; // 0x7f04000c
        public static final int notification_main_column_padding_top = 2130968589; // 0x7f04000d
        public static final int notification_media_narrow_margin = 2130968590; // 0x7f04000e
        public static final int notification_right_icon_size = 2130968591; // 0x7f04000f
        public static final int notification_right_side_padding_top = 2130968592; // 0x7f040010
        public static final int notification_small_icon_background_padding = 2130968593; // 0x7f040011
        public static final int notification_small_icon_size_as_large = 2130968594; // 0x7f040012
        public static final int notification_subtext_size = 2130968595; // 0x7f040013
        public static final int notification_top_pad = 2130968596; // 0x7f040014
        public static final int notification_top_pad_large_text = 2130968597; // 0x7f040015

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131034152; // 0x7f050028
        public static final int notification_bg = 2131034153; // 0x7f050029
        public static final int notification_bg_low = 2131034154; // 0x7f05002a
        public static final int notification_bg_low_normal = 2131034155; // 0x7f05002b
        public static final int notification_bg_low_pressed = 2131034156; // 0x7f05002c
        public static final int notification_bg_normal = 2131034157; // 0x7f05002d
        public static final int notification_bg_normal_pressed = 2131034158; // 0x7f05002e
        public static final int notification_icon_background = 2131034159; // 0x7f05002f
        public static final int notification_template_icon_bg = 2131034160; // 0x7f050030
        public static final int notification_template_icon_low_bg = 2131034161; // 0x7f050031
        public static final int notification_tile_bg = 2131034162; // 0x7f050032
        public static final int notify_panel_notification_icon_bg = 2131034163; // 0x7f050033

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131099649; // 0x7f060001
        public static final int action_divider = 2131099650; // 0x7f060002
        public static final int action_image = 2131099651; // 0x7f060003
        public static final int action_text = 2131099652; // 0x7f060004
        public static final int actions = 2131099653; // 0x7f060005
        public static final int async = 2131099655; // 0x7f060007
        public static final int blocking = 2131099656; // 0x7f060008
        public static final int chronometer = 2131099683; // 0x7f060023
        public static final int forever = 2131099710; // 0x7f06003e
        public static final int icon = 2131099715; // 0x7f060043
        public static final int icon_group = 2131099716; // 0x7f060044
        public static final int info = 2131099719; // 0x7f060047
        public static final int italic = 2131099720; // 0x7f060048
        public static final int line1 = 2131099723; // 0x7f06004b
        public static final int line3 = 2131099724; // 0x7f06004c
        public static final int normal = 2131099749; // 0x7f060065
        public static final int notification_background = 2131099750; // 0x7f060066
        public static final int notification_main_column = 2131099751; // 0x7f060067
        public static final int notification_main_column_container = 2131099752; // 0x7f060068
        public static final int right_icon = 2131099758; // 0x7f06006e
        public static final int right_side = 2131099759; // 0x7f06006f
        public static final int tag_transition_group = 2131099770; // 0x7f06007a
        public static final int tag_unhandled_key_event_manager = 2131099771; // 0x7f06007b
        public static final int tag_unhandled_key_listeners = 2131099772; // 0x7f06007c
        public static final int text = 2131099773; // 0x7f06007d
        public static final int text2 = 2131099774; // 0x7f06007e
        public static final int time = 2131099776; // 0x7f060080
        public static final int title = 2131099777; // 0x7f060081

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131165185; // 0x7f070001

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131230738; // 0x7f080012
        public static final int notification_action_tombstone = 2131230739; // 0x7f080013
        public static final int notification_template_custom_big = 2131230746; // 0x7f08001a
        public static final int notification_template_icon_group = 2131230747; // 0x7f08001b
        public static final int notification_template_part_chronometer = 2131230751; // 0x7f08001f
        public static final int notification_template_part_time = 2131230752; // 0x7f080020

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131296354; // 0x7f090062

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131361799; // 0x7f0a0007
        public static final int TextAppearance_Compat_Notification_Info = 2131361800; // 0x7f0a0008
        public static final int TextAppearance_Compat_Notification_Line2 = 2131361802; // 0x7f0a000a
        public static final int TextAppearance_Compat_Notification_Time = 2131361805; // 0x7f0a000d
        public static final int TextAppearance_Compat_Notification_Title = 2131361807; // 0x7f0a000f
        public static final int Widget_Compat_NotificationActionContainer = 2131361809; // 0x7f0a0011
        public static final int Widget_Compat_NotificationActionText = 2131361810; // 0x7f0a0012

        private style() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130837504};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = {2130837507, 2130837508, 2130837509, 2130837510, 2130837511, 2130837512};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837506, 2130837513, 2130837514, 2130837515, 2130837524};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {}
    }
}
