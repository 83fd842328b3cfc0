package com.galridex.reader.models

/** What v1/users/searchData/get found for a query: the matching courses, packages and chapters. */
data class CourseSearchResponse(
    val courses: List<CourseModel>? = null,
    val packages: List<PackageModel>? = null,
    val chapters: List<ChapterModel>? = null
)

/** A course that a search found, with the packages that hold it. */
data class CourseModel(
    val id: String = "",
    val title: String = "",
    val publisher: String? = null,
    val coverVersion: Int? = null,
    val packageDetails: List<PackageDetail>? = null
)

/** A package that a search found. */
data class PackageModel(
    val id: String = "",
    val title: String = "",
    val publisher: String? = null,
    val coverVersion: Int? = null
)

/** A chapter (course item) that a search found, with the course it belongs to. */
data class ChapterModel(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val coursesDetails: List<PackageDetail> = emptyList()
)

/** A package or course that holds a search result: its name and the course's id and title. */
data class PackageDetail(
    val packageName: String? = null,
    val courseId: String? = null,
    val courseName: String = ""
)
