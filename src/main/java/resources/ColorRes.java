/*
 * Static ints copied from R when the class first loads. They are ids, not colors, and must be
 * resolved with ContextCompat.getColor or Resources.getColor before they go to a view. An id
 * passed where an ARGB value is expected draws an arbitrary color. Because the fields are not
 * final, Java switch cases cannot use them.
 */
package resources;

import com.galridex.reader.R;

/**
 * Ids of the color resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class ColorRes {
    /**
     * Each line reads its R field directly, so renaming or deleting a color resource stops this
     * class from compiling.
     */
    public static int black = R.color.black;
    public static int colorCheckGreen = R.color.colorCheckGreen;
    public static int colorCheckGreen50 = R.color.colorCheckGreen50;
    public static int colorDisabled = R.color.colorDisabled;
    public static int colorLibraryItemTextSubtitles = R.color.colorLibraryItemTextSubtitles;
    public static int colorNeutral10 = R.color.colorNeutral10;
    public static int colorNeutral20 = R.color.colorNeutral20;
    public static int colorNeutral30 = R.color.colorNeutral30;
    public static int colorNeutral40 = R.color.colorNeutral40;
    public static int colorNeutral50 = R.color.colorNeutral50;
    public static int colorNeutral90 = R.color.colorNeutral90;
    public static int colorNeutral95 = R.color.colorNeutral95;
    public static int colorNeutral99 = R.color.colorNeutral99;
    /**
     * This is the app's R.color entry named colorPrimary, not the theme's colorPrimary attribute,
     * so changing the theme does not change it.
     */
    public static int colorPrimary = R.color.colorPrimary;
    public static int colorPrimary10 = R.color.colorPrimary10;
    public static int colorPrimary40 = R.color.colorPrimary40;
    public static int colorPrimary50 = R.color.colorPrimary50;
    public static int colorPrimary90 = R.color.colorPrimary90;
    public static int colorPrimary95 = R.color.colorPrimary95;
    public static int colorPrimary99 = R.color.colorPrimary99;
    public static int colorPrimaryLight = R.color.colorPrimaryLight;
    public static int dark_grey = R.color.dark_grey;
    public static int galridex_blue = R.color.galridex_blue;
    public static int gray = R.color.gray;
    public static int gray2 = R.color.gray2;
    public static int grey_dark = R.color.grey_dark;
    public static int grey_darker = R.color.grey_darker;
    public static int grey_neutral_95 = R.color.grey_neutral_95;
    public static int imgColorGray = R.color.imgColorGray;
    public static int indicator_green_color = R.color.indicator_green_color;
    public static int indicator_grey_color = R.color.indicator_grey_color;
    public static int indicator_red_color = R.color.indicator_red_color;
    public static int light_blue = R.color.light_blue;
    public static int poll_text_green = R.color.poll_text_green;
    public static int poll_text_grey = R.color.poll_text_grey;
    public static int poll_text_purple = R.color.poll_text_purple;
    public static int poll_text_red = R.color.poll_text_red;
    public static int progress_background = R.color.progress_background;
    public static int red = R.color.red;
    public static int red_live_now = R.color.red_live_now;
    public static int selected_white_color = R.color.selected_white_color;
    public static int stroke_blue_color = R.color.stroke_blue_color;
    /**
     * This refers to the app's own color resource, not android:textColorPrimary or any theme
     * attribute, so it ignores the current theme.
     */
    public static int textColorPrimary = R.color.textColorPrimary;
    public static int text_color_normal = R.color.text_color_normal;
    public static int track_color = R.color.track_color;
    /**
     * It is still an id, and resolving it keeps whatever alpha the resource defines.
     */
    public static int transparent = R.color.transparent;
    public static int white = R.color.white;
}
