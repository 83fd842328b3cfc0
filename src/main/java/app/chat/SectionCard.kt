/*
 * Draws one bordered cell for a named value: a tinted header with the name in bold, a 1dp divider,
 * then a white box with the value in a regular weight. Both halves fill the column's width and are
 * kept between 68dp and 80dp tall, so cells placed side by side line up.
 */
package app.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galridex.reader.R

@Composable
fun renderSection(
    modifier: Modifier,
    sectionName: String,
    sectionValue: String,
) {
    // The caller's modifier comes first in the chain, so its size rules apply before the
    // wrap-content modifiers. The 1dp border surrounds the whole column and uses the same gray as
    // the divider.
    Column(
        modifier = modifier
            .wrapContentWidth()
            .wrapContentHeight()
            .border(1.dp, Color(0xFFCAC5C9)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // heightIn keeps short names at 68dp or taller. It caps the box at 80dp, so a name taller
        // than that does not make the box grow.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(68.dp, 80.dp)
                .background(Color(0xFFF5EFF3)),
            contentAlignment = Alignment.Center,

            ) {
            // With 10dp of vertical padding, the name has up to 60dp of the 80dp cap for its text.
            Text(
                text = sectionName,
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                style = TextStyle(
                    color = Color(0xFF1D1B1E),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.manrope_bold)),
                    fontWeight = FontWeight(700)
                )
            )


        }

        // Separator line between the name and the value
        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0xFFCAC5C9))
        )

        // This box uses the same height limits as the header, so the value half matches it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(68.dp, 80.dp)
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {

            // The vertical padding here is 20dp, twice the header's, which leaves only 40dp of the
            // 80dp cap for the value's text.
            Text(
                text = sectionValue,
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 20.dp),
                style = TextStyle(
                    color = Color(0xFF1D1B1E),
                    fontSize = 12.sp,
                    fontFamily = FontFamily(Font(R.font.manrope_regular)),
                    fontWeight = FontWeight(500)
                )
            )


        }
    }
}
