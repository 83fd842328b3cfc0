/*
 * Keeps one shared composable lambda, wrapping TextButtonLambda, that draws a button's label
 * inside a Row.
 */
package app.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object EmojiReactionSingletons {
    var openButtonContent: Function3<RowScope, Composer, Int, Any?> = composableLambdaInstance(
        787614425,
        false,
        TextButtonLambda
    )
}
