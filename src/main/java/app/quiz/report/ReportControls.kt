/*
 * Holds the colour constants for the quiz report's bars and stats, plus a small dropdown used as
 * the report's filter. FilterDropdown only forwards to OptionDropdown. OptionDropdown shows the
 * current value as clickable text, opens a menu of the options on tap, and on a pick closes the
 * menu and hands the picked string to the callback.
 */
package app.quiz.report

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The report's bar colours: total, correct, incorrect and unanswered. */
val TotalBarColor = Color(0xFF793AC9)
/**
 * These are ARGB literals; the leading FF makes each colour fully opaque.
 */
val CorrectBarColor = Color(0xFF4CAF50)
val IncorrectBarColor = Color(0xFFF44336)
val UnansweredBarColor = Color(0xFFFFC107)

/** The difficulty report's stat colours and the track behind its bars. */
val CorrectColor = Color(0xFF45B477)
val IncorrectColor = Color(0xFFE5484D)
val UnansweredColor = Color(0xFFF5A524)
val AccuracyColor = Color(0xFF6E56CF)
val ProgressTrackColor = Color(0xFFF7F9FA)

/** A filter of the report: shows [selected]; a tap lists [options], and a pick goes to [onSelected]. */
@Composable
fun FilterDropdown(options: List<String>, selected: String, onSelected: (String) -> Unit) {
    OptionDropdown(options = options, selectedValue = selected, onOptionSelected = onSelected)
}

/** A choice among [options]: shows [selectedValue]; a tap lists them, and a pick goes to [onOptionSelected]. */
@Composable
fun OptionDropdown(options: List<String>, selectedValue: String, onOptionSelected: (String) -> Unit) {
    // Only the open or closed flag is held here, kept across recompositions by remember. The
    // selection is not stored, so the caller must pass the picked value back as selectedValue for
    // the label to change.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The value is shown with a down-arrow, and a tap anywhere on the padded text opens the
        // menu.
        Text("$selectedValue ▾", modifier = Modifier.clickable { expanded = true }.padding(8.dp))
        // A tap outside the menu or a back press calls onDismissRequest, which closes the menu
        // without calling onOptionSelected.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items follow the list's order. An empty list opens an empty menu, and duplicate
            // strings show as separate items that report the same value.
            options.forEach { option ->
                DropdownMenuItem(onClick = {
                    expanded = false
                    onOptionSelected(option)
                }) {
                    Text(option)
                }
            }
        }
    }
}
