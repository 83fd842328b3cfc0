/*
 * Tests the live-session screens under Robolectric against a server started for each test, with
 * one learner. The landing page must load, refresh and drop its download receiver on destroy, and
 * free seat claims are tried as a guest, as a logged-in learner and with a failing server. The
 * tests also cover a paid session's checkout, the paged list of the learner's sessions, the
 * library search with its recent searches, and a past session's notes and recording. Each test
 * seeds sessions on the server, builds a screen from an intent and idles the main looper until the
 * loaded data shows.
 */
package com.galridex.reader

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.test.core.app.ApplicationProvider
import com.galridex.reader.activity.LibrarySearchActivity
import com.galridex.reader.activity.OrderDetailsActivity
import com.galridex.reader.entities.ShoppingCartOrderEntity
import com.galridex.reader.fragments.WebinarSearchFragment
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.home.livesessions.MyLiveSessionsFragment
import com.galridex.reader.home.livesessions.OrderDetailsSheetFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import livesession.adapter.LiveSessionItemAdapter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The live-session landing page, registration, checkout and the learner's sessions list. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionsTest {
    /**
     * Started in start and stopped in stop; one test stops it early so that a request fails.
     */
    private lateinit var server: apiserver.ApiServer
    private lateinit var ann: String
    /**
     * One hour in milliseconds, used to place sessions in the past, the present or the future.
     */
    private val hour = 3_600_000L

    @Before fun start() {
        server = AppTestSupport.startServer()
        ann = server.createUser("ann@example.com", "s3cret!", "Ann")
    }

    @After fun stop() = server.stop()

    /**
     * Logs the learner in and returns an intent that opens home.
     */
    private fun logIn(): Intent = AppTestSupport.logIn("ann@example.com", "s3cret!")

    /** Ann logged in, on the live-sessions tab of home's library (an org with the left side bar has the tabs). */
    private fun mySessionsTab(): Pair<HomeActivity, MyLiveSessionsFragment> {
        // The side bar setting is saved into the stored organisation before home is built, so home
        // reads it when it is created.
        server.org().add("UIConfig", JsonObject().apply { addProperty("leftSidebar", true) })
        com.galridex.reader.utility.SessionUtility.getInstance(ApplicationProvider.getApplicationContext()).saveOrganisation(server.orgJson(), 1)
        val home = Robolectric.buildActivity(HomeActivity::class.java, logIn()).setup().get()
        // The library holds a pager, and page 1 is the live-sessions tab.
        AppTestSupport.tap(home.findViewById(R.id.library))
        AppTestSupport.idleUntil { home.findViewById<ViewPager>(R.id.view_pager)?.adapter != null }
        home.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        // The fragment can sit inside another fragment, so all managers are searched; it counts
        // only once its view exists.
        AppTestSupport.idleUntil { fragments(home.supportFragmentManager).any { it is MyLiveSessionsFragment && it.view != null } }
        return home to fragments(home.supportFragmentManager).first { it is MyLiveSessionsFragment } as MyLiveSessionsFragment
    }

    /**
     * Lists every fragment under the manager depth first, each one followed by its children.
     */
    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun landing(id: String): LiveSessionsLandingPageActivity = landingScreen(id).get()

    /**
     * Builds the landing page for the given session id, passed as ITEM_ID, and takes it through
     * create, start and resume.
     */
    private fun landingScreen(id: String): ActivityController<LiveSessionsLandingPageActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), LiveSessionsLandingPageActivity::class.java).putExtra("ITEM_ID", id)
        return Robolectric.buildActivity(LiveSessionsLandingPageActivity::class.java, intent).setup()
    }

    /**
     * The landing page shows the title, the free price for a 0.0 session, one host slide, one
     * testimonial slide and a date. A refresh picks up a changed title, and destroying the page
     * removes one download receiver.
     */
    @Test
    fun landingPageShowsTheSessionAndRefreshes() {
        val now = System.currentTimeMillis()
        // A session starting 48 h from now, priced at 0.0.
        val id = server.liveSessions().addSession("Algebra live", now + 48 * hour, now + 49 * hour, 0.0)
        val session = server.liveSessions().session(id)
        session.addProperty("description", "<p>Linear equations</p>")
        session.add("hosts", JsonArray().apply { add(JsonObject().apply { addProperty("name", "Dr. Rao"); addProperty("designation", "Teacher") }) })
        session.add("testimonials", JsonArray().apply { add(JsonObject().apply { addProperty("name", "Bea"); addProperty("testimonial", "Clear and kind") }) })
        val screen = landingScreen(id)
        val page = screen.get()
        AppTestSupport.idleUntil { page.binding.titleText.text.toString() == "Algebra live" }
        assertEquals("Algebra live", page.binding.titleText.text.toString())
        assertEquals(page.getString(R.string.free), page.binding.priceText.text.toString())
        assertEquals(1, page.binding.hostsSlider.adapter!!.count)
        assertEquals(1, page.binding.testimonialSlider.adapter!!.count)
        assertTrue(page.binding.dateText.text.isNotEmpty())

        session.addProperty("title", "Algebra live: part 2")
        // The refresh listener is read from SwipeRefreshLayout's private field, so the page's own
        // refresh runs without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(page.binding.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppTestSupport.idleUntil { page.binding.titleText.text.toString() == "Algebra live: part 2" }
        assertEquals("Algebra live: part 2", page.binding.titleText.text.toString())
        // the closed page listens for downloads no more
        val downloads = { shadowOf(page.application).registeredReceivers.count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) } }
        val open = downloads()
        screen.pause().stop().destroy()
        // One receiver fewer: the destroyed page unregistered its download receiver.
        assertEquals(open - 1, downloads())
    }

    /**
     * A guest's tap on Claim free seat records no seat. After logging in, the same tap records the
     * seat, and the order sheet's arguments carry order-<session id>-<user id>.
     */
    @Test
    fun freeSeatIsRecordedAndTheOrderSheetShowsItsId() {
        val now = System.currentTimeMillis()
        val id = server.liveSessions().addSession("Algebra live", now + 48 * hour, now + 49 * hour, 0.0)
        // a guest is sent to log in first
        val guest = landing(id)
        AppTestSupport.idleUntil { guest.binding.registerBtn.text == guest.getString(R.string.claim_free_seat) }
        AppTestSupport.tap(guest.binding.registerBtn)
        // Either a started activity or a shown fragment ends the wait; the test only checks that
        // no seat was made.
        AppTestSupport.idleUntil { shadowOf(guest).peekNextStartedActivity() != null || guest.supportFragmentManager.fragments.isNotEmpty() }
        assertTrue(!server.liveSessions().hasSeat(id, ann))

        logIn()
        val page = landing(id)
        AppTestSupport.idleUntil { page.binding.registerBtn.text == page.getString(R.string.claim_free_seat) }
        AppTestSupport.tap(page.binding.registerBtn)
        AppTestSupport.idleUntil { page.supportFragmentManager.fragments.any { it is OrderDetailsSheetFragment } }
        assertTrue(server.liveSessions().hasSeat(id, ann))
        val sheet = page.supportFragmentManager.fragments.first { it is OrderDetailsSheetFragment }
        // The order id is built from both ids; for a session s1 and a user u1 it reads
        // order-s1-u1.
        assertTrue(sheet.requireArguments().toString().contains("order-$id-$ann"))
    }

    /**
     * With the server stopped the claim fails: a toast appears, and the button stays enabled with
     * its claim label, so the learner can try again.
     */
    @Test
    fun aFailedClaimLetsTheLearnerTryAgain() {
        val now = System.currentTimeMillis()
        val id = server.liveSessions().addSession("Algebra live", now + 48 * hour, now + 49 * hour, 0.0)
        logIn()
        val page = landing(id)
        AppTestSupport.idleUntil { page.binding.registerBtn.text == page.getString(R.string.claim_free_seat) }
        // Stopping the server before the tap makes the claim request fail.
        server.stop()
        AppTestSupport.tap(page.binding.registerBtn)
        AppTestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == page.getString(R.string.somethingwentwrong) }
        assertTrue(page.binding.registerBtn.isEnabled)
        assertEquals(page.getString(R.string.claim_free_seat), page.binding.registerBtn.text.toString())
    }

    /**
     * A paid session with the razorpay gateway opens OrderDetailsActivity, whose ITEM is a
     * livesession item carrying the session's id.
     */
    @Test
    fun paidSessionOpensTheOrderScreenWithALiveSessionItem() {
        server.org().addProperty("paymentGateway", "razorpay")
        server.org().addProperty("razorpayKeyId", "rzp_test_key")
        com.galridex.reader.utility.SessionUtility.getInstance(ApplicationProvider.getApplicationContext()).saveOrganisation(server.orgJson(), 1)
        logIn()
        val now = System.currentTimeMillis()
        val id = server.liveSessions().addSession("Geometry live", now + 48 * hour, now + 49 * hour, 499.0)
        server.liveSessions().session(id).remove("mrp")
        val page = landing(id)
        AppTestSupport.idleUntil { page.binding.titleText.text.toString() == "Geometry live" }
        // without an MRP the page shows the price that the checkout charges
        assertTrue(page.binding.priceText.text.endsWith("499.0"))
        page.binding.registerBtn.performClick()
        val order = shadowOf(page).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, order.component!!.className)
        // This getSerializableExtra overload, with only a key, is deprecated; the cast fails if
        // the extra is not a ShoppingCartOrderEntity.
        @Suppress("DEPRECATION") val item = order.getSerializableExtra("ITEM") as ShoppingCartOrderEntity
        assertEquals("livesession", item.itemType)
        // itemJsonObject is a JSON string, and its id must be the session's.
        assertEquals(id, JSONObject(item.itemJsonObject).getString("id"))
    }

    /**
     * Seeds one session live now, one past session, 13 upcoming sessions one day apart and one
     * session without a seat. The list pages at 12 sessions, and past sessions appear only under
     * the past chip.
     */
    @Test
    fun mySessionsListsHappeningNowUpcomingAndPast() {
        val now = System.currentTimeMillis()
        val live = server.liveSessions().addSession("Physics now", now - hour / 2, now + hour, 0.0)
        val past = server.liveSessions().addSession("Chemistry recap", now - 48 * hour, now - 47 * hour, 0.0)
        // Biology n starts n days from now and runs one hour, so its number is also its place in
        // start order.
        val upcoming = (1..13).map { server.liveSessions().addSession("Biology $it", now + it * 24 * hour, now + it * 24 * hour + hour, 0.0) }
        // The learner has no seat here, so it must not appear in the list.
        server.liveSessions().addSession("Not mine", now + hour * 30, now + hour * 31, 0.0)
        (upcoming + live + past).forEach { server.liveSessions().addSeat(it, ann) }
        val (_, mine) = mySessionsTab()
        val list = mine.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sessions_list)
        // The test waits for the first page, with at least 12 rows and the page counter at 1.
        AppTestSupport.idleUntil { (list.adapter as LiveSessionItemAdapter).itemCount >= 12 && mine.page == 1 }
        // the first page holds the 12 soonest sessions that are not past, the one live now first
        val titles = { a: LiveSessionItemAdapter -> a.items.map { it.title } }
        // Page 1 holds the live session and then Biology 1 to 11, so 1 + 11 = 12.
        assertEquals(listOf("Physics now") + (1..11).map { "Biology $it" }, titles(list.adapter as LiveSessionItemAdapter))
        assertTrue(mine.hasMore)
        assertEquals(14, mine.loadedCount) // the server counts all 14 sessions not past, not the page's 12
        // The happening-now strip shows only the session in progress.
        val now2 = mine.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.happening_now_list)
        assertEquals(listOf("Physics now"), titles(now2.adapter as LiveSessionItemAdapter))
        // Fetching upcoming again loads page 2 with the remaining two sessions, giving 12 + 2 =
        // 14.
        mine.fetchSessions(isUpcoming = true)
        AppTestSupport.idleUntil { mine.page == 2 }
        assertEquals(listOf("Biology 12", "Biology 13"), titles(list.adapter as LiveSessionItemAdapter).takeLast(2))
        // The past chip switches the list to ended sessions, and only one is seeded here.
        mine.requireView().findViewById<View>(R.id.past_chip).performClick()
        AppTestSupport.idleUntil { titles(list.adapter as LiveSessionItemAdapter) == listOf("Chemistry recap") }
        assertEquals(listOf("Chemistry recap"), titles(list.adapter as LiveSessionItemAdapter))
    }

    /**
     * Searching for biology finds the two Biology sessions, and astronomy shows the empty state.
     * Reopening the search offers both queries newest first, and tapping biology searches again.
     */
    @Test
    fun theLibrarysSearchFindsMySessionsByTitleAndOffersTheRecentSearches() {
        val now = System.currentTimeMillis()
        // Three seated sessions, each starting a day from now.
        listOf("Biology 1", "Biology 2", "Physics").forEach { server.liveSessions().addSeat(server.liveSessions().addSession(it, now + 24 * hour, now + 25 * hour, 0.0), ann) }
        val (home, _) = mySessionsTab()
        AppTestSupport.tap(home.findViewById(R.id.search_button))
        // The search button's recorded intent is used to open LibrarySearchActivity.
        val intent = shadowOf(home).nextStartedActivity
        val screen = Robolectric.buildActivity(LibrarySearchActivity::class.java, intent).setup().get()
        val search = screen.supportFragmentManager.fragments.single() as WebinarSearchFragment
        val query = screen.findViewById<EditText>(R.id.search_query)
        query.setText("biology")
        // The IME search action is what runs the search.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppTestSupport.idleUntil { search.adapter != null }
        // The results are sorted, because their order is not under test.
        assertEquals(listOf("Biology 1", "Biology 2"), search.adapter!!.items.map { it.title!! }.sorted())
        query.setText("astronomy")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppTestSupport.idleUntil { search.binding.noResultsLayout.noResultsContainer.visibility == View.VISIBLE }
        assertEquals(View.GONE, search.binding.sessionsRecyclerView.visibility)
        assertEquals("No results found", search.binding.noResultsLayout.titleText.text.toString())

        // opened again, it offers the recent searches, newest first; a tap searches again
        val again = Robolectric.buildActivity(LibrarySearchActivity::class.java, intent).setup().get()
        // A new instance of the screen reads the stored recent searches.
        val recent = again.findViewById<RecyclerView>(R.id.search_suggestions)
        // Newest first: astronomy was the last search.
        assertEquals(listOf("astronomy", "biology"), (0 until recent.childCount).map { recent.getChildAt(it).findViewById<TextView>(R.id.txt_suggestion).text.toString() })
        // Row 1 is biology, and tapping it runs that search again, which finds 2 sessions.
        AppTestSupport.tap(recent.getChildAt(1))
        val research = again.supportFragmentManager.fragments.single() as WebinarSearchFragment
        AppTestSupport.idleUntil { research.adapter != null }
        assertEquals(2, research.adapter!!.itemCount)
    }

    /**
     * A past session with notes and its recording enabled. Its notes download as a zip named after
     * the session id, join plays the recording in ExoPlayerActivity, and the landing page queues
     * the notes again as a PDF.
     */
    @Test
    fun pastSessionOffersItsNotesAndRecording() {
        val now = System.currentTimeMillis()
        val past = server.liveSessions().addSession("Chemistry recap", now - 48 * hour, now - 47 * hour, 0.0)
        server.liveSessions().session(past).addProperty("notes", "PK notes")
        server.liveSessions().session(past).addProperty("recordingUrl", "recording.m3u8")
        server.liveSessions().session(past).addProperty("recordingEnabled", true)
        server.liveSessions().addSeat(past, ann)
        val (host, mine) = mySessionsTab()
        mine.requireView().findViewById<View>(R.id.past_chip).performClick()
        val list = mine.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sessions_list)
        // The notes button appears once the past list shows the session.
        AppTestSupport.idleUntil { list.findViewById<View>(R.id.notes_button)?.visibility == View.VISIBLE }
        list.findViewById<View>(R.id.notes_button).performClick()
        val downloads = host.getSystemService(android.app.DownloadManager::class.java)
        AppTestSupport.idleUntil { shadowOf(downloads).requestCount == 1 }
        // Ids 0 to 3 are tried, because the test does not know which id the download manager
        // assigned.
        val enqueued = (0L..3L).firstNotNullOf { shadowOf(downloads).getRequest(it) }
        val request = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest>(enqueued)
        // The notes come from the session's readerapi notes path on the server's host.
        assertEquals("https://${server.host()}/readerapi/livesession/$past/notes", request.uri.toString())
        // The zip is saved as <session id>notes.zip.
        assertTrue(request.destination.toString().endsWith("${past}notes.zip"))

        list.findViewById<View>(R.id.join_button).performClick()
        val player = shadowOf(host).nextStartedActivity
        assertEquals(com.galridex.reader.activity.ExoPlayerActivity::class.java.name, player.component!!.className)
        // The player is given the session's index.m3u8 path on the server.
        assertEquals("/readerapi/livesession/$past/index.m3u8", player.data!!.path)

        // the landing page offers the same notes as a PDF
        val page = landing(past)
        // The second button appears once the page has loaded the past session with its notes.
        AppTestSupport.idleUntil { page.binding.registerBtn2.visibility == View.VISIBLE }
        AppTestSupport.tap(page.binding.registerBtn2)
        AppTestSupport.idleUntil { shadowOf(downloads).requestCount == 2 }
        // Among ids 0 to 6, the last request found is the second one queued, the PDF.
        val pdf = (0L..6L).mapNotNull { shadowOf(downloads).getRequest(it) }.last()
        assertTrue(org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest>(pdf).destination.toString().endsWith("${past}notes.pdf"))
    }
}
