/*
 * Keeps static flags shared process-wide by every class that reads or sets them; the private
 * constructor keeps the class from being instantiated.
 */
package com.galridex.reader.fragments;

/**
 * The library's eBook tabs' shared state: whether a book download is running, and which tab
 * lists changed since they were loaded (a tab whose flag is set reloads when it is shown again).
 */
public final class LibraryState {

    public static boolean downloadInProgress = false;
    public static boolean downloadedListChanged = false;
    public static boolean allListChanged = false;

    private LibraryState() {
    }
}
