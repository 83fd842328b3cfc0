/*
 * Shows the package title above a Compose list whose state starts null, so nothing is listed until
 * a plain background thread has fetched and parsed the package's courses. The parsed PackageData
 * list is posted back on the UI thread, and each row opens CourseTocActivity2 through its
 * courseIntent.
 */
package com.galridex.reader.activity

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import api.ApiClient
import app.chapter.renderCourseList
import org.json.JSONObject
import unnamed.PackageData
import kotlin.concurrent.thread

/**
 * The courses of a package (extras PACKAGE_ID, PACKAGE_TITLE) from `packages/{id}/courses`, under
 * the package's title, in the rows of search's course tab; a tap opens the course's contents.
 */
class MyPackageCoursesActivity : AppCompatActivity() {
    /**
     * Null means not loaded yet; an empty list means the load found nothing or failed.
     */
    private val courses = mutableStateOf<List<PackageData>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageTitle = intent.getStringExtra("PACKAGE_TITLE").orEmpty()
        val padding = (resources.displayMetrics.density * 16).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = packageTitle
                textSize = 20f
                setPadding(padding, padding, padding, padding)
            })
            addView(ComposeView(context).apply {
                setContent {
                    courses.value?.let { list ->
                        renderCourseList(list) { startActivity(CourseTocActivity2.courseIntent(this@MyPackageCoursesActivity, it.courseId, it.title)) }
                    }
                }
            })
        })
        thread {
            val found = try {
                // Each course is an element of data, with its id in _id and its details under
                // galridex:resource.
                val data = JSONObject(ApiClient.getWithSession("/packages/" + intent.getStringExtra("PACKAGE_ID") + "/courses", HashMap()).body).getJSONArray("data")
                (0 until data.length()).map {
                    val resource = data.getJSONObject(it).getJSONObject("galridex:resource")
                    val publisher = resource.optString("galridex:publisher")
                    PackageData(data.getJSONObject(it).getString("_id"), "a", resource.getString("galridex:title"),
                        if (publisher.isEmpty()) "" else "by $publisher", packageTitle, false, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, network or parsing, ends in an empty list, so the screen shows no
                // rows instead of an error.
                emptyList()
            }
            // The Compose state is set on the UI thread, which redraws the list.
            runOnUiThread { courses.value = found }
        }
    }
}
