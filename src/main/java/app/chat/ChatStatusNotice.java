/*
 * Shows a status notice with the same draw-or-n() flow and replay registration as the admin
 * notice. When bit 1 of defaults is set, the text falls back to a fixed sentence.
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

public abstract class ChatStatusNotice {

    public static final void showStatusNotice(String message, Composer composer, int changed, int defaults) {
        int dirty = changed;
        Composer restartComposer = composer.B(-745269300);
        // With bit 1 of defaults set, 6 is ORed into dirty and the caller's message is replaced,
        // but only on the drawing branch. For example, changed 0 gives dirty 6, and 6 & 11 is 2,
        // so the skip test below can pass.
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
                text = "Chat is disabled for you.";
            }
            n1.n1_2.a_2 colors = n1.n1_2.b;
            long textColor = colors.h();
            n0.m2_2.b(text, o_2.i(c_2.d(r_2.h(Modifier.a_5, 0.0f, 1, null), colors.c(), null, 2, null), h_2.n(16)), textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, restartComposer, dirty & 14 | 0x1b0, 0, 131064);
        }
        j2_2 scope = restartComposer.D();
        if (scope != null) {
            // The lambda captures the original changed mask, not dirty. Because defaults still
            // carries bit 1 on replay, a captured default sentence is simply replaced again.
            String shownText = text;
            scope.a((nextComposer, force) -> replayStatusNotice(shownText, changed, defaults, (Composer) nextComposer, (Integer) force));
        }
    }

    private static final go.o0_2 replayStatusNotice(String message, int changed, int defaults, Composer composer, int force) {
        showStatusNotice(message, composer, y1_2.a(changed | 1), defaults);
        return go.o0_2.a;
    }
}
