/*
 * Holds named int ids as static final fields in two forms: thirteen camera and arrow ids that get
 * their values in a static initializer, and a long list initialised inline. The two forms behave
 * differently for callers: inline fields are compile-time constants whose values are copied into
 * every class that reads them, while the static-block fields are read from ViewIds at run time.
 * Nothing here computes anything; the class only holds values, all positive ints from 2131361793
 * up to 2131362528.
 */
package app.camera.internal;

/**
 * Declared final so no subclass can be made, and every member is static, so callers read
 * ViewIds.fieldName directly without an instance.
 */
public final class ViewIds {

  /**
   * Initialised inline, so unlike the blank finals below, its value 2131362107 is copied into each
   * reading class at compile time; changing it here has no effect on those classes until they are
   * compiled again.
   */
  public final static int lansator_view_progress = 2131362107;
  /**
   * A blank final: it has no value until the static block below assigns it once; removing that
   * assignment, or adding a second one, makes the class fail to compile.
   */
  public final static int lansator_camera_progress;
  public final static int lansator_camera_progress_text;
  public final static int lansator_camera_progress_overlay_root;
  /**
   * The seven lansator_camera fields take the consecutive values 2131362091 to 2131362097 in the
   * order their names sort: exposure 2131362091, focus 2131362092, focus_container 2131362093,
   * progress 2131362094, progress_overlay_root 2131362095, progress_text 2131362096, warning
   * 2131362097.
   */
  public final static int lansator_camera_warning;
  public final static int lansator_camera_focus;
  public final static int lansator_camera_focus_container;
  public final static int lansator_camera_exposure;

  /**
   * Not a constant expression, so it cannot appear as a switch case label or an annotation value;
   * code that compares an int against it has to use if and == instead.
   */
  public final static int simple_lansator_camera_camera_preview;

  /**
   * arrowB 2131361890, arrowL 2131361891, arrowR 2131361892, arrowT 2131361893 and arrowsLayout
   * 2131361894 follow sorted name order, where capital B, L, R and T sort before lowercase s; the
   * inline async (2131361895) comes right after arrowsLayout.
   */
  public final static int arrowsLayout;
  public final static int arrowL;
  public final static int arrowR;
  public final static int arrowT;
  public final static int arrowB;

  // Assigned here rather than inline, so these are not compile-time constants.
  static {
    // Class initialisation runs this block once, before the first read of any of these thirteen
    // fields, and each read then fetches the value from ViewIds rather than a compiled-in copy, so
    // edits here reach callers without recompiling them.
    lansator_camera_progress = 2131362094;
    lansator_camera_progress_text = 2131362096;
    lansator_camera_progress_overlay_root = 2131362095;
    lansator_camera_warning = 2131362097;
    lansator_camera_focus = 2131362092;
    lansator_camera_focus_container = 2131362093;
    lansator_camera_exposure = 2131362091;

    // 2131362381 lies between the inline shortcut (2131362373) and slide (2131362383), so the
    // values in this block interleave with those of the inline list rather than forming a separate
    // range.
    simple_lansator_camera_camera_preview = 2131362381;

    arrowsLayout = 2131361894;
    arrowL = 2131361891;
    arrowR = 2131361892;
    arrowT = 2131361893;
    arrowB = 2131361890;
  }

