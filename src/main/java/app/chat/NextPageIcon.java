/*
 * Passes the label "Next page" to w0_2.b. The typed invoke draws unless the mask ANDed with 11
 * equals 2 and composer.c() is true; in that case it calls n() instead.
 */
package app.chat;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

import n0.w0_2;

import o0.a_2;

final class NextPageIcon implements Function2 {

    public static final NextPageIcon INSTANCE = new NextPageIcon();

    NextPageIcon() {
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return go.o0_2.a;
    }

    public final void invoke(Composer composer, int $composer) {
        if (($composer & 11) != 2 || !composer.c()) {
            w0_2.b(p0.b_2.a(a_2.a), "Next page", null, 0L, composer, 48, 12);
        } else {
            composer.n();
        }
    }
}
