/*
 * Course or package row data whose computed aliases map fields onto generic cell names;
 * coverVersion may be null.
 */
package unnamed

/** A course or package as the search and category lists show it. */
data class PackageData(
    val id: String,
    val imageUrl: String,
    val title: String,
    val publisherName: String,
    val totalCoursesString: String,
    val isPackage: Boolean,
    val coverVersion: Int?
) {
    val courseId: String get() = id
    val subtitle1: String get() = publisherName
    val subtitle2: String get() = totalCoursesString
}
