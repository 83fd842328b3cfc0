/*
 * Static ints copied from R when the class loads. Each is an id only, so turn it into a Typeface
 * with ResourcesCompat.getFont. A font resource that is renamed or removed stops this class from
 * compiling.
 */
package resources;

import com.galridex.reader.R;

/**
 * Ids of the font resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class FontRes {
    public static int inter_medium_500 = R.font.inter_medium_500;
    public static int inter_regular_400 = R.font.inter_regular_400;
    public static int inter_semibold_600 = R.font.inter_semibold_600;
    public static int manrope_bold = R.font.manrope_bold;
    public static int manrope_medium = R.font.manrope_medium;
    public static int manrope_regular = R.font.manrope_regular;
    public static int manrope_semibold = R.font.manrope_semibold;
    public static int poppins_semibold = R.font.poppins_semibold;
    public static int roboto_medium_numbers = R.font.roboto_medium_numbers;
}
