/*
 * Static ints copied from R, passed as a theme id to dialog constructors or setStyle; each is an
 * id, not a theme object.
 */
package resources;

import com.galridex.reader.R;

/**
 * Ids of the style resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class StyleResources {
    public static int BottomSheetDialog = R.style.BottomSheetDialog;
    public static int CustomBottomSheetDialog = R.style.CustomBottomSheetDialog;
    public static int DialogStyle = R.style.DialogStyle;
    public static int ThemeMaterialDialog = R.style.ThemeMaterialDialog;
}
