/*
 * Starts from Float.toString, which writes amounts of 10^7 and above in exponent form, such as
 * 1.0E7, before trimming.
 */
package formatting

import com.galridex.reader.utility.trimDecimalZeros

/** An amount as the cart bar shows it: whole amounts without ".0", fractions kept (248.5). */
object CurrencyFormatter {
    fun formatAmount(amount: Float): String = trimDecimalZeros(amount.toString())
}
