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
import com.galridex.reader.activity.MyPackageCoursesActivity
import com.galridex.reader.activity.SearchActivity
import com.galridex.reader.home.activities.HomeActivity
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The store's search: courses, packages and chapters from v1/users/searchData/get, and recent searches. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var server: apiserver.ApiServer
    private lateinit var course: String
    private lateinit var pack: String
    private lateinit var chapter: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        server.createUser(StoreTestSupport.EMAIL, StoreTestSupport.PASSWORD, "Ann")
        val store = server.store()
        course = store.addItem("courses", "Kotlin Basics", "499")
        store.item(course).addProperty("galridex:publisher", "Acme")
        pack = store.addItem("packages", "Kotlin Package", "999")
        store.addToPackage(pack, course)
        chapter = store.addCourseItem(store.addItem("courses", "Compose Advanced", "0"), "video", "Kotlin setup", "")
    }

    @After fun stop() { server.stop() }

    /** The search screen, opened by the store's search button. */
    private fun searchScreen(home: HomeActivity): SearchActivity {
        val store = home.supportFragmentManager.fragments.filterIsInstance<StoreFragment>().single()
        AppTestSupport.tap(store.binding.searchButton)
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** Types [query] and searches, until the server's answer is in the search's results. */
    private fun search(screen: SearchActivity, query: String): CourseSearchViewModel {
        val input = screen.findViewById<EditText>(R.id.search_query)
        input.setText(query)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return awaitResults(screen)
    }

    private fun awaitResults(screen: SearchActivity): CourseSearchViewModel {
        val results = ViewModelProvider(screen)[CourseSearchViewModel::class.java]
        AppTestSupport.idleUntil { results.getNoResultsLiveData().value == true || results.getCombinedResultsFlow().value.isNotEmpty() }
        return results
    }

    /** Opens the results tab at [position] as a user taps it; answers the screen. */
    private fun showTab(screen: SearchActivity, position: Int): View {
        screen.findViewById<TabLayout>(R.id.search_tabs).getTabAt(position)!!.select()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return screen.window.decorView
    }

    @Test
    fun resultsShowInTheirListsAndOpenTheirScreens() {
        val screen = searchScreen(home(logIn()))
        search(screen, "kotlin")
        val shown = composeTexts(showTab(screen, 0))
        assertTrue(shown.toString(), shown.containsAll(listOf("Kotlin Basics", "by Acme", "Kotlin Package,")))
        tapText(screen.window.decorView, "Kotlin Basics")
        val toc = shadowOf(screen).nextStartedActivity
        assertEquals(CourseTocActivity2::class.java.name, toc.component?.className)
        assertEquals(listOf(course, "Kotlin Basics"), listOf(toc.getStringExtra("COURSE_ID"), toc.getStringExtra("TITLE")))

        tapText(showTab(screen, 1), "Kotlin Package")
        val packageScreen = shadowOf(screen).nextStartedActivity
        assertEquals(MyPackageCoursesActivity::class.java.name, packageScreen.component?.className)
        assertEquals(pack, packageScreen.getStringExtra("PACKAGE_ID"))

        tapText(showTab(screen, 2), "Kotlin setup")
        val chapterToc = shadowOf(screen).nextStartedActivity
        assertEquals(chapter, chapterToc.getStringExtra("OPEN_ITEM"))
        assertEquals("Compose Advanced", chapterToc.getStringExtra("TITLE"))
    }

    @Test
    fun aQueryWithoutMatchShowsTheEmptyTexts() {
        val screen = searchScreen(home(logIn()))
        assertEquals(true, search(screen, "haskell").getNoResultsLiveData().value)
        assertTrue(composeTexts(showTab(screen, 0)).contains("No course found"))
        assertTrue(composeTexts(showTab(screen, 1)).contains("No package found"))
        assertTrue(composeTexts(showTab(screen, 2)).contains("No chapter found"))
    }

    @Test
    fun aRecentSearchIsOfferedAndSearchesAgain() {
        val home = home(logIn())
        search(searchScreen(home), "kotlin")
        val again = searchScreen(home)
        val suggestions = again.findViewById<View>(R.id.search_suggestions)
        assertEquals(listOf("kotlin"), texts(suggestions))
        withText(suggestions, "kotlin")!!.performClick()
        awaitResults(again)
        assertEquals("kotlin", again.findViewById<EditText>(R.id.search_query).text.toString())
        assertTrue(composeTexts(showTab(again, 0)).contains("Kotlin Basics"))
    }
}
