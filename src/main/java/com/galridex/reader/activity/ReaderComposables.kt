/*
 * Holds fixed composable lambdas for reuse as slot content: back arrow and share icons, the label
 * of the go-back button, and 16dp spacer items for lazy lists. Because each is a val in an object,
 * callers pass the same lambda instance every time instead of creating a new one at each call
 * site.
 */
package com.galridex.reader.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ReaderComposables {

    /**
     * The content description gives screen readers the label "Back" for the arrow.
     */
    val backIconComposable: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Same content as backIconComposable but a separate value, so editing one leaves the other
     * unchanged.
     */
    val backIconSlotComposable: @Composable () -> Unit = {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = "Back"
        )
    }

    // Content of the "Go back to course" button
    val goBackButtonComposable: @Composable RowScope.() -> Unit = {
        Text("Go back to course", color = Color.White)
    }

    /**
     * Fixed at 22dp, unlike the back icons, which keep the Icon default size.
     */
    val shareIconComposable: @Composable () -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = "Share",
            modifier = Modifier.size(22.dp)
        )
    }

    /**
     * The LazyItemScope receiver makes this fit directly as an item body in a lazy list, adding a
     * 16dp vertical gap.
     */
    val spacerItemBComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val spacerItemFComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val spacerItemGComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val spacerItemHComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val spacerItemIComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val spacerItemJComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val spacerItemKComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    val spacerItemLComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * All nine spacer values are identical; changing one height affects only the lists that use
     * that value.
     */
    val spacerItemMComposable: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }
}
