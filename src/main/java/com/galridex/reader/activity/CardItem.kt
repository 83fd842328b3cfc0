package com.galridex.reader.activity

import androidx.compose.ui.graphics.Color

/**
 * One score card of the quiz report: its title, value and value colour; weight sets its share of
 * the row width.
 */
data class ScoreCardItem(
    val title: String,
    val value: String,
    val color: Color = Color.White,
    val weight: Float,
    val isScore: Boolean = false,
    val isPercentage: Boolean = false
)
