/*
 * Wraps EmailChooserScreen for an OrderDetailsActivity: a tapped email goes straight to
 * onSelected, and the screen's back action calls the activity's onBackPressed.
 */
package com.galridex.reader.activity

import androidx.compose.runtime.Composable
import app.emailchooser.EmailChooserScreen

class ListContent(private val onSelected: (String) -> Unit, private val emails: List<String>,private val
activity: OrderDetailsActivity) {


    @Composable
    fun showDetails() {
        EmailChooserScreen(
            emailsList = emails,
            onClick = { selectedEmail ->

                onSelected(selectedEmail)

            },
            onBackPress = {

                handleBack(activity)
            }
        )
    }

    private fun handleBack(activity: OrderDetailsActivity) {

        activity.onBackPressed()
    }


}
