package com.galridex.reader.models

/** One language of a quiz ([key] as its questions' content maps name it, "def" the default); [selected] marks the one shown. */
data class LanguageOptionModel(val key: String, var selected: Boolean)
