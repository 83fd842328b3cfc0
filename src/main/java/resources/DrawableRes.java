package resources;

import com.galridex.reader.R;

/**
 * Ids of the drawable resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class DrawableRes {
    public static int avatar = R.drawable.avatar;
    public static int bg_category_chip_selected = R.drawable.bg_category_chip_selected;
    public static int bg_category_chip_unselected = R.drawable.bg_category_chip_unselected;
    public static int bg_course_cover = R.drawable.bg_course_cover;
    public static int bg_green_poll_option = R.drawable.bg_green_poll_option;
    public static int bg_red_poll_option = R.drawable.bg_red_poll_option;
    public static int bg_rounded_corner_blue = R.drawable.bg_rounded_corner_blue;
    public static int bg_rounded_corner_grey = R.drawable.bg_rounded_corner_grey;
    public static int bg_unselected_poll_option = R.drawable.bg_unselected_poll_option;
    public static int book_background = R.drawable.book_background;
    public static int default_avatar = R.drawable.default_avatar;
    public static int download_icon_underlined_blue = R.drawable.download_icon_underlined_blue;
    public static int ic_add_image_billing = R.drawable.ic_add_image_billing;
    public static int ic_arrow_left_new = R.drawable.ic_arrow_left_new;
    public static int ic_back_new = R.drawable.ic_back_new;
    public static int ic_bottom_library = R.drawable.ic_bottom_library;
    public static int ic_channel_audio = R.drawable.ic_channel_audio;
    public static int ic_channel_csvicon = R.drawable.ic_channel_csvicon;
    public static int ic_channel_image = R.drawable.ic_channel_image;
    public static int ic_channel_pdf = R.drawable.ic_channel_pdf;
    public static int ic_channel_pgn = R.drawable.ic_channel_pgn;
    public static int ic_channel_ppt = R.drawable.ic_channel_ppt;
    public static int ic_channel_unknown = R.drawable.ic_channel_unknown;
    public static int ic_channel_video = R.drawable.ic_channel_video;
    public static int ic_channel_ziprar = R.drawable.ic_channel_ziprar;
    public static int ic_chat_verified_user = R.drawable.ic_chat_verified_user;
    public static int ic_close_comm = R.drawable.ic_close_comm;
    public static int ic_date_new = R.drawable.ic_date_new;
    public static int ic_deleted_message = R.drawable.ic_deleted_message;
    public static int ic_email_new = R.drawable.ic_email_new;
    public static int ic_highlight_active = R.drawable.ic_highlight_active;
    public static int ic_lapsed_session = R.drawable.ic_lapsed_session;
    public static int ic_logo_fb = R.drawable.ic_logo_fb;
    public static int ic_logo_google = R.drawable.ic_logo_google;
    public static int ic_meeting_mic_off = R.drawable.ic_meeting_mic_off;
    public static int ic_meeting_mic_on = R.drawable.ic_meeting_mic_on;
    public static int ic_meeting_video_off = R.drawable.ic_meeting_video_off;
    public static int ic_meeting_video_on = R.drawable.ic_meeting_video_on;
    public static int ic_n_pause = R.drawable.ic_n_pause;
    public static int ic_n_pause_big = R.drawable.ic_n_pause_big;
    public static int ic_n_play = R.drawable.ic_n_play;
    public static int ic_n_play_big = R.drawable.ic_n_play_big;
    public static int ic_n_tick = R.drawable.ic_n_tick;
    public static int ic_note_blue = R.drawable.ic_note_blue;
    public static int ic_notification_ = R.drawable.ic_notification_;
    public static int ic_pin = R.drawable.ic_pin;
    public static int ic_placeholder_courses_1 = R.drawable.ic_placeholder_courses_1;
    public static int ic_placeholder_courses_2 = R.drawable.ic_placeholder_courses_2;
    public static int ic_placeholder_courses_3 = R.drawable.ic_placeholder_courses_3;
    public static int ic_placeholder_courses_4 = R.drawable.ic_placeholder_courses_4;
    public static int ic_placeholder_courses_5 = R.drawable.ic_placeholder_courses_5;
    public static int ic_placeholder_courses_6 = R.drawable.ic_placeholder_courses_6;
    public static int ic_poll_empty = R.drawable.ic_poll_empty;
    public static int ic_poll_error = R.drawable.ic_poll_error;
    public static int ic_poll_success = R.drawable.ic_poll_success;
    public static int ic_poll_timeup = R.drawable.ic_poll_timeup;
    public static int ic_private_chat_unpinned = R.drawable.ic_private_chat_unpinned;
    public static int ic_profile_new = R.drawable.ic_profile_new;
    public static int ic_settings_big_new = R.drawable.ic_settings_big_new;
    public static int ic_stat_download_complete = R.drawable.ic_stat_download_complete;
    public static int ic_video_recording = R.drawable.ic_video_recording;
    public static int leaderboard_1st_position_icon = R.drawable.leaderboard_1st_position_icon;
    public static int leaderboard_2nd_position_icon = R.drawable.leaderboard_2nd_position_icon;
    public static int leaderboard_3rd_position_icon = R.drawable.leaderboard_3rd_position_icon;
    public static int leaderboard_close_icon = R.drawable.leaderboard_close_icon;
    public static int membership_cover = R.drawable.membership_cover;
    public static int nonselecteditem_dot = R.drawable.nonselecteditem_dot;
    public static int open_book = R.drawable.open_book;
    public static int round_chevron = R.drawable.round_chevron;
    public static int selecteditem_dot = R.drawable.selecteditem_dot;
    public static int shape_circle = R.drawable.shape_circle;
    public static int shape_rounded_small = R.drawable.shape_rounded_small;
    public static int stat_sys_download_anim0 = R.drawable.stat_sys_download_anim0;
}
