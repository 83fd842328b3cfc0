/*
 * Renders a "Download Notes" section made of a divider, a bold heading and a fixed-height tappable
 * card whose small trailing icon reflects a DownloadState. DownloadNotesSection lays out the
 * divider and heading, then passes its state and click callback unchanged to DownloadNotesContent,
 * which draws the card. Neither composable keeps any state: the caller holds the DownloadState and
 * must pass a new value for the icon to change.
 */
package app.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.R
import app.chat2.DownloadState

/**
 * Draws the card as a 120dp-high box, with the book icon, a gap and a label-plus-status row
 * stacked and centred inside it. The modifier has no default, so the caller sets the width.
 */
@Composable
fun DownloadNotesContent(
    modifier: Modifier,
    downloadNotesUiState: DownloadState,
    onDownloadClick: () -> Unit,
) {
    // One shape serves both the background and the border, so the fill and the outline share the
    // same 4dp corners.
    val downloadNoteShape = RoundedCornerShape(4.dp)

    // clickable is attached with no state check, so taps reach onDownloadClick in every
    // DownloadState, including InProgress and Completed. It sits after background and border, and
    // its hit area is the whole box.
    Box(
        modifier = modifier
            .height(120.dp)
            .background(
                color = Color(0xFFEEEFFF),
                shape = downloadNoteShape
            )
            .border(
                width = 1.dp,
                color = Color.Gray,
                shape = downloadNoteShape
            )
            .clickable { onDownloadClick() },
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxSize stretches the column to the 120dp box so that Arrangement.Center can centre
        // the 40dp icon, the 12dp spacer and the text row vertically as one group.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.open_book),
                contentDescription = "open book icon for notes",
                modifier = Modifier.size(40.dp)
            )

            Spacer(modifier = Modifier.height(12.dp))

            // wrapContentWidth keeps the row as narrow as the label, the 8dp gap and the 12dp
            // status icon, so the column's CenterHorizontally centres them as a pair.
            Row(
                modifier = Modifier.wrapContentWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Class notes",
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        fontFamily = FontFamily(Font(R.font.manrope_regular)),
                        fontWeight = FontWeight(400),
                        color = Color.Black,
                    ),
                )

                Spacer(modifier = Modifier.size(8.dp))

                // Pending, Failed and Completed all show the same download icon, and only InProgress
                // swaps it for a spinner. The when is an expression used for its result, so it
                // must stay exhaustive: adding a subtype to DownloadState fails compilation
                // here until it gets a branch.
                when (downloadNotesUiState) {
                    DownloadState.Pending,
                    DownloadState.Failed -> Image(
                        painter = painterResource(R.drawable.download_icon_underlined_blue),
                        contentDescription = "download icon",
                        modifier = Modifier.size(12.dp),
                    )
                    DownloadState.Completed -> Image(
                        painter = painterResource(R.drawable.download_icon_underlined_blue),
                        contentDescription = "download icon",
                        modifier = Modifier.size(12.dp),
                    )
                    // progress is fixed at 0.5f rather than read from the state, so the
                    // determinate ring is always drawn half full while InProgress.
                    DownloadState.InProgress -> CircularProgressIndicator(
                        progress = 0.5f,
                        modifier = Modifier.size(12.dp),
                        color = Color.Blue,
                        strokeWidth = 4.dp
                    )
                }
            }
        }
    }
}

/**
 * Stretches to the parent's width and wraps its height, centring the divider, heading and card
 * horizontally. Only this outer column receives the caller's modifier.
 */
@Composable
fun DownloadNotesSection(
    modifier: Modifier = Modifier,
    downloadNotesUiState: DownloadState,
    onDownloadClick: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth().wrapContentHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fraction is taken from the column's width, so a 360dp-wide section gets a 270dp
        // divider.
        Divider(
            modifier = Modifier.fillMaxWidth(0.75f),
            color = Color.Gray,
            thickness = 1.dp
        )

        Spacer(modifier = Modifier.size(32.dp))

        Text(
            "Download Notes",
            style = TextStyle(
                fontSize = 14.sp,
                lineHeight = 20.sp,
                fontFamily = FontFamily(Font(R.font.manrope_regular)),
                fontWeight = FontWeight(700),
                color = Color.Black,
            )
        )

        Spacer(modifier = Modifier.size(32.dp))

        // The card gets half the section width, for example 180dp of 360dp, on top of its own
        // fixed 120dp height.
        DownloadNotesContent(
            modifier = Modifier.fillMaxWidth(0.5f),
            downloadNotesUiState = downloadNotesUiState,
            onDownloadClick = onDownloadClick,
        )
    }
}
