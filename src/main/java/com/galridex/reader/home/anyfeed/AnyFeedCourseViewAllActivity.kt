/*
 * Reads the category from the intent and shows two lines, the path of titles and the count, under
 * the category's title.
 */
package com.galridex.reader.home.anyfeed

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.utility.IntentKeys

/**
 * All the courses of a store category (extra IntentKeys.storeCategoryEntityKey, a
 * StoreCategoryEntity); shows the category's path of titles and its course count.
 */
class AnyFeedCourseViewAllActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, category is null: both lines are empty and the title is null.
        val category = intent.getSerializableExtra(IntentKeys.storeCategoryEntityKey) as StoreCategoryEntity?
        val padding = (resources.displayMetrics.density * 16).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // For breadCrum ["Science", "Physics"] and count 12, the lines are "Science / Physics" and
        // "12"; a null part gives an empty line.
        for (line in listOf(category?.breadCrum?.joinToString(" / "), category?.count?.toString())) {
            layout.addView(TextView(this).apply { text = line.orEmpty() })
        }
        title = category?.title
        setContentView(layout)
    }
}
