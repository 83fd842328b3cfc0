/*
 * Shows a rate-limit notice with the same draw-or-n() flow and replay registration as
 * ChatStatusNotice. When bit 1 of defaults is set, the text falls back to a fixed wait message. It
 * adds a text style object and its own background constant.
 */
package app.chat;

import androidx.compose.foundation.c_2;
import androidx.compose.foundation.layout.o_2;
import androidx.compose.foundation.layout.r_2;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import i2.g0_2;

import n1.p1_2;

import u2.h_2;
import u2.w_2;

import v0.j2_2;
import v0.y1_2;

public abstract class RateLimitNotice {

    public static final void showRateLimitNotice(final String message, Composer composer, final int changed, final int defaults) {
        int dirty = changed;
        Composer restartComposer = composer.B(1841981996);
        int useDefaultMessage = defaults & 1;
        String text;
        if (useDefaultMessage != 0) {
            dirty = changed | 6;
            text = message;
        } else if ((changed & 14) == 0) {
            text = message;
            dirty = (restartComposer.r(message) ? 4 : 2) | changed;
        } else {
            text = message;
        }
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((dirty & 11) == 2 && restartComposer.c()) {
            restartComposer.n();
        } else {
            if (useDefaultMessage != 0) {
                text = "You're messaging too fast. Please wait.";
            }
            long textColor = n1.n1_2.q(n1.n1_2.b.h(), 0.7f, 0.0f, 0.0f, 0.0f, 14, null);
            // The background comes from the fixed constant passed to p1_2.b rather than from the
            // shared color object, so it does not follow the colors used by the other notices.
            n0.m2_2.b(text, o_2.i(c_2.d(r_2.h(Modifier.a_5, 0.0f, 1, null), p1_2.b(1721111579), null, 2, null), h_2.n(16)), textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, new g0_2(0L, w_2.f(14), n2.a0_2.v.a(), null, null, null, null, 0L, null, null, null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777209, null), restartComposer, dirty & 14 | 0x1b0, 1572864, 65528);
        }
        j2_2 scope = restartComposer.D();
        if (scope != null) {
            // This final copy lets the lambda capture text. On replay the default sentence is
            // restored again whenever bit 1 of defaults is set.
            String shownText = text;
            scope.a((nextComposer, force) -> replayRateLimitNotice(shownText, changed, defaults, (Composer) nextComposer, (Integer) force));
        }
    }

    private static final go.o0_2 replayRateLimitNotice(String message, int changed, int defaults, Composer composer, int force) {
        showRateLimitNotice(message, composer, y1_2.a(changed | 1), defaults);
        return go.o0_2.a;
    }
}
