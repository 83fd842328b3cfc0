/*
 * Passes the label "Scroll to bottom" to w0_2.b. It draws when the mask ANDed with 11 is not 2 or
 * composer.c() is false, and otherwise calls n().
 */
package app.chat;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

import n0.w0_2;

final class ScrollToBottomIcon implements Function2 {

    public static final ScrollToBottomIcon INSTANCE = new ScrollToBottomIcon();

    ScrollToBottomIcon() {
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return go.o0_2.a;
    }

    public final void invoke(Composer composer, int $composer) {
        if (($composer & 11) != 2 || !composer.c()) {
            w0_2.b(q0.b_2.a(o0.b_2.a.a()), "Scroll to bottom", null, 0L, composer, 48, 12);
        } else {
            composer.n();
        }
    }
}
