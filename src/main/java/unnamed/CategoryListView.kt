/*
 * Renders a scrolling list of category sections, where each section has a bold title, up to three
 * preview rows and a "View all" link when more entries exist. CategoryList sets up the LazyColumn
 * and hands its content to buildItems, which drops empty categories and emits one lazy item per
 * remaining category. The three callbacks pass through unchanged: article rows get the chapter
 * callback, package and course rows share the package callback, and the link gets the whole
 * category. Every branch on Category is an exhaustive when over its three subtypes.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chapter.drawChapterDetail
import app.chapter.renderCourseItem
import app.chapter.PackageCard
import resources.ColorRes

/**
 * Has no members of its own, so its composables are reached through the companion without making
 * an instance.
 */
abstract class CategoryListView {

    companion object {

        /**
         * The 16.dp spacing goes between whole category sections, because buildItems emits exactly
         * one lazy item per non-empty category.
         */
        @Composable
        fun CategoryList(
            categories: List<Category>,
            onViewAllClick: (Category) -> Unit,
            onItemClick: (PackageData) -> Unit,
            onChapterItemClick: (ChapterItem) -> Unit
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The argument order here differs from CategoryList's parameter order, so each
                // callback must line up with the matching function type.
                buildItems(categories, onChapterItemClick, onItemClick, onViewAllClick)
            }
        }

        /**
         * As a LazyListScope extension, this can only be called from a lazy list's content lambda,
         * such as the LazyColumn above. It adds items and draws nothing itself.
         */
        fun LazyListScope.buildItems(
            categories: List<Category>,
            onChapterItemClick: (ChapterItem) -> Unit,
            onItemClick: (PackageData) -> Unit,
            onViewAllClick: (Category) -> Unit
        ) {
            categories
                .filter {
                    // The when is the filter's result, so it must cover every subtype. A category
                    // with no entries is dropped entirely, so it gets no title, rows or link.
                    when (it) {
                        is Category.Articles -> it.items.isNotEmpty()
                        is Category.Packages -> it.items.isNotEmpty()
                        is Category.Courses -> it.items.isNotEmpty()
                    }
                }
                .forEach { category ->
                item {
                    // The title is read separately in each branch rather than through one shared
                    // access.
                    val categoryTitle = when (category) {
                        is Category.Articles -> { category.title }
                        is Category.Packages -> { category.title }
                        is Category.Courses -> { category.title }
                    }
                     Text(
                         text = categoryTitle,
                         modifier = Modifier.padding(bottom = 8.dp),
                         style = TextStyle(
                             color = Color.Black,
                             fontSize = 18.sp,
                             fontWeight = FontWeight.Bold
                         )
                     )
                    // At most three entries per category, with a divider after all but the third
                    when(category) {
                        is Category.Articles -> {
                            // Entries beyond the third are not composed at all. With five entries,
                            // indices 0 to 2 are drawn, with dividers after 0 and 1. With two
                            // entries, both are followed by a divider, because index 2 never
                            // occurs.
                            category.items.take(3).forEachIndexed { index, item ->
                                drawChapterDetail(
                                    detail = item,
                                    itemType = item.itemType,
                                    title = item.title,
                                    subtitle1 = item.subtitle1,
                                    subtitle2 = item.subtitle2,
                                    onChapterClick = onChapterItemClick
                                )
                                if (index != 2) {
                                    // The 8.dp padding applies on every side, so it adds space
                                    // above and below the 1.dp line as well as insetting it
                                    // horizontally.
                                    Divider(
                                        color = colorResource(ColorRes.grey_neutral_95),
                                        thickness = 1.dp,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(8.dp)
                                    )
                                }
                            }
                        }
                        is Category.Packages -> {
                            // Package rows report clicks through onItemClick, passing the entry
                            // itself as the detail.
                            category.items.take(3).forEachIndexed { index, item ->
                                PackageCard(
                                    detail = item,
                                    title = item.title,
                                    subtitle1 = item.subtitle1,
                                    imageUrl = item.imageUrl,
                                    subtitle2 = item.subtitle2,
                                    onPackageClick = onItemClick
                                )
                                if (index != 2) {
                                    Divider(
                                        color = colorResource(ColorRes.grey_neutral_95),
                                        thickness = 1.dp,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(8.dp)
                                    )
                                }
                            }
                        }
                        is Category.Courses -> {
                            // Course rows call the same onItemClick as package rows, so the caller
                            // cannot tell a course click from a package click by the callback
                            // alone.
                            category.items.take(3).forEachIndexed { index, item ->
                                renderCourseItem(
                                    detail = item,
                                    title =  item.title,
                                    subtitle1 = item.subtitle1,
                                    imageUrl =  item.imageUrl,
                                    subtitle2 = item.subtitle2,
                                    onCourseClick = onItemClick
                                )
                                if (index != 2) {
                                    Divider(
                                        color = colorResource(ColorRes.grey_neutral_95),
                                        thickness = 1.dp,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(8.dp)
                                    )
                                }
                            }
                        }
                    }
                    // The size comes from the full list, not the three shown, so it reflects
                    // entries that were left out.
                    val size = when (category) {
                        is Category.Articles -> category.items.size
                        is Category.Packages -> category.items.size
                        is Category.Courses -> category.items.size
                    }
                    // The link appears only when entries were hidden. Three entries show no link,
                    // while four show three rows plus the link.
                    if (size > 3) {
                        // fillMaxWidth with CenterEnd pushes the link to the trailing edge of the
                        // section.
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            // The click passes the whole category, not a single entry, so the
                            // handler receives the full item list, including the hidden entries.
                            Text(
                                text = "View all",
                                color = colorResource(ColorRes.colorPrimary),
                                modifier = Modifier.clickable { onViewAllClick(category) }
                            )
                        }
                    }
                }
            }
        }
    }
}
