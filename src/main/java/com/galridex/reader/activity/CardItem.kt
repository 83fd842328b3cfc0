package com.galridex.reader.activity

import androidx.compose.ui.graphics.Color

/**
 * One card cell; weight sets its share of the row width.
 */
data class CardItem(
    val title: String,
    val value: String,
    val backgroundColor: Color = Color.White,
    val weight: Float,
    val isScore: Boolean = false,
    val isPercentage: Boolean = false
)
