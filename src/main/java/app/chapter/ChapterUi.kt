/*
 * Lays out a scrollable list of course chapters. drawChapterList shows an empty-state message when
 * the list is empty. Otherwise it builds a LazyColumn whose rows come from drawChapterItems, which
 * renders each ChapterItem through drawChapterDetail and puts a divider between neighbouring rows.
 * drawChapterDetail places a type-specific thumbnail from drawChapterIcon beside up to three lines
 * of text. Tapping a row hands the whole ChapterItem back through the click callback.
 */
package app.chapter

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import resources.ColorRes
import resources.DrawableRes
import resources.FontRes
import unnamed.ChapterItem

/**
 * Draws one tappable chapter row: a thumbnail on the left, then a title and two subtitles stacked
 * on the right.
 */
@Composable
fun drawChapterDetail(
    detail: ChapterItem,
    itemType: String,
    title: String,
    subtitle1: String,
    subtitle2: String,
    onChapterClick: (ChapterItem) -> Unit
) {
    val manrope = FontFamily(Font(FontRes.manrope_bold, FontWeight.Bold))
    // The letterSpacing in em scales with fontSize, so at 16sp a value of 0.015em adds 0.24sp
    // between letters.
    val titleStyle = TextStyle(
        color = colorResource(ColorRes.black),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = manrope,
        letterSpacing = 0.015.em,
        textAlign = TextAlign.Start,
        lineHeight = 20.sp
    )
    // Uses the same font and spacing rules as the title but is smaller and lighter; at 12sp,
    // 0.015em works out to 0.18sp of letter spacing.
    val subtitleStyle = TextStyle(
        color = colorResource(ColorRes.colorLibraryItemTextSubtitles),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = manrope,
        letterSpacing = 0.015.em,
        textAlign = TextAlign.Start,
        lineHeight = 18.sp
    )

    // The click handler passes back the original ChapterItem, not the display strings, so callers
    // get every field of the chapter.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable { onChapterClick(detail) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Surface(
            modifier = Modifier
                .size(width = 132.dp, height = 88.dp)
                .padding(end = 8.dp),
            shape = RoundedCornerShape(8.dp),
            elevation = 4.dp
        ) {
            // The outer Surface sets the thumbnail's rounded shape and shadow, and drawChapterIcon
            // picks the drawable from the item type.
            drawChapterIcon(itemType)
        }

        // weight(1f) gives the text column all the row width left after the thumbnail, so long
        // text is cut off with an ellipsis instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start
        ) {
            // The title may wrap onto a second line, while each subtitle is limited to a single
            // line.
            Text(text = title, overflow = TextOverflow.Ellipsis, maxLines = 2, style = titleStyle)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = subtitle1, overflow = TextOverflow.Ellipsis, maxLines = 1, style = subtitleStyle)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = subtitle2, overflow = TextOverflow.Ellipsis, maxLines = 1, style = subtitleStyle)
        }
    }
}

/**
 * Chooses between the empty-state message and the list, so an empty list never produces a blank
 * scroll area.
 */
@Composable
fun drawChapterList(
    chapters: List<ChapterItem>,
    onChapterItemClick: (ChapterItem) -> Unit
) {
    if (chapters.isEmpty()) {
        // Show empty state
        EmptyState("No chapter found")
    } else {
        // spacedBy adds 8dp between items, on top of the padding around each divider.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            drawChapterItems(
                chapters = chapters,
                onChapterItemClick = onChapterItemClick
            )
        }
    }
}

/**
 * Declared as a LazyListScope extension so it can only be called inside a lazy list's content
 * block, as drawChapterList does.
 */
fun LazyListScope.drawChapterItems(
    chapters: List<ChapterItem>,
    onChapterItemClick: (ChapterItem) -> Unit,
) {

    // Items are keyed by position, which makes the index available for the last-item check below.
    items(chapters.size) { index ->
        val item = chapters[index]
        drawChapterDetail(
            detail = item,
            itemType = item.itemType,
            title = item.title,
            subtitle1 = item.subtitle1,
            subtitle2 = item.subtitle2,
            onChapterClick = onChapterItemClick
        )

        // Divider between items except last
        if (index != chapters.size - 1) {
            // With three chapters, a divider follows items 0 and 1 but not item 2.
            Divider(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                color = colorResource(ColorRes.grey_neutral_95),
                thickness = 1.dp
            )
        }
    }
}


/**
 * Maps an item type string to a drawable and centres it at 48dp on a light-blue rounded card
 * measuring 132 by 88dp.
 */
@Composable
fun drawChapterIcon(itemType: String, modifier: Modifier = Modifier) {
    // Lowercasing makes the match case-insensitive, so "PDF" and "pdf" both get the PDF icon.
    // "label" and any unlisted type fall through to empty_image. "activity" shares the form icon,
    // and "quiz", "livetest" and "assessment" all share the quiz icon.
    val drawableId = when (itemType.lowercase()) {
        "activity" -> DrawableRes.ic_chapter_form
        "article" -> DrawableRes.ic_article_new
        "aiheading" -> DrawableRes.ic_clock_outline_grey
        "pdf" -> DrawableRes.ic_chapter_pdf
        "code" -> DrawableRes.ic_codes
        "file" -> DrawableRes.ic_chapter_file
        "form" -> DrawableRes.ic_chapter_form
        "link" -> DrawableRes.ic_chapter_link
        "quiz" -> DrawableRes.ic_chapter_quiz
        "audio" -> DrawableRes.ic_chapter_audio
        "label" -> DrawableRes.empty_image
        "scorm" -> DrawableRes.ic_chapter_scorm
        "video" -> DrawableRes.ic_chapter_video
        "discussion" -> DrawableRes.ic_chapter_discussion
        "liveclass" -> DrawableRes.ic_chapter_live_class
        "assignment" -> DrawableRes.ic_chapter_assignment
        "livetest" -> DrawableRes.ic_chapter_quiz
        "assessment" -> DrawableRes.ic_chapter_quiz
        else -> DrawableRes.empty_image
    }

    Surface(
        modifier = modifier
            .size(width = 132.dp, height = 88.dp),
        shape = RoundedCornerShape(8.dp),
        color = colorResource(ColorRes.light_blue),
        elevation = 4.dp
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services treat the icon as decoration.
            Image(
                painter = painterResource(id = drawableId),
                contentDescription = null,
                modifier = Modifier.size(48.dp)
            )
        }
    }
}


/**
 * Lists the six course placeholder drawables in a fixed order.
 */
val placeholderIcons = listOf(
    DrawableRes.ic_placeholder_courses_1,
    DrawableRes.ic_placeholder_courses_2,
    DrawableRes.ic_placeholder_courses_3,
    DrawableRes.ic_placeholder_courses_4,
    DrawableRes.ic_placeholder_courses_5,
    DrawableRes.ic_placeholder_courses_6
)
