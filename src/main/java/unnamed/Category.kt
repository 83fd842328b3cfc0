/*
 * Sealed, so a when over Category must cover all three cases; Packages and Courses hold the same
 * item type.
 */
package unnamed

/** A titled group of the home list (CategoryListView): articles (chapters), packages or courses. */
sealed class Category {
    data class Articles(val title: String, val items: List<ChapterItem>) : Category()
    data class Packages(val title: String, val items: List<PackageData>) : Category()
    data class Courses(val title: String, val items: List<PackageData>) : Category()
}
