package com.galridex.reader.utility;

/** Logging hooks; every method is a no-op. */
public abstract class LogUtil {

    /**
     * Bodies are empty, so log calls cost only argument building.
     */
    public static void logInfo(String tag, String makeLog){
    }

    public static void logWarning(String tag, String makeLog){
    }

    public static void logDebug(String tag, String makeLog){
    }
}
