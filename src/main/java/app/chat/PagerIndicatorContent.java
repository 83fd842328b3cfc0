package app.chat;

import androidx.compose.foundation.pager.c_2;
import androidx.compose.runtime.Composer;

import ho.s_2;

import kotlin.jvm.functions.Function2;

final class PagerIndicatorContent implements Function2 {

    public static final PagerIndicatorContent INSTANCE = new PagerIndicatorContent();

    PagerIndicatorContent() {
    }

    private static final int pageCount() {
        // Always one page, so the pager preview shows a single page.
        return 1;
    }

    /**
     * Ignores the page index; page changes have no effect in this preview content.
     */
    private static final go.o0_2 onPageChanged(int page) {
        return go.o0_2.a;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return go.o0_2.a;
    }

    public final void invoke(Composer composer, int $composer) {
        if (($composer & 11) != 2 || !composer.c()) {
            // Starts at page 0 with a 0.1 offset fraction, and the page count is supplied lazily
            // by pageCount.
            PagerView.show(null, s_2.o(), 1, c_2.j(0, 0.1F, () -> pageCount(), composer, 438, 0),
                    page -> onPageChanged((Integer) page), composer, 25008, 1);
        } else {
            composer.n();
        }
    }
}
