package resources;

import com.galridex.reader.R;

/**
 * Ids of the drawable resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class DrawableRes {
    public static int ic_pin = R.drawable.ic_pin;
}
