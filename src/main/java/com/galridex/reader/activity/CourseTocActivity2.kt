/*
 * Fetches a course's description with Retrofit and keeps its items as raw JSON in items. It
 * mirrors them as ChapterItem rows in Compose state, which drawChapterList redraws. Every way of
 * opening an item goes through open, which builds the target screen's intent from that item's JSON
 * plus this screen's extras: a row tap, the OPEN_ITEM/ITEM_ID extra after the first load, and the
 * OPEN_COURSE_ITEM broadcast. The static refreshRequired flag lets other screens ask for a reload
 * the next time this one resumes.
 */
package com.galridex.reader.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.chapter.drawChapterList
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.retrofit.ApiInterface
import com.galridex.reader.utility.AppConfig
import com.galridex.reader.utility.AppUtils
import net.brimeza.RetrofitProvider
import org.json.JSONObject
import resources.StringRes
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.ChapterItem

/**
 * The contents of a course (extras COURSE_ID, TITLE, COURSE_TYPE, IS_DOWNLOADED, IS_SAMPLE, and
 * OPEN_ITEM / ITEM_ID for the item to open at once): the course's items from
 * `courses/description/{id}`, one row each. A tap opens a quiz, live test or assessment in
 * QuizOverviewActivity, a video in ExoPlayerActivity and a live class in DyteLiveClassActivity;
 * other items open nothing. The player's OPEN_COURSE_ITEM broadcast opens the item after (ACTION
 * "next") or before ("prev") the one it names.
 */
class CourseTocActivity2 : AppCompatActivity() {
    /**
     * Compose state, so assigning a new list redraws the rows.
     */
    private val rows = mutableStateOf(emptyList<ChapterItem>())
    /**
     * Kept in the same order as rows, so a row's position is its item's position.
     */
    private var items = emptyList<JSONObject>()
    private var openItem: String? = null
    private lateinit var courseId: String

    private val openItemReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Example: with items a, b and c and CURRENT_ITEM_ID b, "next" opens c and "prev"
            // opens a. An unknown id gives -1 and opens nothing, and stepping past either end is
            // ignored.
            val current = items.indexOfFirst { it.optString("id") == intent.getStringExtra("CURRENT_ITEM_ID") }
            val position = if (intent.getStringExtra("ACTION") == "prev") current - 1 else current + 1
            if (current >= 0 && position in items.indices) open(position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        courseId = intent.getStringExtra("COURSE_ID").orEmpty()
        // OPEN_ITEM wins when both extras are present; it is used once, after the first load.
        openItem = intent.getStringExtra("OPEN_ITEM") ?: intent.getStringExtra("ITEM_ID")
        title = intent.getStringExtra("TITLE").orEmpty()
        setContentView(ComposeView(this).apply {
            // A tapped row is matched back to its item by id; no match gives -1, which open
            // ignores.
            setContent { drawChapterList(rows.value) { row -> open(items.indexOfFirst { it.optString("id") == row.chapterId }) } }
        })
        // Registered for the activity's whole life, so the player can step through items while
        // this screen is in the background; onDestroy unregisters it.
        AppUtils.registerReceiverCompat(this, openItemReceiver, IntentFilter("OPEN_COURSE_ITEM"), false)
        loadItems()
    }

    override fun onResume() {
        super.onResume()
        if (refreshRequired) {
            // Cleared before reloading, so one request for a refresh reloads only once.
            refreshRequired = false
            loadItems()
        }
    }

    override fun onDestroy() {
        unregisterReceiver(openItemReceiver)
        super.onDestroy()
    }

    private fun loadItems() {
        RetrofitProvider.getRetrofit().create(ApiInterface::class.java).getCourseDescription(courseId, emptyMap())
            .enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // A non-success status shows the error and keeps the current list.
                    if (!response.isSuccessful) return showError()
                    // The course is the first element of data, and its items sit under
                    // galridex:items. A missing field or a null body throws here.
                    val course = JSONObject(response.body()!!).getJSONArray("data").getJSONObject(0).getJSONObject("galridex:resource")
                    // The server's title is used only when no TITLE extra was given.
                    if (title.isNullOrEmpty()) title = course.optString("galridex:title")
                    val list = course.getJSONArray("galridex:items")
                    items = (0 until list.length()).map { list.getJSONObject(it) }
                    rows.value = items.map {
                        // Each row carries the course title as its parent title.
                        ChapterItem(it.optString("id"), it.optString("type"), it.optString("title"), course.optString("galridex:title"), "", emptyList())
                    }
                    val position = items.indexOfFirst { it.optString("id") == openItem }
                    // Cleared so that reloads from onResume do not open the item again.
                    openItem = null
                    if (position >= 0) open(position)
                }

