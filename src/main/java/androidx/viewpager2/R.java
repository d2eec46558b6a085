package androidx.viewpager2;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130903080;

    public static int fastScrollEnabled = 2130903362;

    public static int fastScrollHorizontalThumbDrawable = 2130903363;

    public static int fastScrollHorizontalTrackDrawable = 2130903364;

    public static int fastScrollVerticalThumbDrawable = 2130903365;

    public static int fastScrollVerticalTrackDrawable = 2130903366;

    public static int font = 2130903388;

    public static int fontProviderAuthority = 2130903390;

    public static int fontProviderCerts = 2130903391;

    public static int fontProviderFetchStrategy = 2130903392;

    public static int fontProviderFetchTimeout = 2130903393;

    public static int fontProviderPackage = 2130903394;

    public static int fontProviderQuery = 2130903395;

    public static int fontStyle = 2130903396;

    public static int fontVariationSettings = 2130903397;

    public static int fontWeight = 2130903398;

    public static int layoutManager = 2130903474;

    public static int recyclerViewStyle = 2130903668;

    public static int reverseLayout = 2130903673;

    public static int spanCount = 2130903709;

    public static int stackFromEnd = 2130903715;

    public static int ttcIndex = 2130903860;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131034311;

    public static int notification_icon_bg_color = 2131034312;

    public static int ripple_material_light = 2131034323;

    public static int secondary_text_default_material_light = 2131034325;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131099732;

    public static int compat_button_inset_vertical_material = 2131099733;

    public static int compat_button_padding_horizontal_material = 2131099734;

    public static int compat_button_padding_vertical_material = 2131099735;

    public static int compat_control_corner_material = 2131099736;

    public static int compat_notification_large_icon_max_height = 2131099737;

    public static int compat_notification_large_icon_max_width = 2131099738;

    public static int fastscroll_default_thickness = 2131100174;

    public static int fastscroll_margin = 2131100175;

    public static int fastscroll_minimum_range = 2131100176;

    public static int item_touch_helper_max_drag_scroll_per_frame = 2131100184;

    public static int item_touch_helper_swipe_escape_max_velocity = 2131100185;

    public static int item_touch_helper_swipe_escape_velocity = 2131100186;

    public static int notification_action_icon_size = 2131100355;

    public static int notification_action_text_size = 2131100356;

    public static int notification_big_circle_margin = 2131100357;

    public static int notification_content_margin_start = 2131100358;

    public static int notification_large_icon_height = 2131100359;

    public static int notification_large_icon_width = 2131100360;

    public static int notification_main_column_padding_top = 2131100361;

    public static int notification_media_narrow_margin = 2131100362;

    public static int notification_right_icon_size = 2131100363;

    public static int notification_right_side_padding_top = 2131100364;

    public static int notification_small_icon_background_padding = 2131100365;

    public static int notification_small_icon_size_as_large = 2131100366;

    public static int notification_subtext_size = 2131100367;

    public static int notification_top_pad = 2131100368;

    public static int notification_top_pad_large_text = 2131100369;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131165340;

    public static int notification_bg = 2131165341;

    public static int notification_bg_low = 2131165342;

    public static int notification_bg_low_normal = 2131165343;

    public static int notification_bg_low_pressed = 2131165344;

    public static int notification_bg_normal = 2131165345;

    public static int notification_bg_normal_pressed = 2131165346;

    public static int notification_icon_background = 2131165347;

    public static int notification_template_icon_bg = 2131165348;

    public static int notification_template_icon_low_bg = 2131165349;

    public static int notification_tile_bg = 2131165350;

    public static int notify_panel_notification_icon_bg = 2131165351;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 2131230735;

    public static int accessibility_custom_action_0 = 2131230736;

    public static int accessibility_custom_action_1 = 2131230737;

    public static int accessibility_custom_action_10 = 2131230738;

    public static int accessibility_custom_action_11 = 2131230739;

    public static int accessibility_custom_action_12 = 2131230740;

    public static int accessibility_custom_action_13 = 2131230741;

    public static int accessibility_custom_action_14 = 2131230742;

    public static int accessibility_custom_action_15 = 2131230743;

    public static int accessibility_custom_action_16 = 2131230744;

    public static int accessibility_custom_action_17 = 2131230745;

    public static int accessibility_custom_action_18 = 2131230746;

    public static int accessibility_custom_action_19 = 2131230747;

    public static int accessibility_custom_action_2 = 2131230748;

    public static int accessibility_custom_action_20 = 2131230749;

    public static int accessibility_custom_action_21 = 2131230750;

    public static int accessibility_custom_action_22 = 2131230751;

    public static int accessibility_custom_action_23 = 2131230752;

    public static int accessibility_custom_action_24 = 2131230753;

    public static int accessibility_custom_action_25 = 2131230754;

    public static int accessibility_custom_action_26 = 2131230755;

    public static int accessibility_custom_action_27 = 2131230756;

    public static int accessibility_custom_action_28 = 2131230757;

    public static int accessibility_custom_action_29 = 2131230758;

    public static int accessibility_custom_action_3 = 2131230759;

    public static int accessibility_custom_action_30 = 2131230760;

    public static int accessibility_custom_action_31 = 2131230761;

    public static int accessibility_custom_action_4 = 2131230762;

    public static int accessibility_custom_action_5 = 2131230763;

    public static int accessibility_custom_action_6 = 2131230764;

    public static int accessibility_custom_action_7 = 2131230765;

    public static int accessibility_custom_action_8 = 2131230766;

    public static int accessibility_custom_action_9 = 2131230767;

    public static int action_container = 2131230775;

    public static int action_divider = 2131230777;

    public static int action_image = 2131230778;

    public static int action_text = 2131230784;

    public static int actions = 2131230785;

    public static int async = 2131230797;

    public static int blocking = 2131230806;

    public static int chronometer = 2131230826;

    public static int dialog_button = 2131230853;

    public static int forever = 2131230888;

    public static int icon = 2131230901;

    public static int icon_group = 2131230902;

    public static int info = 2131230910;

    public static int italic = 2131230912;

    public static int item_touch_helper_previous_elevation = 2131230916;

    public static int line1 = 2131230924;

    public static int line3 = 2131230925;

    public static int normal = 2131230969;

    public static int notification_background = 2131230970;

    public static int notification_main_column = 2131230971;

    public static int notification_main_column_container = 2131230972;

    public static int right_icon = 2131230998;

    public static int right_side = 2131230999;

    public static int tag_accessibility_actions = 2131231056;

    public static int tag_accessibility_clickable_spans = 2131231057;

    public static int tag_accessibility_heading = 2131231058;

    public static int tag_accessibility_pane_title = 2131231059;

    public static int tag_screen_reader_focusable = 2131231060;

    public static int tag_transition_group = 2131231061;

    public static int tag_unhandled_key_event_manager = 2131231062;

    public static int tag_unhandled_key_listeners = 2131231063;

    public static int text = 2131231068;

    public static int text2 = 2131231069;

    public static int time = 2131231082;

    public static int title = 2131231083;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131296277;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 2131427362;

    public static int notification_action = 2131427406;

    public static int notification_action_tombstone = 2131427407;

    public static int notification_template_custom_big = 2131427408;

    public static int notification_template_icon_group = 2131427409;

    public static int notification_template_part_chronometer = 2131427410;

    public static int notification_template_part_time = 2131427411;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131690380;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131755358;

    public static int TextAppearance_Compat_Notification_Info = 2131755359;

    public static int TextAppearance_Compat_Notification_Line2 = 2131755360;

    public static int TextAppearance_Compat_Notification_Time = 2131755361;

    public static int TextAppearance_Compat_Notification_Title = 2131755362;

    public static int Widget_Compat_NotificationActionContainer = 2131755592;

    public static int Widget_Compat_NotificationActionText = 2131755593;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 2;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color;

    public static int FontFamilyFont_android_font;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int GradientColorItem_android_color;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int RecyclerView_android_clipToPadding = 1;

    public static int RecyclerView_android_descendantFocusability = 2;

    public static int RecyclerView_android_orientation;

    public static int RecyclerView_fastScrollEnabled = 3;

    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    public static int RecyclerView_layoutManager = 8;

    public static int RecyclerView_reverseLayout = 9;

    public static int RecyclerView_spanCount = 10;

    public static int RecyclerView_stackFromEnd = 11;

    public static int ViewPager2_android_orientation;

    public static int[] ColorStateListItem = {16843173, 16843551, 2130903080};

    public static int[] FontFamily = {2130903390, 2130903391, 2130903392, 2130903393, 2130903394, 2130903395};

    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903388, 2130903396,
        2130903397, 2130903398, 2130903860};

    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
        16843275, 16844048, 16844049, 16844050, 16844051};

    public static int[] GradientColorItem = {16843173, 16844052};

    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903362, 2130903363, 2130903364,
        2130903365, 2130903366, 2130903474, 2130903673, 2130903709, 2130903715};

    public static int[] ViewPager2 = {16842948};

    private styleable() {}
  }
}
