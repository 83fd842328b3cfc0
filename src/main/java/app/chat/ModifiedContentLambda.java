/*
 * Keeps a chat view state, a modifier and two masks so that LinkPreview2.renderLinkPreviewScope
 * can run later as a two-argument function. invoke forwards the four stored values plus the
 * composer, and the change value cast to Integer.
 */
package app.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function2;

public final class ModifiedContentLambda implements Function2 {
    public ChatViewState state;
    public final Modifier $modifier;
    public final int $$changed;
    public final int $$default;

    public ModifiedContentLambda(ChatViewState state, Modifier modifier, int $changed, int $default) {
        this.state = state;
        this.$modifier = modifier;
        this.$$changed = $changed;
        this.$$default = $default;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        return LinkPreview2.renderLinkPreviewScope(this.state, this.$modifier, this.$$changed, this.$$default, (Composer) composer, (Integer) changed);
    }
}
