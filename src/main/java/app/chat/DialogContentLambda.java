/*
 * Holds every argument of one ctaBottomSheet call so the call can be repeated later as a function
 * of a composer and a change value. The constructor only stores its ten arguments. invoke passes
 * them back with bit 1 ORed into the stored mask, ignores its own second argument and returns
 * Unit.
 */
package app.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DialogContentLambda implements Function2 {
    /**
     * Both masks come from the call being captured; $$default is forwarded unchanged.
     */
    public final int $$changed;
    public final int $$default;
    public final String $confirmLabel;
    public final String $dismissLabel;
    public final boolean $isDestructive;
    public final Function0 $onConfirm;
    public final Function0 $onDismiss;
    public final String $title;
    public final Modifier $modifier;
    public final String $message;

    public DialogContentLambda(Modifier modifier, String title, String message, boolean isDestructive, String confirmLabel, String dismissLabel, Function0 onConfirm, Function0 onDismiss, int $changed, int $default) {
        this.$modifier = modifier;
        this.$title = title;
        this.$message = message;
        this.$isDestructive = isDestructive;
        this.$confirmLabel = confirmLabel;
        this.$dismissLabel = dismissLabel;
        this.$onConfirm = onConfirm;
        this.$onDismiss = onDismiss;
        this.$$changed = $changed;
        this.$$default = $default;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        CtaBottomSheetKt.ctaBottomSheet(this.$modifier, this.$title, this.$message, this.$isDestructive, this.$confirmLabel, this.$dismissLabel, this.$onConfirm, this.$onDismiss, (Composer) composer, this.$$changed | 1, this.$$default);
        return Unit.INSTANCE;
    }
}
