package resources;

import com.galridex.reader.R;

/**
 * Ids of the layout resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class LayoutRes {
    public static int custom_webview_fragment = R.layout.custom_webview_fragment;
    public static int no_connection_fragment = R.layout.no_connection_fragment;
}
