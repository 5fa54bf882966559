package com.dorririx.agencyapp;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fab_addButtonColorNormal = 0;
        public static int fab_addButtonColorPressed = 0;
        public static int fab_addButtonPlusIconColor = 0;
        public static int fab_addButtonSize = 0;
        public static int fab_addButtonStrokeVisible = 0;
        public static int fab_colorDisabled = 0;
        public static int fab_colorNormal = 0;
        public static int fab_colorPressed = 0;
        public static int fab_expandDirection = 0;
        public static int fab_icon = 0;
        public static int fab_labelStyle = 0;
        public static int fab_labelsPosition = 0;
        public static int fab_plusIconColor = 0;
        public static int fab_size = 0;
        public static int fab_stroke_visible = 0;
        public static int fab_title = 0;
        public static int font = 0;
        public static int fontProviderAuthority = 0;
        public static int fontProviderCerts = 0;
        public static int fontProviderFetchStrategy = 0;
        public static int fontProviderFetchTimeout = 0;
        public static int fontProviderPackage = 0;
        public static int fontProviderQuery = 0;
        public static int fontStyle = 0;
        public static int fontWeight = 0;

        private attr() {
        }
    }

    public static final class bool {
        public static int abc_action_bar_embed_tabs = 0;

        private bool() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0;
        public static int notification_icon_bg_color = 0;
        public static int ripple_material_light = 0;
        public static int secondary_text_default_material_light = 0;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0;
        public static int compat_button_inset_vertical_material = 0;
        public static int compat_button_padding_horizontal_material = 0;
        public static int compat_button_padding_vertical_material = 0;
        public static int compat_control_corner_material = 0;
        public static int fab_actions_spacing = 0;
        public static int fab_icon_size = 0;
        public static int fab_labels_margin = 0;
        public static int fab_plus_icon_size = 0;
        public static int fab_plus_icon_stroke = 0;
        public static int fab_shadow_offset = 0;
        public static int fab_shadow_radius = 0;
        public static int fab_size_mini = 0;
        public static int fab_size_normal = 0;
        public static int fab_stroke_width = 0;
        public static int notification_action_icon_size = 0;
        public static int notification_action_text_size = 0;
        public static int notification_big_circle_margin = 0;
        public static int notification_content_margin_start = 0;
        public static int notification_large_icon_height = 0;
        public static int notification_large_icon_width = 0;
        public static int notification_main_column_padding_top = 0;
        public static int notification_media_narrow_margin = 0;
        public static int notification_right_icon_size = 0;
        public static int notification_right_side_padding_top = 0;
        public static int notification_small_icon_background_padding = 0;
        public static int notification_small_icon_size_as_large = 0;
        public static int notification_subtext_size = 0;
        public static int notification_top_pad = 0;
        public static int notification_top_pad_large_text = 0;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int fab_bg_mini = 0;
        public static int fab_bg_normal = 0;
        public static int notification_action_background = 0;
        public static int notification_bg = 0;
        public static int notification_bg_low = 0;
        public static int notification_bg_low_normal = 0;
        public static int notification_bg_low_pressed = 0;
        public static int notification_bg_normal = 0;
        public static int notification_bg_normal_pressed = 0;
        public static int notification_icon_background = 0;
        public static int notification_template_icon_bg = 0;
        public static int notification_template_icon_low_bg = 0;
        public static int notification_tile_bg = 0;
        public static int notify_panel_notification_icon_bg = 0;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 0;
        public static int action_divider = 0;
        public static int action_image = 0;
        public static int action_text = 0;
        public static int actions = 0;
        public static int async = 0;
        public static int blocking = 0;
        public static int chronometer = 0;
        public static int down = 0;
        public static int fab_expand_menu_button = 0;
        public static int fab_label = 0;
        public static int forever = 0;
        public static int icon = 0;
        public static int icon_group = 0;
        public static int info = 0;
        public static int italic = 0;
        public static int left = 0;
        public static int line1 = 0;
        public static int line3 = 0;
        public static int mini = 0;
        public static int normal = 0;
        public static int notification_background = 0;
        public static int notification_main_column = 0;
        public static int notification_main_column_container = 0;
        public static int right = 0;
        public static int right_icon = 0;
        public static int right_side = 0;
        public static int text = 0;
        public static int text2 = 0;
        public static int time = 0;
        public static int title = 0;
        public static int up = 0;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0;
        public static int notification_action_tombstone = 0;
        public static int notification_template_custom_big = 0;
        public static int notification_template_icon_group = 0;
        public static int notification_template_part_chronometer = 0;
        public static int notification_template_part_time = 0;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0;
        public static int TextAppearance_Compat_Notification_Info = 0;
        public static int TextAppearance_Compat_Notification_Line2 = 0;
        public static int TextAppearance_Compat_Notification_Time = 0;
        public static int TextAppearance_Compat_Notification_Title = 0;
        public static int Widget_Compat_NotificationActionContainer = 0;
        public static int Widget_Compat_NotificationActionText = 0;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] AddFloatingActionButton = {
                0
        };
        public static int AddFloatingActionButton_fab_plusIconColor = 0;
        public static int[] FloatingActionButton = {
                0,
                0,
                0,
                0,
                0,
                0,
                0
        };
        public static int FloatingActionButton_fab_colorDisabled = 0;
        public static int FloatingActionButton_fab_colorNormal = 1;
        public static int FloatingActionButton_fab_colorPressed = 2;
        public static int FloatingActionButton_fab_icon = 3;
        public static int FloatingActionButton_fab_size = 4;
        public static int FloatingActionButton_fab_stroke_visible = 5;
        public static int FloatingActionButton_fab_title = 6;
        public static int[] FloatingActionsMenu = {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        };
        public static int FloatingActionsMenu_fab_addButtonColorNormal = 0;
        public static int FloatingActionsMenu_fab_addButtonColorPressed = 1;
        public static int FloatingActionsMenu_fab_addButtonPlusIconColor = 2;
        public static int FloatingActionsMenu_fab_addButtonSize = 3;
        public static int FloatingActionsMenu_fab_addButtonStrokeVisible = 4;
        public static int FloatingActionsMenu_fab_expandDirection = 5;
        public static int FloatingActionsMenu_fab_labelStyle = 6;
        public static int FloatingActionsMenu_fab_labelsPosition = 7;
        public static int[] FontFamily = {
                0,
                0,
                0,
                0,
                0,
                0
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int[] FontFamilyFont = {
                0,
                0,
                0
        };
        public static int FontFamilyFont_font = 0;
        public static int FontFamilyFont_fontStyle = 1;
        public static int FontFamilyFont_fontWeight = 2;

        private styleable() {
        }
    }
}
