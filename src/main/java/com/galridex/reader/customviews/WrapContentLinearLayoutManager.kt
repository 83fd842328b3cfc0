/*
 * Overrides only the layout pass. An IndexOutOfBoundsException raised while laying out children is
 * caught and logged instead of crashing. Any other exception still propagates.
 */
package com.galridex.reader.customviews

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager for lists whose data can change under a running layout: the layout pass
 * that finds the adapter out of step with its items is dropped instead of crashing the screen.
 */
class WrapContentLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            // The pass is simply dropped, and the next layout request tries again.
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("WrapContentLayoutManager", "layout skipped: " + e.message)
        }
    }
}
