/*
 * Checks on user input; each returns false for null input.
 */
package com.galridex.reader.utility

import android.util.Patterns

/** Checks of what the user types as an email address or a phone number. */
object ValidationUtils {

    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** Digits (with an optional leading "+" and separators), 5 to 15 of them. */
    fun isValidPhone(phone: CharSequence?): Boolean {
        if (phone.isNullOrBlank() || !Patterns.PHONE.matcher(phone).matches()) return false
        // Patterns.PHONE accepts separators, so the digits are counted on their own; for example,
        // "123-4" has 4 digits and fails here even if the pattern matches.
        return phone.count { it.isDigit() } in 5..15
    }

    /** An Indian PAN: five letters, four digits and a letter ("ABCDE1234F"). */
    fun isValidPan(pan: CharSequence?): Boolean = pan != null && Regex("[A-Z]{5}[0-9]{4}[A-Z]").matches(pan)
}
