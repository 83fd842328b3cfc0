package com.galridex.reader.utility;

import android.content.Context;

/**
 * The language the app's resources are shown in.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** The language code of the current resources, e.g. "en". */
    public static String getAppLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
