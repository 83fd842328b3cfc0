/*
 * Static ints copied from R. Read entries with Resources.getStringArray or obtainTypedArray;
 * indices are positions, so reordering an array's XML changes what a stored index means.
 */
package resources;

import com.galridex.reader.R;

/**
 * Ids of the array resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class ResourceArrays {
    public static int countries = R.array.countries;
    public static int report_reasons = R.array.report_reasons;
    public static int state_list = R.array.state_list;
    public static int transaction_channel_list = R.array.transaction_channel_list;
    public static int transaction_status_list = R.array.transaction_status_list;
}
