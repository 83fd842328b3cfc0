/*
 * Packs a label, paddingStart, paddingEnd, a duration, a delay and an alpha so
 * Watermark2.createWatermark can run later as a one-argument function. invoke casts its argument
 * to f_2, passes it last after the six stored values, and returns createWatermark's result; an
 * argument of any other type fails the cast.
 */
package app.chat;

import kotlin.jvm.functions.Function1;

import p1.f_2;

public final class TextLayoutInvoker implements Function1 {
    public final float $alpha;
    public final long $delayMillis;
    public final long $durationMillis;
    public final String $label;
    public final float $paddingEnd;
    public final float $paddingStart;

    public TextLayoutInvoker(String label, float paddingStart, float paddingEnd, long durationMillis, long delayMillis, float alpha) {
        this.$label = label;
        this.$paddingStart = paddingStart;
        this.$paddingEnd = paddingEnd;
        this.$durationMillis = durationMillis;
        this.$delayMillis = delayMillis;
        this.$alpha = alpha;
    }

    @Override
    public final Object invoke(Object drawScope) {
        return Watermark2.createWatermark(this.$label, this.$paddingStart, this.$paddingEnd, this.$durationMillis, this.$delayMillis, this.$alpha, (f_2) drawScope);
    }
}
