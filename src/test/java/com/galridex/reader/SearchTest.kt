/*
 * Drives the store's search end to end under Robolectric against a local API server that start
 * seeds with one course, which has a publisher and belongs to one package, and a second course
 * whose only item is the sole chapter match. Each test logs in, opens Home and reaches the search
 * screen through searchScreen. search or awaitResults then waits until the activity's view model
 * holds an answer, and showTab switches result tabs before the composed texts are read. Started
 * activities are checked through Robolectric's queue of intents, and some tests build the next
 * activity from that intent to keep following the flow.
 */
package com.galridex.reader

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import app.chat2.CourseSearchViewModel
import app.membership.StoreFragment
import com.galridex.reader.StoreTestSupport.composeTexts
import com.galridex.reader.StoreTestSupport.home
import com.galridex.reader.StoreTestSupport.logIn
import com.galridex.reader.StoreTestSupport.tapText
import com.galridex.reader.StoreTestSupport.texts
import com.galridex.reader.StoreTestSupport.withText
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.activity.DyteLiveClassActivity
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.activity.QuizOverviewActivity
import com.galridex.reader.activity.MyPackageCoursesActivity
import com.galridex.reader.activity.SearchActivity
import com.galridex.reader.home.activities.HomeActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The store's search: courses, packages and chapters from v1/users/searchData/get, recent searches, and a found course's contents. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Started fresh for every test in start and stopped in stop, so no seeded items or users carry
     * over between tests.
     */
    private lateinit var server: apiserver.ApiServer
    private lateinit var course: String
    private lateinit var pack: String
    private lateinit var chapter: String
    private lateinit var ann: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser(StoreTestSupport.EMAIL, StoreTestSupport.PASSWORD, "Ann")
        val store = server.store()
        // addItem returns the new item's id, and the results and opened screens are checked
        // against these ids. The publisher property set next is what the course row shows after
        // "by".
        course = store.addItem("courses", "Kotlin Basics", "499")
        store.item(course).addProperty("galridex:publisher", "Acme")
        pack = store.addItem("packages", "Kotlin Package", "999")
        store.addToPackage(pack, course)
        // Id of the one item in the second course. Its title contains the query word while that
        // course's title does not, so it turns up only on the chapter tab.
        chapter = "item-1"
        store.addCourseItem(store.addItem("courses", "Compose Advanced", "0"), chapter, "video", "Kotlin setup", "")
    }

    @After fun stop() { server.stop() }

    /** The search screen, opened by the store's search button. */
    private fun searchScreen(home: HomeActivity): SearchActivity {
        // single() throws unless Home holds exactly one store fragment, so a missing or doubled
        // store fails here.
        val store = home.supportFragmentManager.fragments.filterIsInstance<StoreFragment>().single()
        AppTestSupport.tap(store.binding.searchButton)
        // Building from the intent Home actually started gives the search screen whatever extras
        // the store's button put on it.
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** Types [query] and searches, until the server's answer is in the search's results. */
    private fun search(screen: SearchActivity, query: String): CourseSearchViewModel {
        val input = screen.findViewById<EditText>(R.id.search_query)
        input.setText(query)
        // Fires the keyboard's search action, the same route as pressing search on the soft
        // keyboard.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return awaitResults(screen)
    }

    private fun awaitResults(screen: SearchActivity): CourseSearchViewModel {
        // ViewModelProvider on the activity returns the instance the screen itself uses, so this
        // sees the results the screen fetched.
        val results = ViewModelProvider(screen)[CourseSearchViewModel::class.java]
        // Either outcome ends the wait: the no-results flag for a query like haskell, or a
        // non-empty combined list for kotlin. Waiting on only one of them would hang the
        // empty-result test.
        AppTestSupport.idleUntil { results.getNoResultsLiveData().value == true || results.getCombinedResultsFlow().value.isNotEmpty() }
        return results
    }

    /** Opens the results tab at [position] as a user taps it; answers the screen. */
    private fun showTab(screen: SearchActivity, position: Int): View {
        // The !! fails the test if the tab layout has no tab at position. As the tests use them,
        // tab 0 holds courses, 1 packages and 2 chapters.
        screen.findViewById<TabLayout>(R.id.search_tabs).getTabAt(position)!!.select()
        // Advances the main looper one second so the tab switch and its composed list settle
        // before texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return screen.window.decorView
    }

    @Test
    fun resultsShowInTheirListsAndOpenTheirScreens() {
        val screen = searchScreen(home(logIn()))
        search(screen, "kotlin")
        val shown = composeTexts(showTab(screen, 0))
        // The course row carries its title, its publisher line and the package it belongs to,
        // shown with a trailing comma. On failure the message prints every composed text.
        assertTrue(shown.toString(), shown.containsAll(listOf("Kotlin Basics", "by Acme", "Kotlin Package,")))
        tapText(screen.window.decorView, "Kotlin Basics")
        val toc = shadowOf(screen).nextStartedActivity
        assertEquals(CourseTocActivity2::class.java.name, toc.component?.className)
        assertEquals(listOf(course, "Kotlin Basics"), listOf(toc.getStringExtra("COURSE_ID"), toc.getStringExtra("TITLE")))

        // Tab 1 holds packages, and tapping one opens its course list with the package id.
        tapText(showTab(screen, 1), "Kotlin Package")
        val packageScreen = shadowOf(screen).nextStartedActivity
        assertEquals(MyPackageCoursesActivity::class.java.name, packageScreen.component?.className)
        assertEquals(pack, packageScreen.getStringExtra("PACKAGE_ID"))
        // the package's screen lists its courses under its title; a tap opens the course's contents
        val courses = Robolectric.buildActivity(MyPackageCoursesActivity::class.java, packageScreen).setup().get()
        // Waits for the package's courses to arrive from the server before reading the composed
        // list.
        AppTestSupport.idleUntil { "Kotlin Basics" in composeTexts(courses.window.decorView) }
        assertTrue(composeTexts(courses.window.decorView).contains("by Acme"))
        // The package title sits in a plain view outside Compose, so texts finds exactly it, while
        // the course row is found through composeTexts.
        assertEquals(listOf("Kotlin Package"), StoreTestSupport.texts(courses.window.decorView))
        tapText(courses.window.decorView, "Kotlin Basics")
        assertEquals(course, shadowOf(courses).nextStartedActivity.getStringExtra("COURSE_ID"))

        // The chapter hit belongs to the second course, so the opened contents screen gets that
        // course's title and the item id in OPEN_ITEM.
        tapText(showTab(screen, 2), "Kotlin setup")
        val chapterToc = shadowOf(screen).nextStartedActivity
        assertEquals(chapter, chapterToc.getStringExtra("OPEN_ITEM"))
        assertEquals("Compose Advanced", chapterToc.getStringExtra("TITLE"))
    }

    /**
     * Runs on a screen 1000dp tall, as set by the Config qualifier, which gives the contents list
     * that much height for its four rows.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun aCourseFoundListsItsContentsWhoseQuizVideoAndLiveClassOpenTheirScreens() {
        // The quiz has one question worth 2 marks and a duration of 5, which come back below as
        // the extras "1", "5" and "2".
        val quiz = server.quizzes().createAssessment(JsonParser.parseString("""{"title": "Basics quiz", "galridex:duration": 5,
            "galridex:questions": {"question": [{"id": "q1", "type": "mcq", "marks": 2, "correct": ["a"], "content": {"def": "Sure?"},
            "options": [{"id": "a", "content": {"def": "yes"}}]}]}}""") as JsonObject)
        server.videos().addVideo("v1", 30)
        // The live class starts an hour from now and ends an hour later. Its adminId reaches the
        // live screen as ADMIN_ID.
        val start = System.currentTimeMillis() + 3_600_000
        val live = server.liveSessions().addSession("Kotlin live", start, start + 3_600_000, 0.0)
        server.liveSessions().session(live).addProperty("adminId", "host-1")
        // Adds four items of different types to the searched course, in the order quiz, video,
        // live class, article.
        for ((id, type, title) in listOf(Triple(quiz, "quiz", "Basics quiz"), Triple("v1", "video", "First steps"),
                Triple(live, "liveclass", "Kotlin live"), Triple("a1", "article", "Reading"))) {
            server.store().addCourseItem(course, id, type, title, "")
        }
        val screen = searchScreen(home(logIn()))
        search(screen, "kotlin")
        tapText(showTab(screen, 0), "Kotlin Basics")
        val contents = Robolectric.buildActivity(CourseTocActivity2::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val rows = contents.window.decorView
        // Reading is added last, so once it is composed the whole contents list has loaded.
        AppTestSupport.idleUntil { "Reading" in composeTexts(rows) }
        // an article opens nothing
        tapText(rows, "Reading")
        assertNull(shadowOf(contents).nextStartedActivity)

        tapText(rows, "Basics quiz")
        val quizPage = shadowOf(contents).nextStartedActivity
        assertEquals(QuizOverviewActivity::class.java.name, quizPage.component?.className)
        // All quiz extras are strings: one question, duration 5, 2 total marks, -1 attempts and
        // practice as the quiz type.
        assertEquals(listOf(quiz, course, "1", "5", "2", "-1", "practice"), listOf("ITEM_ID", "COURSE_ID", "TOTAL_QUESTIONS", "TOTAL_TIME",
            "TOTAL_MARKS", "TOTAL_ATTEMPTS", "QUIZ_TYPE").map { quizPage.getStringExtra(it) })

        tapText(rows, "First steps")
        val player = shadowOf(contents).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, player.component?.className)
        // The player is opened with the ExoPlayer demo's view action and the stream address as
        // data, and that path holds the video id v1.
        assertEquals("com.google.android.exoplayer.demo.action.VIEW", player.action)
        assertEquals("/readerapi/livesession/v1/index.m3u8", player.data!!.path)
        assertEquals(listOf("v1", course), listOf(player.getStringExtra("ITEM_ID"), player.getStringExtra("COURSE_ID")))
        // The 30 passed to addVideo comes through as an int extra. The 0 is only the default if
        // the extra is missing.
        assertEquals(30, player.getIntExtra("VIDEO_DURATION", 0))

        tapText(rows, "Kotlin live")
        val liveClass = shadowOf(contents).nextStartedActivity
        assertEquals(DyteLiveClassActivity::class.java.name, liveClass.component?.className)
        // The live screen gets Ann's chat token from the server, the session's admin id and its
        // stored start time string.
        assertEquals(listOf(live, course, server.liveSessions().chatToken(ann), "host-1", server.liveSessions().session(live)["startTime"].asString),
            listOf("ITEM_ID", "COURSE_ID", "CHAT_TOKEN", "ADMIN_ID", "START_DATE").map { liveClass.getStringExtra(it) })
    }

    @Test
    fun aQueryWithoutMatchShowsTheEmptyTexts() {
        val screen = searchScreen(home(logIn()))
        // haskell matches nothing seeded, so the no-results flag is true and every tab shows its
        // own empty text.
        assertEquals(true, search(screen, "haskell").getNoResultsLiveData().value)
        assertTrue(composeTexts(showTab(screen, 0)).contains("No course found"))
        assertTrue(composeTexts(showTab(screen, 1)).contains("No package found"))
        assertTrue(composeTexts(showTab(screen, 2)).contains("No chapter found"))
    }

    @Test
    fun aRecentSearchIsOfferedAndSearchesAgain() {
        val home = home(logIn())
        // Running this first search is what stores kotlin as a recent search.
        search(searchScreen(home), "kotlin")
        // A second search screen from the same Home offers the stored searches before anything is
        // typed.
        val again = searchScreen(home)
        val suggestions = again.findViewById<View>(R.id.search_suggestions)
        assertEquals(listOf("kotlin"), texts(suggestions))
        // withText gives null when no view has the text, and the !! turns that into a test
        // failure.
        withText(suggestions, "kotlin")!!.performClick()
        awaitResults(again)
        // Tapping the suggestion puts it back in the query box and runs the search again.
        assertEquals("kotlin", again.findViewById<EditText>(R.id.search_query).text.toString())
        assertTrue(composeTexts(showTab(again, 0)).contains("Kotlin Basics"))
    }
}
