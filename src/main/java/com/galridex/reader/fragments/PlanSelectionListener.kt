/*
 * Lets the code that shows a list of plans hear which ProductVariantOld plan was picked.
 */
package com.galridex.reader.fragments

import com.galridex.reader.entities.ProductVariantOld

/** Hears which plan the user picked in a plan list. */
interface PlanSelectionListener {
    fun onPlanSelected(plan: ProductVariantOld)
}
