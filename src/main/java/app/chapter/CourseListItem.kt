/*
 * Renders the course at one position by passing its fields to renderCourseItem, then adds a thin
 * grey divider below every entry except the last.
 */
package app.chapter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import resources.ColorRes
import unnamed.PackageData

@Composable
internal fun CourseListItem(
    courses: List<PackageData>,
    onCourseClick: (PackageData) -> Unit,
    index: Int
) {
    // index must lie in 0 until courses.size; populateCourseList supplies exactly that range.
    val detail = courses[index]
    renderCourseItem(
        detail,
        detail.imageUrl,
        detail.title,
        detail.subtitle1,
        detail.subtitle2,
        onCourseClick
    )

    // Check if it's not the last item and add a divider
    if (index != courses.size - 1) {
        // For 3 courses, indices 0 and 1 get a divider and index 2 does not, so no divider follows
        // the final row.
        Divider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            color = colorResource(id = ColorRes.grey_neutral_95),
            thickness = 1.dp
        )
    }
}
