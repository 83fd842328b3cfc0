/*
 * Draws a question above two equal-width outlined buttons, where the left button reports "no"
 * through onSecondaryCtaClick and the right, purple-filled button reports "yes" through
 * onPrimaryCtaClick. The compact flag switches between centered text with a short gap and
 * start-aligned text with a divider between spacers. The function holds no state and passes each
 * click straight to the caller's lambda, so the caller decides what happens next.
 */
package app.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R

@Composable
fun yes_no_prompt(
    modifier: Modifier,
    description: String,
    yesText: String = "Yes",
    noText: String = "No",
    compact: Boolean = false,
    onPrimaryCtaClick: () -> Unit,
    onSecondaryCtaClick: () -> Unit,
) {
    // The caller's modifier comes first in the chain, so any padding it sets lands outside this
    // 12dp vertical padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Topic line
        Text(
            text = description,
            modifier = Modifier.padding(horizontal = 12.dp),
            style = TextStyle(
                color = Color(0xFF1D1B1E),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.manrope_medium)),
                fontWeight = FontWeight(500),
                textAlign = if (compact) TextAlign.Center else TextAlign.Start
            )
        )

        // Compact mode leaves a 12dp gap. Non-compact mode stacks 16dp + 1dp divider + 16dp, which
        // gives 33dp between the text and the buttons.
        if (compact) {
            // Tight spacing between question and buttons
            Spacer(Modifier.size(12.dp))
        } else {
            Spacer(Modifier.size(16.dp))
            // Divider line in non-compact mode
            Divider(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFF9ECFF))
            )
            Spacer(Modifier.size(16.dp))
        }

        // Buttons row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both buttons use weight(1f), so they split whatever width remains after the row's
            // 32dp of horizontal padding and the 12dp spacer. For example, a 360dp row gives 360 -
            // 32 - 12 = 316dp, so each button is 158dp wide.
            OutlinedButton(
                onClick = { onSecondaryCtaClick() },
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color(0xFFF5EFF3)),
                colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color.White)
            ) {
                // Button content is laid out in a row scope, so this align call centers the label
                // vertically within the 40dp button height.
                Text(
                    text = noText,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.manrope_regular)),
                        fontWeight = FontWeight.Normal
                    )
                )
            }

            // This is the only gap between the two buttons, and it is subtracted before the
            // weights share out the width.
            Spacer(Modifier.size(12.dp))

            // The primary button has the same shape, border and height as the secondary one; only
            // its purple fill and white label set it apart.
            OutlinedButton(
                onClick = { onPrimaryCtaClick() },
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color(0xFFF5EFF3)),
                colors = ButtonDefaults.outlinedButtonColors(backgroundColor = Color(0xFF793AC9))
            ) {
                // The label is white to contrast with the purple fill, whereas the secondary label
                // is black on white.
                Text(
                    text = yesText,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.manrope_regular)),
                        fontWeight = FontWeight.Normal
                    )
                )
            }
        }
    }
}
