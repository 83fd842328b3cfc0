/*
 * Supplies sample pager content by calling PagerControlsKt.PagerWithNavigation with a null first
 * argument, an empty list, the value 1, a remembered pager state and a page callback that does
 * nothing.
 */
package app.chat;

import androidx.compose.foundation.pager.PagerStateKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function2;

final class PagerIndicatorContent implements Function2 {

    public static final PagerIndicatorContent INSTANCE = new PagerIndicatorContent();

    PagerIndicatorContent() {
    }

    /**
     * Page count read by the pager state. It always reports one page, matching the 1 passed
     * alongside it.
     */
    private static final int pageCount() {
        return 1;
    }

    private static final Unit onPageChanged(int page) {
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int $composer) {
        if (($composer & 11) != 2 || !composer.getSkipping()) {
            // The pager state starts at page 0 with an offset fraction of 0.1 and gets its page
            // count through pageCount.
            PagerControlsKt.PagerWithNavigation(null, CollectionsKt.emptyList(), 1, PagerStateKt.rememberPagerState(0, 0.1F, () -> pageCount(), composer, 438, 0),
                    page -> onPageChanged((Integer) page), composer, 25008, 1);
        } else {
            composer.skipToGroupEnd();
        }
    }
}
