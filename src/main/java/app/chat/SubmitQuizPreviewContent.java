/*
 * Sample content showing the CTA bottom sheet that asks whether to submit a quiz. It uses Submit
 * and Cancel labels, a false destructive flag, and confirm and cancel callbacks that only return
 * Unit. It skips only when the mask ANDed with 11 is 2 and the composer is skipping.
 */
package app.chat;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

final class SubmitQuizPreviewContent implements Function2 {

    public static final SubmitQuizPreviewContent INSTANCE = new SubmitQuizPreviewContent();

    SubmitQuizPreviewContent() {
    }

    private static final kotlin.Unit onSubmitConfirm() {
        return kotlin.Unit.INSTANCE;
    }

    private static final kotlin.Unit onSubmitCancel() {
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return kotlin.Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int $composer) {
        if (($composer & 11) != 2 || !composer.getSkipping()) {
            CtaBottomSheetKt.ctaBottomSheet(null, "Submit quiz", "Are you sure you want to submit your responses? You will not be able to edit your response once you submit.", false, "Submit", "Cancel", () -> onSubmitConfirm(), () -> onSubmitCancel(), composer, 14377392, 9);
        } else {
            composer.skipToGroupEnd();
        }
    }
}
