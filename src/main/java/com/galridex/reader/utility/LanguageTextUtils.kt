/*
 * Shows "Default language" for the key "def", and the raw key otherwise.
 */
package com.galridex.reader.utility

import android.widget.TextView

fun setLanguageLabel(
    textView: TextView,
    langKey: String
) {
    if (langKey == "def") {
        textView.text = "Default language"
    } else {
        textView.text = langKey
    }
}
