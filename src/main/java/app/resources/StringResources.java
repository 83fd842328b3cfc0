/*
 * Holds integer IDs for string resources as public static, non-final fields grouped by name prefix
 * and read as StringResources.name. Like DrawableResources, it declares no methods, and any field
 * can be reassigned at runtime.
 */
package app.resources;

/**
 * Resource IDs for String resources.
 */
public abstract class StringResources
{
    /**
     * The abc_ strings run consecutively from 2131951630 to 2131951656, one per field in
     * declaration order.
     */
    public static int abc_action_bar_home_description = 2131951630;
    public static int abc_action_bar_up_description = 2131951631;
    public static int abc_action_menu_overflow_description = 2131951632;
    public static int abc_action_mode_done = 2131951633;
    public static int abc_activity_chooser_view_see_all = 2131951634;
    public static int abc_activitychooserview_choose_application = 2131951635;
    public static int abc_capital_off = 2131951636;
    public static int abc_capital_on = 2131951637;
    public static int abc_menu_alt_shortcut_label = 2131951638;
    public static int abc_menu_ctrl_shortcut_label = 2131951639;
    public static int abc_menu_delete_shortcut_label = 2131951640;
    public static int abc_menu_enter_shortcut_label = 2131951641;
    public static int abc_menu_function_shortcut_label = 2131951642;
    public static int abc_menu_meta_shortcut_label = 2131951643;
    public static int abc_menu_shift_shortcut_label = 2131951644;
    public static int abc_menu_space_shortcut_label = 2131951645;
    public static int abc_menu_sym_shortcut_label = 2131951646;
    public static int abc_prepend_shortcut_label = 2131951647;
    public static int abc_search_hint = 2131951648;
    public static int abc_searchview_description_clear = 2131951649;
    public static int abc_searchview_description_query = 2131951650;
    public static int abc_searchview_description_search = 2131951651;
    public static int abc_searchview_description_submit = 2131951652;
    public static int abc_searchview_description_voice = 2131951653;
    public static int abc_shareactionprovider_share_with = 2131951654;
    public static int abc_shareactionprovider_share_with_application = 2131951655;
    public static int abc_toolbar_collapse_description = 2131951656;
    /**
     * define_emoji (2131952801) and emoji_backspace (2131952929) are neither adjacent to each
     * other nor to the abc_ block, so string IDs cannot be computed by offset.
     */
    public static int define_emoji = 2131952801;
    public static int emoji_backspace = 2131952929;
    public static int emoji_category_recent = 2131952930;
    /**
     * These category names match fields in DrawableResources but hold other values; for example,
     * activities is 2131952931 here and 2131231158 there.
     */
    public static int emoji_google_category_activities = 2131952931;
    public static int emoji_google_category_animalsandnature = 2131952932;
    public static int emoji_google_category_flags = 2131952933;
    public static int emoji_google_category_foodanddrink = 2131952934;
    public static int emoji_google_category_objects = 2131952935;
    public static int emoji_google_category_smileysandpeople = 2131952936;
    public static int emoji_google_category_symbols = 2131952937;
    public static int emoji_google_category_travelandplaces = 2131952938;
    /**
     * The ten library_emoji_ fields are consecutive, from 2131953233 for author to 2131953242 for
     * year.
     */
    public static int library_emoji_author = 2131953233;
    public static int library_emoji_isOpenSource = 2131953234;
    public static int library_emoji_libraryDescription = 2131953235;
    public static int library_emoji_libraryName = 2131953236;
    public static int library_emoji_libraryVersion = 2131953237;
    public static int library_emoji_libraryWebsite = 2131953238;
    public static int library_emoji_licenseId = 2131953239;
    public static int library_emoji_owner = 2131953240;
    public static int library_emoji_repositoryLink = 2131953241;
    public static int library_emoji_year = 2131953242;
    public static int search_menu_title = 2131953920;
    /**
     * At 2131954003, status_bar_notification_info_overflow holds the highest value in the class.
     */
    public static int status_bar_notification_info_overflow = 2131954003;
}
