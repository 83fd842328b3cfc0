/*
 * Defers LinkPreview2.openPreviewUrl on a stored chat view state and context, then returns that
 * method's result when invoke runs.
 */
package app.chat;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class SecondaryContextLoader implements Function0 {
    public ChatViewState state;
    public final Context $context;

    public SecondaryContextLoader(ChatViewState state, Context context) {
        this.state = state;
        this.$context = context;
    }

    @Override
    public final Object invoke() {
        return LinkPreview2.openPreviewUrl(this.state, this.$context);
    }
}
