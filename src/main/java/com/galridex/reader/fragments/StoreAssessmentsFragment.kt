/*
 * Reuses the store list but sets its item type to "assessments" when the fragment is constructed.
 */
package com.galridex.reader.fragments

import android.os.Bundle

/** A package's assessments tab: the store's assessments. */
class StoreAssessmentsFragment : StoreContentFragment() {
    init {
        // This replaces any arguments given before construction, so itemType always reads
        // "assessments".
        arguments = Bundle().apply { putString("ITEM_TYPE", "assessments") }
    }
}
