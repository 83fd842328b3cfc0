package com.galridex.reader.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The contents of a course (extras COURSE_ID, TITLE, and ITEM_ID / OPEN_ITEM for the item to
 * open); shows the course's title and the course and item it was opened on.
 */
class CourseTocActivity2 : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (resources.displayMetrics.density * 16).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        for (line in listOf(
            intent.getStringExtra("TITLE"),
            intent.getStringExtra("COURSE_ID"),
            intent.getStringExtra("OPEN_ITEM") ?: intent.getStringExtra("ITEM_ID")
        )) {
            layout.addView(TextView(this).apply { text = line.orEmpty() })
        }
        setContentView(layout)
    }

    companion object {
        /** Set when the course's contents changed elsewhere (a live class of it ended). */
        @JvmField
        var refreshRequired = false
    }
}
