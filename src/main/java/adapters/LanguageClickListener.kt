/*
 * Wraps a callback lambda behind a named onClick method that forwards the item and position
 * unchanged.
 */
package adapters

import com.galridex.reader.models.LanguageOptionModel

/** What a tap on a language row does; the row's layout calls [onClick] with its item and position. */
class LanguageClickListener(val clickListener: (item: LanguageOptionModel, position: Int) -> Unit) {
    fun onClick(item: LanguageOptionModel, position: Int) = clickListener(item, position)
}