  /**
   * Every field from here on is initialised inline, so each is a compile-time constant inlined at
   * its use sites, like lansator_view_progress. Source order does not follow value order: BOTTOM_END
   * (2131361793) sits below TOP_END (2131361800) although it is listed after it.
   */
  public final static int TOP_END                                      = 2131361800;
  /**
   * TOP_START is TOP_END plus one (2131361800 + 1 = 2131361801), just as BOTTOM_START 2131361794
   * is BOTTOM_END 2131361793 plus one; the next value, 2131361802, belongs to
   * accessibility_action_clickable_span.
   */
  public final static int TOP_START                                    = 2131361801;
  public final static int BOTTOM_END                                   = 2131361793;
  public final static int BOTTOM_START                                 = 2131361794;
  /**
   * Reading only fields of this inline list never makes the JVM initialise ViewIds, because each
   * read is replaced by its literal value at compile time; the static block runs only once one of
   * the thirteen blank finals is read.
   */
  public final static int accessibility_action_clickable_span          = 2131361802;
  /**
   * The thirty-two accessibility_custom_action fields, suffixes 0 to 31, hold the consecutive
   * values 2131361803 to 2131361834 in the order their names sort as text, not as numbers: _0 is
   * 2131361803, _1 is 2131361804, _10 is 2131361805, and _2 only comes at 2131361815, after _10 to
   * _19 have taken 2131361805 to 2131361814.
   */
  public final static int accessibility_custom_action_0                = 2131361803;
  public final static int accessibility_custom_action_1                = 2131361804;
  public final static int accessibility_custom_action_10               = 2131361805;
  public final static int accessibility_custom_action_11               = 2131361806;
  public final static int accessibility_custom_action_12               = 2131361807;
  public final static int accessibility_custom_action_13               = 2131361808;
  public final static int accessibility_custom_action_14               = 2131361809;
  public final static int accessibility_custom_action_15               = 2131361810;
  public final static int accessibility_custom_action_16               = 2131361811;
  public final static int accessibility_custom_action_17               = 2131361812;
  public final static int accessibility_custom_action_18               = 2131361813;
  public final static int accessibility_custom_action_19               = 2131361814;
  public final static int accessibility_custom_action_2                = 2131361815;
  public final static int accessibility_custom_action_20               = 2131361816;
  public final static int accessibility_custom_action_21               = 2131361817;
  public final static int accessibility_custom_action_22               = 2131361818;
  public final static int accessibility_custom_action_23               = 2131361819;
  public final static int accessibility_custom_action_24               = 2131361820;
  public final static int accessibility_custom_action_25               = 2131361821;
  public final static int accessibility_custom_action_26               = 2131361822;
  public final static int accessibility_custom_action_27               = 2131361823;
  public final static int accessibility_custom_action_28               = 2131361824;
  public final static int accessibility_custom_action_29               = 2131361825;
  /**
   * _3 is 2131361826, straight after _29 at 2131361825, and _30 and _31 follow at 2131361827 and
   * 2131361828 before _4 resumes at 2131361829.
   */
  public final static int accessibility_custom_action_3                = 2131361826;
  public final static int accessibility_custom_action_30               = 2131361827;
  public final static int accessibility_custom_action_31               = 2131361828;
  public final static int accessibility_custom_action_4                = 2131361829;
  public final static int accessibility_custom_action_5                = 2131361830;
  public final static int accessibility_custom_action_6                = 2131361831;
  public final static int accessibility_custom_action_7                = 2131361832;
  public final static int accessibility_custom_action_8                = 2131361833;
  public final static int accessibility_custom_action_9                = 2131361834;
  /**
   * After accessibility_custom_action_9 at 2131361834 the next value listed is action_bar at
   * 2131361840, leaving 2131361835 to 2131361839 unassigned in this class; Java does not stop two
   * fields from sharing a value, so a new field needs its value checked against all existing ones
   * by hand.
   */
  public final static int action_bar                                   = 2131361840;
  public final static int action_bar_activity_content                  = 2131361841;
  public final static int action_bar_container                         = 2131361842;
  public final static int action_bar_root                              = 2131361843;
  /**
   * action_bar to actions run without a gap from 2131361840 to 2131361857, eighteen values in
   * sorted name order, for example action_bar_root 2131361843 and action_mode_bar 2131361853.
   */
  public final static int action_bar_spinner                           = 2131361844;
  public final static int action_bar_subtitle                          = 2131361845;
  public final static int action_bar_title                             = 2131361846;
  public final static int action_container                             = 2131361847;
  public final static int action_context_bar                           = 2131361848;
  public final static int action_divider                               = 2131361849;
  public final static int action_image                                 = 2131361850;
  public final static int action_menu_divider                          = 2131361851;
  public final static int action_menu_presenter                        = 2131361852;
  public final static int action_mode_bar                              = 2131361853;
  public final static int action_mode_bar_stub                         = 2131361854;
  public final static int action_mode_close_button                     = 2131361855;
  public final static int action_text                                  = 2131361856;
  public final static int actions                                      = 2131361857;
  /**
   * activity_chooser_view_content sits at 2131361865, eight above actions (2131361857); values
   * keep following name order here but with gaps, as with add at 2131361879 and alertTitle at
   * 2131361884.
   */
  public final static int activity_chooser_view_content                = 2131361865;
  public final static int add                                          = 2131361879;
  public final static int alertTitle                                   = 2131361884;
  /**
   * async 2131361895 and auto 2131361896 are adjacent, then blocking jumps to 2131361908 and
   * bottom follows at 2131361909.
   */
  public final static int async                                        = 2131361895;
  public final static int auto                                         = 2131361896;
  public final static int blocking                                     = 2131361908;
  public final static int bottom                                       = 2131361909;
  public final static int buttonPanel                                  = 2131361923;
  public final static int cancel_button                                = 2131361932;
  public final static int center                                       = 2131361937;
  public final static int checkbox                                     = 2131361943;
  public final static int checked                                      = 2131361944;
  /**
   * chip 2131361947, chip_group 2131361948 and chronometer 2131361949 are consecutive; clear_text
   * then skips to 2131361951.
   */
  public final static int chip                                         = 2131361947;
  public final static int chip_group                                   = 2131361948;
  public final static int chronometer                                  = 2131361949;
  public final static int clear_text                                   = 2131361951;
  public final static int confirm_button                               = 2131361975;
  /**
   * container 2131361980, content 2131361981 and contentPanel 2131361982 are neighbours;
   * contentPanel, with a capital P, sorts after content but before coordinator at 2131361986.
   */
  public final static int container                                    = 2131361980;
  public final static int content                                      = 2131361981;
  public final static int contentPanel                                 = 2131361982;
  public final static int coordinator                                  = 2131361986;
  public final static int custom                                       = 2131361988;
  public final static int customPanel                                  = 2131361989;
  public final static int cut                                          = 2131361990;
  public final static int date_picker_actions                          = 2131361992;
  public final static int decor_content_parent                         = 2131361993;
  public final static int default_activity_button                      = 2131361994;
  /**
   * The five design_ fields take 2131362001 to 2131362005, and dialog_button continues straight on
   * at 2131362006.
   */
  public final static int design_bottom_sheet                          = 2131362001;
  public final static int design_menu_item_action_area                 = 2131362002;
  public final static int design_menu_item_action_area_stub            = 2131362003;
  public final static int design_menu_item_text                        = 2131362004;
  public final static int design_navigation_view                       = 2131362005;
  public final static int dialog_button                                = 2131362006;
  public final static int dropdown_menu                                = 2131362013;
  public final static int edit_query                                   = 2131362020;
  public final static int end                                          = 2131362030;
  public final static int expand_activities_button                     = 2131362037;
  public final static int expanded_menu                                = 2131362038;
  public final static int fade                                         = 2131362041;
  public final static int fill                                         = 2131362054;
  public final static int filled                                       = 2131362057;
  public final static int filter_chip                                  = 2131362059;
  public final static int fixed                                        = 2131362067;
  public final static int forever                                      = 2131362076;
  /**
   * ghost_view 2131362113 and ghost_view_holder 2131362114 are adjacent, with the shorter name
   * first since it is a prefix of the longer one.
   */
  public final static int ghost_view                                   = 2131362113;
  public final static int ghost_view_holder                            = 2131362114;
  public final static int group_divider                                = 2131362119;
  public final static int home                                         = 2131362125;
  public final static int icon                                         = 2131362135;
  public final static int icon_group                                   = 2131362137;
  public final static int image                                        = 2131362140;
  public final static int info                                         = 2131362142;
  public final static int italic                                       = 2131362150;
  public final static int item_touch_helper_previous_elevation         = 2131362152;
  public final static int labeled                                      = 2131362159;
  public final static int largeLabel                                   = 2131362161;
  public final static int left                                         = 2131362163;
  /**
   * line1 and line3 hold neighbouring values, 2131362174 and 2131362175, so consecutive values
   * here do not imply consecutive suffixes.
   */
  public final static int line1                                        = 2131362174;
  public final static int line3                                        = 2131362175;
  public final static int listMode                                     = 2131362177;
  public final static int list_item                                    = 2131362178;
  public final static int masked                                       = 2131362196;
  public final static int message                                      = 2131362203;
  public final static int mini                                         = 2131362206;
  /**
   * The six month_ fields run from 2131362207 to 2131362212, and the twenty mtrl_ fields continue
   * without a gap from 2131362213 to 2131362232, with multiply following at 2131362233.
   */
  public final static int month_grid                                   = 2131362207;
  public final static int month_navigation_bar                         = 2131362208;
  public final static int month_navigation_fragment_toggle             = 2131362209;
  public final static int month_navigation_next                        = 2131362210;
  public final static int month_navigation_previous                    = 2131362211;
  public final static int month_title                                  = 2131362212;
  public final static int mtrl_calendar_day_selector_frame             = 2131362213;
  public final static int mtrl_calendar_days_of_week                   = 2131362214;
  public final static int mtrl_calendar_frame                          = 2131362215;
  public final static int mtrl_calendar_main_pane                      = 2131362216;
  public final static int mtrl_calendar_months                         = 2131362217;
  public final static int mtrl_calendar_selection_frame                = 2131362218;
  public final static int mtrl_calendar_text_input_frame               = 2131362219;
  public final static int mtrl_calendar_year_selector_frame            = 2131362220;
  public final static int mtrl_card_checked_layer_id                   = 2131362221;
  public final static int mtrl_child_content_container                 = 2131362222;
  public final static int mtrl_internal_children_alpha_tag             = 2131362223;
  public final static int mtrl_picker_fullscreen                       = 2131362224;
  public final static int mtrl_picker_header                           = 2131362225;
  public final static int mtrl_picker_header_selection_text            = 2131362226;
  public final static int mtrl_picker_header_title_and_selection       = 2131362227;
  public final static int mtrl_picker_header_toggle                    = 2131362228;
  public final static int mtrl_picker_text_input_date                  = 2131362229;
  public final static int mtrl_picker_text_input_range_end             = 2131362230;
  public final static int mtrl_picker_text_input_range_start           = 2131362231;
  public final static int mtrl_picker_title_text                       = 2131362232;
  public final static int multiply                                     = 2131362233;
  public final static int navigation_header_container                  = 2131362236;
  public final static int none                                         = 2131362247;
  public final static int normal                                       = 2131362248;
  /**
   * notification_background 2131362249, notification_main_column 2131362250 and
   * notification_main_column_container 2131362251 lead straight into off 2131362252 and on
   * 2131362253.
   */
  public final static int notification_background                      = 2131362249;
  public final static int notification_main_column                     = 2131362250;
  public final static int notification_main_column_container           = 2131362251;
  public final static int off                                          = 2131362252;
  public final static int on                                           = 2131362253;
  public final static int outline                                      = 2131362257;
  public final static int parallax                                     = 2131362259;
  public final static int parentPanel                                  = 2131362260;
  public final static int parent_matrix                                = 2131362261;
  public final static int password_toggle                              = 2131362265;
  public final static int pin                                          = 2131362269;
  public final static int progress_circular                            = 2131362303;
  public final static int progress_horizontal                          = 2131362304;
  public final static int radio                                        = 2131362306;
  public final static int right                                        = 2131362317;
  public final static int right_icon                                   = 2131362320;
  public final static int right_side                                   = 2131362321;
  public final static int rounded                                      = 2131362323;
  public final static int save_non_transition_alpha                    = 2131362325;
  public final static int save_overlay_view                            = 2131362326;
  public final static int scale                                        = 2131362328;
  public final static int screen                                       = 2131362329;
  /**
   * scrollIndicatorDown 2131362331, scrollIndicatorUp 2131362332, scrollView 2131362333 and
   * scrollable 2131362334 show case-sensitive ordering again: scrollView with capital V sorts
   * before scrollable.
   */
  public final static int scrollIndicatorDown                          = 2131362331;
  public final static int scrollIndicatorUp                            = 2131362332;
  public final static int scrollView                                   = 2131362333;
  public final static int scrollable                                   = 2131362334;
  /**
   * The search_ fields run from 2131362343 to 2131362353 with one step skipped: search_plate is
   * 2131362350 and search_src_text 2131362352.
   */
  public final static int search_badge                                 = 2131362343;
  public final static int search_bar                                   = 2131362344;
  public final static int search_button                                = 2131362345;
  public final static int search_close_btn                             = 2131362346;
  public final static int search_edit_frame                            = 2131362347;
  public final static int search_go_btn                                = 2131362348;
  public final static int search_mag_icon                              = 2131362349;
  public final static int search_plate                                 = 2131362350;
  public final static int search_src_text                              = 2131362352;
  public final static int search_voice_btn                             = 2131362353;
  public final static int select_dialog_listview                       = 2131362358;
  public final static int selected                                     = 2131362359;
  public final static int shortcut                                     = 2131362373;
  public final static int slide                                        = 2131362383;
  public final static int smallLabel                                   = 2131362385;
  public final static int snackbar_action                              = 2131362389;
  public final static int snackbar_text                                = 2131362390;
  public final static int spacer                                       = 2131362395;
  public final static int split_action_bar                             = 2131362398;
  /**
   * src_atop, src_in and src_over take 2131362399, 2131362400 and 2131362401; start follows at
   * 2131362403.
   */
  public final static int src_atop                                     = 2131362399;
  public final static int src_in                                       = 2131362400;
  public final static int src_over                                     = 2131362401;
  public final static int start                                        = 2131362403;
  public final static int stretch                                      = 2131362411;
  public final static int submenuarrow                                 = 2131362412;
  public final static int submit_area                                  = 2131362413;
  public final static int tabMode                                      = 2131362425;
  /**
   * The eight tag_ fields fill 2131362428 to 2131362435 without gaps.
   */
  public final static int tag_accessibility_actions                    = 2131362428;
  public final static int tag_accessibility_clickable_spans            = 2131362429;
  public final static int tag_accessibility_heading                    = 2131362430;
  public final static int tag_accessibility_pane_title                 = 2131362431;
  public final static int tag_screen_reader_focusable                  = 2131362432;
  public final static int tag_transition_group                         = 2131362433;
  public final static int tag_unhandled_key_event_manager              = 2131362434;
  public final static int tag_unhandled_key_listeners                  = 2131362435;
  public final static int test_checkbox_android_button_tint            = 2131362438;
  public final static int test_checkbox_app_button_tint                = 2131362439;
  public final static int text                                         = 2131362440;
  public final static int text2                                        = 2131362441;
  /**
   * textSpacerNoButtons (2131362443) comes before text_input_end_icon (2131362447), and
   * text_input_start_icon (2131362448) before textinput_counter (2131362449), because in character
   * order capital S precedes the underscore and the underscore precedes lowercase i.
   */
  public final static int textSpacerNoButtons                          = 2131362443;
  public final static int textSpacerNoTitle                            = 2131362444;
  public final static int text_input_end_icon                          = 2131362447;
  public final static int text_input_start_icon                        = 2131362448;
  public final static int textinput_counter                            = 2131362449;
  public final static int textinput_error                              = 2131362450;
  public final static int textinput_helper_text                        = 2131362451;
  /**
   * time 2131362471 and title 2131362473 differ by two, and titleDividerNoCustom 2131362474 comes
   * before title_template 2131362476 for the same capital-before-underscore reason as the text
   * fields above.
   */
  public final static int time                                         = 2131362471;
  public final static int title                                        = 2131362473;
  public final static int titleDividerNoCustom                         = 2131362474;
  public final static int title_template                               = 2131362476;
  public final static int top                                          = 2131362482;
  public final static int topPanel                                     = 2131362484;
  public final static int touch_outside                                = 2131362488;
  /**
   * The five transition_ fields take 2131362489 to 2131362493 in name order.
   */
  public final static int transition_current_scene                     = 2131362489;
  public final static int transition_layout_save                       = 2131362490;
  public final static int transition_position                          = 2131362491;
  public final static int transition_scene_layoutid_cache              = 2131362492;
  public final static int transition_transform                         = 2131362493;
  /**
   * unchecked 2131362501, uniform 2131362502, unlabeled 2131362504 and up 2131362505 keep rising
   * in name order.
   */
  public final static int unchecked                                    = 2131362501;
  public final static int uniform                                      = 2131362502;
  public final static int unlabeled                                    = 2131362504;
  public final static int up                                           = 2131362505;
  /**
   * view_offset_helper 2131362521 and visible 2131362522 are adjacent.
   */
  public final static int view_offset_helper                           = 2131362521;
  public final static int visible                                      = 2131362522;
  /**
   * wrap_content's 2131362528 is the largest value in the class and still below Integer.MAX_VALUE
   * (2147483647), so every literal fits a positive int; a literal above that limit would not
   * compile as an int.
   */
  public final static int wrap_content                                 = 2131362528;
}
