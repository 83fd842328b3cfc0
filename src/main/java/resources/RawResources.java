/*
 * Holds one raw resource id; open its bytes with Resources.openRawResource.
 */
package resources;

import com.galridex.reader.R;

/**
 * Ids of the raw resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class RawResources {
    public static int course_activity_css = R.raw.course_activity_css;
}
