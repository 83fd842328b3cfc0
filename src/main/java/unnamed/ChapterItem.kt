/*
 * Chapter data with computed aliases that map its fields to generic list-cell names.
 */
package unnamed

import com.galridex.reader.models.PackageDetail

/** A chapter (course item) as the search and category lists show it; it opens in its course. */
data class ChapterItem(
    val chapterId: String,
    val chapterType: String,
    val chapterName: String,
    val courseName: String,
    val chapterImageUrl: String,
    val packageDetails: List<PackageDetail>
) {
    val itemType: String get() = chapterType
    val title: String get() = chapterName
    val subtitle1: String get() = courseName
    /**
     * subtitle2 and itemType both return the chapter type. The aliases are recomputed on each
     * read, so copy() keeps them in step.
     */
    val subtitle2: String get() = chapterType
    val courseDetails: List<PackageDetail> get() = packageDetails
    val openItem: String get() = chapterId
}
