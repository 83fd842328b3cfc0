/*
 * Passes the label "Previous page" to w0_2.b. It draws when the mask ANDed with 11 is not 2 or
 * composer.c() is false; for example, mask 2 with c() true calls n() instead.
 */
package app.chat;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

import n0.w0_2;

import o0.a_2;

final class PreviousPageIcon implements Function2 {

    public static final PreviousPageIcon INSTANCE = new PreviousPageIcon();

    PreviousPageIcon() {
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return go.o0_2.a;
    }

    public final void invoke(Composer composer, int $composer) {
        if (($composer & 11) != 2 || !composer.c()) {
            w0_2.b(p0.a_2.a(a_2.a), "Previous page", null, 0L, composer, 48, 12);
        } else {
            composer.n();
        }
    }
}
