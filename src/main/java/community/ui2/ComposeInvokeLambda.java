package community.ui2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Holds every argument of one searchHint call so that Compose can run the same call again later as
 * a Function2 of (Composer, Integer). Every field is final, so each run gets exactly the values
 * captured at construction.
 */
public final class ComposeInvokeLambda implements Function2 {
    public final long $borderColor;
    public final float $borderWidth;
    public final int $changed;
    public final long $containerColor;
    public final float $cornerRadius;
    public final long $contentColor;
    public final Function0<Unit> $onClick;
    public final Modifier $modifier;
    public final String $label;
    public final int $defaultFlags;
    public final int $flags;

    public ComposeInvokeLambda(String label, Modifier modifier, long containerColor, float cornerRadius, long contentColor, long borderColor, float borderWidth, int flags, Function0<Unit> onClick, int changed, int defaultFlags) {
        this.$label = label;
        this.$modifier = modifier;
        this.$containerColor = containerColor;
        this.$cornerRadius = cornerRadius;
        this.$contentColor = contentColor;
        this.$borderColor = borderColor;
        this.$borderWidth = borderWidth;
        this.$flags = flags;
        this.$onClick = onClick;
        this.$changed = changed;
        this.$defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // Passes the captured values in the same order as the constructor parameters, followed by
        // the live composer, the captured change flags and the default flags. Reordering either list silently swaps values of the
        // same type, such as the three longs or the two floats.
        SearchHintKtKt.searchHint(this.$label, this.$modifier, this.$containerColor, this.$cornerRadius, this.$contentColor, this.$borderColor, this.$borderWidth, this.$flags, this.$onClick, (Composer) composer, this.$changed | 1, this.$defaultFlags);
        return Unit.INSTANCE;
    }
}
