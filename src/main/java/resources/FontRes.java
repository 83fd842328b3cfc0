package resources;

import com.galridex.reader.R;

/**
 * Ids of the font resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class FontRes {
    public static int manrope_bold = R.font.manrope_bold;
    public static int manrope_regular = R.font.manrope_regular;
}
