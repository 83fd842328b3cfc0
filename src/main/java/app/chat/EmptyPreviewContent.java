/*
 * Preview content that draws nothing. The Object invoke unboxes the change value and calls the
 * typed invoke, which at most skips to the group end.
 */
package app.chat;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

final class EmptyPreviewContent implements Function2 {

    public static final EmptyPreviewContent INSTANCE = new EmptyPreviewContent();

    EmptyPreviewContent() {
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return kotlin.Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int $composer) {
        if (($composer & 11) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        }
    }
}
