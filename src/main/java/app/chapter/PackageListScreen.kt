/*
 * Shows a list of packages as cards, or a centered empty message when there are none. PackageList
 * picks between the two and hands the LazyColumn's scope to buildPackageItems, which adds one
 * PackageCard per package with a divider between cards. Each card loads a cover through Coil from
 * ImagePicker.buildCoverUrl, showing a drawable from placeholderIcons while the image loads and if
 * it fails. A tap anywhere on a card passes that card's PackageData to the onPackageClick callback
 * that PackageList received.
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.galridex.reader.utility.ImagePicker
import resources.ColorRes
import resources.DrawableRes
import resources.FontRes
import unnamed.PackageData

/**
 * Fallback that PackageList shows when it has no packages: an icon above a single-line message.
 */
@Composable
fun EmptyState(message:String){
    // fillMaxSize followed by wrapContentSize(Center) takes the whole available area and centers
    // the column's own wrapped content inside it.
    Column(
        modifier = Modifier.fillMaxSize().wrapContentSize(Alignment.Center),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ){
        Image(painter = painterResource(DrawableRes.ic_course_search_empty),
            contentDescription = null,
            modifier = Modifier
                .wrapContentHeight()
                .wrapContentHeight()
                .padding(0.dp, 2.dp, 0.dp, 0.dp),
            contentScale = ContentScale.Crop)
        Spacer(modifier = Modifier.height(16.dp))
        // The message is cut to one line, ending in an ellipsis when it is too long.
        Text(text = message, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
/**
 * imageUrl is never read here; the card image comes from ImagePicker.buildCoverUrl with detail.id
 * and detail.coverVersion. Title wraps to at most two lines, both subtitles to one, and longer text ends in
 * an ellipsis.
 */
@Composable
fun PackageCard(detail: PackageData,imageUrl: String,title: String,subtitle1 :String,subtitle2:String,onPackageClick:(PackageData)->Unit ) {
    // Title style is 16sp ExtraBold with a 20sp line height, so the two allowed title lines take
    // up to 40sp.
    val titleStyle = TextStyle(
        color = colorResource(ColorRes.black),
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily(Font(FontRes.manrope_bold, FontWeight.ExtraBold)),
        letterSpacing = 0.015.em,
        textAlign = TextAlign.Left,
        lineHeight = 20.sp
    )
    // Subtitle style uses the same font file and letter spacing, but at 12sp in the subtitle
    // colour; both subtitle lines use it.
    val subtitleStyle = TextStyle(
        color = colorResource(ColorRes.colorLibraryItemTextSubtitles),
        fontSize = 12.sp,
        fontFamily = FontFamily(Font(FontRes.manrope_bold, FontWeight.ExtraBold)),
        letterSpacing = 0.015.em,
        textAlign = TextAlign.Left,
        lineHeight = 18.sp
    )
    // Placeholder image picked at random for this card
    val res = placeholderIcons.random()
    // The whole row is the click target, so a tap on either the image or the text passes the same
    // detail object to onPackageClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable {
                onPackageClick(detail)
            },
        verticalAlignment = Alignment.Top
    ) {
        // The thumbnail is fixed at 132 by 88 dp, and the 8 dp end padding falls inside that
        // width, so the visible card is about 124 dp wide.
        Card(
            modifier = Modifier
                .width(132.dp)
                .height(88.dp)
                .padding(end = 8.dp),
            shape = RoundedCornerShape(8.dp),
            elevation = 4.dp
        ) {
            // Coil loads the URL built from id and coverVersion, and Crop fills the box by
            // trimming whatever edges don't match its aspect ratio.
            Image(
                painter = rememberAsyncImagePainter(
                    model = ImagePicker.buildCoverUrl(detail.id, detail.coverVersion),
                    placeholder = painterResource(res),
                    error = painterResource(res)
                ),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // weight(1f) gives the text column all of the row width left over after the thumbnail.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = titleStyle
            )
            // An empty subtitle1 drops both the line and its 4 dp spacer, which moves the icon row
            // up under the title.
            if (subtitle1.isNotEmpty()){
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = subtitle1,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = subtitleStyle
                )
            }
            // The icon row with subtitle2 is always drawn, so an empty subtitle2 leaves only the
            // icon.
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 0.dp)) {
                Image(painter = painterResource(DrawableRes.ic_package_search),
                    contentDescription = null,
                    modifier = Modifier
                        .wrapContentHeight()
                        .wrapContentHeight()
                        .padding(0.dp, 2.dp, 0.dp, 0.dp),
                    contentScale = ContentScale.Crop)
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

/**
 * Renders EmptyState for an empty list; otherwise it renders a scrolling column of cards.
 */
@Composable
fun PackageList(packages: List<PackageData>,onPackageClick:(PackageData)->Unit) {
    if (packages.isEmpty()){
        EmptyState(message = "No package found")
    }else{
        // Cards are spaced 8 dp apart, and the whole list has 8 dp of padding around it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // this is the LazyColumn's LazyListScope, passed so a plain function outside the
            // lambda can add the items.
            buildPackageItems(packages,onPackageClick, this)
        }
    }

}
private fun buildPackageItems(
    packages: List<PackageData>,
    onPackageClick: (PackageData) -> Unit,
    scope: LazyListScope,
) {
    // No key is given, so items are identified by position, and each item reads its package by
    // index.
    scope.items(packages.size) { index ->
        val detail = packages[index]

        // detail itself is passed alongside its fields so the click callback receives the whole
        // package object.
        PackageCard(
            detail = detail,
            imageUrl = detail.imageUrl,
            title = detail.title,
            subtitle1 = detail.subtitle1,
            subtitle2 = detail.subtitle2,
            onPackageClick = onPackageClick
        )

        // Only cards before the last one get a divider: with 3 packages, indexes 0 and 1 get one
        // and index 2 does not.
        if (index != packages.size - 1) {
            // The divider's 8 dp padding on every side, added to the 8 dp spacedBy, sets the
            // visible gap between cards.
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
