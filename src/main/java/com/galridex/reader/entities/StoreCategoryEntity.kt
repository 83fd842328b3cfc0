/*
 * Serializable category node holding a title, a breadcrumb list, a query string, a level and a
 * count, each non-null with an empty or zero default.
 */
package com.galridex.reader.entities

import java.io.Serializable

/** A store category to list the courses of: its title, the path of titles to it, its level and course count. */
class StoreCategoryEntity : Serializable {
    var title: String = ""
    var breadCrum: ArrayList<String> = ArrayList()
    var queryData: String = ""
    var level: Int = 0
    var count: Int = 0
}
