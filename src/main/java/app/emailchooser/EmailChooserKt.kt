/*
 * Shows a full-screen Compose screen where the user picks one address from a list of emails and
 * confirms it. A session flag read from SessionUtility chooses which title and message strings
 * appear. The highlighted row's index is kept in saveable state, and the confirm button passes the
 * email at that index to onClick. The back arrow hands navigation to onBackPress.
 */
package app.emailchooser

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galridex.reader.utility.SessionUtility
import resources.ColorRes
import resources.DrawableRes
import resources.FontRes
import resources.StringRes

@Composable
fun EmailChooserScreen(onClick: (String) -> Unit, emailsList: List<String>, onBackPress: () -> Unit) {
    // The screen must be hosted where LocalContext is an Activity, because the unchecked cast
    // throws otherwise.
    val context = LocalContext.current as Activity
    // The flag is read on each composition and only selects between the two title/message string
    // pairs below.
    val isCheckoutV2 = SessionUtility.getInstance(context).isCheckoutV2LoginSignupFlow
    // rememberSaveable keeps the selection across configuration changes. It starts at 0, so the
    // first email is preselected before any tap. The value is a position in emailsList, not the
    // email itself.
    var selectedRowIndex by rememberSaveable { mutableIntStateOf(0) }
    Box(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)) {
            // The image itself is the touch target, so the tappable area is only as large as the
            // drawable.
            Image(
                painter = painterResource(DrawableRes.ic_back_new),
                contentDescription = "back arrow",
                modifier = Modifier.clickable {
                    onBackPress()
                }
            )
            Spacer(modifier = Modifier.size(32.dp))
            // Title text: the V2 flag picks the primary-email wording, and the other case picks
            // the multiple-emails wording.
            Text(
                text = context.getString(
                    if (isCheckoutV2) {
                        StringRes.choose_primary_email
                    } else {
                        StringRes.multiple_emails_detected
                    }
                ),
                color = Color.White,
                style = TextStyle(
                    fontFamily = FontFamily(
                        Font(FontRes.manrope_bold)
                    ),
                    fontWeight = FontWeight(800),
                    fontSize = 24.sp
                ),
            )
            Spacer(modifier = Modifier.size(24.dp))
            // Same flag switch as the title, and it must stay in step with it so the message
            // matches the heading.
            Text(
                text = context.getString(
                    if (isCheckoutV2) {
                        StringRes.choose_email_msg
                    } else {
                        StringRes.carefully_select_one_email_you_like_to_continue_using
                    }
                ),
                color = Color.White,
                style = TextStyle(
                    fontFamily = FontFamily(
                        Font(FontRes.manrope_bold)
                    ),
                    fontWeight = FontWeight(500),
                    fontSize = 16.sp
                ),
            )
            Spacer(modifier = Modifier.size(24.dp))
            // Rows are generated by position. Tapping a row writes its index into
            // selectedRowIndex, which recomposes the list so only that row shows the selected
            // colour. For example, tapping the third row sets the index to 2.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth(),
                content = {
                    items(emailsList.size) { index ->
                        val email = emailsList[index]
                        // The selected flag passed here is the same comparison that picks the row
                        // background, so the row's content and its colour agree.
                        EmailItem(
                            Modifier
                                .clickable {
                                    selectedRowIndex = index
                                }
                                .fillMaxWidth()
                                .border(2.dp, colorResource(ColorRes.stroke_blue_color), RoundedCornerShape(4.dp))
                                .clip(RoundedCornerShape(4.dp))
                                .background(
                                    if (index == selectedRowIndex) {
                                        colorResource(ColorRes.selected_white_color)
                                    } else {
                                        Color.White
                                    }
                                )
                                .padding(12.dp),
                            email,
                            index == selectedRowIndex
                        )
                    }
                }
            )
            // In a Column, weight(1f) takes all leftover height, which pushes the button to the
            // bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))
            // The lambda reads selectedRowIndex when it is clicked, so it sends whichever row is
            // highlighted at that moment.
            Button(
                onClick = { onClick(emailsList[selectedRowIndex]) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .border(1.dp, colorResource(ColorRes.stroke_blue_color), RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorResource(ColorRes.stroke_blue_color))
            ) {
                Text(
                    text = context.getString(StringRes.use_this_email),
                    modifier = Modifier.align(
                        Alignment.CenterVertically
                    ),
                    style = TextStyle(
                        fontFamily = FontFamily(Font(FontRes.manrope_regular)),
                        fontWeight = FontWeight(400),
                        fontSize = 14.sp,
                        color = Color.White
                    )
                )
            }
            // This adds 24dp below the button on top of the Column's 24dp padding.
            Spacer(modifier = Modifier.size(24.dp))
        }
    }
}
