/*
 * Changes and reads the language of the app's resources. setLocale changes both the JVM default
 * locale and the given context's resource configuration; getAppLanguage reads back the first
 * locale of that configuration.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The language the app's resources are shown in.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** Shows the app's resources in the language with this code from now on, e.g. "fr". */
    public static void setLocale(Context context, String code) {
        // Only a language is set, with no country. The configuration is copied first, so every
        // other setting, such as screen size, stays as it was.
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /** The language code of the current resources, e.g. "en". */
    public static String getAppLanguage(Context context) {
        // Reads the first locale of the resource configuration, which is the one setLocale put
        // there; getLocales needs API 24 or newer.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
