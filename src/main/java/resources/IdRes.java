package resources;

import com.galridex.reader.R;

/**
 * Ids of the id resources that the app's files read through this holder (written by
 * build-tools/resource_holders.py from the files in build-list.txt).
 */
public abstract class IdRes {
    public static int progressBar = R.id.progressBar;
    public static int retry_button = R.id.retry_button;
    public static int webView = R.id.webView;
}
