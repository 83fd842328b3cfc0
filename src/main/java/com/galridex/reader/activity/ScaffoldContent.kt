/*
 * Draws a ListContent email chooser inside MaterialTheme and passes its callback, list and
 * activity through unchanged; a new ListContent is built on each composition.
 */
package com.galridex.reader.activity

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

class ScaffoldContent(
    private val onSelected: (String) -> Unit,
    private val emails: List<String>,
    private val activity: OrderDetailsActivity
) {
    @Composable
    fun drawContent() {
        MaterialTheme(
            content = { ListContent(onSelected, emails, activity).showDetails() }
        )
    }
}
