/*
 * Maps names to fixed int values, one public static field per name, so other code refers to a
 * value by field name rather than by number. The class is abstract and declares no constructor or
 * methods, so it cannot be created with new and only holds these fields. The fields are not final,
 * so none is a compile-time constant: each read fetches the current value at run time, an
 * assignment anywhere changes it for every later reader, and no field can serve as a switch case
 * label. Fields are declared in name order, and their values rise in that same order.
 */
package res;

public abstract class DrawableRes {
    /**
     * The abc_ entries form one unbroken run from 2131230827 to 2131230905: 79 fields, each
     * exactly one above the one before, so within this run the position in the list and the value
     * move together.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131230827;
    public static int abc_action_bar_item_background_material = 2131230828;
    public static int abc_btn_borderless_material = 2131230829;
    public static int abc_btn_check_material = 2131230830;
    public static int abc_btn_check_material_anim = 2131230831;
    public static int abc_btn_check_to_on_mtrl_000 = 2131230832;
    public static int abc_btn_check_to_on_mtrl_015 = 2131230833;
    public static int abc_btn_colored_material = 2131230834;
    public static int abc_btn_default_mtrl_shape = 2131230835;
    public static int abc_btn_radio_material = 2131230836;
    public static int abc_btn_radio_material_anim = 2131230837;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131230838;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131230839;
    public static int abc_btn_switch_to_on_mtrl_00001 = 2131230840;
    public static int abc_btn_switch_to_on_mtrl_00012 = 2131230841;
    public static int abc_cab_background_internal_bg = 2131230842;
    public static int abc_cab_background_top_material = 2131230843;
    public static int abc_cab_background_top_mtrl_alpha = 2131230844;
    public static int abc_control_background_material = 2131230845;
    public static int abc_dialog_material_background = 2131230846;
    public static int abc_edit_text_material = 2131230847;
    public static int abc_ic_ab_back_material = 2131230848;
    public static int abc_ic_arrow_drop_right_black_24dp = 2131230849;
    public static int abc_ic_clear_material = 2131230850;
    public static int abc_ic_commit_search_api_mtrl_alpha = 2131230851;
    public static int abc_ic_go_search_api_material = 2131230852;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230853;
    public static int abc_ic_menu_cut_mtrl_alpha = 2131230854;
    public static int abc_ic_menu_overflow_material = 2131230855;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230856;
    public static int abc_ic_menu_selectall_mtrl_alpha = 2131230857;
    public static int abc_ic_menu_share_mtrl_alpha = 2131230858;
    public static int abc_ic_search_api_material = 2131230859;
    public static int abc_ic_voice_search_api_material = 2131230860;
    public static int abc_item_background_holo_dark = 2131230861;
    public static int abc_item_background_holo_light = 2131230862;
    public static int abc_list_divider_material = 2131230863;
    public static int abc_list_divider_mtrl_alpha = 2131230864;
    public static int abc_list_focused_holo = 2131230865;
    public static int abc_list_longpressed_holo = 2131230866;
    public static int abc_list_pressed_holo_dark = 2131230867;
    public static int abc_list_pressed_holo_light = 2131230868;
    public static int abc_list_selector_background_transition_holo_dark = 2131230869;
    public static int abc_list_selector_background_transition_holo_light = 2131230870;
    public static int abc_list_selector_disabled_holo_dark = 2131230871;
    public static int abc_list_selector_disabled_holo_light = 2131230872;
    public static int abc_list_selector_holo_dark = 2131230873;
    public static int abc_list_selector_holo_light = 2131230874;
    public static int abc_menu_hardkey_panel_mtrl_mult = 2131230875;
    public static int abc_popup_background_mtrl_mult = 2131230876;
    public static int abc_ratingbar_indicator_material = 2131230877;
    public static int abc_ratingbar_material = 2131230878;
    public static int abc_ratingbar_small_material = 2131230879;
    public static int abc_scrubber_control_off_mtrl_alpha = 2131230880;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230881;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230882;
    public static int abc_scrubber_primary_mtrl_alpha = 2131230883;
    public static int abc_scrubber_track_mtrl_alpha = 2131230884;
    public static int abc_seekbar_thumb_material = 2131230885;
    public static int abc_seekbar_tick_mark_material = 2131230886;
    public static int abc_seekbar_track_material = 2131230887;
    public static int abc_spinner_mtrl_am_alpha = 2131230888;
    public static int abc_spinner_textfield_background_material = 2131230889;
    public static int abc_star_black_48dp = 2131230890;
    public static int abc_star_half_black_48dp = 2131230891;
    public static int abc_switch_thumb_material = 2131230892;
    public static int abc_switch_track_mtrl_alpha = 2131230893;
    public static int abc_tab_indicator_material = 2131230894;
    public static int abc_tab_indicator_mtrl_alpha = 2131230895;
    public static int abc_text_cursor_material = 2131230896;
    public static int abc_text_select_handle_left_mtrl = 2131230897;
    public static int abc_text_select_handle_middle_mtrl = 2131230898;
    public static int abc_text_select_handle_right_mtrl = 2131230899;
    public static int abc_textfield_activated_mtrl_alpha = 2131230900;
    public static int abc_textfield_default_mtrl_alpha = 2131230901;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131230902;
    public static int abc_textfield_search_default_mtrl_alpha = 2131230903;
    public static int abc_textfield_search_material = 2131230904;
    public static int abc_vector_test = 2131230905;
    /**
     * Values continue by one past the abc_ run, 2131230906 and 2131230907, then jump to 2131230914
     * for assist_background, so the table has gaps and no value may be computed by adding an
     * offset to a neighbour.
     */
    public static int action_button_bg = 2131230906;
    public static int action_gray_button = 2131230907;
    public static int assist_background = 2131230914;
    public static int baseline_remove_red_eye_black_18dp = 2131230927;
    public static int bg_btn_saved_id = 2131230935;
    /**
     * After 2131230935 the next value is 2131231051, a gap of 116; values keep rising but are not
     * dense.
     */
    public static int btn_checkbox_checked_mtrl = 2131231051;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231052;
    public static int btn_checkbox_unchecked_mtrl = 2131231053;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231054;
    /**
     * btn_radio_off_mtrl restarts at 2131231060 after 2131231054, and btn_submit_otp at 2131231065
     * skips 2131231064.
     */
    public static int btn_radio_off_mtrl = 2131231060;
    public static int btn_radio_off_to_on_mtrl_animation = 2131231061;
    public static int btn_radio_on_mtrl = 2131231062;
    public static int btn_radio_on_to_off_mtrl_animation = 2131231063;
    public static int btn_submit_otp = 2131231065;
    public static int button_brown = 2131231072;
    public static int button_brown_disabled = 2131231073;
    public static int button_grey = 2131231074;
    /**
     * checked and unchecked sit far apart, at 2131231076 and 2131232859, because name order alone
     * decides position; a new field belongs at its name's place so the rising order holds.
     */
    public static int checked = 2131231076;
    public static int checkmark_selected = 2131231077;
    public static int custom_checkbox = 2131231129;
    public static int down_arrow_hide = 2131231150;
    public static int drop_shadow = 2131231154;
    /**
     * The ic_ entries begin at 2131231662; some neighbours, such as ic_checkbox_selected and
     * ic_checkbox_unselected at 2131231837 and 2131231838, are one apart, while others, such as
     * ic_assist_banner at 2131231684 and ic_checkbox_selected, are 153 apart.
     */
    public static int ic_arrow_down_24px = 2131231662;
    public static int ic_arrow_up_24px = 2131231677;
    public static int ic_assist_banner = 2131231684;
    public static int ic_checkbox_selected = 2131231837;
    public static int ic_checkbox_unselected = 2131231838;
    public static int ic_close_otp = 2131231855;
    public static int ic_collapse_copy_2 = 2131231865;
    public static int ic_collapse_copy_3 = 2131231866;
    public static int ic_hide_passcode = 2131232027;
    public static int ic_pause_black_24dp = 2131232267;
    public static int ic_paytm_assist_revamp = 2131232269;
    public static int ic_paytm_logo = 2131232270;
    public static int ic_show_passcode = 2131232436;
    public static int ic_slide_down_copy = 2131232440;
    public static int ic_slide_up_copy = 2131232441;
    public static int layout_progress_bg = 2131232597;
    public static int layout_shadow = 2131232598;
    /**
     * The notification_ entries run one by one from 2131232689 to 2131232701, except that
     * 2131232697 is skipped between notification_icon_background and
     * notification_template_icon_bg.
     */
    public static int notification_action_background = 2131232689;
    public static int notification_bg = 2131232690;
    public static int notification_bg_low = 2131232691;
    public static int notification_bg_low_normal = 2131232692;
    public static int notification_bg_low_pressed = 2131232693;
    public static int notification_bg_normal = 2131232694;
    public static int notification_bg_normal_pressed = 2131232695;
    public static int notification_icon_background = 2131232696;
    public static int notification_template_icon_bg = 2131232698;
    public static int notification_template_icon_low_bg = 2131232699;
    public static int notification_tile_bg = 2131232700;
    public static int notify_panel_notification_icon_bg = 2131232701;
    /**
     * passcode_background at 2131232706 is followed by 2131232708, so 2131232707 is skipped here
     * as well.
     */
    public static int passcode_background = 2131232706;
    public static int paytm_assist = 2131232708;
    public static int paytm_assist_icon = 2131232709;
    public static int paytm_assist_logo = 2131232710;
    public static int progress_bar_states = 2131232714;
    /**
     * tooltip_frame_dark, tooltip_frame_light and top_round_corner are consecutive, 2131232854 to
     * 2131232856.
     */
    public static int tooltip_frame_dark = 2131232854;
    public static int tooltip_frame_light = 2131232855;
    public static int top_round_corner = 2131232856;
    public static int unchecked = 2131232859;
    /**
     * The last field holds the highest value, 2131232861; a field added after it by name must hold
     * a larger value to keep the rising order.
     */
    public static int up_arrow_show = 2131232861;
}
