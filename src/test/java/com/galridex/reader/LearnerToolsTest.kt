/*
 * Checks learner screens and sheets under Robolectric against a local API server: posting a course
 * review, the trending hashtag list, the affiliate links and codes, and three small sheets that
 * report back to their hosts. start() creates the user that each test logs in as through
 * StoreTestSupport. Each test then opens home or a host activity, shows a sheet or fragment, and
 * acts on its views. It ends by checking what the server stored or what the views show, and stop()
 * shuts the server down after every test.
 */
package com.galridex.reader

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.StoreTestSupport.home
import com.galridex.reader.StoreTestSupport.layOut
import com.galridex.reader.StoreTestSupport.logIn
import com.galridex.reader.StoreTestSupport.texts
import com.galridex.reader.StoreTestSupport.withText
import com.galridex.reader.fragments.AddReviewBottomSheet
import com.galridex.reader.fragments.CertificateLockedBottomSheet
import com.galridex.reader.fragments.ReportAbuseBottomSheet
import com.galridex.reader.fragments.ResumeConfirmSheet
import com.galridex.reader.fragments.TrendingHashtagsFragment
import com.galridex.reader.home.activities.AffiliateActivity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.SessionUtility
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reviews, trending hashtags, affiliate links and codes, and the small sheets. */
@RunWith(RobolectricTestRunner::class)
class LearnerToolsTest {
    private lateinit var server: apiserver.ApiServer
    /**
     * The id of the user the tests log in as. The review test checks that the stored review
     * carries it.
     */
    private lateinit var userId: String

    @Before fun start() {
        server = AppTestSupport.startServer()
        userId = server.createUser(StoreTestSupport.EMAIL, StoreTestSupport.PASSWORD, "Ann")
    }

    @After fun stop() { server.stop() }

    /**
     * Runs the main-looper tasks that are due now, such as a sheet's pending show.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A listener that does nothing, so the review sheet has a host to call back.
     */
    private val quietHost = object : AddReviewBottomSheet.ReviewSheetListener {
        override fun onViewReview() {}
        override fun onDismissed() {}
    }

    /**
     * Shows the review sheet for [courseId] under the tag "review", then idles the looper so the
     * sheet's view exists before callers read it.
     */
    private fun reviewSheet(home: HomeActivity, courseId: String) = AddReviewBottomSheet(courseId).also {
        it.setListener(quietHost)
        it.show(home.supportFragmentManager, "review")
        idle()
    }

