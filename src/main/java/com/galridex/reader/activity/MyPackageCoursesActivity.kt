package com.galridex.reader.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The courses of a package (extras PACKAGE_ID, PACKAGE_TITLE); shows the package's title and id. */
class MyPackageCoursesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (resources.displayMetrics.density * 16).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        for (line in listOf(intent.getStringExtra("PACKAGE_TITLE"), intent.getStringExtra("PACKAGE_ID"))) {
            layout.addView(TextView(this).apply { text = line.orEmpty() })
        }
        setContentView(layout)
    }
}
