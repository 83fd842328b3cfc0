/*
 * Shares three lambdas wrapped by c_2.c under fixed keys: previousPageIcon is set in its field
 * initializer, and the next-page icon and the indicator sample are set in the static block. Only
 * the two icons have getters.
 */
package app.chat;

import d1.c_2;

import kotlin.jvm.functions.Function2;

public final class PagerControls {

    public static Function2 nextPageIcon;

    public static Function2 pagerIndicatorContent;

    public static final PagerControls instance = new PagerControls();

    public static Function2 previousPageIcon = c_2.c(-2114912131, false, PreviousPageIcon.INSTANCE);

    static {
        nextPageIcon = c_2.c(-1222771020, false, NextPageIcon.INSTANCE);
        pagerIndicatorContent = c_2.c(-1394166098, false, PagerIndicatorContent.INSTANCE);
    }

    public final Function2 getPreviousPageIcon() {
        return previousPageIcon;
    }

    public final Function2 getNextPageIcon() {
        return nextPageIcon;
    }
}