    @Test
    fun aReviewReachesTheServerAndThanksTheUser() {
        val course = server.store().addItem("courses", "Kotlin Basics", "499")
        val home = Robolectric.buildActivity(HomeActivity::class.java, logIn()).setup()
        reviewSheet(home.get(), course)
        // turned: the sheet comes back for the same course
        home.recreate()
        idle()
        val sheet = home.get().supportFragmentManager.findFragmentByTag("review") as AddReviewBottomSheet
        sheet.setListener(quietHost)
        val view = sheet.requireView()
        val stars = view.findViewById<View>(R.id.add_user_rating_bar)
        layOut(stars)
        // A single ACTION_UP at 70% of the bar's width sets the rating that the server later
        // stores as "4".
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, stars.width * 0.7f, 1f, 0))
        // Lets 300 ms of frames pass so the rating change is handled before the text is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        view.findViewById<EditText>(R.id.add_review_edit_text).setText("Clear and short")
        AppTestSupport.tap(view.findViewById(R.id.post_review_button))
        AppTestSupport.idleUntil { view.findViewById<View>(R.id.ll_rating_submitted).visibility == View.VISIBLE }
        val review = server.store().reviews().single()
        // The stored review carries the course, the user, the rating and the text, each read as a
        // string.
        assertEquals(listOf(course, userId, "4", "Clear and short"),
            listOf("courseId", "userId", "rating", "text").map { review.get(it).asString })
        // After a successful post, the button's label changes to Done.
        assertEquals(sheet.getString(R.string.done), view.findViewById<TextView>(R.id.post_review_button).text.toString())
    }

    @Test
    fun withoutARatingTheReviewCannotBeSent() {
        val course = server.store().addItem("courses", "Kotlin Basics", "499")
        val view = reviewSheet(home(logIn()), course).requireView()
        view.findViewById<EditText>(R.id.add_review_edit_text).setText("No stars")
        val post = view.findViewById<TextView>(R.id.post_review_button)
        // With no stars, the post button stays disabled and keeps its Submit label.
        assertFalse(post.isEnabled)
        assertEquals(post.context.getString(R.string.submit), post.text.toString())
        // Sent as raw touch events, so the button's disabled state decides whether anything
        // happens.
        post.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        post.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
        // Nothing reaches the server, and the submitted panel stays hidden.
        assertTrue(server.store().reviews().isEmpty())
        assertEquals(View.GONE, view.findViewById<View>(R.id.ll_rating_submitted).visibility)
    }

    @Test
    fun trendingHashtagsAreTheServersTags() {
        // Five posts: #kotlin appears in three of them (once as #Kotlin) and #compose in two,
        // while "no tags" adds nothing.
        listOf("Learning #Kotlin today", "#kotlin and #compose", "#compose rocks", "#kotlin again", "no tags").forEach(server.store()::addPost)
        val home = home(logIn())
        val trends = TrendingHashtagsFragment()
        // commitNow adds the fragment at once, so its view exists for the poll below.
        home.supportFragmentManager.beginTransaction().add(R.id.frame_container, trends).commitNow()
        AppTestSupport.idleUntil { "#kotlin" in texts(trends.requireView()) }
        // Each tag is followed by its count, with the most used tag first.
        assertEquals(listOf("#kotlin", "3", "#compose", "2"), texts(trends.requireView()))
    }

    @Test
    fun affiliateLinksAndCodesComeFromTheServerAndAreShared() {
        // The org's domain list gives school.example, the host of each affiliate link checked
        // below.
        server.org().add("domainName", JsonParser.parseString("""["school.example"]"""))
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveOrganisation(server.orgJson(), 1)
        val store = server.store()
        val kotlin = store.addItem("courses", "Kotlin Basics", "499")
        val java = store.addItem("courses", "Java Intro", "299")
        // Two affiliate courses, one code tied to Kotlin Basics and one code with no course, which
        // shows as "All courses".
        store.addAffiliateCourse(userId, kotlin)
        store.addAffiliateCourse(userId, java)
        store.addAffiliateCode(userId, "SAVE10", kotlin)
        store.addAffiliateCode(userId, "ALL5")
        // The GO_TO_TAB extra makes home start AffiliateActivity, which is then built from the
        // intent that home started.
        val home = home(Intent(logIn()).putExtra("GO_TO_TAB", "AFFILIATE"))
        AppTestSupport.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(AffiliateActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val list = screen.findViewById<View>(R.id.affiliate_container)
        AppTestSupport.idleUntil { "Kotlin Basics" in texts(list) }
        val referCode = server.userByEmail(StoreTestSupport.EMAIL).get("referCode").asString
        // The expected link is the domain, the store path with the course id and a slug of its
        // title, and the user's refer code as affCode.
        val kotlinLink = "https://school.example/s/store/courses/description/$kotlin--kotlin-basics?affCode=$referCode"
        assertTrue(texts(list).containsAll(listOf("Java Intro", "Kotlin Basics", kotlinLink)))

        // The search runs on the IME search action. "kot" keeps Kotlin Basics and drops Java
        // Intro.
        screen.findViewById<EditText>(R.id.affiliate_search).apply { setText("kot") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppTestSupport.idleUntil { "Java Intro" !in texts(list) && "Kotlin Basics" in texts(list) }
        AppTestSupport.tap(withText(list, screen.getString(R.string.share))!!)
        // Share starts a chooser, and the link travels in the wrapped intent's EXTRA_TEXT.
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(kotlinLink, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        AppTestSupport.tap(withText(list, screen.getString(R.string.copy_link))!!)
        val clipboard = screen.getSystemService(ClipboardManager::class.java)
        // Copy link puts the same link in the clipboard's first item.
        assertEquals(kotlinLink, clipboard.primaryClip!!.getItemAt(0).text.toString())

        screen.findViewById<EditText>(R.id.affiliate_search).setText("")
        // With the search cleared, tab 1 lists the codes next to the course each belongs to.
        screen.findViewById<TabLayout>(R.id.affiliate_tabs).getTabAt(1)!!.select()
        AppTestSupport.idleUntil { "SAVE10" in texts(list) }
        assertTrue(texts(list).containsAll(listOf("Kotlin Basics", "SAVE10", "All courses", "ALL5")))
    }

    /** A screen that shows the report sheet and receives what it hands on. */
    class ReportHost : AppCompatActivity(), ReportAbuseBottomSheet.ReportListener {
        /**
         * Each text the report sheet hands on, in the order it came.
         */
        val reports = ArrayList<String>()
        override fun onReportSubmitted(s: String) {
            reports.add(s)
        }
    }

    @Test
    fun theSmallSheetsDoWhatTheirCallersAsk() {
        val host = Robolectric.buildActivity(ReportHost::class.java).setup().get()
        val report = ReportAbuseBottomSheet()
        report.show(host.supportFragmentManager, "report")
        idle()
        report.requireView().findViewById<EditText>(R.id.report_abuse_edit_text).setText("The answer key is wrong")
        // Submit hands the typed text to the host activity through ReportListener.
        AppTestSupport.tap(report.requireView().findViewById(R.id.submit_error_button))
        assertEquals(listOf("The answer key is wrong"), host.reports)

        // The TITLE argument is shown as the sub-title under the fixed "locked" title.
        val locked = CertificateLockedBottomSheet().apply { arguments = android.os.Bundle().apply { putString("TITLE", "Kotlin Basics") } }
        locked.show(host.supportFragmentManager, "locked")
        idle()
        assertEquals(listOf(host.getString(R.string.certificate_is_locked), "Kotlin Basics"),
            listOf(R.id.txt_title, R.id.txt_sub_title).map { locked.requireView().findViewById<TextView>(it).text.toString() })

        val actions = ArrayList<String>()
        val resume = ResumeConfirmSheet.newInstance("Resume Lesson 2?")
        // Each action appends its name, so the list records both which callbacks ran and their
        // order.
        resume.setOnPrimaryAction { actions.add("primary") }
        resume.setOnSecondaryAction { actions.add("secondary") }
        resume.show(host.supportFragmentManager, "resume")
        idle()
        assertEquals("Resume Lesson 2?", resume.requireView().findViewById<TextView>(R.id.title_text).text.toString())
        AppTestSupport.tap(resume.requireView().findViewById(R.id.primary_button))
        AppTestSupport.tap(resume.requireView().findViewById(R.id.secondary_button))
        assertEquals(listOf("primary", "secondary"), actions)
    }
}
