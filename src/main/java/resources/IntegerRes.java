/*
 * Static ints copied from R. Read the number with Resources.getInteger, which returns the value
 * for the current configuration, so it can differ by qualifiers such as screen width.
 */
package resources;

import com.galridex.reader.R;

/**
 * Ids of the integer resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class IntegerRes {
    public static int assessment_catagory_columns = R.integer.assessment_catagory_columns;
    public static int login_screen_editbox_width = R.integer.login_screen_editbox_width;
    public static int store_courses_columns_count_list = R.integer.store_courses_columns_count_list;
    public static int video_columns_count_extra = R.integer.video_columns_count_extra;
}
