/*
 * Builds two composable lambdas once in the static block, each wrapped under a fixed key. Only
 * emptyPreview has a getter; submitQuizPreview is reached through its public static field.
 */
package app.chat;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function2;

public final class DialogPreviews {

    public static Function2 emptyPreview;

    public static final DialogPreviews instance = new DialogPreviews();

    public static Function2 submitQuizPreview;

    static {
        emptyPreview = ComposableLambdaKt.composableLambdaInstance(-2068376753, false, EmptyPreviewContent.INSTANCE);
        submitQuizPreview = ComposableLambdaKt.composableLambdaInstance(760287868, false, SubmitQuizPreviewContent.INSTANCE);
    }

    public final Function2 getEmptyPreview() {
        return emptyPreview;
    }
}
