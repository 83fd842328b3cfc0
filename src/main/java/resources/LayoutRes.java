package resources;

import com.galridex.reader.R;

/**
 * Ids of the layout resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class LayoutRes {
    public static int activity_billing_details = R.layout.activity_billing_details;
    public static int activity_create_new_account = R.layout.activity_create_new_account;
    public static int activity_custom_fields = R.layout.activity_custom_fields;
    public static int activity_dyte_live_class = R.layout.activity_dyte_live_class;
    public static int activity_dyte_meeting = R.layout.activity_dyte_meeting;
    public static int activity_login = R.layout.activity_login;
    public static int compact_session_item = R.layout.compact_session_item;
    public static int custom_fields = R.layout.custom_fields;
    public static int custom_webview_fragment = R.layout.custom_webview_fragment;
    public static int date_field = R.layout.date_field;
    public static int dialog_login_required = R.layout.dialog_login_required;
    public static int email_phone_login = R.layout.email_phone_login;
    public static int file_field = R.layout.file_field;
    public static int fragment_active_speaker_webinar = R.layout.fragment_active_speaker_webinar;
    public static int fragment_billing_details = R.layout.fragment_billing_details;
    public static int fragment_community = R.layout.fragment_community;
    public static int fragment_host = R.layout.fragment_host;
    public static int fragment_library = R.layout.fragment_library;
    public static int fragment_my_live_sessions = R.layout.fragment_my_live_sessions;
    public static int fragment_payment_details = R.layout.fragment_payment_details;
    public static int fragment_store_old = R.layout.fragment_store_old;
    public static int fragment_testimonial = R.layout.fragment_testimonial;
    public static int home = R.layout.home;
    public static int item_field_date = R.layout.item_field_date;
    public static int item_field_file = R.layout.item_field_file;
    public static int item_field_list = R.layout.item_field_list;
    public static int item_field_list_item = R.layout.item_field_list_item;
    public static int item_field_radio = R.layout.item_field_radio;
    public static int item_field_radio_button = R.layout.item_field_radio_button;
    public static int item_field_radio_button_billing_details = R.layout.item_field_radio_button_billing_details;
    public static int item_field_text = R.layout.item_field_text;
    public static int item_loading = R.layout.item_loading;
    public static int item_outcome = R.layout.item_outcome;
    public static int layout_progress = R.layout.layout_progress;
    public static int layout_progress_light = R.layout.layout_progress_light;
    public static int live_sessions_landing = R.layout.live_sessions_landing;
    public static int membership_plans = R.layout.membership_plans;
    public static int no_connection_fragment = R.layout.no_connection_fragment;
    public static int payment_options = R.layout.payment_options;
    public static int phone_field = R.layout.phone_field;
    public static int progress = R.layout.progress;
    public static int progress_layout = R.layout.progress_layout;
    public static int radio_field = R.layout.radio_field;
    public static int session_item = R.layout.session_item;
    public static int sheet_order_details = R.layout.sheet_order_details;
    public static int store_fragment_v2 = R.layout.store_fragment_v2;
    public static int text_field = R.layout.text_field;
}