                override fun onFailure(call: Call<String>, t: Throwable) = showError()
            })
    }

    private fun showError() {
        val message = ApplicationLevel.getInstance().getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong")
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** Opens the item at [position] by its type, with the extras its screen reads. */
    private fun open(position: Int) {
        // Invalid positions, including -1 from a failed lookup, open nothing.
        val item = items.getOrNull(position) ?: return
        val itemId = item.optString("id")
        // The type is compared in lower case, so "LiveTest" and "livetest" both open the quiz
        // overview.
        val target = when (item.optString("type").lowercase()) {
            "quiz", "livetest", "assessment" -> Intent(this, QuizOverviewActivity::class.java)
                .putExtra("TITLE", item.optString("title"))
                .putExtra("QUIZ_TYPE", item.optString("quizType"))
                .putExtra("TOTAL_QUESTIONS", item.optString("totalQuestions"))
                .putExtra("TOTAL_TIME", item.optString("duration"))
                .putExtra("TOTAL_MARKS", item.optString("totalMarks"))
                .putExtra("TOTAL_ATTEMPTS", item.optString("maxAttempts", "-1"))
                .putExtra("REMAINING_ATTEMPT", item.optInt("remainingAttempts", -1))
                .putExtra("ATTEMPT_COUNT", item.optInt("attemptCount"))
                .putExtra("PASSING_PERCENTAGE", item.optDouble("passingPercentage", 0.0))
                .putExtra("START_TIME", item.optLong("startTime"))
                .putExtra("END_TIME", item.optLong("endTime"))
            "video" -> {
                val app = ApplicationLevel.getInstance()
                // The stream address is built on the configured base URL from the item id, with
                // the session's token, user, organisation, course and asset as query parameters.
                Intent(this, ExoPlayerActivity::class.java).setAction("com.google.android.exoplayer.demo.action.VIEW")
                    .setData(Uri.parse(AppConfig.getApiUrl("BASE_URL") + "livesession/" + itemId + "/index.m3u8?mobile=mobile&os=android&authToken=" +
                            app.authToken + "&userId=" + app.userId + "&orgId=" + app.orgId + "&courseId=" + courseId + "&assetId=" + itemId))
                    .putExtra("ITEM_TITLE", item.optString("title"))
                    .putExtra("SEEK_TO", 0L)
                    .putExtra("VIDEO_DURATION", item.optInt("duration"))
                    .putExtra("IS_ITEM_DOWNLOADABLE", intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false))
                    .apply { item.optJSONArray("captions")?.takeIf { it.length() > 0 }?.let { putExtra("CAPTIONS", it.toString()) } }
            }
            "liveclass" -> {
                // Missing nested objects become empty ones, so every opt call below falls back to
                // its default.
                val detail = item.optJSONObject("classDetail") ?: JSONObject()
                val resource = detail.optJSONObject("resource") ?: JSONObject()
                Intent(this, DyteLiveClassActivity::class.java)
                    .putExtra("URL", item.optString("url"))
                    .putExtra("START_DATE", item.optString("startDate"))
                    .putExtra("ITEM_TITLE", item.optString("title"))
                    .putExtra("TITLE", title.toString())
                    .putExtra("CHAT_TOKEN", item.optString("chatToken"))
                    .putExtra("ADMIN_ID", item.optString("adminId"))
                    .putExtra("IS_LIVE", resource.optBoolean("isLive"))
                    .putExtra("IS_STREAM_ENDED", resource.optBoolean("streamEnded"))
                    .putExtra("TIME_TO_LIVE", detail.optLong("timeToLive"))
                    .putExtra("PRE_LIVE_MESSAGE", resource.optString("preClassMessage"))
                    .putExtra("POST_LIVE_MESSAGE", resource.optString("postClassMessage"))
                    .putExtra("COURSE_ASSET_TYPE", resource.optString("courseAssetType"))
                    .putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", detail.optString("mobileParticipantAuthToken"))
            }
            else -> return
        }
        // Every target also gets the course and item ids, the position as a string (for example
        // "4" for the fifth item), and this screen's download and sample flags.
        startActivity(target.putExtra("COURSE_ID", courseId).putExtra("ITEM_ID", itemId)
            .putExtra("COURSE_TYPE", intent.getStringExtra("COURSE_TYPE")).putExtra("INDEX", position.toString())
            .putExtra("IS_DOWNLOADED", intent.getBooleanExtra("IS_DOWNLOADED", false))
            .putExtra("IS_SAMPLE", intent.getBooleanExtra("IS_SAMPLE", false))
            .putExtra("IS_COMPLETED", item.optBoolean("completed")))
    }

    companion object {
        /** Set when the course's contents changed elsewhere (a live class of it began); the list reloads when the screen shows again. */
        @JvmField
        var refreshRequired = false

        /** The contents of course [courseId] titled [title], as search's course rows open them. */
        @JvmStatic
        fun courseIntent(context: Context, courseId: String?, title: String?): Intent = Intent(context, CourseTocActivity2::class.java)
            .putExtra("IS_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", false).putExtra("TITLE", title)
            .putExtra("COURSE_ID", courseId).putExtra("IS_SAMPLE", false).putExtra("COURSE_TYPE", "normal")
    }
}
