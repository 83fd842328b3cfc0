/*
 * Defers LinkPreview2.openPreviewLink on a stored chat view state and context, then returns that
 * method's result when invoke runs.
 */
package app.chat;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class PrimaryContextLoader implements Function0 {
    public ChatViewState state;
    public final Context $context;

    public PrimaryContextLoader(ChatViewState state, Context context) {
        this.state = state;
        this.$context = context;
    }

    @Override
    public final Object invoke() {
        return LinkPreview2.openPreviewLink(this.state, this.$context);
    }
}
