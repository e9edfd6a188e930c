package android.support.v7.recyclerview;

public final class R {
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f07004f;
        public static final int compat_button_inset_vertical_material = 0x7f070050;
        public static final int compat_button_padding_horizontal_material = 0x7f070051;
        public static final int compat_button_padding_vertical_material = 0x7f070052;
        public static final int compat_control_corner_material = 0x7f070053;
        public static final int fastscroll_default_thickness;
        public static final int fastscroll_margin;
        public static final int fastscroll_minimum_range;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f07008a;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f07008b;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f07008c;
        public static final int notification_action_icon_size = 0x7f07008f;
        public static final int notification_action_text_size = 0x7f070090;
        public static final int notification_big_circle_margin = 0x7f070091;
        public static final int notification_content_margin_start = 0x7f070092;
        public static final int notification_large_icon_height = 0x7f070093;
        public static final int notification_large_icon_width = 0x7f070094;
        public static final int notification_main_column_padding_top = 0x7f070095;
        public static final int notification_media_narrow_margin = 0x7f070096;
        public static final int notification_right_icon_size = 0x7f070097;
        public static final int notification_right_side_padding_top = 0x7f070098;
        public static final int notification_small_icon_background_padding = 0x7f070099;
        public static final int notification_small_icon_size_as_large = 0x7f07009a;
        public static final int notification_subtext_size = 0x7f07009b;
        public static final int notification_top_pad = 0x7f07009c;
        public static final int notification_top_pad_large_text = 0x7f07009d;

        static {
            fastscroll_default_thickness = 0x7f07007d;
            fastscroll_margin = 0x7f07007e;
            fastscroll_minimum_range = 0x7f07007f;
        }
    }

    public static final class styleable {

        public static final int[] CoordinatorLayout;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int[] CoordinatorLayout_Layout;
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        public static final int[] FontFamily;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;

        public static final int[] RecyclerView;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;

        static {
            CoordinatorLayout = new int[]{2130968763, 2130968899};
            CoordinatorLayout_Layout = new int[]{16842931, 2130968766, 2130968767, 2130968768, 2130968812, 2130968821,
                    2130968822};
            FontFamily = new int[]{2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968735};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130968728, 2130968736, 2130968737};
            RecyclerView = new int[]{16842948, 16842993, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727,
                    2130968765, 2130968874, 2130968889, 2130968895};
        }
    }
}
