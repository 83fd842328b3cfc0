/*
 * Sealed, so a when must handle all three cases; Courses and Packages share the item type and
 * differ only by case.
 */
package unnamed

/** One list of a search's results, under its title. */
sealed class SearchResultSection {
    data class Chapters(val title: String, val items: List<ChapterItem>) : SearchResultSection()
    data class Courses(val title: String, val items: List<PackageData>) : SearchResultSection()
    data class Packages(val title: String, val items: List<PackageData>) : SearchResultSection()
}
