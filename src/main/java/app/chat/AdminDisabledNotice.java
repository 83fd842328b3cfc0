/*
 * Shows a fixed notice that the admin has disabled chat. After either drawing the text or taking
 * the composer's other branch, it fetches a scope and, if one exists, registers a lambda that
 * calls showAdminNotice again through replayAdminNotice with bit 1 added to the mask.
 */
package app.chat;

import androidx.compose.foundation.c_2;
import androidx.compose.foundation.layout.o_2;
import androidx.compose.foundation.layout.r_2;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import u2.h_2;

import v0.j2_2;
import v0.y1_2;

public abstract class AdminDisabledNotice {

    public static final void showAdminNotice(Composer composer, final int $changed) {
        Composer restartComposer = composer.B(748791619);
        // A nonzero $changed always draws the text. Only a zero mask lets restartComposer.c() send
        // control to the n() branch.
        if ($changed != 0 || !restartComposer.c()) {
            n1.n1_2.a_2 colors = n1.n1_2.b;
            long textColor = colors.h();
            n0.m2_2.b("Chat is disabled by the admin.", o_2.i(c_2.d(r_2.h(Modifier.a_5, 0.0f, 1, null), colors.a(), null, 2, null), h_2.n(16)), textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, restartComposer, 438, 0, 131064);
        } else {
            restartComposer.n();
        }
        j2_2 scope = restartComposer.D();
        if (scope != null) {
            scope.a((nextComposer, force) -> replayAdminNotice($changed, (Composer) nextComposer, (Integer) force));
        }
    }

    private static final go.o0_2 replayAdminNotice(int $$changed, Composer composer, int force) {
        showAdminNotice(composer, y1_2.a($$changed | 1));
        return go.o0_2.a;
    }
}
