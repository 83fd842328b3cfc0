/*
 * Holds one shared lambda, built once in the static block from ScrollToBottomIcon under a fixed
 * key, and exposes it through a getter.
 */
package app.chat;

import d1.c_2;

import kotlin.jvm.functions.Function2;

public final class ScrollToBottomButtons {

    public static Function2 scrollToBottomIcon;

    public static final ScrollToBottomButtons instance = new ScrollToBottomButtons();

    static {
        scrollToBottomIcon = c_2.c(1256725976, false, ScrollToBottomIcon.INSTANCE);
    }

    public final Function2 getScrollToBottomIcon() {
        return scrollToBottomIcon;
    }
}
