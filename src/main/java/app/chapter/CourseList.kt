/*
 * Draws a scrollable list of courses, each row showing a cropped cover image beside a title and
 * subtitles; when there are no courses, a message is shown instead. renderCourseList hands the
 * list to populateCourseList, which registers one lazy item per index. Each item goes through
 * CourseListItem, which takes that entry's fields out of its PackageData and calls
 * renderCourseItem. A tap anywhere on a row passes that row's PackageData back to the caller
 * through onCourseClick, by way of notifyCourseClick.
 */
package app.chapter

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.toFontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.galridex.reader.utility.ImagePicker
import unnamed.PackageData
import resources.ColorRes
import resources.DrawableRes
import resources.FontRes

/**
 * Lays out one course row: a card of fixed 132 by 88 dp size holding the cover, and a column that
 * takes the remaining width. The title may wrap to two lines and subtitle1 is kept to one, both
 * ending in an ellipsis when cut. The "from" line appears only when subtitle2 is not empty.
 */
@Composable
fun renderCourseItem(
    detail: PackageData,
    imageUrl: String,
    title: String,
    subtitle1: String,
    subtitle2: String,
    onCourseClick: (PackageData) -> Unit
) {
    // The title is bold at 16 sp with a 20 sp line height, so its two allowed lines take at most
    // 40 sp of the column's height.
    val titleStyle = TextStyle(
        color = colorResource(id = ColorRes.black),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily(Font(FontRes.manrope_bold, FontWeight.Bold)),
        letterSpacing = 0.015.em,
        textAlign = TextAlign.Start,
        lineHeight = 20.sp
    )
    // This one style is shared by subtitle1, the "from " label and subtitle2, so all three read as
    // one line type at 12 sp with an 18 sp line height.
    val subtitleStyle = TextStyle(
        color = colorResource(id = ColorRes.colorLibraryItemTextSubtitles),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Font(FontRes.manrope_bold, FontWeight.Bold).toFontFamily(),
        letterSpacing = 0.015.em,
        textAlign = TextAlign.Start,
        lineHeight = 18.sp
    )
    // Same random placeholder is used while loading and on error
    val placeholderIcon = placeholderIcons.random()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable {
                // The whole padded row is the tap target, and the callback receives the same
                // detail object that the row was drawn from.
                notifyCourseClick(onCourseClick, detail)
            },
        verticalAlignment = Alignment.Top
    ) {
        // The end padding sits inside the fixed width, so the visible card is 132 - 8 = 124 dp
        // wide and the 8 dp becomes the gap before the text.
        Card(
            modifier = Modifier
                .width(132.dp)
                .height(88.dp)
                .padding(end = 8.dp),
            shape = RoundedCornerShape(8.dp),
            elevation = 4.dp
        ) {
            // The image is loaded from the cover of detail.id at detail.coverVersion; the imageUrl
            // parameter is not read here, so changing it has no effect on what is shown.
            Image(
                painter = rememberAsyncImagePainter(
                    model = ImagePicker.buildCoverUrl(detail.id, detail.coverVersion),
                    placeholder = painterResource(id = placeholderIcon),
                    error = painterResource(id = placeholderIcon)
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // weight(1f) gives this column whatever width is left after the card and the row's 8 dp
        // padding on each side.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = titleStyle
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = subtitle1,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = subtitleStyle
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The 8 dp spacer above is still there when subtitle2 is empty, so the row keeps the
            // same space below subtitle1 either way.
            if (subtitle2.isNotEmpty()) {
                Row(modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)) {
                    Text(
                        text = "from ",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = subtitleStyle
                    )

                    // The icon is drawn at its intrinsic size and moved 2 dp down by its top
                    // padding, relative to the texts on either side of it.
                    Image(
                        painter = painterResource(id = DrawableRes.ic_package_search),
                        contentDescription = null,
                        modifier = Modifier
                            .wrapContentSize()
                            .wrapContentSize()
                            .padding(start = 0.dp, top = 2.dp, end = 0.dp, bottom = 0.dp),
                        contentScale = ContentScale.Crop
                    )

                    Spacer(modifier = Modifier.width(4.dp))

                    Text(
                        text = subtitle2,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = subtitleStyle
                    )
                }
            }
        }
    }
}

/**
 * Only forwards detail to the callback. It keeps the clickable lambda tied to the PackageData of
 * this row.
 */
private fun notifyCourseClick(
    onCourseClick: (PackageData) -> Unit,
    detail: PackageData
) {
    onCourseClick(detail)
}

/**
 * Picks between the list and EmptyState by whether courses has any entries, so the LazyColumn is
 * never created for an empty list.
 */
@Composable
fun renderCourseList(
    courses: List<PackageData>,
    onCourseClick: (PackageData) -> Unit
) {
    if (courses.isNotEmpty()) {
        // The list has 8 dp of padding around its content and 8 dp gaps between items. These add
        // to each row's own 8 dp padding and to the divider's padding.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // this is the LazyListScope of the LazyColumn, so populateCourseList can only add
            // items from inside this content block.
            populateCourseList(courses, onCourseClick, this)
        }
    } else {
        EmptyState(message = "No course found")
    }
}

private fun populateCourseList(
    courses: List<PackageData>,
    onCourseClick: (PackageData) -> Unit,
    scope: androidx.compose.foundation.lazy.LazyListScope
) {
    // Items are registered by position with no key, so each index maps straight into courses; for
    // 3 courses the indices are 0, 1 and 2.
    scope.items(courses.size) { index ->
        CourseListItem(courses, onCourseClick, index)
    }
}
